package com.mellelor.biosmartserver;

import java.util.Map;

/**
 * The jobs of ServiceRunTest with every local DB cache off, so the file providers serve alone.
 */
class UncachedServiceTest extends ServiceRunTest {

    @Override
    String name() {
        return "uncached";
    }

    @Override
    Map<String, String> settings() {
        // Map.of gives an immutable map holding only this one setting.
        return Map.of("localdb.CacheAll", "false");
    }
}
