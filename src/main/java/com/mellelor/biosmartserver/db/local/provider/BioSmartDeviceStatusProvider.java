/*
 * Declares storage for status records tied to a device and an employee. Records can be looked up
 * by device, by employee, by both, or by a device limited to a set of employee ids. They can be
 * deleted per pair, per device set, or all at once. List lookups are non-null; the single-pair
 * lookup may return null.
 */
package com.mellelor.biosmartserver.db.local.provider;

import com.mellelor.biosmartserver.db.local.entity.BioDeviceStatus;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BioSmartDeviceStatusProvider {

    @NotNull
    List<BioDeviceStatus> getAll();

    @NotNull
    List<BioDeviceStatus> getByDevice(int deviceID);

    @NotNull
    List<BioDeviceStatus> getByEmp(int empID);

    @NotNull
    List<BioDeviceStatus> getByStaffOnDevice(int deviceID, @NotNull Set<Integer> empIdentifiers);

    @Nullable
    BioDeviceStatus getByDeviceAndEmp(int deviceID, int empID);

    boolean isNoStatusDataForDevice(int deviceID);

    void saveStatusData(@NotNull BioDeviceStatus bioDeviceStatus);

    void deleteEmployeeOnDeviceStatusData(int deviceID, int empID);

    void deleteDevicesStatusData(@NotNull Set<Integer> deviceIdentifiers);

    void deleteAll();

}
