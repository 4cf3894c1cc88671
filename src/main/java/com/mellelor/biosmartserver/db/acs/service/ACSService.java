package com.mellelor.biosmartserver.db.acs.service;

/**
 * Service that manages updating of ACS-related info.
 * Inheritors should be Spring components
 *
 */
public interface ACSService {

    /**
     * Pulls the current state from the ACS and updates local data.
     */
    void downloadData();

}
