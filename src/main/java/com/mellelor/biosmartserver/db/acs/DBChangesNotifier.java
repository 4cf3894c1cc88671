/*
 * Keeps one shared, lazily created instance that passes a "database changed" signal to registered
 * listeners. get() is synchronized, so threads that call it for the first time at the same moment
 * still get a single instance. Code that changes the data calls notifyListeners, and the Callback
 * then calls onDBChanges on each listener. A listener should be removed when it is done, because
 * the list keeps it otherwise.
 */
package com.mellelor.biosmartserver.db.acs;

import com.mellelor.biosmartserver.common.Callback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DBChangesNotifier {
    private static final Logger LOGGER = LogManager.getLogger();
    private static DBChangesNotifier sInstance;
    private final Callback<DBChangesListener> mCallback;

    private DBChangesNotifier() {
        mCallback = new Callback<>();
    }

    public static synchronized DBChangesNotifier get() {
        if (sInstance == null) {
            sInstance = new DBChangesNotifier();
        }
        return sInstance;
    }

    public void addListener(@NotNull DBChangesListener listener) {
        LOGGER.debug("addListener() called by " + listener.getClass().getName());
        mCallback.addListener(listener);
    }

    public void removeListener(@NotNull DBChangesListener listener) {
        LOGGER.debug("removeListener() called by " + listener.getClass().getName());
        mCallback.removeListener(listener);
    }

    public void notifyListeners() {
        LOGGER.debug("notifyListeners() called.");
        mCallback.notifyAllListeners(DBChangesListener::onDBChanges);
    }

    public interface DBChangesListener {
        void onDBChanges();
    }
}
