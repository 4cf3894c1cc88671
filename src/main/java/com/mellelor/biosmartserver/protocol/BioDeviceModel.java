/*
 * Lists the supported device models, each paired with the name string that deviceName returns.
 */
package com.mellelor.biosmartserver.protocol;

import org.jetbrains.annotations.NotNull;

public enum BioDeviceModel {
    BIOSMART_4("BIOSMART4"),
    BIOSMART_5("BIOSMART5"),
    BIOSMART_WTC2("BIOSMARTWTC2"),
    BIOSMART_PV_WTC2("BIOSMARTPVWTC2");

    private final String DEVICE_NAME;
    BioDeviceModel(String deviceName) {
        DEVICE_NAME = deviceName;
    }

    @NotNull
    public String deviceName() {
        return DEVICE_NAME;
    }
}
