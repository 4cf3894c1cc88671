package com.mellelor.biosmartserver.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

/**
 * The shared pool for short background tasks, such as the local DB writes of the caches. It has
 * one thread, so the writes reach the local DB in the order they were queued.
 */
public class ShortTaskPoolExecutor {
    /**
     * A single non-daemon worker: a slow task delays every task queued after it.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static void execute(@NotNull Runnable task) {
        sExecutor.execute(task);
    }
}
