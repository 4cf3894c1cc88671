/*
 * Brings the local biometric templates of given employees in line with the ACS. It compares the
 * set of template ids known in the ACS with the set stored locally. It converts and saves only the
 * ids that newly appeared, and deletes those that vanished. ACSEmployeeService calls it after
 * saving changed employees. Templates are matched by id alone, so a template whose content changes
 * under the same id is not saved again.
 */
package com.mellelor.biosmartserver.db.acs.service;

import com.mellelor.biosmartserver.common.Utils;
import com.mellelor.biosmartserver.db.acs.entity.ACSBioTemplate;
import com.mellelor.biosmartserver.db.acs.repository.ACSBioTemplatesRepository;
import com.mellelor.biosmartserver.db.common.service.CommonBioTemplateService;
import com.mellelor.biosmartserver.db.local.provider.BioTemplateProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that manages updating of ACS biometric templates.
 *
 */
@Service
public class ACSBioTemplatesService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ACSBioTemplatesRepository mACSRepository;
    private final BioTemplateProvider mTemplatesProvider;
    private final CommonBioTemplateService mCommonTemplatesService;

    @Autowired
    public ACSBioTemplatesService(
            final ACSBioTemplatesRepository repository,
            final BioTemplateProvider provider,
            final CommonBioTemplateService commonTemplatesService) {
        LOGGER.trace("service created.");
        mACSRepository = repository;
        mTemplatesProvider = provider;
        mCommonTemplatesService = commonTemplatesService;
    }

    /**
     * Package-private and driven by ACSEmployeeService. An empty set returns before any repository
     * or provider call.
     */
    void fetchStaffTemplates(@NotNull Set<Integer> staffIds) {
        LOGGER.debug("fetchStaffTemplates() called. staffIds size=" + staffIds.size());
        if (staffIds.isEmpty()) {
            LOGGER.trace("fetchStaffTemplates() going to return since no data.");
            return;
        }
        // The ids are copied into a HashSet so that the two set differences below work on sets.
        Set<Integer> newTemplatesId = new HashSet<>(mACSRepository.findAllID(staffIds));
        Set<Integer> oldTemplatesId = mTemplatesProvider.getStaffTemplatesId(staffIds);
        // Example: ACS ids {1,2,3} and local ids {2,3,4} give inserted {1} and deleted {4}. Ids 2
        // and 3 stay untouched.
        Set<Integer> insertedTemplatesId = Utils.getAsymmetricSetDifference(newTemplatesId, oldTemplatesId);
        Set<Integer> deletedTemplatesId = Utils.getAsymmetricSetDifference(oldTemplatesId, newTemplatesId);
        // Only the inserted ids are loaded as full entities. Templates present on both sides are
        // never reloaded.
        List<ACSBioTemplate> insertedTemplates = mACSRepository.findAllById(insertedTemplatesId);
        mCommonTemplatesService.convertAndSave(insertedTemplates);
        // Removes the local templates of these employees that the ACS no longer has.
        mCommonTemplatesService.delete(deletedTemplatesId);
    }
}
