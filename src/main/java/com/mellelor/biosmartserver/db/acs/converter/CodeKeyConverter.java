/*
 * Converts a key between a Java Long and an 8-byte column, writing the least significant byte
 * first, and strips trailing zero bytes when reading it back.
 */
package com.mellelor.biosmartserver.db.acs.converter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter
public class CodeKeyConverter implements AttributeConverter<Long, byte[]> {
    public CodeKeyConverter() {
        super();
    }

    @Override
    public byte[] convertToDatabaseColumn(Long attribute) {
        byte[] outCodeKey = new byte[8];
        if (attribute == null) {
            // A null key is not written as a null column but as this fixed 8-byte pattern.
            outCodeKey[0] = 0x18;
            return outCodeKey;
        }

        ByteBuf buf = Unpooled.buffer(8);
        // Little-endian, so byte 0 holds the lowest 8 bits of the key.
        buf.writeLongLE(attribute);
        buf.readBytes(outCodeKey, 0, Math.min(buf.readableBytes(), outCodeKey.length));
        return outCodeKey;
    }

    @Override
    public Long convertToEntityAttribute(byte[] acsDbData) {
        // A null column or one that is not exactly 8 bytes long reads back as 0, not null.
        if (acsDbData == null || acsDbData.length != 8) {
            return 0L;
        }

        ByteBuf buf = Unpooled.buffer(8);
        buf.writeBytes(acsDbData);
        Long result = buf.readLong();
        // readLong is big-endian, and reversing its bytes turns it into the little-endian value
        // that the write side produced.
        result = Long.reverseBytes(result);
        // remove zeros from end of a key ex.: [0, 0, 0, 8, 80, 120, 1, 24] becomes [8, 80, 120, 1, 24]
        while (result != 0 && (result & 0xff) == 0) {
            result = result >>> 8;
        }
        return result;
    }
}
