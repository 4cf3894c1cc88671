/*
 * Parses an inbound gate packet from a Netty buffer. Four big-endian ints form the header, and the
 * bytes left after them become the payload.
 */
package com.mellelor.biosmartserver.network.packets.gate;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.Nullable;

public class InPacket extends Packet {
    @Nullable
    public static InPacket fromBuffer(ByteBuf msg) {
        // Returns null for a null buffer or one shorter than the 16-byte header; in that case
        // nothing is read.
        if(msg == null || msg.readableBytes() < MIN_LENGTH)
            return null;
        msg.readInt(); // skip leading header field
        int type = msg.readInt();
        int trid = msg.readInt();
        int code = msg.readInt();
        // Drops the consumed header bytes so the payload starts at index 0. The same buffer object
        // becomes the packet's data.
        msg.discardReadBytes();
        return new InPacket(type, trid, code, msg);
    }

    private InPacket(int type, int trid, int code, ByteBuf data) {
        super(type, code, data);
        super.setTrid(trid);
    }
}
