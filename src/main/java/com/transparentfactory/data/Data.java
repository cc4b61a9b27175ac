/*
 * Holds a device value as a plain object, with its quality and two flags. Equality and hashing
 * look only at the value.
 */
package com.transparentfactory.data;

import java.util.Objects;

/** A value held as an object, by default empty. */
public class Data implements IData {

    private Object mValue;
    private int mQuality;
    private boolean mSigned;
    private boolean mRepublished;

    public Data() {
    }

    public String getString() {
        return mValue == null ? null : mValue.toString();
    }

    public void setString(String aValue) {
        mValue = aValue;
    }

    public Object getObject() {
        return mValue;
    }

    public Object clone() {
        try {
            // IData extends Cloneable, so Object.clone succeeds and returns a shallow copy that
            // shares the same value object. The catch only satisfies the checked exception.
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /**
     * Only values are compared, through getObject. A Data therefore equals any IData holding an
     * equal value, whatever the qualities or flags, and two empty values are equal.
     */
    public boolean equals(Object other) {
        return other instanceof IData && Objects.equals(mValue, ((IData)other).getObject());
    }

    public int hashCode() {
        return Objects.hashCode(mValue);
    }

    public int getQuality() {
        return mQuality;
    }

    public void setQuality(int aQuality) {
        mQuality = aQuality;
    }

    /**
     * Copies the value and quality only; the signed and republished flags keep their current
     * settings.
     */
    public void setData(IData other) {
        mValue = other.getObject();
        mQuality = other.getQuality();
    }

    public void setSignedType(boolean signed) {
        mSigned = signed;
    }

    public void setRepublished(boolean republished) {
        mRepublished = republished;
    }

    public boolean isRepublished() {
        return mRepublished;
    }
}
