/*
 * Frames and parses the device wire packets: a start byte 0x81, a 4-byte header, a 1-byte command
 * code, the body, a CRC16 over header, command and body, then an end byte 0x82. getPacket builds
 * that frame from the fields and can pass it through Utils.insertEscapes. fromBytes reads a frame
 * back once Utils.checkMessageFormat accepts it, and gives null when the CRC does not match.
 * Subclasses give the header and command code their own meaning and reuse fromBytes for parsing.
 */
package com.mellelor.biosmartserver.network.packets.biosmart;

import com.mellelor.biosmartserver.common.Utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BSCommonPacket {

    private final static Logger LOGGER = LogManager.getLogger();

    public static final int PACKET_START = 0x81;
    public static final int PACKET_END = 0x82;
    public static final int PACKET_ESCAPE = 0x83;
    /**
     * Framing bytes around an empty body: start 1, header 4, command 1, CRC 2, end 1.
     */
    public static final int MIN_LENGTH = 9;
    public static final int MAX_LENGTH = 2_097_152; // 2 MB

    private final int mHeader;
    private final int mCommand;
    private final ByteBuf mBody;

    public BSCommonPacket(int header, int command, ByteBuf body) {
        mHeader = header;
        mCommand = command;
        // A null body becomes an empty buffer, so getPacket and callers of getData never see null.
        mBody = body == null ? Unpooled.buffer() : body;
    }

    public int getHeader() {
        return mHeader;
    }

    public int getCommandCode() {
        return mCommand;
    }

    public ByteBuf getData() {
        return mBody;
    }

    public ByteBuf getPacket() {
        return getPacket(true);
    }

    public ByteBuf getPacket(boolean insertEscapes) {

        // Capacity is exact before escaping: MIN_LENGTH bytes of framing plus the body.
        final ByteBuf packet = Unpooled.buffer(MIN_LENGTH + mBody.readableBytes());
        packet.writeByte(PACKET_START);
        packet.writeInt(mHeader);
        packet.writeByte(mCommand);
        // mBody's reader index is left where it is, so a second call writes the same body.
        packet.writeBytes(mBody, mBody.readerIndex(), mBody.readableBytes());

        // The CRC covers everything written after the start byte so far: header, command and body.
        final int crc = Utils.getCRC16(packet.slice(1, packet.readableBytes()-1));
        packet.writeShort(crc);

        packet.writeByte(PACKET_END);

        if (insertEscapes) {
            return Utils.insertEscapes(packet);
        }
        return packet;
    }

    // Default implementation of reply command
    public BSCommonPacket createReply(@NotNull ByteBuf data) {
        // The reply reuses this packet's header and command code and carries only the new data.
        return new BSCommonPacket(mHeader, mCommand, data);
    }

    @Nullable
    public static BSCommonPacket fromBytes(@NotNull ByteBuf message) {
        if (!Utils.checkMessageFormat(message)) {
            final String msg = "Wrong message format.";
            LOGGER.error(msg);
            // A failed format check throws rather than returning null; only a CRC mismatch gives
            // null.
            throw new IllegalArgumentException(msg);
        }
        ByteBuf data = null;
        // Body length is what remains after the 9 framing bytes, so a 12-byte message carries a
        // 3-byte body.
        final int dataLength = message.readableBytes() - MIN_LENGTH;
        // Readable bytes minus the start byte, the 2 CRC bytes and the end byte, which is the same
        // span getPacket checksums.
        final int realCRC = Utils.getCRC16(message.slice(message.readerIndex() + 1, message.writerIndex() - message.readerIndex() - 4));
        message.skipBytes(1);
        final int header = message.readInt();
        final int command = message.readByte() & 0xFF;
        // With no body, data stays null and the constructor substitutes an empty buffer.
        if (dataLength > 0) {
            data = Unpooled.buffer(dataLength);
            message.readBytes(data, dataLength);
        }
        final int crc = message.readShort() & 0xFFFF;
        // On a mismatch the reader index has already moved past the CRC, leaving only the end byte
        // unread.
        if (realCRC != crc) {
            final String msg = String.format("Wrong CRC, actual:real -> %1$X:%2$X. header=%3$X, cmd=%4$X, msg length=%5$d", crc, realCRC, header, command, message.capacity());
            LOGGER.warn(msg);
            return null;
        }
        message.skipBytes(1);
        return new BSCommonPacket(header, command, data);
    }

}
