/*
 * Base for work queued against one BioSmartDevice, tracking the task's stage, a CompletableFuture
 * and the retry timing after failures. Stage and future are read and replaced under mStageLock, so
 * setStage, resetStage and getFuture never see a half-done change. Each FAILED stage pushes
 * nextTryTime forward by a growing delay, which getNextTryTime exposes.
 */
package com.mellelor.biosmartserver.task.device;

import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.task.TaskStage;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public abstract class DeviceTask {

    protected final BioSmartDevice device;
    private CompletableFuture<BioSmartDevice> future = new CompletableFuture<>();
    private TaskStage mStage = TaskStage.CREATED;
    private long failDelay = 0;
    private long nextTryTime = 0;
    private final Object mStageLock = new Object();

    public DeviceTask(@NotNull BioSmartDevice device) {
        this.device = device;
    }

    public TaskStage getStage() {
        synchronized (mStageLock) {
            return mStage;
        }
    }

    public long getNextTryTime() {
        return nextTryTime;
    }

    @NotNull
    public BioSmartDevice getDevice() {
        return device;
    }

    @NotNull
    public CompletableFuture<BioSmartDevice> getFuture() {
        synchronized (mStageLock) {
            return future;
        }
    }

    //max delay = 64 sec
    public void setStage(@NotNull TaskStage stage) {
        synchronized (mStageLock) {
            if (stage == TaskStage.FAILED) {
                // Repeated failures give delays of 1000, 2000, 4000 and so on up to 64000 ms. The
                // failure after a 64000 delay, or one with no delay yet, starts again at 1000.
                if (failDelay <= 0 || failDelay >= 64000)
                    failDelay = 1000;
                else
                    failDelay *= 2;
                nextTryTime = System.currentTimeMillis() + failDelay;
            } else if (mStage == TaskStage.FAILED && stage == TaskStage.SUCCESS) {
                failDelay = 0;
                nextTryTime = 0;
            }
            mStage = stage;
        }
    }

    public void resetStage() {
        synchronized (mStageLock) {
            mStage = TaskStage.CREATED;
            // A fresh future replaces the old one without completing it, so holders must call
            // getFuture again. failDelay and nextTryTime survive this reset.
            future = new CompletableFuture<>();
        }
    }

    public void resetFailedDelay() {
        failDelay = 0;
        nextTryTime = 0;
    }

    @Override
    public String toString() {
        return "class: " + this.getClass().getSimpleName() + ", hash: " + this.hashCode() + ", isFutureDone: " + Boolean.valueOf(future.isDone()).toString() + ", device ID: " + device.getId() + ", stage: " + mStage.name() + ", failDelay: " + failDelay + ", nextTryTime: " + nextTryTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceTask that = (DeviceTask) o;
        // Stage, future and retry fields take part, so equality and the hash change whenever
        // setStage or resetStage runs.
        return failDelay == that.failDelay && nextTryTime == that.nextTryTime && device.equals(that.device) && future.equals(that.future) && mStage == that.mStage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(device, future, mStage, failDelay, nextTryTime);
    }
}
