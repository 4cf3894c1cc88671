/*
 * Device task with no state or behaviour beyond DeviceTask; only its class type sets it apart.
 */
package com.mellelor.biosmartserver.task.device;

import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;

import org.jetbrains.annotations.NotNull;

public class DeviceInfoTask extends DeviceTask {

    public DeviceInfoTask(@NotNull BioSmartDevice device) {
        super(device);
    }
}
