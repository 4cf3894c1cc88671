/*
 * Map of tasks by integer key that starts a timeout for each task put in. If the timeout fires
 * while the task's future is still pending, the future is failed with
 * TaskExecutionTimeoutException; if the future is already done, onExpiredTaskAlreadyDone is called
 * instead. Removing a key or clearing the map cancels its timeouts, all timeouts run on one
 * scheduler thread that shutdown stops, and the inner map is not synchronized here.
 */
package com.mellelor.biosmartserver.task;

import com.mellelor.biosmartserver.exception.TaskExecutionTimeoutException;
import com.mellelor.biosmartserver.task.device.DeviceTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TimedTaskMap<K extends Integer, V extends DeviceTask> implements Map<Integer, V> {
    private static final Logger LOGGER = LogManager.getLogger();
    private final long mTaskTimeout;
    private final TimeUnit mTimeUnit;
    private final Map<Integer, V> mInnerMap = new HashMap<>();
    /**
     * One handle per key; putting a second task under a key overwrites the handle without
     * cancelling the earlier timeout, which then still runs for the replaced task.
     */
    private final Map<Integer, ScheduledFuture<?>> mTimeoutMap = new HashMap<>();
    /**
     * A single thread, so timeouts that come due together run one after another.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    public TimedTaskMap(long taskTimeout, @NotNull TimeUnit timeUnit) {
        mTaskTimeout = taskTimeout;
        mTimeUnit = timeUnit;
    }

    /**
     * Runs on the scheduler thread when a task's timeout fires after its future has already
     * completed.
     */
    public abstract void onExpiredTaskAlreadyDone(@NotNull V task);

    public void shutdown(){
        mExecutor.shutdown();
    }

    private void scheduleTaskTimeout(@NotNull Integer key, @NotNull V task) {
        ScheduledFuture<?> future = mExecutor.schedule(completeTaskExceptionally(key, task), mTaskTimeout, mTimeUnit);
        synchronized (mTimeoutMap) {
            mTimeoutMap.put(key, future);
        }
    }

    private void cancelTimeoutSchedule(Integer deviceID) {
        synchronized (mTimeoutMap) {
            ScheduledFuture<?> future = mTimeoutMap.remove(deviceID);
            if (future != null) {
                // Passing false lets a timeout that has already started finish rather than be
                // interrupted.
                future.cancel(false);
            }
        }
    }

    private Runnable completeTaskExceptionally(@NotNull Integer key, @NotNull V task) {
        return () -> {
            // This timeout's own handle is dropped first, and only while its task is still the one
            // under the key (the owner puts and removes under this map's lock), so a task put for
            // the key later keeps its handle and can still be cancelled.
            synchronized (this) {
                if (mInnerMap.get(key) == task) {
                    cancelTimeoutSchedule(key);
                }
            }
            if (task.getFuture().isDone()) {
                LOGGER.warn("completeTaskExceptionally() Expired task already done. Going to notify about it.  Task info: " + task.toString());
                onExpiredTaskAlreadyDone(task);
                return;
            }

            LOGGER.warn("completeTaskExceptionally() Going to complete task by timeout.  Task info: " + task.toString() + ", timeout: " + mTaskTimeout + " " + mTimeUnit.name());
            // For example, with a timeout of 30 SECONDS, a task put at second 0 and still pending
            // at second 30 fails here.
            task.getFuture().completeExceptionally(new TaskExecutionTimeoutException("task was completed by timeout."));
        };
    }

    @Override
    public int size() {
        return mInnerMap.size();
    }

    @Override
    public boolean isEmpty() {
        return mInnerMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return mInnerMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return mInnerMap.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return mInnerMap.get(key);
    }

    @Nullable
    @Override
    public V put(Integer key, V task) {
        // Returns the task previously under the key; a null task is stored with no timeout.
        V value = mInnerMap.put(key, task);
        if (task != null) {
            scheduleTaskTimeout(key, task);
        }
        return value;
    }

    @Override
    public V remove(Object key) {
        V value = mInnerMap.remove(key);
        // Only a key that held a task has its timeout cancelled; a missing key leaves timeouts
        // untouched.
        if(value != null && key instanceof Integer)
            cancelTimeoutSchedule((Integer)key);
        return value;
    }

    @Override
    public void putAll(@NotNull Map<? extends Integer, ? extends V> taskMap) {
        // Timeouts are armed before the entries are stored.
        taskMap.forEach(this::scheduleTaskTimeout);
        mInnerMap.putAll(taskMap);
    }

    @Override
    public void clear() {
        mInnerMap.forEach((key, value) -> cancelTimeoutSchedule(key));
        mInnerMap.clear();
    }

    @NotNull
    @Override
    public Set<Integer> keySet() {
        // These are live views of the inner map, so entries removed through them keep their
        // timeouts scheduled.
        return mInnerMap.keySet();
    }

    @NotNull
    @Override
    public Collection<V> values() {
        return mInnerMap.values();
    }

    @NotNull
    @Override
    public Set<Entry<Integer, V>> entrySet() {
        return mInnerMap.entrySet();
    }
}
