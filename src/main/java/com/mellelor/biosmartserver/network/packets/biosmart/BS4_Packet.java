package com.mellelor.biosmartserver.network.packets.biosmart;

import com.mellelor.biosmartserver.protocol.fingerprint.BS4_Command;

import io.netty.buffer.ByteBuf;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fingerprint packet whose 32-bit header packs a serial number and a host word; the command code
 * is resolved to a BS4_Command.
 */
public class BS4_Packet extends BSCommonPacket {

    private static final Logger LOGGER = LogManager.getLogger();

    private final BS4_Command mCommand;

    public BS4_Packet(BS4_Command command, ByteBuf body) {
        this(0, command, body);
    }

    public BS4_Packet(int sn, BS4_Command command, ByteBuf body) {
        // Outgoing packets default the host word to 0x8000.
        this(sn, 0x8000, command, body);
    }

    // Header: serial number in the high 16 bits, host in the low 16 bits
    public BS4_Packet(int sn, int host, BS4_Command command, ByteBuf body) {
        // Both parts are masked to 16 bits, so sn 0x12345 keeps only 0x2345; with host 0x8000 the
        // header becomes 0x23458000.
        super(((sn & 0xFFFF) << 16) | (host & 0xFFFF), command.value(), body);
        mCommand = command;
    }

    public BS4_Command getCommand() {
        return mCommand;
    }

    public int getSN() {
        return (getHeader() >> 16) & 0xFFFF;
    }

    public int getHost() {
        return (getHeader()) & 0xFFFF;
    }

    @Nullable
    public static BS4_Packet fromBytes(@NotNull ByteBuf message) {
        final BSCommonPacket inPacket = BSCommonPacket.fromBytes(message);
        if (inPacket == null) {
            LOGGER.warn("fromBytes() wrong message format.");
            return null;
        }
        final BS4_Command command = BS4_Command.fromInt(inPacket.getCommandCode());
        if (command == null) {
            LOGGER.warn(String.format("Unknown command: code %1$X", inPacket.getCommandCode()));
            return null;
        }
        // The incoming header is split as the constructor builds it, so a received header
        // 0x00018000 yields sn 0x0001 and host 0x8000, and the packet keeps that header.
        final int sn = (inPacket.getHeader() >> 16) & 0xFFFF;
        final int host = inPacket.getHeader() & 0xFFFF;
        return new BS4_Packet(sn, host, command, inPacket.getData());
    }

}
