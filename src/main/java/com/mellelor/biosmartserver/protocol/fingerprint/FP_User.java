/*
 * Holds one user record and serializes it into a fixed 32-byte layout. The layout is a 4-byte id,
 * an access-mode byte, a schedule byte, 2 skipped bytes, an 18-byte name and 6 trailing skipped
 * bytes.
 */
package com.mellelor.biosmartserver.protocol.fingerprint;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public class FP_User {
    public static final int STRUCT_SIZE = 32;

    private final int USER_ID;
    private final int ACCESS_MODE;
    private final int SCHEDULE_ID;
    private final String NAME; //18 bytes utf-8

    public FP_User(int userId, int accessMode, int scheduleId, @NotNull String name) {
        // An id whose top byte is 0 is shifted left by 8; for example, 0x00001234 becomes
        // 0x00123400. Ids that use the top byte are kept as they are.
        USER_ID = userId >>> 24 == 0 ? userId << 8 : userId;
        ACCESS_MODE = accessMode;
        SCHEDULE_ID = scheduleId;
        NAME = name;
    }
    public FP_User(int userId, @NotNull String name) {
        this(userId,0,0, name);
    }
    public FP_User(int userId) {
        this(userId, "sigur");
    }

    public void writeUserData(@NotNull ByteBuf data) {
        data.writeInt(USER_ID);
        data.writeByte(ACCESS_MODE);
        data.writeByte(SCHEDULE_ID);
        // Moving the writer index skips 2 bytes without writing them. The buffer must already have
        // room there, since moving the index does not grow it.
        data.writerIndex(data.writerIndex() + 2);
        byte[] nameBytes = NAME.getBytes(StandardCharsets.UTF_8);
        data.writeBytes(nameBytes, 0, Math.min(nameBytes.length, 18));
        // Names shorter than 18 UTF-8 bytes are zero-padded to 18. For example, the default
        // "sigur" is 5 bytes and gets 13 zeros, while longer names are cut at 18 bytes and get
        // none.
        int nameAppendLength = 18 - nameBytes.length;
        data.writeZero(Math.max(nameAppendLength, 0));
        // Skips the final 6 bytes, which brings the record to STRUCT_SIZE.
        data.writerIndex(data.writerIndex() + 6);
    }

}
