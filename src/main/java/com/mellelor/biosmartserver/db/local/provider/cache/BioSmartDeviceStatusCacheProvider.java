/*
 * Caches device status records in memory, keyed by the employee and device pair, and mirrors every
 * change to the file provider. The constructor loads all records synchronously. After that, reads
 * are answered only from the map. Each write changes the map under its lock straight away, then
 * passes the matching file operation to the inherited execute. The cache therefore leads the file
 * store: a read right after a write sees the new state even if the file operation has not run yet.
 * Unlike the device and template caches in this package, it sends no insert or delete
 * notifications.
 */
package com.mellelor.biosmartserver.db.local.provider.cache;

import com.mellelor.biosmartserver.db.local.entity.BioDeviceStatus;
import com.mellelor.biosmartserver.db.local.pk.BioDeviceStatusId;
import com.mellelor.biosmartserver.db.local.provider.BioSmartDeviceStatusProvider;
import com.mellelor.biosmartserver.db.local.provider.file.BioSmartDeviceStatusFileProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BioSmartDeviceStatusCacheProvider extends CacheProvider implements BioSmartDeviceStatusProvider {

    private static final Logger LOGGER = LogManager.getLogger();
    private final BioSmartDeviceStatusFileProvider mFileProvider;
    /**
     * Keys are built as BioDeviceStatusId(empID, devID), with the employee first. Every lookup,
     * put and remove here uses that argument order.
     */
    private final Map<BioDeviceStatusId, BioDeviceStatus> mStatusMap;

    public BioSmartDeviceStatusCacheProvider(BioSmartDeviceStatusFileProvider fileProvider) {
        mStatusMap = new HashMap<>();
        LOGGER.trace("created.");
        // Must be assigned before the load call below, because getDatabaseData reads
        // mFileProvider. mStatusMap must also exist by then, because fillMappings writes to it.
        mFileProvider = fileProvider;
        // Инициализация данных. Выполняется синхронным вызовом.
        getDatabaseData();
    }

    @Override
    @NotNull
    public List<BioDeviceStatus> getAll() {
        LOGGER.debug("getAll() called.");
        List<BioDeviceStatus> result;
        synchronized (mStatusMap) {
            result = new ArrayList<>(mStatusMap.values());
            LOGGER.trace("getAll() device status count: " + result.size());
        }
        return result;
    }

    @Override
    @NotNull
    public List<BioDeviceStatus> getByDevice(int devID) {
        LOGGER.debug("getByDevice() called. deviceID=" + devID);
        List<BioDeviceStatus> result;
        synchronized (mStatusMap) {
            // Linear scan over all records. It returns a new list, empty when the device has no
            // records.
            result = mStatusMap.values().stream()
                    .filter(status -> status.getDeviceID() == devID)
                    .collect(Collectors.toList());
            LOGGER.trace("getByDevice() device status count: " + result.size());
        }
        return result;
    }

    @Override
    @NotNull
    public List<BioDeviceStatus> getByEmp(int empID) {
        LOGGER.debug("getByEmp() called. empID=" + empID);
        List<BioDeviceStatus> result;
        synchronized (mStatusMap) {
            result = mStatusMap.values().stream()
                    .filter(status -> status.getEmpID() == empID)
                    .collect(Collectors.toList());
            LOGGER.trace("getByEmp() device status count: " + result.size());
        }
        return result;
    }

    @Override
    @NotNull
    public List<BioDeviceStatus> getByStaffOnDevice(int devID, @NotNull Set<Integer> empIDs) {
        LOGGER.debug("getByStaffOnDevice() called. Device ID: " + devID + ", staff id set: " + empIDs.toString());
        List<BioDeviceStatus> result;
        synchronized (mStatusMap) {
            // Both conditions must hold, so an empty empIDs set always yields an empty list.
            result = mStatusMap.values().stream()
                    .filter(s -> s.getDeviceID() == devID && empIDs.contains(s.getEmpID()))
                    .collect(Collectors.toList());
            LOGGER.trace("getByStaffOnDevice() device status count: " + result.size());
        }
        return result;
    }

    @Override
    @Nullable
    public BioDeviceStatus getByDeviceAndEmp(int devID, int empID) {
        LOGGER.debug("getByDeviceAndEmp() called. deviceID=" + devID + ", empID=" + empID);
        BioDeviceStatus status;
        synchronized (mStatusMap) {
            // A direct hash lookup, unlike the scanning queries above. Swapping the two ids here
            // would miss the record.
            status = mStatusMap.get(new BioDeviceStatusId(empID, devID));
            if (status == null) {
                LOGGER.trace("getByDeviceAndEmp() status not found.");
            }
        }
        return status;
    }

    @Override
    public boolean isNoStatusDataForDevice(int devID) {
        boolean result;
        synchronized (mStatusMap) {
            // Scans keys only. It returns true for an empty cache and for any device id that has
            // no record.
            result = mStatusMap.keySet().stream().noneMatch(id -> id.getDeviceID() == devID);
            LOGGER.debug("isNoStatusDataForDevice() called. deviceID=" + devID + ", result=" + result);
        }
        return result;
    }

    @Override
    public void saveStatusData(@NotNull BioDeviceStatus status) {
        LOGGER.debug("saveStatusData() called. Device ID: " + status.getDeviceID()
                + ", emp ID: " + status.getEmpID()
                + ", name hash: " + status.getNameHash()
                + ", templates ID: " + status.getBioTemplatesID().toString());
        synchronized (mStatusMap) {
            // Replaces any earlier record for the same employee and device pair.
            mStatusMap.put(new BioDeviceStatusId(status.getEmpID(), status.getDeviceID()), status);
        }
        execute(() -> mFileProvider.saveStatusData(status));
    }

    @Override
    public void deleteEmployeeOnDeviceStatusData(int devID, int empID) {
        LOGGER.debug("deleteEmployeeOnDeviceStatusData() device ID: " + devID + ", emp ID: " + empID);
        synchronized (mStatusMap) {
            // Removing an absent key is a no-op, but the file delete below is still passed to
            // execute.
            mStatusMap.remove(new BioDeviceStatusId(empID, devID));
        }
        execute(() -> mFileProvider.deleteEmployeeOnDeviceStatusData(devID, empID));
    }

    @Override
    public void deleteDevicesStatusData(@NotNull Set<Integer> devicesId) {
        LOGGER.debug("deleteDevicesStatusData() called. devices id set: " + devicesId.toString());
        // Returns early with an empty set, so no file task is passed to execute.
        if (devicesId.isEmpty()) {
            LOGGER.trace("deleteDevicesStatusData() going to return since no data.");
            return;
        }
        synchronized (mStatusMap) {
            // Matching keys are collected into a separate set before removal. Removing from the
            // map while streaming its keySet would throw ConcurrentModificationException. Example:
            // keys (1,10), (2,10) and (1,11) with devicesId {10} leave only (1,11).
            Set<BioDeviceStatusId> statusIdToDelete = mStatusMap.keySet().stream()
                    .filter(id -> devicesId.contains(id.getDeviceID()))
                    .collect(Collectors.toSet());
            statusIdToDelete.forEach(mStatusMap::remove);
        }
        execute(() -> mFileProvider.deleteDevicesStatusData(devicesId));
    }

    @Override
    public void deleteAll() {
        LOGGER.debug("deleteAll() called.");
        synchronized (mStatusMap) {
            mStatusMap.clear();
        }
        // The map is already empty when the file deleteAll is passed to execute.
        execute(mFileProvider::deleteAll);
    }

    @Override
    void getDatabaseData() {
        LOGGER.debug("getDatabaseData() called.");
        List<BioDeviceStatus> statusList = mFileProvider.getAll();
        LOGGER.trace("getDatabaseData() devices status count: " + statusList.size());
        fillMappings(statusList);
    }

    private void fillMappings(@NotNull List<BioDeviceStatus> statusList) {
        LOGGER.debug("fillMappings() called. devices status count: " + statusList.size());
        // Skips taking the lock when there is nothing to add.
        if (statusList.isEmpty()) {
            LOGGER.trace("fillMappings() going to return since no data.");
            return;
        }
        synchronized (mStatusMap) {
            statusList.forEach(s -> {
                // When a list holds two records for the same pair, the later one wins.
                BioDeviceStatusId statusID = new BioDeviceStatusId(s.getEmpID(), s.getDeviceID());
                mStatusMap.put(statusID, s);
            });
        }
    }
}
