/*
 * Callback contract for listeners of device connection state: one call when a channel to a
 * BioSmart device opens, one when it closes.
 */
package com.mellelor.biosmartserver.network.callback;

import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;

import io.netty.channel.Channel;

import org.jetbrains.annotations.NotNull;

public interface IDeviceConnectionStateListener {
    void onDeviceConnected(@NotNull BioSmartDevice bioDevice, @NotNull Channel channel);
    void onDeviceDisconnected(@NotNull BioSmartDevice bioDevice, @NotNull Channel channel);
}
