/*
 * Applies the employee changes found by ACSEmployeeChecksumService. It loads the new or modified
 * employees from the ACS, stamps each with its ACS checksum, saves them through
 * CommonEmployeeService and deletes the removed ids. Only then does it sync the templates of the
 * changed employees, so employees are stored before their templates.
 */
package com.mellelor.biosmartserver.db.acs.service;

import com.mellelor.biosmartserver.db.acs.entity.ACSEmployee;
import com.mellelor.biosmartserver.db.acs.entity.ACSEmployeeChecksum;
import com.mellelor.biosmartserver.db.acs.repository.ACSEmployeeRepository;
import com.mellelor.biosmartserver.db.common.service.CommonEmployeeService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that manages updating of ACS employees.
 *
 */
@Service
public class ACSEmployeeService {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ACSEmployeeRepository mEmpRepo;
    private final CommonEmployeeService mCommonEmployeeService;
    private final ACSBioTemplatesService mBioTemplatesService;

    @Autowired
    public ACSEmployeeService(
            final ACSEmployeeRepository empRepo,
            final CommonEmployeeService commonEmployeeService,
            final ACSBioTemplatesService bioTemplatesService) {
        LOGGER.trace("service created.");
        mEmpRepo = empRepo;
        mCommonEmployeeService = commonEmployeeService;
        mBioTemplatesService = bioTemplatesService;
    }

    /**
     * Package-private and called only with the sets and map built in
     * ACSEmployeeChecksumService.downloadData.
     */
    void processStaff(@NotNull Map<Integer, ACSEmployeeChecksum> acsChecksumMap,
                      @NotNull Set<Integer> newOrModifiedStaff,
                      @NotNull Set<Integer> deletedStaff) {
        LOGGER.debug(String.format("processStaff() called. newOrModifiedStaff count=%1$d, deletedStaff count=%2$d",
                newOrModifiedStaff.size(), deletedStaff.size()));

        // With nothing new, modified or deleted, no repository or service is touched.
        if (newOrModifiedStaff.isEmpty() && deletedStaff.isEmpty()) {
            LOGGER.trace("processStaff() going to return since no data.");
            return;
        }
        // Uses the inherited id lookup rather than the AVAILABLE-filtered findAll. Ids that are
        // not found are simply absent from the result.
        List<ACSEmployee> acsStaffToSave = mEmpRepo.findAllById(newOrModifiedStaff);
        acsStaffToSave.forEach(emp -> {
            ACSEmployeeChecksum empCh = acsChecksumMap.get(emp.getID());
            // An employee missing from the checksum map gets 0. That value differs from any
            // nonzero stored checksum, so the employee is picked up again on the next run.
            emp.setChecksum(empCh == null ? 0L : empCh.getChecksum());
        });
        mCommonEmployeeService.convertAndSave(acsStaffToSave);
        // Deleted ids go only here. Template syncing below receives just the new or modified ids.
        mCommonEmployeeService.delete(deletedStaff);
        // Runs after the save, so the templates fetched belong to employees already stored.
        mBioTemplatesService.fetchStaffTemplates(newOrModifiedStaff);
    }

}
