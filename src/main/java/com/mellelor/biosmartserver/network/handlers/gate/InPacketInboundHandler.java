package com.mellelor.biosmartserver.network.handlers.gate;

import com.mellelor.biosmartserver.network.packets.gate.InPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns each frame of the length decoder into an InPacket for the handlers after it. The packet
 * keeps a heap copy of the frame, so the decoder's buffer is released here.
 */
@ChannelHandler.Sharable
public class InPacketInboundHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Anything that is not a ByteBuf goes on unchanged and is not released here.
        if (!(msg instanceof ByteBuf)) {
            ctx.fireChannelRead(msg);
            return;
        }

        ByteBuf frame = (ByteBuf) msg;
        InPacket packet;
        try {
            // Copying first lets the finally release the frame even when fromBuffer throws; the
            // packet never holds the decoder's buffer.
            packet = InPacket.fromBuffer(Unpooled.copiedBuffer(frame));
        } finally {
            frame.release();
        }

        // A null packet is only logged; nothing is fired for that frame.
        if (packet == null) {
            LOGGER.warn("channelRead() frame too short for a packet header, dropped.");
            return;
        }
        LOGGER.debug(String.format("channelRead() called. type=%1$d, trid=%2$d, code=0x%3$X",
                packet.getType(), packet.getTrid(), packet.getCode()));
        ctx.fireChannelRead(packet);
    }
}
