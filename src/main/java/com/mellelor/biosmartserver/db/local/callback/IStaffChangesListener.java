/*
 * Callback for staff changes: updated employees arrive as full entities, and deleted ones arrive
 * only as a set of IDs.
 */
package com.mellelor.biosmartserver.db.local.callback;

import com.mellelor.biosmartserver.db.local.entity.Employee;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface IStaffChangesListener {
    void onStaffUpdate(@NotNull List<Employee> staffList);
    void onStaffDelete(@NotNull Set<Integer> deletedIDs);
}
