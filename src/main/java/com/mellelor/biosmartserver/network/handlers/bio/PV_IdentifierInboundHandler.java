/*
 * Answers palm-vein server-identification requests: channelRead picks out PV_Packet messages with
 * the SERVER_IDENTIFICATION command, parseServerIdentificationRequest decodes a key and an
 * optional template from the packet data and matches them against cached templates, and
 * sendIdentificationResult encodes the resulting employee and key into a reply built from the
 * request. A request with both a nonzero key and a template is verified against that employee's
 * templates. One with a template and no key is matched against all staff templates. One without a
 * usable template is answered with its own key and no matching.
 */
package com.mellelor.biosmartserver.network.handlers.bio;

import com.mellelor.biosmartserver.common.Utils;
import com.mellelor.biosmartserver.common.Wiegand;
import com.mellelor.biosmartserver.db.local.entity.BioTemplate;
import com.mellelor.biosmartserver.db.local.entity.CodeKey;
import com.mellelor.biosmartserver.db.local.entity.Employee;
import com.mellelor.biosmartserver.db.local.provider.BioTemplateProvider;
import com.mellelor.biosmartserver.db.local.provider.EmployeeProvider;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;
import com.mellelor.biosmartserver.network.packets.biosmart.PV_Packet;
import com.mellelor.biosmartserver.protocol.BioDeviceType;
import com.mellelor.biosmartserver.protocol.palmvein.PV_Command;
import com.mellelor.biosmartserver.protocol.palmvein.PV_Identifier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles PalmVein device identification request, look for BioTemplate in local db cache and sends identification result back to device.
 */
