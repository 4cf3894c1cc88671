/*
 * Maps a raw network-mode value to a constant, taking the device model into account.
 */
package com.mellelor.biosmartserver.protocol;

import org.jetbrains.annotations.NotNull;

public enum BioDeviceNetworkMode {
    LOCAL(0),
    NETWORK(1),
    SERVER(2),
    UNKNOWN(-1);

    private final int value;
    BioDeviceNetworkMode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    @NotNull
    public static BioDeviceNetworkMode fromModel(int value, BioDeviceModel model) {
        // For the PV WTC2 model, raw values 0 and 1 are swapped before lookup, so raw 0 gives
        // NETWORK and raw 1 gives LOCAL. Other values are left unchanged.
        if(model == BioDeviceModel.BIOSMART_PV_WTC2 && (value == 0 || value == 1)) {
            value ^= 1;
        }

        for(BioDeviceNetworkMode v : values())
            if(v.value() == value)
                return v;
        return UNKNOWN;
    }
}
