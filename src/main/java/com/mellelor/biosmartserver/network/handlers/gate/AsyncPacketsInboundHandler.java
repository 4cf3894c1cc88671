/*
 * Handles asynchronous notices from the gate, which are in-packets of the async type. A DB-update
 * code notifies the registered database-change listeners. A rewrite code reads an optional device
 * IP and port from the payload and asks the device task creator to reset that one device, or every
 * device if either value is absent. Async packets with any other code are consumed and go no
 * further, while all other messages pass down the pipeline unchanged. The handler is sharable and
 * keeps no per-channel state apart from its static logger.
 */
package com.mellelor.biosmartserver.network.handlers.gate;

import com.mellelor.biosmartserver.common.Utils;
import com.mellelor.biosmartserver.db.SpringController;
import com.mellelor.biosmartserver.db.acs.DBChangesNotifier;
import com.mellelor.biosmartserver.network.packets.gate.InPacket;
import com.mellelor.biosmartserver.protocol.gate.GateCodes;
import com.mellelor.biosmartserver.task.BioDeviceTaskCreator;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class handles ASYNC DB update and device rewrite packets.
 */

@ChannelHandler.Sharable
public class AsyncPacketsInboundHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Only async packets are handled here; anything else, or any non-InPacket message, is
        // passed unchanged to the next handler in the pipeline.
        if (!(msg instanceof InPacket) || ((InPacket)msg).getType() != InPacket.TYPE_ASYNC) {
            ctx.fireChannelRead(msg);
            return;
        }

        LOGGER.debug("channelRead() called.");
        InPacket inPacket = (InPacket) msg;
        int code = inPacket.getCode();

        if(code == GateCodes.ASYNC_BS_UPDATE.value()) {
            LOGGER.trace("channelRead() got DB update packet, going to refresh service data.");
            // The payload of an update packet is not read; the notice alone triggers the refresh.
            DBChangesNotifier.get().notifyListeners();
        } else if(code == GateCodes.ASYNC_BS_REWRITE.value()) {
            LOGGER.trace("channelRead() got devices reset packet.");
            ByteBuf data = inPacket.getData();

            // Utils.getString may return null, for example on a payload too short to hold a
            // string, and that null is later treated as a request to reset all devices.
            String deviceIP = Utils.getString(data);
            Integer devicePort = null;
            // The port is read only when a full 4-byte int remains, so an IP with no port leaves
            // devicePort null.
            if(data.readableBytes() >= 4) {
                devicePort = data.readInt();
            }

            SpringController springController = SpringController.get();
            BioDeviceTaskCreator taskCreator = springController.getTaskCreator();
            // The payload has already been consumed here, so this throw leaves the request
            // unanswered and sends the exception to Netty's exception path.
            if (taskCreator == null) {
                throw new IllegalStateException("BioDevicesConnectionController is NULL!");
            }

            // For example, a payload with an IP string and only 2 trailing bytes yields a null
            // port, so all devices are reset and not the named one.
            if (deviceIP == null || devicePort == null) {
                LOGGER.trace("channelRead() going to reset ALL devices.");
                taskCreator.resetAllDevices();
                return;
            }

            LOGGER.trace("channelRead() going to try to reset device " + deviceIP + ":" + devicePort);
            taskCreator.resetDevice(deviceIP, devicePort);
        }

    }

}