public class PV_IdentifierInboundHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Finds an employee ID by key and an employee by ID, both for the request key and for the
     * employee that identification matches.
     */
    private final EmployeeProvider mEmployeeProvider;
    private final BioTemplateProvider mBioTemplatesProvider;

    public PV_IdentifierInboundHandler(@NotNull final EmployeeProvider empProvider, @NotNull final BioTemplateProvider bioTemplateProvider) {
        mEmployeeProvider = empProvider;
        mBioTemplatesProvider = bioTemplateProvider;
    }

    /**
     * Messages that are not PV_Packet go on to the next handler; PV_Packet messages with any other
     * command are only logged and go no further.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        LOGGER.debug("channelRead() called");
        if (!(msg instanceof PV_Packet)) {
            ctx.fireChannelRead(msg);
            return;
        }

        PV_Packet inPacket = (PV_Packet) msg;
        PV_Command command = inPacket.getCommand();

        if (command == PV_Command.SERVER_IDENTIFICATION) {
            parseServerIdentificationRequest(ctx, inPacket);
        } else {
            LOGGER.debug(String.format("channelRead() Skipping message with code: %1$X", command.value()));
        }
    }

    private void parseServerIdentificationRequest(@NotNull ChannelHandlerContext ctx, @NotNull PV_Packet inPacket)  {
        LOGGER.debug("parseServerIdentificationRequest() called.");
        // Fixed part of the request: 4-byte key, 11 skipped bytes, 1 quality byte, then 4-byte
        // format and 4-byte size, 4+11+1+4+4 = 24 bytes.
        final int MIN_DATA_SIZE = 24;

        ByteBuf data = inPacket.getData();

        // Short data is still answered, with a zeroed 4-byte key and no employee.
        if (data.readableBytes() < MIN_DATA_SIZE) {
            LOGGER.warn(String.format("parseServerIdentificationRequest() Too small data length: %1$d, min length: %2$d. Skipping packet.",
                    data.readableBytes(), MIN_DATA_SIZE));
            sendIdentificationResult(ctx, inPacket, new byte[4], null);
            return;
        }

        // Read big-endian and masked to an unsigned 32-bit value; for example, bytes 12 34 56 00
        // give 0x12345600, which is searched as 0x123456.
        long codeKey = 0xFFFFFFFFL & data.readInt();
        // Key with an empty low byte is looked up without it
        long searchCodeKey = ((codeKey & 0xFF) == 0) ? codeKey >>> 8 : codeKey;

        data.skipBytes(11);

        short quality = (short) (data.readByte() & 0xFF);
        int templateFormat = data.readIntLE();
        int templateSize = data.readIntLE();

        BioTemplate template = null;

        Employee employee = null;

        // Only format 2 is accepted when a template is present; a zero or negative size skips this
        // check.
        if (templateSize > 0 && templateFormat != 2) {
            LOGGER.warn("parseServerIdentificationRequest() wrong template format: " + templateFormat + ". Skipping packet.");
            sendIdentificationResult(ctx, inPacket, new byte[4], null);
            return;
        }

        // A template longer than the remaining bytes is not read, so the request falls to the
        // no-template reply below.
        if (templateSize > 0 && data.readableBytes() >= templateSize) {
            byte[] templateBytes = new byte[templateSize];
            data.readBytes(templateBytes);
            template = new BioTemplate((int) codeKey, 0, templateBytes, quality, BioDeviceType.BS_PV);
        }

        // Verification needs both a nonzero search key and a template; a template with no key
        // means identification.
        boolean isVerification = (searchCodeKey > 0 && template != null);
        Integer empID = null;
        if (searchCodeKey > 0) {
            empID = mEmployeeProvider.getEmployeeIdByKey(searchCodeKey);
            employee = (empID != null) ? mEmployeeProvider.getEmployeeById(empID) : null;
        }

        // Replies with the request's own key and the employee found for it, which may be null,
        // when a verification key is unknown or there is no template to match.
        if ((isVerification && empID == null) || template == null) {
            sendIdentificationResult(ctx, inPacket,
                    Utils.getBSKey(codeKey, (codeKey >>> 24 == 0) ? Wiegand.W26 : Wiegand.W34), employee);
            return;
        }

        final BioTemplate[] userTemplates = isVerification ?
                mBioTemplatesProvider.getEmployeeTemplates(empID, BioDeviceType.BS_PV) : // Verification
                mBioTemplatesProvider.getStaffTemplates(BioDeviceType.BS_PV); // Identification

        // Stays -1 when no templates are cached, and the check below treats that as a failed
        // match.
        int identifyEmpId = -1;

        if (userTemplates == null || userTemplates.length <= 0) {
            LOGGER.info("parseServerIdentificationRequest() Cache has no templates. isVerification=" + isVerification + ", user ID=" + empID + ", codeKey=" + codeKey);
        } else {
            LOGGER.trace(String.format("parseServerIdentificationRequest() Template parameters: id=%1$d, userId=%2$d, quality=%3$d, size=%4$d, template length=%5$d",
                    (template.getId() & 0xFFFFFFFFL),
                    template.getUserId(),
                    template.getQuality(),
                    template.getSize(),
                    template.getData().length
            ));

            LOGGER.trace("parseServerIdentificationRequest() Going to identify templates. User templates count=" + userTemplates.length);

            // Gives the employee ID of the matching template, or a negative value when nothing
            // matches.
            identifyEmpId = PV_Identifier.pv_identify(template, userTemplates);

            LOGGER.trace("parseServerIdentificationRequest() pv_identify: result emp id=" + identifyEmpId);
        }

        // On a successful verification, the request key and the employee looked up by that key are
        // kept unchanged.
        if (identifyEmpId < 0) {
            // Employee identification fail.
            codeKey = 0;
        } else {
            if (!isVerification) {
                // Identification: employee and key are taken from the matched template
                employee = mEmployeeProvider.getEmployeeById(identifyEmpId);
                // If the matched employee has no suitable key, key 0 is sent along with that
                // employee.
                CodeKey empKey = Utils.getBioSuitableKey(employee);
                codeKey = (empKey != null) ? empKey.getActualKeyLong() : 0L;
            }
        }

        // Keys whose top byte is zero, such as 0x00ABCDEF, are encoded as W26, and others, such as
        // 0x01ABCDEF, as W34; a failed match sends key 0, which takes W26.
        sendIdentificationResult(ctx, inPacket,
                Utils.getBSKey(codeKey, (codeKey >>> 24 == 0) ? Wiegand.W26 : Wiegand.W34), employee);
    }

    private void sendIdentificationResult(
            @NotNull ChannelHandlerContext ctx,
            @NotNull PV_Packet inPacket,
            @NotNull byte[] codeKey,
            @Nullable Employee employee
    ) {

        // Reply fields have fixed widths, so a key of any other length is rejected with
        // IllegalStateException rather than shifting the fields after it.
        if (codeKey.length != 4) {
            String msg = "Unexpected key length: " + codeKey.length + ", emp id: " + (employee == null ? -1 : employee.getID());
            LOGGER.error("sendIdentificationResult() " + msg);
            throw new IllegalStateException(msg);
        }

        // 66 bytes of fixed fields come before the name; the initial capacity leaves room for a
        // 16-byte name, and the buffer grows for longer ones.
        final int MIN_REPLY_DATA_LEN = 66;
        ByteBuf outData = Unpooled.buffer(MIN_REPLY_DATA_LEN + 16); // (+16 for employee name)

        boolean empNotFound = (employee == null);
        // With no employee, the reply carries ID 0 and the fixed name "sigur"; the length field
        // written below counts UTF-8 bytes, not characters.
        final String empName = empNotFound ? "sigur" : employee.getName();
        final int empID = empNotFound ? 0 : employee.getID();
        final byte[] empNameBytes = empName.getBytes(StandardCharsets.UTF_8);

        // writeBoolean writes one byte, 1 when no employee was found and 0 otherwise.
        outData.writeBoolean(empNotFound); // 1
        outData.writeIntLE(empID); // 5
        outData.writeBytes(codeKey, 0, codeKey.length); // 9
        outData.writeIntLE(0); // 13
        outData.writeByte(0); // 14
        // The 50 bytes from offset 14 to 64 are passed over without this method writing them.
        outData.writerIndex(outData.writerIndex()+50); // 64
        outData.writeShortLE(empNameBytes.length); // 66
        if (empNameBytes.length > 0) outData.writeBytes(empNameBytes); // 66 + empNameBytes.length

        // The reply is created from the request packet and written from this handler's context.
        BSCommonPacket outPacket = inPacket.createReply(outData);
        ctx.writeAndFlush(outPacket);
    }
}
