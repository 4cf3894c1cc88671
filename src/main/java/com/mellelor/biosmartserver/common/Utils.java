/*
 * Provides static helpers for a framed byte protocol and its data: a CRC16 over a buffer's
 * readable bytes, a frame check, escaping and unescaping of interior bytes, and conversions of
 * access keys, addresses and strings. insertEscapes and removeEscapes first require
 * checkMessageFormat to pass. They then scan only the bytes between the start and end markers with
 * a ByteProcessor that stops at each byte needing work, collect those absolute indexes, and copy
 * the frame into a new buffer around them. Keys go from an Employee through getBioSuitableKey to
 * getBSKey, which picks a byte layout from the Wiegand format held in the full key's low byte.
 */
package com.mellelor.biosmartserver.common;

import com.mellelor.biosmartserver.db.local.entity.CodeKey;
import com.mellelor.biosmartserver.db.local.entity.Employee;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ByteProcessor;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Utils {

    public Utils () {}

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Calculates CRC16 code of specified ByteBuf object considering
     * it's reader and writer indexes. No modifications made.
     *
     * @param data target ByteBuf object contains only data needs to be counted for CRC16 code.
     * @return CRC16 code of specified sequence.
     */

    public static int getCRC16(ByteBuf data) {
        LOGGER.debug("getCRC16() called.");

        // Runs the reflected CRC-16 with polynomial 0xA001 and start value 0xFFFF (the Modbus
        // variant). It reads by absolute index, so reader and writer indexes stay unchanged. A
        // null or empty buffer leaves 0xFFFF.
        int crc = 0xFFFF, ch, t;
        if (data != null) {
            for (t = data.readerIndex(); t < data.writerIndex(); t++) {
                ch = data.getByte(t) & 0xFF;
                crc ^= ch;
                for (int i = 8; i > 0; i--) {
                    if ((crc & 1) != 0) {
                        crc >>= 1;
                        crc ^= 0xA001;
                    } else {
                        crc >>= 1;
                    }
                }
            }
        }
        // Swaps the two bytes of the 16-bit register, so a register value of 0x1234 is returned as
        // 0x3412; the upper 16 bits of the int are always zero.
        crc = ((crc & 0xFF) << 8) | (((crc >> 8) & 0xFF));
        return crc;
    }

    /**
     * Inserts escape characters into specified sequence if needed.
     *
     * @param data sequence in data format specified by host.
     * @return modified sequence with inserted escape characters or the
     * same sequence if no insertion is needed. No modifications is
     * made to input sequence.
     */

    public static ByteBuf insertEscapes(ByteBuf data) {
        LOGGER.debug("insertEscapes() called.");

        // Throws for null, too short or unframed input, so the marker bytes at both ends can be
        // left out of the scan below.
        if (!checkMessageFormat(data)) {
            throw new RuntimeException("Wrong message format");
        }

        InsertEscapesProcessor processor = new InsertEscapesProcessor();
        ArrayList<Integer> indexes = new ArrayList<>();

        // Check data for escapes requirement.
        int startIndex = data.readerIndex() + 1;
        // The scan covers only the interior, from the byte after the start marker for
        // readableBytes - 2 bytes, so the frame's own start and end markers are never escaped.
        int readableBytes = data.readableBytes() - 2;
        int newIndex;
        // forEachByte returns the absolute index of the first byte the processor rejects, or -1.
        // Each pass resumes one past the last hit and shrinks the remaining length by the bytes
        // consumed. Example: frame START a X b END at index 0 with X special: the first pass
        // returns 2 and remaining drops from 3 to 1, then the pass from 3 returns -1.
        while (readableBytes > 0 && (newIndex = data.forEachByte(startIndex, readableBytes, processor)) >= 0) {
            indexes.add(newIndex);
            readableBytes -= (newIndex + 1) - startIndex;
            startIndex = newIndex + 1;
        }
        // Returns the very same buffer object when nothing needs escaping.
        if (indexes.isEmpty()) {
            return data;
        }

        // Rebuild buffer with inserted escape characters.
        ByteBuf result = Unpooled.buffer(data.readableBytes() + indexes.size());
        // The stored indexes are absolute, so the copy runs from readerIndex to writerIndex.
        startIndex = data.readerIndex();
        int endIndex = data.writerIndex();
        // Each slice ends just before a special byte, the escape byte is written, and startIndex
        // stays on the special byte so the next slice copies it after the escape. In the example
        // this writes START a, then ESC, then the tail X b END: six bytes, matching the capacity
        // of readable bytes plus one per index.
        for (int curIndex : indexes) {
            ByteBuf slice = data.slice(startIndex, curIndex - startIndex);
            result.writeBytes(slice);
            result.writeByte(BSCommonPacket.PACKET_ESCAPE);
            startIndex = curIndex;
        }
        // Copies the tail, which runs from the last special byte through the end marker.
        if (startIndex < endIndex - 1) {
            result.writeBytes(data.slice(startIndex, endIndex - startIndex));
        }

        return result;
    }

    /**
     * Removes escape characters from specified sequence if needed.
     *
     * @param data sequence probably containing escape characters.
     * @return modified sequence with removed escape characters or
     * the same sequence if no deletion is needed. No modifications
     * is made to input sequence.
     */
    public static ByteBuf removeEscapes(ByteBuf data) {
        LOGGER.debug("removeEscapes() called.");

        if (!checkMessageFormat(data)) {
            throw new RuntimeException("Wrong message format");
        }

        // One processor instance is reused for every forEachByte call; the passes are contiguous,
        // so its memory of the previous byte carries over correctly.
        RemoveEscapesProcessor processor = new RemoveEscapesProcessor();
        ArrayList<Integer> indexes = new ArrayList<>();

        // Check data for escapes requirement.
        int startIndex = data.readerIndex() + 1;
        int readableBytes = data.readableBytes() - 2;
        int newIndex;
        while (readableBytes > 0 && (newIndex = data.forEachByte(startIndex, readableBytes, processor)) >= 0) {
            // The processor stops on the byte after an escape, so newIndex - 1 is the escape byte
            // itself, the one to drop. Example: frame START a ESC X END at index 0 stops at 3 and
            // stores 2.
            indexes.add(newIndex - 1);
            readableBytes -= (newIndex + 1) - startIndex;
            startIndex = newIndex + 1;
        }
        if (indexes.isEmpty()) {
            // Returns the very same buffer object when there is nothing to remove.
            return data;
        }
        LOGGER.debug(String.format("removeEscapes() found %1$d escapes.", indexes.size()));

        // Rebuild buffer with removed escape characters.
        int newSize = data.readableBytes() - indexes.size();
        // The result is one byte shorter per recorded escape, and a non-positive size is rejected
        // before allocating; in the example 5 - 1 gives 4.
        if (newSize <= 0) {
            throw new IllegalStateException();
        }
        ByteBuf result = Unpooled.buffer(newSize);
        startIndex = data.readerIndex();
        int endIndex = data.writerIndex();
        // Each slice stops just before an escape byte and startIndex jumps past it, so the escape
        // is skipped while the byte it protects is copied with the next slice; the example yields
        // START a X END.
        for (int curIndex : indexes) {
            ByteBuf slice = data.slice(startIndex, curIndex - startIndex);
            result.writeBytes(slice);
            startIndex = curIndex + 1;
        }
        if (startIndex < endIndex - 1) {
            result.writeBytes(data.slice(startIndex, endIndex - startIndex));
        }

        return result;
    }

    /**
     * Returns true only for a non-null buffer with at least MIN_LENGTH readable bytes whose first
     * byte is the start marker and whose last byte, at writerIndex - 1, is the end marker. It
     * reads by absolute index and moves no index.
     */
    public static boolean checkMessageFormat(ByteBuf message) {
        if (message == null || !message.isReadable()) {
            return false;
        }
        boolean isFormatInvalid = (message.readableBytes() < BSCommonPacket.MIN_LENGTH);
        isFormatInvalid = isFormatInvalid || ((message.getByte(message.readerIndex()) & 0xFF) != BSCommonPacket.PACKET_START);
        isFormatInvalid = isFormatInvalid || ((message.getByte(message.writerIndex() - 1) & 0xFF) != BSCommonPacket.PACKET_END);

        return !isFormatInvalid;
    }

    /**
     * Returns a new HashSet of the elements of first that are absent from second, leaving both
     * inputs untouched; {1, 2, 3} and {2, 4} give {1, 3}. When either set is empty the result is
     * just a copy of first.
     */
    public static Set<Integer> getAsymmetricSetDifference(@NotNull Set<Integer> first, @NotNull Set<Integer> second) {
        Set<Integer> difference = new HashSet<>(first);
        if(!first.isEmpty() && !second.isEmpty()) {
            difference.removeAll(second);
        }

        return difference;
    }

    /**
     * Among the employee's keys whose actual value fits in 32 bits (the unsigned shift leaves
     * zero), picks the one with the lowest ACS id. Returns null for a null employee, an empty key
     * set, or when no key fits.
     */
    @Nullable
    public static CodeKey getBioSuitableKey(Employee employee) {
        Set<CodeKey> keys;
        if (employee == null || (keys = employee.getCodeKeys()).isEmpty()){
            return null;
        }

        List<CodeKey> W34Keys = keys.stream()
                .filter(key -> key.getActualKeyLong() >>> 32 == 0)
                .sorted(Comparator.comparingInt(CodeKey::getACSId))
                .collect(Collectors.toList());
        return W34Keys.stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Builds the four-byte key for a CodeKey. Null yields four zero bytes. Otherwise the Wiegand
     * format read from the full key must be W26 or W34, or an IllegalStateException naming the key
     * and its id is thrown. The overload below then lays out the actual key.
     */
    public static byte[] getBSKey(CodeKey key) {
        if (key == null) {
            return new byte[4];
        }

        long fullKey = key.getFullKeyLong();
        Wiegand wiegand = getWiegand(fullKey);
        if ((wiegand != Wiegand.W26) && (wiegand != Wiegand.W34)) {
            throw new IllegalStateException("Illegal Wiegand format. W26 or W34 expected! Current key: "
                    + fullKey + ", key id: " + key.getId());
        }

        long actualKey = key.getActualKeyLong();

        return getBSKey(actualKey, wiegand);
    }

    /**
     * Lays out the key big-endian in four bytes: W26 puts the low 24 bits in bytes 0 to 2 and zero
     * in byte 3, and W34 fills all four. Example: 0x123456 as W26 gives 12 34 56 00, and
     * 0x12345678 as W34 gives 12 34 56 78. A value above 0xFFFFFFFF or any other format throws
     * IllegalStateException.
     */
    public static byte[] getBSKey(long actualKey, @NotNull Wiegand wiegand) {
        if ((actualKey > 0xFFFFFFFFL) || ((wiegand != Wiegand.W26) && (wiegand != Wiegand.W34))) {
            throw new IllegalStateException();
        }
        byte[] result = new byte[4];
        if (wiegand == Wiegand.W26) {
            result[3] = 0;
            result[2] = (byte) (actualKey & 0xFF);
            result[1] = (byte) ((actualKey >> 8) & 0xFF);
            result[0] = (byte) ((actualKey >> 16) & 0xFF);
        }
        else if (wiegand == Wiegand.W34) {
            result[3] = (byte) (actualKey & 0xFF);
            result[2] = (byte) ((actualKey >> 8) & 0xFF);
            result[1] = (byte) ((actualKey >> 16) & 0xFF);
            result[0] = (byte) ((actualKey >> 24) & 0xFF);
        }

        return result;
    }

    /**
     * Returns the remote IPv4 address as dotted text. Any address that is not an
     * InetSocketAddress, and any IPv6 address, gives an empty string, so callers never receive
     * null.
     */
    @NotNull
    public static String getRemoteAddress(SocketAddress socketAddress) {
        if (!(socketAddress instanceof InetSocketAddress)) {
            return "";
        }
        InetAddress inetAddress = ((InetSocketAddress) socketAddress).getAddress();
        if (!(inetAddress instanceof Inet4Address)) {
            return "";
        }
        return inetAddress.getHostAddress();
    }

    /**
     * Reads a NUL-terminated UTF-8 string starting at the reader index, then moves the reader past
     * the terminator. For bytes a b NUL c at index 0 it returns ab and leaves the reader on c.
     * With nothing readable, or no NUL among the readable bytes, it returns null and moves
     * nothing.
     */
    @Nullable
    public static String getString(ByteBuf buf) {
        if (buf == null || !buf.isReadable()) {
            return null;
        }

        int end = buf.forEachByte(ByteProcessor.FIND_NUL);
        if (end < 0) {
            return null;
        }

        // FIND_NUL yields an absolute index, so subtracting the reader index turns it into the
        // string's length.
        int length = end - buf.readerIndex();
        String result = buf.readCharSequence(length, StandardCharsets.UTF_8).toString();
        buf.skipBytes(1);

        return result;
    }

    /**
     * Formats exactly four bytes as dotted decimal, masking each to 0 to 255 so the signed byte
     * -64 prints as 192; any other length, or null, gives an empty string.
     */
    @NotNull
    public static String getIpFromRawAddress(byte[] rawAddress) {
        if (rawAddress == null || rawAddress.length != 4) {
            return "";
        }

        StringJoiner result = new StringJoiner(".");
        for (byte octet : rawAddress) {
            result.add(String.valueOf(octet & 0xFF));
        }
        return result.toString();
    }

    /**
     * Splits the int most significant byte first, so 0xC0A80001 becomes 192.168.0.1.
     */
    @NotNull
    public static String getIpFromRawAddress(int rawAddress) {
        byte[] rawAddressBytes = new byte[4];
        rawAddressBytes[0] = (byte) ((rawAddress >> 24) & 0xFF);
        rawAddressBytes[1] = (byte) ((rawAddress >> 16) & 0xFF);
        rawAddressBytes[2] = (byte) ((rawAddress >> 8) & 0xFF);
        rawAddressBytes[3] = (byte) (rawAddress & 0xFF);

        return getIpFromRawAddress(rawAddressBytes);
    }

    /**
     * Joins each byte as two upper-case hex digits separated by colons, so bytes 0x0A and 0xFF
     * give 0A:FF. Any length is accepted, and both an empty array and null give an empty string.
     */
    @NotNull
    public static String getMacFromRaw(byte[] mac) {
        if (mac == null) {
            return "";
        }

        StringJoiner result = new StringJoiner(":");
        for(byte b : mac) {
            result.add(String.format("%1$02X", b & 0xFF));
        }

        return result.toString();
    }

    /**
     * Every exception from parseInt is caught, so null, empty or non-numeric text and numbers
     * outside the int range all return defaultValue; 12x gives the default.
     */
    public static int parseInt(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        }
        catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Maps the full key's lowest 8 bits through Wiegand.fromInt, so a low byte of 24 yields W26
     * and 32 yields W34; a byte matching no format gives null.
     */
    @Nullable
    public static Wiegand getWiegand(long fullKey) {
        return Wiegand.fromInt((int) (fullKey & 0xFF));
    }

    /**
     * Accepts every byte except the start, end and escape markers, so forEachByte stops on each
     * byte that must be escaped.
     */
    private static class InsertEscapesProcessor implements ByteProcessor {
        @Override
        public boolean process(byte value) throws Exception {
            int currentValue = value & 0xFF;
            return (currentValue != BSCommonPacket.PACKET_START) && (currentValue != BSCommonPacket.PACKET_END)
                    && (currentValue != BSCommonPacket.PACKET_ESCAPE);
        }
    }

    /**
     * Rejects a start, end or escape marker only when it directly follows an escape byte, so
     * forEachByte stops on the protected byte of each escape pair.
     */
    private static class RemoveEscapesProcessor implements ByteProcessor {
        private int mLastByte = 0;

        @Override
        public boolean process(byte value) throws Exception {
            int currentValue = value & 0xFF;
            boolean result = (mLastByte != BSCommonPacket.PACKET_ESCAPE) || ((currentValue != BSCommonPacket.PACKET_START)
                    && (currentValue != BSCommonPacket.PACKET_END) && (currentValue != BSCommonPacket.PACKET_ESCAPE));
            // Clearing the remembered byte after a stop means the second escape of an escaped
            // escape pair does not in turn protect the byte after it.
            mLastByte = result ? currentValue : 0;
            return result;
        }
    }
}
