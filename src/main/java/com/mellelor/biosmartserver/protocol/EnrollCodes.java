/*
 * Result codes for template enrollment. getValue supplies the byte placed in an enroll reply body.
 */
package com.mellelor.biosmartserver.protocol;

public enum EnrollCodes {
    OK(0),
    NO_TEMPLATE(1),
    DEVICE_BUSY(2),
    DEVICE_NOT_FOUND(3);

    private final int value;
    EnrollCodes(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }
}
