package com.prinofen.util.control;

import com.transparentfactory.data.IMultiData;

/** Turns an address notation, with its configured parameters if any, into an Address. */
public interface IParser {
    Address parse(String sNotation, IMultiData aParam) throws ProtocolException;
}
