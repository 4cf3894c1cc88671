/*
 * Callback that receives the IDs of devices whose pending tasks changed.
 */
package com.mellelor.biosmartserver.task;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface ITaskChangesListener {
	void onTasksChanged(@NotNull Set<Integer> devicesID);
}
