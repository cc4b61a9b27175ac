package com.prinofen.util.control;

/** A parsed address: where a value lies on a device, and how many elements it spans. */
public abstract class Address {
    public int length;
}
