/*
 * An outgoing request that can carry the inbound packet received in reply to it.
 */
package com.mellelor.biosmartserver.network.packets.gate;

import io.netty.buffer.ByteBuf;

import org.jetbrains.annotations.Nullable;

public class Request extends OutPacket {
    /**
     * Stays null until setResponse is called, which is why getResponse is nullable.
     */
    private InPacket mResponse = null;
    public Request(int code, ByteBuf data) {
        super(TYPE_REQUEST, code, data);
    }

    public void setResponse(InPacket response) {
        mResponse = response;
    }
    @Nullable
    public InPacket getResponse() {
        return mResponse;
    }
}
