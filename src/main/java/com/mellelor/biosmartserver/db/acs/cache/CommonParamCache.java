/*
 * Holds the current server address in a shared, lazily created instance and tells registered
 * listeners when that address really changes. Callers reach it through get(), store an address
 * with setServerAddress and read it back with getServerAddress. Each stored address that differs
 * from the current one triggers onParametersChanged on every listener.
 */
package com.mellelor.biosmartserver.db.acs.cache;

import com.mellelor.biosmartserver.common.Callback;
import com.mellelor.biosmartserver.db.acs.callback.ICommonParamCacheListener;

import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommonParamCache {
    private static final Logger LOGGER = LogManager.getLogger();
    private static CommonParamCache sInstance = null;
    private final Callback<ICommonParamCacheListener> mCallback = new Callback<>();

    private InetSocketAddress mServerAddress;

    public static synchronized CommonParamCache get() {
        if (sInstance == null) {
            sInstance = new CommonParamCache();
        }
        return sInstance;
    }

    public void setServerAddress(@NotNull InetSocketAddress serverAddress) {
        // On the first call the field is null and equals(null) is false, so the first address
        // always notifies. Setting an address equal to the current one does nothing and fires no
        // callback.
        if (serverAddress.equals(this.mServerAddress)) {
            return;
        }
        LOGGER.debug("setServerAddress() called. new server address: " + serverAddress.toString());
        mServerAddress = serverAddress;
        mCallback.notifyAllListeners(ICommonParamCacheListener::onParametersChanged);
    }

    public void addListener(@NotNull ICommonParamCacheListener listener) {
        LOGGER.debug("addListener() called by " + listener.getClass().getName());
        mCallback.addListener(listener);
    }

    @Nullable
    public InetSocketAddress getServerAddress() {
        // Null until setServerAddress has been called once.
        return mServerAddress;
    }
}
