/*
 * Finds which ACS employees changed since the last sync by comparing per-employee checksums from
 * the ACS with the locally stored ones. Ids only in the ACS count as new. Ids only stored locally
 * count as deleted. Ids on both sides with different checksums count as modified. The result goes
 * to ACSEmployeeService together with the ACS checksum map, so that saved employees carry the
 * checksum the next run compares against.
 */
package com.mellelor.biosmartserver.db.acs.service;

import com.mellelor.biosmartserver.common.StreamUtils;
import com.mellelor.biosmartserver.common.Utils;
import com.mellelor.biosmartserver.db.acs.entity.ACSEmployeeChecksum;
import com.mellelor.biosmartserver.db.acs.repository.ACSEmployeeChecksumRepository;
import com.mellelor.biosmartserver.db.acs.repository.ACSEmployeeRepository;
import com.mellelor.biosmartserver.db.local.entity.EmployeeChecksum;
import com.mellelor.biosmartserver.db.local.provider.EmployeeChecksumProvider;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that updates STAFF (from ACS source) in DB by comparing checksums.
 * 
 */
@Service
public class ACSEmployeeChecksumService implements ACSService {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ACSEmployeeRepository mEmpRepo;
    private final ACSEmployeeChecksumRepository mEmpChecksumRepo;
    private final EmployeeChecksumProvider mLocalEmpChecksumProvider;
    private final ACSEmployeeService mACSEmpService;

    @Autowired
    public ACSEmployeeChecksumService(
            final ACSEmployeeRepository empRepo,
            final ACSEmployeeChecksumRepository empChecksumRepo,
            final EmployeeChecksumProvider localEmpChecksumProvider,
            final ACSEmployeeService acsEmployeeService) {
        LOGGER.trace("service created.");
        mEmpRepo = empRepo;
        mEmpChecksumRepo = empChecksumRepo;
        mLocalEmpChecksumProvider = localEmpChecksumProvider;
        mACSEmpService = acsEmployeeService;
    }

    @Override
    public void downloadData() {
        LOGGER.debug("downloadData() called.");
        // Keyed by employee id so that each local entry can be looked up directly.
        Map<Integer, ACSEmployeeChecksum> acsEmpChecksumMap = mEmpChecksumRepo.findAll()
                .stream().collect(StreamUtils.toHashMap(ACSEmployeeChecksum::getId, Function.identity()));
        LOGGER.trace("downloadData() ACS employee count: " + acsEmpChecksumMap.size());
        Map<Integer, EmployeeChecksum> localEmpChecksumMap = mLocalEmpChecksumProvider.getAll();
        LOGGER.trace("downloadData() local employee count: " + localEmpChecksumMap.size());

        Set<Integer> acsEmpIds = acsEmpChecksumMap.keySet();
        Set<Integer> localEmpIds = localEmpChecksumMap.keySet();
        // This set is added to below, so the set returned here must be modifiable.
        Set<Integer> newOrModifiedEmp = Utils.getAsymmetricSetDifference(acsEmpIds, localEmpIds);
        // Employees that are stored locally but no longer returned by the ACS query, for example
        // after their status stops being AVAILABLE.
        Set<Integer> deletedEmp = Utils.getAsymmetricSetDifference(localEmpIds, acsEmpIds);
        // Loops over the local entries to find modified employees. A local id missing from the ACS
        // gives null and is skipped, since it is already in deletedEmp. Example: local id 7 with
        // checksum 100 and ACS id 7 with checksum 250 puts 7 into newOrModifiedEmp. ACS id 9 with
        // no local entry is already there from the difference above.
        localEmpChecksumMap.values().forEach(localEmp -> {
            int empId = localEmp.getId();
            ACSEmployeeChecksum acsEmp = acsEmpChecksumMap.get(empId);
            if (acsEmp != null && acsEmp.getChecksum() != localEmp.getChecksum()) {
                newOrModifiedEmp.add(empId);
            }
        });
        // Called on every run, even with empty sets; processStaff then returns early.
        mACSEmpService.processStaff(acsEmpChecksumMap, newOrModifiedEmp, deletedEmp);
    }

}
