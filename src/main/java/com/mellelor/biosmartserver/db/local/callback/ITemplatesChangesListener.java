/*
 * Callback for template changes: inserted templates arrive as full entities, and deleted ones
 * arrive only as a set of IDs.
 */
package com.mellelor.biosmartserver.db.local.callback;

import com.mellelor.biosmartserver.db.local.entity.BioTemplate;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface ITemplatesChangesListener {
    void onTemplatesInsert(@NotNull List<BioTemplate> list);
    void onTemplatesDelete(@NotNull Set<Integer> deletedIDs);
}
