/*
 * User task that adds nothing to UserOnDeviceTask; its class type is what sets it apart from other
 * user tasks.
 */
package com.mellelor.biosmartserver.task.user;

import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;

import org.jetbrains.annotations.NotNull;

public class UserDeleteTask extends UserOnDeviceTask {

    public UserDeleteTask(@NotNull BioSmartDevice device, int empID, byte[] empIDOnDevice) {
        super(device, empID, empIDOnDevice);
    }
}
