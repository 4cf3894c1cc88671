/*
 * Serves biometric templates from a BioTemplateRepository with no caching. It can return all
 * templates, one employee's templates, or only those of one BioDeviceType. Template lists come
 * back as arrays, and ID queries come back as HashSets. Saves and deletes skip empty input;
 * otherwise they notify listeners through notifyInserted and notifyDeleted after the repository
 * call.
 */
package com.mellelor.biosmartserver.db.local.provider.file;

import com.mellelor.biosmartserver.db.local.entity.BioTemplate;
import com.mellelor.biosmartserver.db.local.provider.BioTemplateProvider;
import com.mellelor.biosmartserver.db.local.repository.BioTemplateRepository;
import com.mellelor.biosmartserver.protocol.BioDeviceType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BioTemplateFileProvider extends BioTemplateProvider {

    private static final Logger LOGGER = LogManager.getLogger();

    private final BioTemplateRepository mRepository;

    public BioTemplateFileProvider(final BioTemplateRepository repository) {
        LOGGER.trace("created.");
        mRepository = repository;
    }

    @NotNull
    public List<BioTemplate> findAll() {
        LOGGER.debug("findAll() called");
        final List<BioTemplate> result = mRepository.findAll();
        LOGGER.trace("findAll() templates count: " + result.size());
        return result;
    }

    @NotNull
    @Override
    public BioTemplate[] getStaffTemplates() {
        LOGGER.debug("getStaffTemplates() called");
        // toArray with a zero-length array lets the list allocate an array of exactly its size;
        // with no templates the result is an empty array.
        final BioTemplate[] result = mRepository.findAll().toArray(new BioTemplate[0]);
        LOGGER.trace("getStaffTemplates() templates count: " + result.length);
        return result;
    }

    @NotNull
    @Override
    public BioTemplate[] getStaffTemplates(final BioDeviceType type) {
        LOGGER.debug("getStaffTemplates() called. type=" + type.name());
        final BioTemplate[] result = mRepository.findAllByType(type).toArray(new BioTemplate[0]);
        LOGGER.trace("getStaffTemplates() templates count: " + result.length);
        return result;
    }

    @NotNull
    @Override
    public Set<Integer> getStaffTemplatesId() {
        LOGGER.debug("getStaffTemplatesId() called.");
        // Copying into a HashSet drops any repeated IDs the repository returns.
        final Set<Integer> result = new HashSet<>(mRepository.getAllTemplatesId());
        LOGGER.trace("getStaffTemplates() templates id count: " + result.size());
        return result;
    }

    @NotNull
    @Override
    public Set<Integer> getStaffTemplatesId(final Set<Integer> staffIDs) {
        LOGGER.debug("getStaffTemplatesId() called. staff id set size: " + staffIDs.size());
        // Only IDs of templates owned by the given staff IDs.
        final Set<Integer> result = new HashSet<>(mRepository.getAllTemplatesId(staffIDs));
        LOGGER.trace("getStaffTemplatesId() templates id count: " + result.size());
        return result;
    }

    @NotNull
    @Override
    public Set<Integer> getStaffTemplatesId(final BioDeviceType type) {
        LOGGER.debug("getStaffTemplatesId() called. type=" + type.name());
        // Only IDs of templates of the given device type.
        final Set<Integer> result = new HashSet<>(mRepository.getAllTemplatesIdByType(type));
        LOGGER.trace("getStaffTemplatesId() templates id count: " + result.size());
        return result;
    }

    @NotNull
    @Override
    public BioTemplate[] getEmployeeTemplates(final int empID) {
        LOGGER.debug("getEmployeeTemplates() called. empID=" + empID);
        // Every template of the employee, of any type; an employee with none gets an empty array.
        final BioTemplate[] result = mRepository.findEmployeeTemplates(empID).toArray(new BioTemplate[0]);
        LOGGER.trace("getEmployeeTemplates() emp with id=" + empID + " have " + result.length + " templates.");
        return result;
    }

    @NotNull
    @Override
    public BioTemplate[] getEmployeeTemplates(final int empID, final BioDeviceType type) {
        LOGGER.debug("getEmployeeTemplates() called. empID=" + empID + ", type=" + type.name());
        final BioTemplate[] result = mRepository.findEmployeeTemplatesByType(empID, type).toArray(new BioTemplate[0]);
        LOGGER.trace("getEmployeeTemplates() emp with id=" + empID + " have " + result.length + " " + type.name() + " templates.");
        return result;
    }

    @Override
    public boolean isEmployeeHaveTemplates(final int empID) {
        LOGGER.debug("isEmployeeHaveTemplates() called. empID=" + empID);
        // True as soon as the employee has one or more templates.
        final boolean result = mRepository.getTemplatesCount(empID) > 0;
        LOGGER.trace("isEmployeeHaveTemplates() empID=" + empID + ", result=" + result);
        return result;
    }

    @Override
    public boolean isEmployeeHaveTemplates(final int empID, final BioDeviceType type) {
        LOGGER.debug("isEmployeeHaveTemplates() called. empID=" + empID + ", type=" + type.name());
        // The same count test, narrowed to one device type; e.g. an employee whose two templates
        // are both of another type gets false here.
        final boolean result = mRepository.getTemplatesCountByType(empID, type) > 0;
        LOGGER.trace("isEmployeeHaveTemplates() empID=" + empID + ", type=" + type.name()
                + ", result=" + result);
        return result;
    }

    @Override
    public void saveTemplates(@NotNull final List<BioTemplate> templates) {
        LOGGER.debug("saveTemplates() called. templates count: " + templates.size());
        if (templates.isEmpty()) {
            LOGGER.trace("saveTemplates() going to return since no data.");
            return;
        }
        // The repository's return value is ignored, so the listeners below get the input list
        // itself.
        mRepository.saveAll(templates);
        notifyInserted(templates);
    }

    @Override
    public void deleteTemplates(@NotNull final Set<Integer> templatesId) {
        LOGGER.debug("deleteTemplates() called. templates id set: " + templatesId.toString());
        // An empty set returns before the repository call and before any listener is told.
        if (templatesId.isEmpty()) {
            LOGGER.trace("deleteTemplates() going to return since no data.");
            return;
        }
        mRepository.deleteTemplatesById(templatesId);
        // Listeners get the requested IDs.
        notifyDeleted(templatesId);
    }
}
