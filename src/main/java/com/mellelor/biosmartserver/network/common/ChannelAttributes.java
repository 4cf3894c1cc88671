/*
 * Defines the Netty channel attribute key under which a channel keeps its current DeviceTask.
 */
package com.mellelor.biosmartserver.network.common;

import com.mellelor.biosmartserver.task.device.DeviceTask;

import io.netty.util.AttributeKey;

public class ChannelAttributes {
    public static final AttributeKey<DeviceTask> DEVICE_TASK = AttributeKey.valueOf("device_task");
}
