/*
 * Builds request packets for the devices, all with header 0. Plain queries carry only a command
 * code and no body. User and template uploads get a body whose layout depends on the
 * BioDeviceModel. User IDs and code keys must be exactly 4 bytes, with IllegalStateException
 * otherwise. Names are encoded as UTF-8 and cut or zero-padded to fixed-width fields.
 */
package com.mellelor.biosmartserver.network.packets.biosmart;

import com.mellelor.biosmartserver.db.local.entity.BioTemplate;
import com.mellelor.biosmartserver.protocol.BSCommonCommand;
import com.mellelor.biosmartserver.protocol.BioDeviceModel;
import com.mellelor.biosmartserver.protocol.fingerprint.BS4_Command;
import com.mellelor.biosmartserver.protocol.palmvein.PV_Command;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BioSmartPacketBuilder {
    /**
     * BS4_Packet puts serial 0 in the high 16 bits and host 0x8000 in the low 16, so this header
     * is 0x00008000 rather than 0.
     */
    public static BS4_Packet getFPDeviceInfo() {
        return new BS4_Packet(0, BS4_Command.DEVICE_INFO, null);
    }

    public static BSCommonPacket getPVDeviceInfo() {
        return new BSCommonPacket(0, PV_Command.DEVICE_INFO.value(), null);
    }

    public static BSCommonPacket getEnrollRequest() {
        return new BSCommonPacket(0, BSCommonCommand.TEMPLATE_ENROLL.value(), null);
    }

    public static BSCommonPacket getSystemParameterRequest() {
        return new BSCommonPacket(0, BSCommonCommand.READ_SYSTEM_PARAMETERS.value(), null);
    }

    public static BSCommonPacket getNetworkParametersRequest() {
        return new BSCommonPacket(0, BSCommonCommand.READ_NETWORK_PARAMETERS.value(), null);
    }

    public static BSCommonPacket getInitializeDeviceRequest() {
        return new BSCommonPacket(0, BSCommonCommand.INIT.value(), null);
    }


    public static BSCommonPacket getDeleteUserRequest(byte[] userID) {
        if (userID == null || userID.length != 4) {
            throw new IllegalStateException("Wrong userID length: " + ((userID != null) ? userID.length : -1));
        }
        // wrappedBuffer shares the caller's array, so changes to userID before sending show up in
        // the body.
        final ByteBuf buf = Unpooled.wrappedBuffer(userID);
        return new BSCommonPacket(0, BSCommonCommand.DELETE_USER.value(), buf);
    }

    @NotNull
    public static BSCommonPacket getAddUserRequest(@NotNull BioDeviceModel model, byte[] userID, byte[] codeKey, @NotNull String name, @Nullable Integer templatesCount) {
        if (codeKey == null || codeKey.length != 4) {
            throw new IllegalStateException("Unexpected codekey length: " + ((codeKey != null) ? codeKey.length : -1));
        }
        if (userID == null || userID.length != 4) {
            throw new IllegalStateException("Wrong userID length: " + ((userID != null) ? userID.length : -1));
        }
        final ByteBuf buf = Unpooled.buffer();
        // Palm-vein WTC2 layout, 512 bytes: user ID, 4 zero bytes, code key, 6 zero bytes, last,
        // first and middle names in 108-byte fields, then 170 zero bytes.
        if (model == BioDeviceModel.BIOSMART_PV_WTC2) {
            final int NAME_PARTS_LENGTH = 108;
            // "Smith John Paul Lee" gives last "Smith", first "John" and middle "PaulLee", since
            // the remaining words are joined with no separator. A single word becomes the first
            // name only. Leading whitespace yields an empty first word, so " John" gives an empty
            // last name and first name "John".
            final String[] names = name.split("\\s+");
            String lastName = "";
            String firstName;
            String middleName = "";
            if (names.length <= 1) {
                // A name of whitespace alone splits into no words and gives empty names.
                firstName = names.length == 1 ? names[0] : "";
            } else {
                lastName = names[0];
                firstName = names[1];
                middleName = names.length > 2 ? Arrays.stream(names).skip(2).collect(Collectors.joining()) : middleName;
            }
            final byte[] firstNameBytes = firstName.getBytes(StandardCharsets.UTF_8);
            final byte[] lastnameBytes = lastName.getBytes(StandardCharsets.UTF_8);
            final byte[] middleNameBytes = middleName.getBytes(StandardCharsets.UTF_8);

            buf.writeBytes(userID);
            buf.writeIntLE(0);
            buf.writeBytes(codeKey, 0, codeKey.length);   //  4 bytes
            buf.writeZero(6);
            buf.writeBytes(lastnameBytes, 0, Math.min(lastnameBytes.length, NAME_PARTS_LENGTH));
            // Padding is the field width minus the byte length, clamped at zero: a 120-byte last
            // name is cut to 108 bytes with no padding, and a 10-byte one gets 98 zero bytes.
            int append = NAME_PARTS_LENGTH - lastnameBytes.length;
            buf.writeZero(Math.max(append, 0));
            buf.writeBytes(firstNameBytes, 0, Math.min(firstNameBytes.length, NAME_PARTS_LENGTH));
            append = NAME_PARTS_LENGTH - firstNameBytes.length;
            buf.writeZero(Math.max(append, 0));
            buf.writeBytes(middleNameBytes, 0, Math.min(middleNameBytes.length, NAME_PARTS_LENGTH));
            append = NAME_PARTS_LENGTH - middleNameBytes.length;
            buf.writeZero(Math.max(append, 0));

            buf.writeZero(170);
        } else {
            // BIOSMART_4 layout, 32 bytes: user ID, 4 zero bytes, the whole name in one 18-byte
            // field, then 6 zero bytes; the code key is checked but not written.
            if (model == BioDeviceModel.BIOSMART_4) {
                buf.writeBytes(userID);
                buf.writeByte(0);
                buf.writeByte(0);
                buf.writeZero(2);
                final byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
                buf.writeBytes(nameBytes, 0, Math.min(nameBytes.length, 18));
                final int nameAppendLength = 18 - nameBytes.length;
                buf.writeZero(Math.max(nameAppendLength, 0));
                buf.writeZero(6);
            } else {
                // Layout for every other model, 64 bytes: user ID, code key, 10 zero bytes, the
                // template count byte, 9 zero bytes, then 18-byte last and first name fields; only
                // this layout uses templatesCount.
                final int NAME_PARTS_LENGTH = 18;
                final String[] names = name.split("\\s+");
                String lastName = "";
                String firstName;
                if (names.length <= 1) {
                    // A name of whitespace alone splits into no words and gives empty names.
                    firstName = names.length == 1 ? names[0] : "";
                } else {
                    lastName = names[0];
                    // All words after the first are joined with no separator, so "Smith John Paul"
                    // gives first name "JohnPaul".
                    firstName = Arrays.stream(names).skip(1).collect(Collectors.joining());
                }
                final byte[] firstNameBytes = firstName.getBytes(StandardCharsets.UTF_8);
                final byte[] lastnameBytes = lastName.getBytes(StandardCharsets.UTF_8);

                buf.writeBytes(userID);
                buf.writeBytes(codeKey, 0, codeKey.length);   //  4 bytes
                buf.writeZero(10);
                // Only the low 8 bits are written, so a count of 300 goes out as 44; null sends 0.
                buf.writeByte((templatesCount != null) ? templatesCount : 0);
                buf.writeZero(9);
                buf.writeBytes(lastnameBytes, 0, Math.min(lastnameBytes.length, NAME_PARTS_LENGTH));
                int append = NAME_PARTS_LENGTH - lastnameBytes.length;
                buf.writeZero(Math.max(append, 0));
                buf.writeBytes(firstNameBytes, 0, Math.min(firstNameBytes.length, NAME_PARTS_LENGTH));
                append = NAME_PARTS_LENGTH - firstNameBytes.length;
                buf.writeZero(Math.max(append, 0));
            }
        }
        return new BSCommonPacket(0, BSCommonCommand.ADD_USER.value(), buf);
    }

    public static BSCommonPacket getAddTemplateRequest(@NotNull BioDeviceModel model, byte[] userID, @NotNull BioTemplate template) {
        if (userID == null || userID.length != 4) {
            throw new IllegalStateException("Wrong userID length: " + ((userID != null) ? userID.length : -1));
        }
        final ByteBuf buf = Unpooled.buffer();
        // WTC2 puts a 16-byte prefix before the template data: user ID, 2 zero bytes, size as a
        // little-endian int, quality byte, 5 zero bytes.
        if (model == BioDeviceModel.BIOSMART_PV_WTC2) {
            buf.writeBytes(userID);
            buf.writeZero(2);
            buf.writeIntLE(template.getSize());
            buf.writeByte(template.getQuality());
            buf.writeZero(5);
            buf.writeBytes(template.getData());
        } else if (model == BioDeviceModel.BIOSMART_4) {
            buf.writeBytes(userID);
            buf.writeBytes(template.getData());
        } else {
            buf.writeBytes(userID);
            // Other models carry the size as a little-endian 16-bit value; only its low 16 bits
            // are written.
            buf.writeShortLE(template.getSize());
            buf.writeBytes(template.getData());
        }
        return new BSCommonPacket(0, BSCommonCommand.ADD_USER_TEMPLATE.value(), buf);
    }
}
