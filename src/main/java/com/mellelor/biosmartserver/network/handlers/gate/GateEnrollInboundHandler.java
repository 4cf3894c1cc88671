/*
 * Handles enroll-template requests from the gate by reading a target device IP string followed by
 * a 4-byte port. If both values are valid, it asks the device task creator to start an enroll task
 * for that address, passing along the request's transaction id. If the data is bad or no task
 * creator is available, it writes an immediate enroll reply with DEVICE_NOT_FOUND carrying the
 * same transaction id. All other messages are forwarded to the next handler.
 */
package com.mellelor.biosmartserver.network.handlers.gate;

import com.mellelor.biosmartserver.common.Utils;
import com.mellelor.biosmartserver.db.SpringController;
import com.mellelor.biosmartserver.network.packets.gate.GatePacketBuilder;
import com.mellelor.biosmartserver.network.packets.gate.InPacket;
import com.mellelor.biosmartserver.protocol.EnrollCodes;
import com.mellelor.biosmartserver.protocol.gate.GateCodes;
import com.mellelor.biosmartserver.task.BioDeviceTaskCreator;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This handler reads enroll requests, then trying to create EnrollTask.
 */

@ChannelHandler.Sharable
public class GateEnrollInboundHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof InPacket) || ((InPacket)msg).getCode() != GateCodes.REQUEST_ENROLL_TEMPLATE.value()) {
            ctx.fireChannelRead(msg);
            return;
        }

        LOGGER.debug("channelRead() called.");

        InPacket pkt = (InPacket) msg;
        ByteBuf data = pkt.getData();

        String ip = Utils.getString(data);
        // -1 is a sentinel that the range check below always rejects, so a payload with no port
        // gets a failure reply.
        int port = -1;
        if (data.readableBytes() >= 4) {
            port = data.readInt();
        }

        // Only ports 1 to 65535 pass; for example, a port of 0 or 70000 leads to DEVICE_NOT_FOUND.
        if (ip == null || ip.isEmpty() || port <= 0 || port > 65535) {
            LOGGER.warn("channelRead() Wrong packet data, send fail reply.");
            sendFailedEnrollReply(ctx, pkt);
            return;
        }

        SpringController springController = SpringController.get();
        BioDeviceTaskCreator taskCreator = springController.getTaskCreator();
        if (taskCreator == null) {
            // The failure reply is flushed before throwing, so the gate still gets an answer even
            // though the exception then goes to Netty's exception path.
            sendFailedEnrollReply(ctx, pkt);
            throw new IllegalStateException("BioDevicesConnectionController is NULL!");
        }

        taskCreator.createEnrollTask(pkt.getTrid(), ip, port);
    }

    private void sendFailedEnrollReply(@NotNull ChannelHandlerContext ctx, @NotNull InPacket pkt) {
        // No data accompanies a failure, so null is passed in place of the enroll payload.
        ctx.writeAndFlush(GatePacketBuilder.getEnrollReply(pkt.getTrid(), null, EnrollCodes.DEVICE_NOT_FOUND));
    }

}
