/*
 * A process-wide gate client, created lazily by get(); a closed connection schedules a new connect
 * RECONNECT_DELAY seconds later.
 */
package com.mellelor.biosmartserver.network.controller;

import com.mellelor.biosmartserver.network.connection.GateClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The connection to the ACS gate server. When the connection closes, or a connect attempt fails,
 * it connects again after a short delay.
 */
public class GateConnectionController extends GateClient {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final long RECONNECT_DELAY = 5; // seconds
    private static GateConnectionController sInstance;
    /**
     * One scheduler thread, so reconnect attempts run one at a time and never overlap.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    private GateConnectionController() {
        LOGGER.trace("created.");
    }

    /**
     * synchronized, so concurrent first calls still create one instance.
     */
    public static synchronized GateConnectionController get() {
        if (sInstance == null) {
            sInstance = new GateConnectionController();
        }
        return sInstance;
    }

    @Override
    protected void onConnectionClosed() {
        LOGGER.warn("onConnectionClosed() Gate connection closed. Going to connect again in " + RECONNECT_DELAY + " s.");
        // Scheduled rather than called here, so the closing thread is not held up and attempts are
        // spaced; each close schedules one attempt.
        mExecutor.schedule(this::connect, RECONNECT_DELAY, TimeUnit.SECONDS);
    }
}
