package com.mellelor.biosmartserver.exception;

/**
 * Unchecked base error whose message formats the result code as hex, e.g. 5 gives 0x05 and 300
 * gives 0x12C.
 */
public class CommandWithCodeException extends RuntimeException {

    public CommandWithCodeException(int result) {
        super(String.format("Command was completed with error code: 0x%1$02X", result));
    }

}
