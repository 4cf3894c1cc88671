/*
 * Checks the device decoding pipeline by writing raw bytes into a channel that holds the frame
 * cutter and then the packet maker, and reading back the packets that come out. Every frame is
 * built with the packet class's own encoder, so each test also holds that encoder and the decoder
 * to the same escaping and CRC rules.
 */
package com.mellelor.biosmartserver.network.handlers.bio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mellelor.biosmartserver.common.Utils;
import com.mellelor.biosmartserver.network.packets.biosmart.BS4_Packet;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;
import com.mellelor.biosmartserver.network.packets.biosmart.PV_Packet;
import com.mellelor.biosmartserver.network.packets.biosmart.WTC2_Packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The device pipeline's decoding, as DevicesConnectionPool and BioIdentifierServer put it
 * together: BS_Decoder cuts frames, CommonPacketInboundHandler makes packets of them.
 */
class DevicePacketDecodingTest {

    /**
     * JUnit makes a new test instance for each method by default, so each test gets its own
     * channel with no bytes left over from another test.
     */
    private final EmbeddedChannel channel = new EmbeddedChannel(new BS_Decoder(), new CommonPacketInboundHandler());

    @Test
    void framesAreCutAtTheUnescapedEndAcrossReads() {
        // The three middle bytes each need an escape inside a frame, so the encoded data is longer
        // than the five bytes given here.
        byte[] data = {0x01, (byte) 0x82, (byte) 0x83, (byte) 0x81, 0x02};
        ByteBuf first = new BSCommonPacket(0x01020304, 0xD0, Unpooled.wrappedBuffer(data)).getPacket();
        ByteBuf second = new BSCommonPacket(0, 0x08, Unpooled.wrappedBuffer(new byte[] {0})).getPacket();
        byte[] stream = ByteBufUtil.getBytes(Unpooled.wrappedBuffer(Unpooled.wrappedBuffer(new byte[] {0x55, 0x66}), first, second));

        // the first frame ends inside the second write, after an escaped 0x82 in its data
        channel.writeInbound(Unpooled.wrappedBuffer(stream, 0, 9));
        // Bytes 0 to 8 are the stray 0x55 0x66, the start byte, four header bytes, the command and
        // the first data byte 0x01. No whole frame is there yet, so the decoder must keep these
        // bytes for the next read and emit nothing.
        assertNull(channel.readInbound());
        channel.writeInbound(Unpooled.wrappedBuffer(stream, 9, stream.length - 9));

        // The second write completes the first frame and also carries the whole second one, so
        // both packets come out of that one write.
        BSCommonPacket packet = channel.readInbound();
        // Header and command are compared as one list so that a failure shows both values. The two
        // stray bytes in front of the first start byte did not end up in the header.
        assertEquals(List.of(0x01020304, 0xD0), List.of(packet.getHeader(), packet.getCommandCode()));
        // The data comes back as the five bytes given, with the escape bytes removed.
        assertArrayEquals(data, ByteBufUtil.getBytes(packet.getData()));
        assertEquals(0x08, ((BSCommonPacket) channel.readInbound()).getCommandCode());
        assertNull(channel.readInbound());
    }

    @Test
    void packetTypeFollowsTheCommandCodeAndBadCrcIsDropped() {
        // Four frames go in as separate buffers in one call. The command code picks the packet
        // class: 0x11, 0xCC and 0xCE each give their own subclass, and 0xC0 gives the common
        // packet itself.
        channel.writeInbound(frame(0x11), frame(0xCC), frame(0xCE), frame(0xC0));
        assertEquals(BS4_Packet.class, channel.readInbound().getClass());
        assertEquals(WTC2_Packet.class, channel.readInbound().getClass());
        assertEquals(PV_Packet.class, channel.readInbound().getClass());
        assertEquals(BSCommonPacket.class, channel.readInbound().getClass());

        ByteBuf corrupted = frame(0xC0);
        // The helper's frame has a zero header, a command byte outside the escaped values and no
        // escaped data, so offset 6 is the first data byte, 0x10. The XOR turns it into 0x00,
        // which is not a framing byte, so the frame still gets cut but its CRC no longer matches.
        corrupted.setByte(6, corrupted.getByte(6) ^ 0x10); // a data byte
        channel.writeInbound(corrupted);
        assertNull(channel.readInbound());
    }

    @Test
    void escapesFollowTheReaderIndexAndUnframedBytesAreRefused() {
        byte[] data = {0x01, (byte) 0x82, 0x02};
        ByteBuf escaped = new BSCommonPacket(0x01020304, 0xD0, Unpooled.wrappedBuffer(data)).getPacket();
        // getPacket(false) gives the same frame without escapes, so the 0x82 in the data appears
        // bare.
        ByteBuf plain = new BSCommonPacket(0x01020304, 0xD0, Unpooled.wrappedBuffer(data)).getPacket(false);
        ByteBuf afterOtherBytes = Unpooled.wrappedBuffer(Unpooled.wrappedBuffer(new byte[] {0x55, 0x66}), plain.copy());
        // The reader index now sits on the frame's first byte. insertEscapes must start from
        // there, or the two stray bytes would end up in its output and the comparison would fail.
        afterOtherBytes.skipBytes(2);
        assertArrayEquals(ByteBufUtil.getBytes(escaped), ByteBufUtil.getBytes(Utils.insertEscapes(afterOtherBytes)));
        ByteBuf escapedAfterOtherBytes = Unpooled.wrappedBuffer(Unpooled.wrappedBuffer(new byte[] {0x55}), escaped.copy());
        escapedAfterOtherBytes.skipBytes(1);
        assertArrayEquals(ByteBufUtil.getBytes(plain), ByteBufUtil.getBytes(Utils.removeEscapes(escapedAfterOtherBytes)));

        // Nine zero bytes are as long as an unescaped frame with no data, but they hold no start
        // or end byte anywhere.
        assertThrows(IllegalArgumentException.class, () -> BSCommonPacket.fromBytes(Unpooled.wrappedBuffer(new byte[9])));
    }

    /**
     * Two data bytes, 0x10 and 0x20, and a zero header, none of which needs an escape, keep every
     * byte of the frame at a fixed offset, which the CRC test relies on.
     */
    private static ByteBuf frame(int code) {
        return new BSCommonPacket(0, code, Unpooled.wrappedBuffer(new byte[] {0x10, 0x20})).getPacket();
    }
}
