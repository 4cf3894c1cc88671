package com.mellelor.biosmartserver.db.local.provider;

import com.mellelor.biosmartserver.common.Callback;
import com.mellelor.biosmartserver.db.local.callback.IStaffChangesListener;
import com.mellelor.biosmartserver.db.local.entity.Employee;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for staff storage; handles listener registration and change events, while subclasses
 * implement the queries.
 */
public abstract class EmployeeProvider {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Callback<IStaffChangesListener> mCallback = new Callback<>();

    /**
     * Add listener for Employee modifying events
     */
    public void addListener(@NotNull final IStaffChangesListener listener) {
        LOGGER.debug("addListener() called. listener class: " + listener.getClass().getName());

        mCallback.addListener(listener);
    }

    /**
     * Notify that staff with empIDs={@code deletedIDs} was deleted
     */
    protected void notifyDeleted(@NotNull final Set<Integer> deletedIDs) {
        // The set holds the employee ids that were removed.
        LOGGER.debug("notifyDeleted() called. Deleted staff id set: " + deletedIDs.toString());

        mCallback.notifyAllListeners(l -> l.onStaffDelete(deletedIDs));
    }

    /**
     * Notify that staff as {@code newOrModifiedStaff} list was inserted
     */
    protected void notifyInserted(@NotNull final List<Employee> newOrModifiedStaff) {
        LOGGER.debug("notifyInserted() called. New or modified staff count: " + newOrModifiedStaff.size());

        // Listeners get new and modified employees together through onStaffUpdate.
        mCallback.notifyAllListeners(l -> l.onStaffUpdate(newOrModifiedStaff));
    }

    @NotNull
    public abstract List<Employee> getAllStaff();

    @Nullable
    public abstract Employee getEmployeeById(int empID);

    @NotNull
    public abstract List<Employee> getStaffByID(@NotNull Set<Integer> empIdentifiers);

    /**
     * Maps a numeric key to an employee id, or null when no employee has that key.
     */
    @Nullable
    public abstract Integer getEmployeeIdByKey(long key);

    /**
     * Saves list of employees in DB
     *
     * @return List of saved entities
     */
    @NotNull
    public abstract List<Employee> saveStaff(@NotNull List<Employee> staff);

    /**
     * Deletes list of employees from DB by employee identifiers
     */
    public abstract void deleteStaff(@NotNull Set<Integer> empIdentifiers);

}
