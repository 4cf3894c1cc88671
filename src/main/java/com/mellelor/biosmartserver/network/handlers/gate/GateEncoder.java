package com.mellelor.biosmartserver.network.handlers.gate;

import com.mellelor.biosmartserver.network.packets.gate.OutPacket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * @see OutPacket
 * Encodes packet and send it to the other side.
 */

@ChannelHandler.Sharable
public class GateEncoder extends MessageToByteEncoder<OutPacket> {

    @Override
    protected void encode(ChannelHandlerContext ctx, OutPacket msg, ByteBuf out) throws Exception {
        if (msg == null) {
            return;
        }

        // MIN_LENGTH covers the four header ints written below, so the length field counts itself; a
        // 10-byte payload gives length 26.
        int length = OutPacket.MIN_LENGTH;
        ByteBuf data = msg.getData();
        length += data.readableBytes();

        out.writeInt(length);
        out.writeInt(msg.getType());
        out.writeInt(msg.getTrid());
        out.writeInt(msg.getCode());
        // Writing the data consumes its readable bytes, so the length must be taken before this
        // line.
        out.writeBytes(data);
    }

}
