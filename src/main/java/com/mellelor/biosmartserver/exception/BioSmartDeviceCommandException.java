package com.mellelor.biosmartserver.exception;

/**
 * Unchecked device-command failure whose message shows the result code in hex.
 */
public class BioSmartDeviceCommandException extends CommandWithCodeException {

    public BioSmartDeviceCommandException(int result) {
        super(result);
    }
}
