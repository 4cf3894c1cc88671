/*
 * Caches biometric templates in two views: one keyed by template id, and one from user id to the
 * set of that user's templates. Construction loads all templates synchronously through an
 * anonymous CacheProvider. Every read is answered from whichever map it locks. A save updates both
 * maps, passes the file write to the executor, then calls notifyInserted. A delete removes ids and
 * rebuilds the per-user view from the id map, then passes the file delete to the executor and
 * calls notifyDeleted. Code that touches both maps locks mTemplatesMap before mUserTemplatesMap.
 * Keeping that order everywhere keeps the two locks from deadlocking.
 */
package com.mellelor.biosmartserver.db.local.provider.cache;

import com.mellelor.biosmartserver.db.local.entity.BioTemplate;
import com.mellelor.biosmartserver.db.local.provider.BioTemplateProvider;
import com.mellelor.biosmartserver.db.local.provider.file.BioTemplateFileProvider;
import com.mellelor.biosmartserver.protocol.BioDeviceType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BioTemplateCacheProvider extends BioTemplateProvider  {

    private static final Logger LOGGER = LogManager.getLogger();
    private final BioTemplateFileProvider mFileProvider;
    private final CacheProvider mCacheProvider;
    /**
     * Maps each template id to its template. deleteTemplates rebuilds the per-user view from this
     * map.
     */
    private final Map<Integer, BioTemplate> mTemplatesMap;
    /**
     * Maps each user id to that user's templates. Set membership relies on BioTemplate's equals
     * and hashCode, and a user's set can be left empty after a resave moves their only template to
     * another user.
     */
    private final Map<Integer, Set<BioTemplate>> mUserTemplatesMap;

    public BioTemplateCacheProvider(BioTemplateFileProvider fileProvider) {
        LOGGER.trace("created.");
        mFileProvider = fileProvider;
        mTemplatesMap = new HashMap<>();
        mUserTemplatesMap = new HashMap<>();
        // Used both for the initial load and, through execute, for file writes and deletes.
        mCacheProvider = new CacheProvider() {
            @Override
            void getDatabaseData() {
                LOGGER.debug("getDatabaseData() called.");
                fillMappings(mFileProvider.findAll());
            }
        };
        // Инициализация данных. Выполняется синхронным вызовом.
        mCacheProvider.getDatabaseData();
    }

    @Override
    @NotNull
    public BioTemplate[] getStaffTemplates() {
        LOGGER.debug("getStaffTemplates() called");
        BioTemplate[] result;
        synchronized (mTemplatesMap) {
            // A zero-length argument makes toArray allocate a new array, so callers get their own
            // copy.
            result = mTemplatesMap.values().toArray(new BioTemplate[0]);
            LOGGER.trace("getStaffTemplates() templates count: " + result.length);
        }
        return result;
    }

    @Override
    @NotNull
    public BioTemplate[] getStaffTemplates(BioDeviceType type) {
        LOGGER.debug("getStaffTemplates() called. type=" + type.name());
        BioTemplate[] result;
        synchronized (mTemplatesMap) {
            // Linear scan filtered by type, giving a new array, empty if no template has that
            // type.
            result = mTemplatesMap.values().stream()
                    .filter(t -> t.getType() == type)
                    .toArray(BioTemplate[]::new);
            LOGGER.trace("getStaffTemplates() templates count: " + result.length);
        }
        return result;
    }

    @Override
    @NotNull
    public Set<Integer> getStaffTemplatesId() {
        LOGGER.debug("getStaffTemplatesId() called.");
        Set<Integer> result;
        synchronized (mTemplatesMap) {
            // Copy of the key set, so later cache changes do not show through.
            result = new HashSet<>(mTemplatesMap.keySet());
            LOGGER.trace("getStaffTemplates() templates id count: " + result.size());
        }
        return result;
    }

    @Override
    @NotNull
    public Set<Integer> getStaffTemplatesId(Set<Integer> staffIDs) {
        LOGGER.debug("getStaffTemplatesId() called. staff id set size: " + staffIDs.size());
        Set<Integer> result;
        // Takes only the per-user lock and walks every user entry, keeping those whose user id is
        // in staffIDs. Example: users 1 → {10, 11} and 3 → {12}, with staffIDs {1, 2}, give {10,
        // 11}.
        synchronized (mUserTemplatesMap) {
            result = mUserTemplatesMap.entrySet().stream()
                    .filter(entry -> staffIDs.contains(entry.getKey()))
                    .flatMap(entry -> entry.getValue().stream().map(BioTemplate::getId))
                    .collect(Collectors.toSet());
            LOGGER.trace("getStaffTemplatesId() templates id count: " + result.size());
        }
        return result;
    }

    @Override
    @NotNull
    public Set<Integer> getStaffTemplatesId(BioDeviceType type) {
        LOGGER.debug("getStaffTemplatesId() called. type=" + type.name());
        Set<Integer> result;
        synchronized (mTemplatesMap) {
            // Walks the id map and keeps the keys whose template has the requested type.
            result = mTemplatesMap.entrySet().stream()
                    .filter(entry -> entry.getValue().getType() == type)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
            LOGGER.trace("getStaffTemplatesId() templates id count: " + result.size());
        }
        return result;
    }

    @Override
    @NotNull
    public BioTemplate[] getEmployeeTemplates(int empID) {
        LOGGER.debug("getEmployeeTemplates() called. empID=" + empID);
        BioTemplate[] empty = new BioTemplate[0];
        BioTemplate[] result;
        synchronized (mUserTemplatesMap) {
            // An unknown employee, or one with an empty set, gets an empty array.
            result = mUserTemplatesMap.containsKey(empID)
                    ? mUserTemplatesMap.get(empID).toArray(empty)
                    : empty;
            LOGGER.trace("getEmployeeTemplates() emp with id=" + empID + " have " + result.length + " templates.");
        }
        return result;
    }

    @Override
    @NotNull
    public BioTemplate[] getEmployeeTemplates(int empID, BioDeviceType type)  {
        LOGGER.debug("getEmployeeTemplates() called. empID=" + empID + ", type=" + type.name());
        BioTemplate[] result;
        synchronized (mUserTemplatesMap) {
            // Filters the employee's set by type. An unknown employee gets an empty array.
            result =  mUserTemplatesMap.containsKey(empID)
                    ? mUserTemplatesMap.get(empID).stream()
                    .filter(t -> t.getType() == type)
                    .toArray(BioTemplate[]::new)
                    : new BioTemplate[0];
            LOGGER.trace("getEmployeeTemplates() emp with id=" + empID + " have " + result.length + " " + type.name() + " templates.");
        }
        return result;
    }

    @Override
    public boolean isEmployeeHaveTemplates(int empID) {
        LOGGER.debug("isEmployeeHaveTemplates() called. empID=" + empID);
        boolean result;
        synchronized (mUserTemplatesMap) {
            // The emptiness check is needed because a user can keep an entry with an empty set
            // after fillMappings moves their last template to another user.
            result = mUserTemplatesMap.containsKey(empID) && !mUserTemplatesMap.get(empID).isEmpty();
            LOGGER.trace("isEmployeeHaveTemplates() empID=" + empID + ", result=" + result);
        }
        return result;
    }

    @Override
    public boolean isEmployeeHaveTemplates(int empID, BioDeviceType type) {
        LOGGER.debug("isEmployeeHaveTemplates() called. empID=" + empID + ", type=" + type.name());
        boolean result;
        synchronized (mUserTemplatesMap) {
            // anyMatch on an empty set is false, so an empty entry counts as no templates.
            result = mUserTemplatesMap.containsKey(empID) && mUserTemplatesMap.get(empID).stream().anyMatch(t -> t.getType() == type);
            LOGGER.trace("isEmployeeHaveTemplates() empID=" + empID + ", type=" + type.name() + ", result=" + result);
        }
        return result;
    }

    @Override
    public void saveTemplates(@NotNull List<BioTemplate> templates) {
        LOGGER.debug("saveTemplates() called. templates count: " + templates.size());
        // An empty list returns with no cache change, no file task and no notification.
        if (templates.isEmpty()) {
            LOGGER.trace("saveTemplates() going to return since no data.");
            return;
        }
        // The cache is updated before the file write is handed to the executor. notifyInserted
        // runs on this thread right after the hand-off, so listeners may be told before the write
        // has happened.
        fillMappings(templates);
        mCacheProvider.execute(() -> mFileProvider.saveTemplates(templates));
        notifyInserted(templates);
    }

    @Override
    public void deleteTemplates(@NotNull Set<Integer> templatesId) {
        LOGGER.debug("deleteTemplates() called. templates id set: " + templatesId.toString());
        if (templatesId.isEmpty()) {
            LOGGER.trace("deleteTemplates() going to return since no data.");
            return;
        }
        synchronized (mTemplatesMap) {
            synchronized (mUserTemplatesMap) {
                // The per-user view is rebuilt rather than patched. Users with no remaining
                // templates lose their entry. Example: if user 5 has templates 7 and 8, deleting
                // {7} leaves 5 → {8}, and deleting {7, 8} removes user 5. The cost grows with the
                // total number of templates.
                mUserTemplatesMap.clear();
                templatesId.forEach(mTemplatesMap::remove);
                mTemplatesMap.values()
                        .forEach(template -> {
                            Set<BioTemplate> empTemplates = mUserTemplatesMap.computeIfAbsent(template.getUserId(), k -> new HashSet<>());
                            empTemplates.add(template);
                        });
            }
        }
        mCacheProvider.execute(() -> mFileProvider.deleteTemplates(templatesId));
        // Called on this thread right after the file delete is handed to the executor, not from
        // inside that task as in the device cache.
        notifyDeleted(templatesId);
    }

    private void fillMappings(@NotNull List<BioTemplate> templates) {
        LOGGER.debug("fillMappings() called. templates count: " + templates.size());
        if (templates.isEmpty()) {
            LOGGER.trace("fillMappings() going to return since no templates.");
            return;
        }
        synchronized (mTemplatesMap) {
            synchronized (mUserTemplatesMap) {
                templates.forEach(template -> {
                    // A resaved template id replaces the old object in both maps, also when the
                    // template's user id changed.
                    BioTemplate oldTemplate = mTemplatesMap.put(template.getId(), template);
                    // Every template in mTemplatesMap is also in the set under its user id, so
                    // this get finds a set. The remove relies on the old object still matching
                    // under equals and hashCode.
                    if (oldTemplate != null) {
                        mUserTemplatesMap.get(oldTemplate.getUserId()).remove(oldTemplate);
                    }
                    // User sets are created on first use. A duplicate id within one list replaces
                    // the earlier entry in both maps.
                    Set<BioTemplate> empTemplates = mUserTemplatesMap.computeIfAbsent(template.getUserId(), k -> new HashSet<>());
                    empTemplates.add(template);
                });
            }
        }
    }
}
