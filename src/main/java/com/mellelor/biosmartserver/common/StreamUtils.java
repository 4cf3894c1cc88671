package com.mellelor.biosmartserver.common;

import java.util.HashMap;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class StreamUtils {

    /**
     * Collects into a HashMap; when two elements give the same key, the later one is kept.
     */
    @NotNull
    public static <T, K, U> Collector<T, ?, HashMap<K, U>> toHashMap(
            @NotNull Function<? super T, ? extends K> keyMapper,
            @NotNull Function<? super T, ? extends U> valueMapper) {
        // Unlike toMap without a merge function, a duplicate key does not throw. A null value
        // still throws.
        return Collectors.toMap(keyMapper, valueMapper, (first, second) -> second, HashMap::new);
    }
}
