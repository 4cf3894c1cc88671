/*
 * Reads and writes BioSmartDevice records straight through a BioSmartDeviceRepository, with no
 * caching. Lookups are by ID, by address and port, or all at once as a list or as a map keyed by
 * device ID. Saves and deletes tell listeners through notifyInserted and notifyDeleted after the
 * repository call returns.
 */
package com.mellelor.biosmartserver.db.local.provider.file;

import com.mellelor.biosmartserver.common.StreamUtils;
import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.db.local.provider.BioSmartDeviceProvider;
import com.mellelor.biosmartserver.db.local.repository.BioSmartDeviceRepository;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BioSmartDeviceFileProvider extends BioSmartDeviceProvider {

    private static final Logger LOGGER = LogManager.getLogger();

    private final BioSmartDeviceRepository mRepository;

    public BioSmartDeviceFileProvider(final BioSmartDeviceRepository repository) {
        LOGGER.trace("created.");
        mRepository = repository;
    }

    @NotNull
    @Override
    public List<BioSmartDevice> getAllDevices() {
        LOGGER.debug("getAllDevices() called.");
        final List<BioSmartDevice> result = mRepository.findAll();
        LOGGER.trace("getAllDevices() going to return " + result.size() + " devices");
        return result;
    }

    @NotNull
    @Override
    public Map<Integer, BioSmartDevice> getAllDevicesMap() {
        LOGGER.debug("getAllDevicesMap() called.");
        // Built from getAllDevices, so it costs one full read; StreamUtils.toHashMap keys each
        // device by getId and maps it to itself.
        final Map<Integer, BioSmartDevice> result = getAllDevices().stream()
                .collect(StreamUtils.toHashMap(BioSmartDevice::getId, Function.identity()));
        LOGGER.trace("getAllDevicesMap() going to return " + result.size() + " devices");
        return result;
    }

    @Nullable
    @Override
    public BioSmartDevice getDeviceById(final int id) {
        LOGGER.debug("getDeviceById() called. id=" + id);
        // findById gives an Optional, and an absent device becomes null as the @Nullable contract
        // allows.
        final BioSmartDevice device = mRepository.findById(id).orElse(null);
        if (device == null) {
            LOGGER.trace("getDeviceById() device id=" + id + " not found.");
        }
        return device;
    }

    @Nullable
    @Override
    public BioSmartDevice getBioDevice(final String address, final int port) {
        LOGGER.debug("getBioDevice() called. address: " + address + ", port: " + port);
        // Both address and port must match; the result is null when no device has that pair.
        final BioSmartDevice device = mRepository.findByAddressAndPort(address, port);
        if (device == null) {
            LOGGER.trace("getDeviceById() device not found. address: " + address + ", port: " + port);
        }
        return device;
    }

    @Override
    public List<BioSmartDevice> saveDevices(@NotNull final List<BioSmartDevice> devices) {
        LOGGER.debug("saveDevices() called. devices count: " + devices.size());
        // There is no empty-list check here, so an empty list still goes to saveAll and
        // notifyInserted.
        final List<BioSmartDevice> savedDevices = mRepository.saveAll(devices);
        // Listeners receive the entities the repository returns, not the input list.
        notifyInserted(savedDevices);
        return savedDevices;
    }

    @Override
    public void deleteDevices(@NotNull final Set<Integer> devicesId) {
        LOGGER.debug("deleteDevices() called. devices id set: " + devicesId.toString());
        mRepository.deleteDevicesById(devicesId);
        // Listeners are notified with the requested IDs, whether or not each one was stored.
        notifyDeleted(devicesId);
    }
}
