package com.mellelor.biosmartserver.db.common.service;

import com.mellelor.biosmartserver.db.acs.entity.ACSBioDevice;
import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.db.local.provider.BioSmartDeviceProvider;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Brings the local devices in line with the ACS device list.
 */
@Service
public class CommonBioDeviceService {
    private static final Logger LOGGER = LogManager.getLogger();

    private final BioSmartDeviceProvider mDeviceProvider;

    @Autowired
    public CommonBioDeviceService(final BioSmartDeviceProvider deviceProvider) {
        LOGGER.trace("service created.");
        mDeviceProvider = deviceProvider;
    }

    /**
     * The list is the full current ACS list. Devices are told apart by access point, address and
     * port: new ones are saved, local ones missing from the list are deleted, and the others are
     * left as they are, with the model, serial, firmware and modes found on the device.
     */
    public void convertAndSave(@NotNull List<ACSBioDevice> acsDevices) {
        LOGGER.debug("convertAndSave() called. ACS devices count: " + acsDevices.size());
        // The set folds ACS rows with the same access point, address and port into one device,
        // relying on BioSmartDevice equality.
        Set<BioSmartDevice> currentDevices = acsDevices.stream()
                .map(d -> new BioSmartDevice(d.getApID(), d.getAddress(), d.getPort()))
                .collect(Collectors.toSet());
        // contains on these lists is linear, so the comparison grows with the product of both
        // device counts.
        List<BioSmartDevice> localDevices = mDeviceProvider.getAllDevices();

        List<BioSmartDevice> newDevices = currentDevices.stream()
                .filter(device -> !localDevices.contains(device))
                .collect(Collectors.toList());
        // Only the ids of stale local devices are kept; deletion goes by local id.
        Set<Integer> deletedDevicesId = localDevices.stream()
                .filter(device -> !currentDevices.contains(device))
                .map(BioSmartDevice::getId)
                .collect(Collectors.toSet());

        LOGGER.trace("convertAndSave() new devices count: " + newDevices.size() + ", deleted devices id: " + deletedDevicesId);
        // The provider is not called when nothing is new.
        if (!newDevices.isEmpty()) {
            mDeviceProvider.saveDevices(newDevices);
        }
        // An empty ACS list makes every local device stale, so all of them are deleted.
        if (!deletedDevicesId.isEmpty()) {
            mDeviceProvider.deleteDevices(deletedDevicesId);
        }
    }
}
