/*
 * Device task that also carries a gateTrID integer. The value is fixed at construction, exposed by
 * a getter and appended to the base toString output.
 */
package com.mellelor.biosmartserver.task.device;

import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;

import org.jetbrains.annotations.NotNull;

public class EnrollTask extends DeviceTask {

    private final int gateTrID;
    public EnrollTask(@NotNull BioSmartDevice device, int gateTrID) {
        super(device);
        this.gateTrID = gateTrID;
    }

    public int getGateTrID() {
        return gateTrID;
    }

    @Override
    public String toString() {
        return super.toString() + ", gateTrID: " + gateTrID;
    }
}
