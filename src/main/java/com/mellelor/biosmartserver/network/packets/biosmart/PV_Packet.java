/*
 * Wraps a frame whose command code is a palm-vein command, keeping the typed PV_Command next to
 * the raw code. fromBytes parses through BSCommonPacket.fromBytes and maps the code with
 * PV_Command.fromInt, returning null when either step gives null. The whole 32-bit header is taken
 * as the serial number, unlike BS4_Packet, which splits it into serial and host.
 */
package com.mellelor.biosmartserver.network.packets.biosmart;

import com.mellelor.biosmartserver.protocol.palmvein.PV_Command;

import io.netty.buffer.ByteBuf;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PV_Packet extends BSCommonPacket {

    private static final Logger LOGGER = LogManager.getLogger();

    private final PV_Command mCommand;

    public PV_Packet(int sn, PV_Command command, ByteBuf body) {
        super(sn, command.value(), body);
        mCommand = command;
    }

    public PV_Command getCommand() {
        return mCommand;
    }

    @Nullable
    public static PV_Packet fromBytes(@NotNull ByteBuf message) {
        final BSCommonPacket inPacket = BSCommonPacket.fromBytes(message);
        // The base parse returns null only on a CRC mismatch; a bad format throws
        // IllegalArgumentException, which passes through here.
        if (inPacket == null) {
            LOGGER.warn("fromBytes() wrong message format.");
            return null;
        }
        final PV_Command command = PV_Command.fromInt(inPacket.getCommandCode());
        if (command == null) {
            LOGGER.warn(String.format("Unknown command: code %1$X", inPacket.getCommandCode()));
            return null;
        }
        return new PV_Packet(inPacket.getHeader(), command, inPacket.getData());
    }

}
