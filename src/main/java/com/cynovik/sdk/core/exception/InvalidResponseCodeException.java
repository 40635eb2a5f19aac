package com.cynovik.sdk.core.exception;

/**
 * A server answer with a non-2xx status or without a body.
 */
public class InvalidResponseCodeException extends Exception {
    private final int mCode;

    public InvalidResponseCodeException(int code) {
        super("invalid response code: " + code);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
