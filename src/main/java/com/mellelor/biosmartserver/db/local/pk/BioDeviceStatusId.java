/*
 * Pairs an employee id with a device id as one serializable composite identifier; instances are
 * equal, and hash alike, exactly when both ids match.
 */
package com.mellelor.biosmartserver.db.local.pk;

import java.io.Serializable;
import java.util.Objects;

public class BioDeviceStatusId implements Serializable {

    private int empID;
    private int deviceID;

    protected BioDeviceStatusId() {
    }

    public BioDeviceStatusId(int empID, int deviceID) {
        this.empID = empID;
        this.deviceID = deviceID;
    }

    public int getEmpID() {
        return empID;
    }

    public int getDeviceID() {
        return deviceID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison means a subclass instance never equals a plain one.
        if (o == null || getClass() != o.getClass()) return false;
        BioDeviceStatusId that = (BioDeviceStatusId) o;
        return empID == that.empID && deviceID == that.deviceID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(empID, deviceID);
    }
}
