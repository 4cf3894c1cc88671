/*
 * Holds the fields every gate packet shares: a type, a code, a payload buffer, and a transaction
 * id that is set after construction.
 */
package com.mellelor.biosmartserver.network.packets.gate;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.jetbrains.annotations.NotNull;

public class Packet {
    /**
     * Header size in bytes: four 4-byte ints, as consumed by InPacket.fromBuffer.
     */
    public final static int MIN_LENGTH = 16;
    /**
     * Equals 33,554,432 bytes.
     */
    public final static int MAX_PACKET_LENGTH = 32 * 1024 * 1024;
    public final static int TYPE_ASYNC = 0;
    public final static int TYPE_REQUEST = 1;
    public final static int TYPE_RESPONSE = 2;

    private final int mType;
    private final int mCode;
    private final ByteBuf mData;
    /**
     * Stays 0 until setTrid is called.
     */
    private int mTrid;

    Packet(int type, int code, ByteBuf data) {
        mType = type;
        mCode = code;
        // A null payload is replaced by an empty buffer, so getData never returns null.
        mData = data == null ? Unpooled.buffer() : data;
    }

    public int getType() {
        return mType;
    }
    public int getCode() {
        return mCode;
    }
    public int getTrid() {
        return mTrid;
    }
    @NotNull
    public ByteBuf getData() {
        return mData;
    }

    public void setTrid(int trid) {
        mTrid = trid;
    }
}
