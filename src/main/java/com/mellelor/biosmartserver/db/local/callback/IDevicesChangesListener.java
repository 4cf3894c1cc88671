/*
 * Callback for device changes: updated devices arrive as full entities, and deleted ones arrive
 * only as a set of IDs.
 */
package com.mellelor.biosmartserver.db.local.callback;

import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface IDevicesChangesListener {
    void onDevicesUpdate(@NotNull List<BioSmartDevice> list);
    void onDevicesDelete(@NotNull Set<Integer> deletedIDs);
}
