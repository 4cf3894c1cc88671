package com.mellelor.biosmartserver.exception;

/**
 * Unchecked timeout error, created bare or with a message; it never carries a cause.
 */
public class TaskExecutionTimeoutException extends RuntimeException {

    public TaskExecutionTimeoutException() {
        super();
    }

    public TaskExecutionTimeoutException(final String message) {
        super(message);
    }
}
