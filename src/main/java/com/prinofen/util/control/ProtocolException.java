package com.prinofen.util.control;

/** An address or write that the protocol refuses, with a status telling why. */
public class ProtocolException extends ControlException {

    /** The device refused the write's signature. */
    public static final int BAD_SIGNATURE = 1;

    private final int mStatus;

    public ProtocolException(String message) {
        this(message, 0);
    }

    public ProtocolException(String message, int status) {
        super(message);
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }
}
