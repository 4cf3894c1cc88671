/*
 * Wraps a frame whose command code is a WTC2 fingerprint command, keeping the typed WTC2_Command
 * next to the raw code. fromBytes parses through BSCommonPacket.fromBytes, then maps the code with
 * WTC2_Command.fromInt. It returns null for a CRC mismatch or an unknown code, while a bad frame
 * format throws from the base parse. The header is passed through whole as the serial number.
 */
package com.mellelor.biosmartserver.network.packets.biosmart;

import com.mellelor.biosmartserver.protocol.fingerprint.WTC2_Command;

import io.netty.buffer.ByteBuf;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WTC2_Packet extends BSCommonPacket {

    private static final Logger LOGGER = LogManager.getLogger();

    private final WTC2_Command mCommand;

    public WTC2_Packet(int sn, WTC2_Command command, ByteBuf body) {
        super(sn, command.value(), body);
        mCommand = command;
    }

    public WTC2_Command getCommand() {
        return mCommand;
    }

    /**
     * The serial number is the entire 32-bit header, with no separate host half as in BS4_Packet.
     */
    public int getSN() {
        return super.getHeader();
    }

    @Nullable
    public static WTC2_Packet fromBytes(@NotNull ByteBuf message) {
        final BSCommonPacket inPacket = BSCommonPacket.fromBytes(message);
        if (inPacket == null) {
            LOGGER.warn("fromBytes() wrong message format.");
            return null;
        }
        final WTC2_Command command = WTC2_Command.fromInt(inPacket.getCommandCode());
        if (command == null) {
            LOGGER.warn(String.format("Unknown command: code %1$X", inPacket.getCommandCode()));
            return null;
        }
        return new WTC2_Packet(inPacket.getHeader(), command, inPacket.getData());
    }

}
