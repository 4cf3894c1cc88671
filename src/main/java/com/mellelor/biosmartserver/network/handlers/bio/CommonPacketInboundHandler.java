/*
 * Sits after BS_Decoder and handles only ByteBuf frames; anything else passes through. The command
 * byte picks the packet parser, and the parsed packet replaces the frame for the later handlers,
 * such as the task handlers that check its command code.
 */
package com.mellelor.biosmartserver.network.handlers.bio;

import com.mellelor.biosmartserver.network.packets.biosmart.BS4_Packet;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;
import com.mellelor.biosmartserver.network.packets.biosmart.PV_Packet;
import com.mellelor.biosmartserver.network.packets.biosmart.WTC2_Packet;
import com.mellelor.biosmartserver.protocol.fingerprint.BS4_Command;
import com.mellelor.biosmartserver.protocol.fingerprint.WTC2_Command;
import com.mellelor.biosmartserver.protocol.palmvein.PV_Command;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns each unescaped frame of BS_Decoder into a packet: a BS4_Packet, WTC2_Packet or PV_Packet
 * when that model's commands know the code (looked up in that order), else a BSCommonPacket. A
 * frame whose CRC fails is dropped.
 */
@ChannelHandler.Sharable
public class CommonPacketInboundHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final int COMMAND_OFFSET = 5; // start byte and 4-byte header

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof ByteBuf)) {
            ctx.fireChannelRead(msg);
            return;
        }

        ByteBuf frame = (ByteBuf) msg;
        // The code is read at readerIndex + 5 without moving readerIndex, so the parsers see the
        // whole frame from its start byte; for example, with readerIndex 0, a frame 81 h1 h2 h3 h4
        // C gives code C.
        int code = frame.getUnsignedByte(frame.readerIndex() + COMMAND_OFFSET);
        BSCommonPacket packet;
        // The order decides codes known to more than one model: BS4 is tried first, so it wins
        // over WTC2 and PV.
        if (BS4_Command.fromInt(code) != null) {
            packet = BS4_Packet.fromBytes(frame);
        } else if (WTC2_Command.fromInt(code) != null) {
            packet = WTC2_Packet.fromBytes(frame);
        } else if (PV_Command.fromInt(code) != null) {
            packet = PV_Packet.fromBytes(frame);
        } else {
            packet = BSCommonPacket.fromBytes(frame);
        }

        // A null packet is dropped without firing, so no later handler sees that frame.
        if (packet == null) {
            LOGGER.warn(String.format("channelRead() packet with code 0x%1$X dropped, its CRC is wrong.", code));
            return;
        }
        LOGGER.debug(String.format("channelRead() called. code=0x%1$X, data length=%2$d", code, packet.getData().readableBytes()));
        ctx.fireChannelRead(packet);
    }
}
