package com.mellelor.biosmartserver.exception;

/**
 * Unchecked error carrying neither a message nor a cause.
 */
public class NotEnoughDataException extends RuntimeException {

    public NotEnoughDataException() {
        super();
    }
}
