package com.prinofen.util.control;

import com.transparentfactory.data.IData;

/** The protocol a device speaks: how its addresses are parsed and what value each holds. */
public interface IProtocol {

    IParser getParser();

    IData getIData(Address aAddress);
}
