/*
 * Reads the biometric device endpoints of the ACS so that ACSBioDevicesService can hand them on
 * for conversion and storage.
 */
package com.mellelor.biosmartserver.db.acs.repository;

import com.mellelor.biosmartserver.db.acs.entity.ACSBioDevice;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Access to ACS biometric devices.
 * 
 */
public interface ACSBioDevicesRepository extends JpaRepository<ACSBioDevice, ACSBioDevice> {
    /**
     * Each DEVICES row can yield up to two endpoints: one from the BIOA columns and one from the
     * BIOB columns. A slot is kept only when its type starts with "BS", and UNION drops identical
     * rows.
     */
    String selectQuery = "SELECT `ID` AS `AP_ID`, `BIOA_IP` AS ADDRESS, `BIOA_PORT` AS PORT FROM DEVICES WHERE `BIOA_TYPE` LIKE 'BS%'\n" +
            "UNION\n" +
            "SELECT `ID` AS `AP_ID`, `BIOB_IP` AS ADDRESS, `BIOB_PORT` AS PORT FROM DEVICES WHERE `BIOB_TYPE` LIKE 'BS%';\n";

    /**
     * Overrides the default findAll so that it runs the native query above instead of reading a
     * mapped table.
     */
    @Override
    @SuppressWarnings("SpringDataQueryMethodInspection")
    @Query(value = selectQuery, nativeQuery = true)
    @NotNull
    List<ACSBioDevice> findAll();
}
