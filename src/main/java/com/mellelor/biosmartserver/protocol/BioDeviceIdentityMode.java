/*
 * Maps the device's numeric identification mode to a constant.
 */
package com.mellelor.biosmartserver.protocol;

import org.jetbrains.annotations.NotNull;

public enum BioDeviceIdentityMode {
    CARD_OR_BIO(0),
    CARD_AND_BIO(1),
    OTHER(-1);
    private final int value;
    BioDeviceIdentityMode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Unknown values map to OTHER rather than null; for example, 5 yields OTHER.
     */
    @NotNull
    public static BioDeviceIdentityMode fromInt(int value) {
        for(BioDeviceIdentityMode v : values())
            if(v.value() == value)
                return v;
        return OTHER;
    }
}
