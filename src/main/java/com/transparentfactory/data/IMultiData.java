package com.transparentfactory.data;

/** Configured parameters by key. */
public interface IMultiData {

    String getString(String key);

    int getInt(String key);

    long getLong(String key);
}
