/*
 * Refreshes the locally stored biometric device list. On each downloadData call it reads every
 * device endpoint from the ACS and passes the whole list to CommonBioDeviceService for conversion
 * and saving. No state is kept between calls apart from the two injected collaborators.
 */
package com.mellelor.biosmartserver.db.acs.service;

import com.mellelor.biosmartserver.db.acs.entity.ACSBioDevice;
import com.mellelor.biosmartserver.db.acs.repository.ACSBioDevicesRepository;
import com.mellelor.biosmartserver.db.common.service.CommonBioDeviceService;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that manages updating of ACS biometric devices.
 *
 */
@Service
public class ACSBioDevicesService implements ACSService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ACSBioDevicesRepository mRepository;
    /**
     * Receives the full current device list on every call, not just the changes.
     */
    private final CommonBioDeviceService mConverterService;

    @Autowired
    public ACSBioDevicesService(final ACSBioDevicesRepository repository, final CommonBioDeviceService converterService) {
        LOGGER.trace("service created.");
        mRepository = repository;
        mConverterService = converterService;
    }

    @Override
    public void downloadData() {
        LOGGER.debug("downloadData() called.");
        // Runs the UNION query, so a row with both A and B slots of the BS type yields two
        // entries.
        List<ACSBioDevice> currentDevices = mRepository.findAll();
        LOGGER.trace("downloadData() acs bio devices count: " + currentDevices.size());
        // Passes the list unfiltered, even when it is empty.
        mConverterService.convertAndSave(currentDevices);
    }

}
