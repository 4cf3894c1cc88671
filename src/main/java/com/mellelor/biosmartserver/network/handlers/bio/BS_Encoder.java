package com.mellelor.biosmartserver.network.handlers.bio;

import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Writes a packet as its device frame: framed, with CRC and escapes.
 */
@ChannelHandler.Sharable
public class BS_Encoder extends MessageToByteEncoder<BSCommonPacket> {

    @Override
    protected void encode(ChannelHandlerContext ctx, BSCommonPacket msg, ByteBuf out) throws Exception {
        // getPacket already holds framing, CRC and escapes. No state is kept, so one instance
        // serves all channels.
        out.writeBytes(msg.getPacket());
    }
}
