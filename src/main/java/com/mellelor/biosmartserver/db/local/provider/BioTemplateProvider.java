/*
 * Defines template storage and change notification. Callers register ITemplatesChangesListener
 * instances through addListener. Subclasses implement the abstract queries, saves and deletes, and
 * report changes by calling the protected notify methods, which forward the deleted ids or
 * inserted list through the shared Callback's notifyAllListeners. The queries mostly come in
 * pairs: one over all templates and one filtered by BioDeviceType, by employee, or by a set of
 * employee ids.
 */
package com.mellelor.biosmartserver.db.local.provider;

import com.mellelor.biosmartserver.common.Callback;
import com.mellelor.biosmartserver.db.local.callback.ITemplatesChangesListener;
import com.mellelor.biosmartserver.db.local.entity.BioTemplate;
import com.mellelor.biosmartserver.protocol.BioDeviceType;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class BioTemplateProvider {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared by addListener and both notify methods, so listeners added here receive the events a
     * subclass raises; the field is per instance, so each provider keeps its own listeners.
     */
    private final Callback<ITemplatesChangesListener> mCallback = new Callback<>();

    /**
     * Add listener for Template modifying events
     */
    public void addListener(@NotNull final ITemplatesChangesListener listener) {
        LOGGER.debug("addListener() called. listener class: " + listener.getClass().getName());

        mCallback.addListener(listener);
    }

    /**
     * Notify that templates with id={@code deletedIDs} were deleted
     */
    protected void notifyDeleted(@NotNull final Set<Integer> deletedIDs) {
        LOGGER.debug("notifyDeleted() called. Deleted templates id set: " + deletedIDs.toString());

        mCallback.notifyAllListeners(l -> l.onTemplatesDelete(deletedIDs));
    }

    /**
     * Notify that templates as {@code newTemplates} list was inserted
     */
    protected void notifyInserted(@NotNull final List<BioTemplate> newTemplates) {
        LOGGER.debug("notifyInserted() called. New templates count: " + newTemplates.size());

        // Insertions reach listeners as the full template list through onTemplatesInsert, while
        // deletions above carry only ids through onTemplatesDelete.
        mCallback.notifyAllListeners(l -> l.onTemplatesInsert(newTemplates));
    }

    @NotNull
    public abstract BioTemplate[] getStaffTemplates();

    @NotNull
    public abstract BioTemplate[] getStaffTemplates(BioDeviceType devType);

    /**
     * Returns the ids of all stored templates.
     */
    @NotNull
    public abstract Set<Integer> getStaffTemplatesId();

    /**
     * This overload and the BioDeviceType one cannot be told apart for a literal null argument, so
     * such a call needs a cast to compile.
     */
    @NotNull
    public abstract Set<Integer> getStaffTemplatesId(Set<Integer> empIds);

    @NotNull
    public abstract Set<Integer> getStaffTemplatesId(BioDeviceType devType);

    @NotNull
    public abstract BioTemplate[] getEmployeeTemplates(int empID);

    @NotNull
    public abstract BioTemplate[] getEmployeeTemplates(int empID, BioDeviceType devType);

    public abstract boolean isEmployeeHaveTemplates(int empID);

    public abstract boolean isEmployeeHaveTemplates(int empID, BioDeviceType devType);

    /**
     * Saves list of templates in DB
     */
    public abstract void saveTemplates(@NotNull List<BioTemplate> templates);

    /**
     * Deletes templates from DB by template identifiers
     */
    public abstract void deleteTemplates(@NotNull Set<Integer> templatesId);

}
