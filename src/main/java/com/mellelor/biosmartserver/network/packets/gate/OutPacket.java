/*
 * Base for packets the server sends. Its constructor is package-private, so only this package
 * creates instances directly.
 */
package com.mellelor.biosmartserver.network.packets.gate;

import io.netty.buffer.ByteBuf;

public class OutPacket extends Packet {
    OutPacket(int type, int code, ByteBuf data) {
        super(type, code, data);

    }
}
