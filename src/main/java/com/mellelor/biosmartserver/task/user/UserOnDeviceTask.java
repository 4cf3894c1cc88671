/*
 * Base for device tasks aimed at one user. It keeps an integer empID and a 4-byte empIDOnDevice,
 * both fixed at construction and appended to the toString output.
 */
package com.mellelor.biosmartserver.task.user;

import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.task.device.DeviceTask;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public abstract class UserOnDeviceTask extends DeviceTask {

    protected final int empID;
    protected final byte[] empIDOnDevice;

    protected UserOnDeviceTask(@NotNull BioSmartDevice device, int empID, byte[] empIDOnDevice) {
        super(device);
        // A null array or any length other than 4 throws IllegalStateException, and the message
        // shows the length, or -1 for null. The array is stored and returned as the same
        // reference.
        if (empIDOnDevice == null || empIDOnDevice.length != 4)
            throw new IllegalStateException("Wrong empIDOnDevice length: " + (empIDOnDevice != null ? empIDOnDevice.length : -1));
        this.empID = empID;
        this.empIDOnDevice = empIDOnDevice;
    }

    public int getEmpID() {
        return empID;
    }

    public byte[] getEmpIDOnDevice() {
        return empIDOnDevice;
    }

    @Override
    public String toString() {
        return super.toString() + ", empID: " + empID + ", empIDOnDevice: " + Arrays.toString(empIDOnDevice);
    }
}
