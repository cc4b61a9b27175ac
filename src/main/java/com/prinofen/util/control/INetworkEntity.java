package com.prinofen.util.control;

import com.transparentfactory.data.IData;

/** A device on the network that controls are bound to. */
public interface INetworkEntity {

    IProtocol getProtocol();

    String getDriverName();

    String getAddress();

    /** Writes a value to an address parsed by the protocol's parser. */
    void write(IData aData, Address aAddress) throws ProtocolException;
}
