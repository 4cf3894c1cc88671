/*
 * Single read operation returning all stored employee checksums as a non-null map keyed by
 * integer.
 */
package com.mellelor.biosmartserver.db.local.provider;

import com.mellelor.biosmartserver.db.local.entity.EmployeeChecksum;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface EmployeeChecksumProvider {

    @NotNull
    Map<Integer, EmployeeChecksum> getAll();

}
