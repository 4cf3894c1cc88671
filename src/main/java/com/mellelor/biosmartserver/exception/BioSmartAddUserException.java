package com.mellelor.biosmartserver.exception;

/**
 * Unchecked add-user failure whose message shows the result code in hex.
 */
public class BioSmartAddUserException extends CommandWithCodeException {

    public BioSmartAddUserException(int result) {
        super(result);
    }
}
