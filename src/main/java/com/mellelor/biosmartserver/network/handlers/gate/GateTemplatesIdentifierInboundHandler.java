/*
 * Identifies a biometric template sent by the gate and replies with the matching employee id. It
 * reads a quality int and a length int, then picks fingerprint or palm-vein by matching the length
 * against each SDK's template size. It requires the remaining bytes to equal that length before
 * copying them into a BioTemplate. The stored staff templates of the same type are then matched
 * against it by the corresponding SDK identifier. Every rejection path replies with a null
 * employee id, so each identify request gets exactly one reply.
 */
package com.mellelor.biosmartserver.network.handlers.gate;

import com.mellelor.biosmartserver.db.SpringController;
import com.mellelor.biosmartserver.db.local.entity.BioTemplate;
import com.mellelor.biosmartserver.db.local.provider.BioTemplateProvider;
import com.mellelor.biosmartserver.network.packets.gate.GatePacketBuilder;
import com.mellelor.biosmartserver.network.packets.gate.InPacket;
import com.mellelor.biosmartserver.protocol.BioDeviceType;
import com.mellelor.biosmartserver.protocol.fingerprint.FP_Identifier;
import com.mellelor.biosmartserver.protocol.gate.GateCodes;
import com.mellelor.biosmartserver.protocol.palmvein.PV_Identifier;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class listens for requests of templates identification.
 * It can identify templates from fingerprint and palm vein devices.
 */

@ChannelHandler.Sharable
public class GateTemplatesIdentifierInboundHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof InPacket) || ((InPacket)msg).getCode() != GateCodes.REQUEST_IDENTIFY_TEMPLATE.value()) {
            ctx.fireChannelRead(msg);
            return;
        }
        LOGGER.debug("channelRead() called.");

        InPacket inPacket = (InPacket) msg;
        ByteBuf data = inPacket.getData();

        // Either header int stays 0 when fewer than 4 bytes remain to read it.
        int templateQuality = 0;
        int templateLength = 0;
        if(data.readableBytes() >= 4) {
            templateQuality = data.readInt();
        }
        if(data.readableBytes() >= 4) {
            templateLength = data.readInt();
        }

        BioDeviceType templateType = null;
        // The type is inferred from the length alone, and fingerprint is tested first, so a length
        // equal to both SDK sizes would be treated as fingerprint.
        if(templateLength == FP_Identifier.getTemplateSize()) {
            templateType = BioDeviceType.BS_FP;
        } else if(templateLength == PV_Identifier.getTemplateSize()) {
            templateType = BioDeviceType.BS_PV;
        }

        if(templateType == null) {
            LOGGER.warn(String.format("channelRead() unknown template size to identify template. Going to send fail reply. Template length in packet: %1$d, actual template length: %2$d, sdk fp length: %3$d, sdk pv length: %4$d", templateLength, data.readableBytes(), FP_Identifier.getTemplateSize(), PV_Identifier.getTemplateSize()));
            sendResponse(ctx, inPacket, null);
            return;
        }
        // The template must fill the rest of the payload exactly; for example, a header length of
        // N followed by N+2 bytes is rejected rather than having the extra bytes ignored.
        if(templateLength != data.readableBytes()) {
            LOGGER.warn(String.format("channelRead() Template length in packet (%1$d) and actual template length (%2$d) is differ. Going to send fail reply.", templateLength, data.readableBytes()));
            sendResponse(ctx, inPacket, null);
            return;
        }

        byte[] templateBytes = new byte[templateLength];
        data.readBytes(templateBytes);
        // The quality is narrowed to short, so a value above 32767 wraps around; the two zero
        // arguments fill the constructor's leading fields, and only the bytes, quality and type
        // come from the packet.
        BioTemplate template = new BioTemplate(0, 0, templateBytes, (short) templateQuality, templateType);

        BioTemplateProvider templateProvider = SpringController.get().getTemplateProvider();
        if(templateProvider == null) {
            LOGGER.error("channelRead() template provider is NULL. Going to send fail reply.");
            // The fail reply goes out before the exception so the requester is not left waiting.
            sendResponse(ctx, inPacket, null);
            throw new IllegalStateException("Template provider is NULL!");
        }

        BioTemplate[] staffTemplates = templateProvider.getStaffTemplates(templateType);
        // The search set holds only templates of the probe's type, and an empty set is answered as
        // a failure without calling either SDK.
        if(staffTemplates.length <= 0) {
            LOGGER.warn("channelRead() no templates found to identify employee. Going to send fail reply.");
            sendResponse(ctx, inPacket, null);
            return;
        }

        LOGGER.trace("channelRead() going to identify employee.");
        int empID;
        if(templateType == BioDeviceType.BS_FP) {
            // use FP library to identify employee template
            empID = FP_Identifier.fp_identify(template, staffTemplates);
        } else {
            // use PV library to identify employee template
            empID = PV_Identifier.pv_identify(template, staffTemplates);
        }

        LOGGER.trace("channelRead() identify result empID: " + empID + ". Going to send response.");
        // The SDK result is sent as returned, without further checks here.
        sendResponse(ctx, inPacket, empID);
    }


    /**
     * A null empID is the failure signal that every rejection path above uses.
     */
    private void sendResponse(@NotNull ChannelHandlerContext ctx, @NotNull InPacket inPacket, @Nullable Integer empID) {
        LOGGER.debug("sentResponse() called. EmpID: " + (empID != null ? empID : "null"));
        ctx.writeAndFlush(GatePacketBuilder.getIdentifyTemplateReply(inPacket, empID));
    }

}
