package com.prinofen.util.control;

/** A control that cannot be bound or written. */
public class ControlException extends RuntimeException {

    public ControlException(String message) {
        super(message);
    }
}
