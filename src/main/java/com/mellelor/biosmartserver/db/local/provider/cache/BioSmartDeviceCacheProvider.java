/*
 * Keeps every device in an in-memory map keyed by device id, filled from the file provider during
 * construction, and answers all reads from that map under the map's own lock. Reads return copies,
 * so callers can iterate or change the result without holding the lock. A save writes to the file
 * provider on the calling thread, caches the objects that call returns, and only then calls
 * notifyInserted. A delete drops the ids from the map at once and passes the file delete and
 * notifyDeleted to the executor as one task.
 */
package com.mellelor.biosmartserver.db.local.provider.cache;

import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.db.local.provider.BioSmartDeviceProvider;
import com.mellelor.biosmartserver.db.local.provider.file.BioSmartDeviceFileProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BioSmartDeviceCacheProvider extends BioSmartDeviceProvider {

    private static final Logger LOGGER = LogManager.getLogger();

    private final BioSmartDeviceFileProvider mFileProvider;
    /**
     * The only cached state. Every read and write locks on this map itself, including the initial
     * load.
     */
    private final Map<Integer, BioSmartDevice> mDevices;
    private final CacheProvider mCacheProvider;

    public BioSmartDeviceCacheProvider(BioSmartDeviceFileProvider fileProvider) {
        LOGGER.trace("created.");
        mFileProvider = fileProvider;
        mDevices = new HashMap<>();
        // The loader does not clear the map first, so it only adds or replaces entries. When two
        // devices share an id, HashMap.put keeps the later one.
        mCacheProvider = new CacheProvider() {
            @Override
            void getDatabaseData() {
                LOGGER.debug("getDatabaseData() called.");
                synchronized (mDevices) {
                    mFileProvider.getAllDevices().forEach(device -> {
                        mDevices.put(device.getId(), device);
                    });
                }
            }
        };
        // Инициализация данных. Выполняется синхронным вызовом.
        mCacheProvider.getDatabaseData();
    }

    @Override
    @NotNull
    public List<BioSmartDevice> getAllDevices() {
        LOGGER.debug("getAllDevices() called.");
        List<BioSmartDevice> result;
        synchronized (mDevices) {
            // Copies the values under the lock, so changes to the returned list never reach the
            // cache.
            result = new ArrayList<>(mDevices.values());
            LOGGER.trace("getAllDevices() going to return " + result.size() + " devices");
        }
        return result;
    }

    @Override
    @NotNull
    public Map<Integer, BioSmartDevice> getAllDevicesMap() {
        LOGGER.debug("getAllDevicesMap() called.");
        Map<Integer, BioSmartDevice> result;
        synchronized (mDevices) {
            result = new HashMap<>(mDevices);
            LOGGER.trace("getAllDevicesMap() going to return " + result.size() + " devices");
        }
        return result;
    }

    @Override
    @Nullable
    public BioSmartDevice getDeviceById(int id) {
        LOGGER.debug("getDeviceById() called. id=" + id);
        BioSmartDevice device;
        synchronized (mDevices) {
            // Null when the id was never loaded or saved, or has since been deleted.
            device = mDevices.get(id);
            if (device == null) {
                LOGGER.trace("getDeviceById() device id=" + id + " not found.");
            }
        }
        return device;
    }

    @Override
    @Nullable
    public BioSmartDevice getBioDevice(String address, int port) {
        LOGGER.debug("getBioDevice() called. address: " + address + ", port: " + port);
        BioSmartDevice device;
        synchronized (mDevices) {
            // Linear scan over all cached devices. If several share the address and port,
            // whichever HashMap iteration reaches first is returned. A null address argument
            // matches nothing.
            device = mDevices.values().stream()
                    .filter(d -> d.getAddress().equals(address) && d.getPort() == port)
                    .findFirst()
                    .orElse(null);
            if (device == null) {
                LOGGER.trace("getDeviceById() device not found. address: " + address + ", port: " + port);
            }
        }
        return device;
    }

    @Override
    public List<BioSmartDevice> saveDevices(@NotNull List<BioSmartDevice> devices) {
        LOGGER.debug("saveDevices() called. device list size: " + devices.size());
        // An empty list goes back unchanged: no file write and no notification.
        if (devices.isEmpty()) {
            LOGGER.trace("saveDevices() going to return since no data.");
            return devices;
        }
        // Runs outside the lock. The returned list, not the input, is what gets cached, notified
        // and returned.
        List<BioSmartDevice> savedDevices = mFileProvider.saveDevices(devices);
        synchronized (mDevices) {
            savedDevices.forEach(device -> {
                mDevices.put(device.getId(), device);
            });
        }
        // Called after the map update, so a listener that reads this cache already sees the saved
        // devices.
        notifyInserted(savedDevices);
        return savedDevices;
    }

    @Override
    public void deleteDevices(@NotNull Set<Integer> devicesId) {
        LOGGER.debug("deleteDevices() called. devices id set: " + devicesId.toString());
        if (devicesId.isEmpty()) {
            LOGGER.trace("deleteDevices() going to return since no data.");
            return;
        }
        synchronized (mDevices) {
            // Ids that are not cached are ignored by remove.
            devicesId.forEach(mDevices::remove);
        }
        // The file delete is handed to the executor rather than run here. notifyDeleted comes
        // after it in the same task, so listeners hear of the delete only once the file call
        // returns, while getters stop returning these devices at once.
        mCacheProvider.execute(() -> {
            mFileProvider.deleteDevices(devicesId);
            notifyDeleted(devicesId);
        });
    }
}
