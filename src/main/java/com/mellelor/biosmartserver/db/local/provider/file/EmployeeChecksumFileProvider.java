/*
 * Loads every EmployeeChecksum from an EmployeeChecksumRepository and returns them as a HashMap
 * keyed by getId, with one full repository read per call.
 */
package com.mellelor.biosmartserver.db.local.provider.file;

import com.mellelor.biosmartserver.common.StreamUtils;
import com.mellelor.biosmartserver.db.local.entity.EmployeeChecksum;
import com.mellelor.biosmartserver.db.local.provider.EmployeeChecksumProvider;
import com.mellelor.biosmartserver.db.local.repository.EmployeeChecksumRepository;

import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class EmployeeChecksumFileProvider implements EmployeeChecksumProvider {

    private static final Logger LOGGER = LogManager.getLogger();

    private final EmployeeChecksumRepository mRepository;

    public EmployeeChecksumFileProvider(final EmployeeChecksumRepository repository) {
        LOGGER.trace("created.");
        mRepository = repository;
    }

    @NotNull
    @Override
    public Map<Integer, EmployeeChecksum> getAll() {
        LOGGER.debug("getAll() called.");
        // The map is built fresh on each call; StreamUtils.toHashMap maps each checksum's getId to
        // the checksum itself, and no rows give an empty map.
        final Map<Integer, EmployeeChecksum> result = mRepository.findAll().stream()
                .collect(StreamUtils.toHashMap(EmployeeChecksum::getId, Function.identity()));
        LOGGER.trace("getAll() result count: " + result.size());
        return result;
    }
}
