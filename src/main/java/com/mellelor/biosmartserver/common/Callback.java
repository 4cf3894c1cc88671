package com.mellelor.biosmartserver.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps listeners of one type and calls each of them in the order they were added. Listeners may
 * be added from any thread, also while a notification is running.
 */
public class Callback<T> {
    /**
     * Notification walks a snapshot, so a listener added during it is first called on the next
     * notification.
     */
    private final List<T> mListeners = new CopyOnWriteArrayList<>();

    public void addListener(@NotNull T listener) {
        mListeners.add(listener);
    }

    public void removeListener(@NotNull T listener) {
        // Removes only the first equal listener.
        mListeners.remove(listener);
    }

    public void notifyAllListeners(@NotNull Consumer<T> action) {
        mListeners.forEach(action);
    }
}
