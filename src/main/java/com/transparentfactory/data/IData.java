package com.transparentfactory.data;

import java.io.Serializable;

/** A value read from or written to a device, with its quality. */
public interface IData extends Serializable, Cloneable {

    String getString();

    Object getObject();

    Object clone();

    /** Equal when the values are equal. */
    boolean equals(Object other);

    int getQuality();

    void setQuality(int quality);

    /** Takes the other's value and quality. */
    void setData(IData other);

    void setSignedType(boolean signed);

    void setRepublished(boolean republished);

    boolean isRepublished();
}
