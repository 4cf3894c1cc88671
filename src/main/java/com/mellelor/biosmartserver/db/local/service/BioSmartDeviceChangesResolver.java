/*
 * Decides, for a device record that has just arrived, whether its stored state must be replaced.
 * Inside a task handed to ShortTaskPoolExecutor, resolve compares the new device with the copy
 * held by BioSmartDeviceFileProvider. It then takes one of three paths: it clears the device's
 * status data through BioSmartDeviceStatusProvider and saves the device through
 * BioSmartDeviceProvider, it saves the device alone, or it does nothing. The file copy serves as
 * the previous state, and the main provider is where the new state is written.
 */
package com.mellelor.biosmartserver.db.local.service;

import com.mellelor.biosmartserver.common.ShortTaskPoolExecutor;
import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.db.local.provider.BioSmartDeviceProvider;
import com.mellelor.biosmartserver.db.local.provider.BioSmartDeviceStatusProvider;
import com.mellelor.biosmartserver.db.local.provider.file.BioSmartDeviceFileProvider;
import com.mellelor.biosmartserver.protocol.BioDeviceModel;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BioSmartDeviceChangesResolver {

    private static final Logger LOGGER = LogManager.getLogger();

    private final BioSmartDeviceProvider mDeviceMainProvider;
    /**
     * Source of the previous device state that each incoming device is compared against.
     */
    private final BioSmartDeviceFileProvider mDeviceFileProvider;
    private final BioSmartDeviceStatusProvider mStatusProvider;

    @Autowired
    public BioSmartDeviceChangesResolver(final BioSmartDeviceProvider deviceMainProvider,
                                         final BioSmartDeviceFileProvider deviceFileProvider,
                                         final BioSmartDeviceStatusProvider statusProvider) {
        LOGGER.trace("service created.");
        mDeviceMainProvider = deviceMainProvider;
        mDeviceFileProvider = deviceFileProvider;
        mStatusProvider = statusProvider;
    }

    /**
     * Returns once the task is handed to the executor. The comparison and any save happen inside
     * the task, using the newDevice reference captured by the lambda.
     */
    public void resolve(final @NotNull BioSmartDevice newDevice) {
        final int deviceID = newDevice.getId();
        LOGGER.debug("resolve() called. Device ID: " + deviceID);
        ShortTaskPoolExecutor.execute(() -> {
            boolean isDataChanged;
            BioSmartDevice oldDevice = mDeviceFileProvider.getDeviceById(deviceID);
            if (oldDevice != null) {
                Long oldDeviceSN = oldDevice.getSerialNumber();
                Long deviceSN = newDevice.getSerialNumber();
                BioDeviceModel oldDeviceModel = oldDevice.getModel();
                BioDeviceModel deviceModel = newDevice.getModel();
                LOGGER.trace(String.format("resolve() deviceID=%1$d; (oldSN, newSN)=(%2$X, %3$X);" +
                                " (oldDeviceModel, newDeviceModel)=(%4$s, %5$s); (oldFirmware, newFirmware)=(%6$s, %7$s);" +
                                " (oldNetworkMode, newNetworkMode)=(%8$s, %9$s)", deviceID,
                        oldDeviceSN == null ? 0 : oldDeviceSN, deviceSN == null ? 0 : deviceSN,
                        oldDeviceModel == null ? "null" : oldDeviceModel.name(), deviceModel == null ? "null" : deviceModel.name(),
                        oldDevice.getFirmwareVersion(), newDevice.getFirmwareVersion(),
                        oldDevice.getNetworkMode().name(), newDevice.getNetworkMode().name()));
                // A null new serial or model counts as unchanged: a null new SN with an old SN of
                // 0x1A gives false for that term. Firmware version and network mode are compared
                // with equals called on the old device's values.
                isDataChanged = (deviceSN != null && !deviceSN.equals(oldDeviceSN)) ||
                        (deviceModel != null && !deviceModel.equals(oldDeviceModel)) ||
                        !oldDevice.getFirmwareVersion().equals(newDevice.getFirmwareVersion()) ||
                        !oldDevice.getNetworkMode().equals(newDevice.getNetworkMode());
            } else {
                LOGGER.trace("resolve() old device not exist, set data changed to true.");
                isDataChanged = true;
            }

            // isDataChanged is false only when oldDevice was found, so dereferencing oldDevice
            // here never meets the missing-device case. A change in identity mode alone keeps the
            // status data.
            if (!isDataChanged && !oldDevice.getIdentityMode().equals(newDevice.getIdentityMode())) {
                LOGGER.trace("resolve() Identity mode changed, going to save device, but not delete status data. Device ID: " + deviceID);
                mDeviceMainProvider.saveDevices(Collections.singletonList(newDevice));
            } else if (isDataChanged) {
                LOGGER.trace("resolve() main parameters changed. Going to delete status data, then save the device data. Device ID: " + deviceID);
                // Status data is deleted before the save, so status kept under the old serial,
                // model, firmware or network mode is not left beside the new parameters.
                mStatusProvider.deleteDevicesStatusData(Collections.singleton(deviceID));
                mDeviceMainProvider.saveDevices(Collections.singletonList(newDevice));
            } else {
                LOGGER.trace("resolve() main parameters not changed. Device ID: " + deviceID);
            }
        });
    }
}
