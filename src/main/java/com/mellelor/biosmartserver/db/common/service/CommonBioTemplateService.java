/*
 * Copies ACS template rows into the local DB and deletes local templates by id, each through one
 * BioTemplateProvider call.
 */
package com.mellelor.biosmartserver.db.common.service;

import com.mellelor.biosmartserver.db.acs.entity.ACSBioTemplate;
import com.mellelor.biosmartserver.db.local.entity.BioTemplate;
import com.mellelor.biosmartserver.db.local.provider.BioTemplateProvider;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stores ACS biometric templates in the local DB.
 */
@Service
public class CommonBioTemplateService {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The ACS keeps no template quality; a template it holds was accepted, so it gets the highest.
     */
    private static final short ACS_TEMPLATE_QUALITY = 100;

    private final BioTemplateProvider mTemplateProvider;

    /**
     * Spring injects the provider, and the service keeps no other state, so concurrent calls share
     * only the provider.
     */
    @Autowired
    public CommonBioTemplateService(final BioTemplateProvider templateProvider) {
        LOGGER.trace("service created.");
        mTemplateProvider = templateProvider;
    }

    /**
     * Each ACS template keeps its id, user id, data and type, and all of them go to the provider
     * as one list; an empty input list is passed on as an empty list.
     */
    public void convertAndSave(@NotNull List<ACSBioTemplate> acsTemplates) {
        LOGGER.debug("convertAndSave() called. ACS templates count: " + acsTemplates.size());
        mTemplateProvider.saveTemplates(acsTemplates.stream()
                .map(t -> new BioTemplate(t.getId(), t.getUserId(), t.getData(), ACS_TEMPLATE_QUALITY, t.getType()))
                .collect(Collectors.toList()));
    }

    /**
     * @param templatesId ids of the templates to delete.
     */
    public void delete(@NotNull Set<Integer> templatesId) {
        LOGGER.debug("delete() called. templates id set: " + templatesId);
        // The ids are handed on unchanged; an empty set still reaches the provider.
        mTemplateProvider.deleteTemplates(templatesId);
    }
}
