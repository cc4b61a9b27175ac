package com.prinofen.util.control;

/** A control as a publisher sees it. */
public interface IControl {

    String getName();

    String getStringValue();
}
