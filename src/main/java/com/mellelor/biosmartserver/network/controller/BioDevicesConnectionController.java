/*
 * A Spring service over DevicesConnectionPool. The pool does the connecting and calls the two
 * hooks overridden here, which fan each connect and disconnect out to the registered listeners.
 * sendRequest only adds this class's executor to the pool's own overload.
 */
package com.mellelor.biosmartserver.network.controller;

import com.mellelor.biosmartserver.common.Callback;
import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.db.local.service.BioSmartDeviceChangesResolver;
import com.mellelor.biosmartserver.network.callback.IDeviceConnectionStateListener;
import com.mellelor.biosmartserver.network.connection.DevicesConnectionPool;
import com.mellelor.biosmartserver.task.device.DeviceTask;

import io.netty.channel.Channel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends device tasks through the device connection pool and tells its listeners of every device
 * connect and disconnect. Sending runs on an executor of its own, since a connect can block for
 * the pool's connection timeout.
 */
@Service
public class BioDevicesConnectionController extends DevicesConnectionPool {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Callback<IDeviceConnectionStateListener> mCallback = new Callback<>();
    /**
     * A cached pool starts a new thread when all are busy, so several slow connects run side by
     * side instead of queuing.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    @Autowired
    public BioDevicesConnectionController(final BioSmartDeviceChangesResolver deviceChangesResolver) {
        // The device changes resolver is needed by the pool itself; this class keeps no reference
        // to it.
        super(deviceChangesResolver);
        LOGGER.trace("service created.");
    }

    public void addListener(@NotNull IDeviceConnectionStateListener listener) {
        LOGGER.debug("addListener() called by " + listener.getClass().getName());
        mCallback.addListener(listener);
    }

    @NotNull
    public CompletableFuture<BioSmartDevice> sendRequest(@NotNull BioSmartDevice device, @NotNull DeviceTask task) {
        return sendRequest(mExecutor, device, task);
    }

    @Override
    protected void deviceConnected(@NotNull BioSmartDevice device, @NotNull Channel channel) {
        // Listeners run on the thread that calls the hook, in the order they were added; one that
        // throws stops the rest from being told.
        mCallback.notifyAllListeners(listener -> listener.onDeviceConnected(device, channel));
    }

    @Override
    protected void deviceDisconnected(@NotNull BioSmartDevice device, @NotNull Channel channel) {
        // The same rules as in deviceConnected apply: the caller's thread and the order of adding.
        mCallback.notifyAllListeners(listener -> listener.onDeviceDisconnected(device, channel));
    }
}
