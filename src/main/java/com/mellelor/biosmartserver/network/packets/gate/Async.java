/*
 * Builds an outgoing packet of the asynchronous type, with a caller-chosen code and payload.
 */
package com.mellelor.biosmartserver.network.packets.gate;

import io.netty.buffer.ByteBuf;

public class Async extends OutPacket {
    public Async(int code, ByteBuf data) {
        super(TYPE_ASYNC, code, data);
    }
}
