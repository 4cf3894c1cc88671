/*
 * Derives the sensor family from a model: BIOSMART_PV_WTC2 gives BS_PV, any other model gives
 * BS_FP, and null gives null.
 */
package com.mellelor.biosmartserver.protocol;

import org.jetbrains.annotations.Nullable;

public enum BioDeviceType {
    BS_FP,
    BS_PV;

    @Nullable
    public static BioDeviceType fromModel(BioDeviceModel model) {
        if(model == null)
            return null;
        if(model == BioDeviceModel.BIOSMART_PV_WTC2)
            return BS_PV;
        return BS_FP;
    }
}
