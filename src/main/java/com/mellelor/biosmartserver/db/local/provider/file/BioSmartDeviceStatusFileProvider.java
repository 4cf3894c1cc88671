/*
 * Reads and writes status records for each device and employee pair through a
 * BioDeviceStatusRepository, with no caching and no listener notifications. Queries select by
 * device, by employee, by one device plus a set of employees, or by a single device-employee pair.
 * Deletes work on one pair, on a set of devices, or on every record.
 */
package com.mellelor.biosmartserver.db.local.provider.file;

import com.mellelor.biosmartserver.db.local.entity.BioDeviceStatus;
import com.mellelor.biosmartserver.db.local.pk.BioDeviceStatusId;
import com.mellelor.biosmartserver.db.local.provider.BioSmartDeviceStatusProvider;
import com.mellelor.biosmartserver.db.local.repository.BioDeviceStatusRepository;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BioSmartDeviceStatusFileProvider implements BioSmartDeviceStatusProvider {

    private static final Logger LOGGER = LogManager.getLogger();

    private final BioDeviceStatusRepository mRepository;

    public BioSmartDeviceStatusFileProvider(final BioDeviceStatusRepository repository) {
        LOGGER.trace("created.");
        mRepository = repository;
    }

    @NotNull
    @Override
    public List<BioDeviceStatus> getAll() {
        LOGGER.debug("getAll() called.");
        final List<BioDeviceStatus> result = mRepository.findAll();
        LOGGER.trace("getAll() device status count: " + result.size());
        return result;
    }

    @NotNull
    @Override
    public List<BioDeviceStatus> getByDevice(final int devID) {
        LOGGER.debug("getByDevice() called. deviceID=" + devID);
        // Every status row for that device, or an empty list when there are none.
        final List<BioDeviceStatus> result = mRepository.findByDevice(devID);
        LOGGER.trace("getByDevice() device status count: " + result.size());
        return result;
    }

    @NotNull
    @Override
    public List<BioDeviceStatus> getByEmp(final int empID) {
        LOGGER.debug("getByEmp() called. empID=" + empID);
        final List<BioDeviceStatus> result = mRepository.findByEmp(empID);
        LOGGER.trace("getByEmp() device status count: " + result.size());
        return result;
    }

    @NotNull
    @Override
    public List<BioDeviceStatus> getByStaffOnDevice(final int devID, @NotNull final Set<Integer> empIDs) {
        LOGGER.debug("getByStaffOnDevice() called. Device ID: " + devID + ", staff id set: " + empIDs.toString());
        // Limited to the given device and the given employee IDs, in one repository query.
        final List<BioDeviceStatus> result = mRepository.getByStaffOnDevice(devID, empIDs);
        LOGGER.trace("getByStaffOnDevice() device status count: " + result.size());
        return result;
    }

    @Nullable
    @Override
    public BioDeviceStatus getByDeviceAndEmp(final int devID, final int empID) {
        LOGGER.debug("getByDeviceAndEmp() called. deviceID=" + devID + ", empID=" + empID);
        // Null when that employee has no status on that device.
        final BioDeviceStatus status = mRepository.getByDeviceAndEmp(devID, empID);
        if (status == null) {
            LOGGER.trace("getByDeviceAndEmp() status not found.");
        }
        return status;
    }

    @Override
    public boolean isNoStatusDataForDevice(final int devID) {
        // True when the repository counts zero rows for the device; the <= also treats any
        // negative count as none.
        final boolean result = mRepository.countForDevice(devID) <= 0;
        LOGGER.debug("isNoStatusDataForDevice() called. deviceID=" + devID + ", result=" + result);
        return result;
    }

    @Override
    public void saveStatusData(@NotNull final BioDeviceStatus status) {
        LOGGER.debug("saveStatusData() called. Device ID: " + status.getDeviceID()
                + ", emp ID: " + status.getEmpID()
                + ", name hash: " + status.getNameHash()
                + ", templates ID: " + status.getBioTemplatesID().toString());
        mRepository.save(status);
    }

    @Override
    public void deleteEmployeeOnDeviceStatusData(final int devID, final int empID) {
        LOGGER.debug("deleteEmployeeOnDeviceStatusData() device ID: " + devID + ", emp ID: " + empID);
        // The composite key takes the employee ID first and the device ID second, the reverse of
        // this method's parameters; e.g. devID 5 and empID 12 build BioDeviceStatusId(12, 5).
        final BioDeviceStatusId id = new BioDeviceStatusId(empID, devID);
        mRepository.deleteById(id);
    }

    @Override
    public void deleteDevicesStatusData(@NotNull final Set<Integer> devicesId) {
        LOGGER.debug("deleteDevicesStatusData() called. devices id set: " + devicesId.toString());
        // An empty set returns before any repository call.
        if (devicesId.isEmpty()) {
            LOGGER.trace("deleteDevicesStatusData() going to return since no data.");
            return;
        }
        mRepository.deleteDevicesStatusById(devicesId);
    }

    @Override
    public void deleteAll() {
        LOGGER.debug("deleteAll() called.");
        // Removes the status records of every device, not just one.
        mRepository.deleteAll();
    }
}
