package com.prinofen.util.control.umas;

import com.prinofen.util.control.Address;
import com.prinofen.util.control.DT;

/** A UMAS address: a block and an offset in it, with its location, size and data type. */
public class AddressUmas extends Address {

    public char locPrfx;
    public char sizPrfx;
    public boolean fImpliedX;
    public boolean fEBoolVar;
    public int idAddrType;
    public int block;
    public int offset;
    public int index;
    public int bit;
    public short idDataType;
    public int BOLSize;

    public AddressUmas(int length) {
        this.length = length;
    }

    /** Sets the data type that a size prefix gives: X EBOOL, W INT, D DINT, F REAL. */
    public void setDirectAddressDataType(char sizPrfx) {
        switch (sizPrfx) {
            case 'X': idDataType = DT.EBOOL; break;
            case 'W': idDataType = DT.INT; break;
            case 'D': idDataType = DT.DINT; break;
            case 'F': idDataType = DT.REAL; break;
        }
    }

    public short getDataType() {
        return idDataType;
    }

    public void setBOLAddress(int block, int offset, int bit) {
        this.block = block;
        this.offset = offset;
        this.bit = bit;
    }
}
