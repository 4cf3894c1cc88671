package com.mellelor.biosmartserver.network.handlers.bio;

import com.mellelor.biosmartserver.common.Utils;
import com.mellelor.biosmartserver.db.local.entity.BioTemplate;
import com.mellelor.biosmartserver.db.local.entity.CodeKey;
import com.mellelor.biosmartserver.db.local.entity.Employee;
import com.mellelor.biosmartserver.db.local.provider.BioTemplateProvider;
import com.mellelor.biosmartserver.db.local.provider.EmployeeProvider;
import com.mellelor.biosmartserver.network.packets.biosmart.BS4_Packet;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;
import com.mellelor.biosmartserver.network.packets.biosmart.WTC2_Packet;
import com.mellelor.biosmartserver.protocol.BioDeviceType;
import com.mellelor.biosmartserver.protocol.fingerprint.BS4_Command;
import com.mellelor.biosmartserver.protocol.fingerprint.FP_Identifier;
import com.mellelor.biosmartserver.protocol.fingerprint.FP_User;
import com.mellelor.biosmartserver.protocol.fingerprint.WTC2_Command;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Обработчик попыток идентификации отпечатка пальца на устройствах BS4 и BS MINI (BS_WTC2).<br>
 */
public class FP_IdentifierInboundHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();
    private final EmployeeProvider mEmployeeProvider;
    private final BioTemplateProvider mBioTemplatesProvider;


    public FP_IdentifierInboundHandler(@NotNull EmployeeProvider empProvider,
                                       @NotNull BioTemplateProvider templatesProvider) {

        mEmployeeProvider = empProvider;
        mBioTemplatesProvider = templatesProvider;
    }
    // __________________

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        LOGGER.debug("channelRead() called");

        // Only BS4 and WTC2 packets are examined. Packets with other command codes are logged and
        // dropped, not passed on.
        if( !(msg instanceof BS4_Packet) && !(msg instanceof WTC2_Packet) ) {
            ctx.fireChannelRead(msg);
            return;
        }

        BSCommonPacket inPacket = (BSCommonPacket)msg;
        int code = inPacket.getCommandCode();

        if (code == BS4_Command.SERVER_IDENT_CARD_ONLY.value() || code == WTC2_Command.SERVER_IDENT_CARD_ONLY.value()) {
            serverIdentificationCardOnly(ctx, inPacket);

        } else if (code == BS4_Command.SERVER_IDENT_TEMPLATE.value() || code == WTC2_Command.SERVER_IDENT_TEMPLATE.value()) {
            serverIdentificationTemplate(ctx, inPacket);

        } else {

            LOGGER.debug(String.format("Skipping message with code: %1$X", code));
        }
    }
    // __________________

    /**
     * Обработка идентификации по коду ключа доступа.<br>
     *
     * @param ctx
     *        Текущий контекст канала обмена данными.
     * @param inPacket
     *        Входной пакет с данными из канала.
     */
    private void serverIdentificationCardOnly(@NotNull ChannelHandlerContext ctx, @NotNull BSCommonPacket inPacket) {
        LOGGER.debug("serverIdentificationCardOnly() called.");

        final int DATA_SIZE = 4; // 32 bit card number
        ByteBuf data = inPacket.getData();

        // The payload must be exactly 4 bytes. Any other size gets a reply with key 0 and no
        // employee, which produces result 0x01.
        if( data.readableBytes() != DATA_SIZE ) {
            LOGGER.warn("Wrong data size: " + data.readableBytes() + ", need: " + DATA_SIZE + ". Skipping packet");
            sendIdentificationCardOnlyReply(ctx,inPacket,0,null);
            return;
        }

        long codeKey = data.readInt() & 0xFFFFFFFFL; // cleanly read card number as 32 unsigned bit value

        // When the low byte is zero, the lookup uses the upper 24 bits, e.g. 0x12345600 becomes
        // 0x123456. The reply still carries the key exactly as it was read.
        long searchCodeKey = ((codeKey & 0xFF) == 0) ? codeKey >>> 8 : codeKey; // shift key to 24 bit if 8 LSB are 0
        Integer empId = mEmployeeProvider.getEmployeeIdByKey( searchCodeKey & 0xFFFFFFFFL); // search ID in cache

        Employee employee = (empId != null) ? mEmployeeProvider.getEmployeeById( empId ) : null;

        sendIdentificationCardOnlyReply(ctx,inPacket,(int)codeKey,employee);
    }
    // __________________

    /**
     * Обработка идентификации по шаблону отпечатка пальца.<br>
     *
     * @param ctx
     *        Текущий контекст канала обмена данными.
     * @param inPacket
     *        Входной пакет с данными из канала.
     */
    private void serverIdentificationTemplate(@NotNull ChannelHandlerContext ctx, @NotNull BSCommonPacket inPacket) {
        LOGGER.debug("serverIdentificationTemplate() called.");

        // 392 is the minimum payload length. The 8-byte header is key (4), quality (2 LE) and size
        // (2 LE), followed by template bytes.
        final int DATA_SIZE = 392; // minimum packet data size

        ByteBuf data = inPacket.getData();

        if( data.readableBytes() < DATA_SIZE ) {
            LOGGER.warn("serverIdentificationTemplate() Too small data size: " + data.readableBytes() + ", need: " + DATA_SIZE + ". Skipping packet");
            sendTemplateIdentificationFail(ctx,inPacket);
            return;
        }

        long codeKey = data.readInt() & 0xFFFFFFFFL; // cleanly read card number as 32 unsigned bit value
        // non-zero code key means verification against templates of that key's owner
        boolean isVerification = codeKey > 0;

        // This is the same 24-bit reduction as for card-only packets, applied only to a non-zero
        // key. The shifted key is then used both for lookup and in the reply.
        if( isVerification && (codeKey & 0xFF) == 0) // shift key to 24 bit if 8-LSB are 0
            codeKey >>>= 8;

        short templateQuality = data.readShortLE();

        short templateSize = data.readShortLE();

        // templateSize is a signed short, so a size above 32767 reads as negative and is rejected
        // here together with zero.
        if( templateSize <= 0 || data.readableBytes() < templateSize ) {
            String msg = String.format("serverIdentificationTemplate() Wrong template size or packet has not enough"
                    + " template bytes: template size=%1$d, readable bytes=%2$d",templateSize,data.readableBytes());
            LOGGER.warn(msg);
            sendTemplateIdentificationFail(ctx,inPacket);
            return;
        }

        byte[] templateBytes = new byte[templateSize];
        data.readBytes(templateBytes);

        BioTemplate template = new BioTemplate((int)codeKey, 0, templateBytes, templateQuality, BioDeviceType.BS_FP);

        Integer empId = null;
        if(isVerification)
            empId = mEmployeeProvider.getEmployeeIdByKey( codeKey );

        // In verification mode an unknown key fails at once, before any template matching is done.
        if( isVerification && empId == null ) { // unknown code key
            sendTemplateIdentificationFail(ctx,inPacket);
            return;
        }

        // BS4 devices get a "template valid" reply before the result. WTC2 devices get only the
        // result.
        if( inPacket instanceof BS4_Packet) // BS4 gets a 'template valid' reply before the result
            sendTemplateValidReply(ctx,inPacket,true);

        BioTemplate[] userTemplates = isVerification ?
                                        mBioTemplatesProvider.getEmployeeTemplates(empId, BioDeviceType.BS_FP) :
                                        mBioTemplatesProvider.getStaffTemplates(BioDeviceType.BS_FP);

        int identifyEmpId = -1;

        if( userTemplates == null || userTemplates.length <= 0 ) {
            LOGGER.info("serverIdentificationTemplate() Cache has no templates. isVerification=" + isVerification +
                    ", user ID=" +  empId + ", codeKey=" + codeKey);
        } else {
            LOGGER.trace(String.format("serverIdentificationTemplate() Template parameters: id=%1$d, userId=%2$d,"
                            + " quality=%3$d, size=%4$d, template length=%5$d", template.getId() & 0xFFFFFFFFL, template.getUserId(),
                    template.getQuality(), template.getSize(), template.getData().length));
            LOGGER.trace("serverIdentificationTemplate() Going to identify templates. User templates count="
                    + userTemplates.length);

            identifyEmpId = FP_Identifier.fp_identify(template,userTemplates);
            LOGGER.trace("serverIdentificationTemplate() fp_identify: result emp id=" + identifyEmpId);
        }

        // When there is no match, the reply key becomes 0, even in verification mode.
        Employee employee = null;
        if(identifyEmpId < 0)
            codeKey = 0;
        else
            employee = mEmployeeProvider.getEmployeeById(identifyEmpId);

        // enter code key for identification only (for verification use entered one)
        if(!isVerification) {
            // In identification mode the reply key comes from the matched employee. With no match,
            // or no suitable key, it is 0.
            CodeKey empKey = Utils.getBioSuitableKey(employee);
            codeKey = empKey != null ? empKey.getActualKeyLong() : 0;
        }

        sendTemplateIdentificationResult(ctx,inPacket,(int)codeKey,employee);
    }
    // ___________________

    /**
     * Отсылка ответа на идентификацию по коду ключа.
     *
     * @param ctx
     *        Текущий контекст канала обмена данными.
     * @param inPacket
     *        Входной пакет с данными из канала (на этот пакет и будет сделан ответ).
     * @param outCodeKey
     *        Код ключа, который непосредственно передается на устройство (для SERVER_IDENT_CARD_ONLY).
     * @param employee
     *        Работник, который идентифицирован (для SERVER_IDENT_CARD_ONLY).
     */
    private void sendIdentificationCardOnlyReply(@NotNull ChannelHandlerContext ctx, @NotNull BSCommonPacket inPacket,
                                                 int outCodeKey, @Nullable Employee employee) {

        LOGGER.debug(String.format("sendIdentificationCardOnlyReply() called. outCodeKey=%1$X, empID=%2$d",outCodeKey,
                                        employee == null ? -1 : employee.getID()));

        FP_User fp_user = employee != null ? new FP_User(outCodeKey, employee.getName()) :
                                             new FP_User(outCodeKey);

        // Result codes: 0x01 means no employee for the key, 0x03 means the employee has
        // fingerprint templates, and 0x00 means the employee has none.
        int result = 0x01; // employee not found
        if(employee != null)
            result = mBioTemplatesProvider.isEmployeeHaveTemplates(employee.getID(),BioDeviceType.BS_FP) ? 0x03 : 0x00;

        // The initial capacity is 33 bytes: the result byte plus user data. The buffer grows if
        // more space is needed.
        ByteBuf outPacketData = Unpooled.buffer(33); // result byte + user data
        outPacketData.writeByte(result);

        fp_user.writeUserData(outPacketData);

        BSCommonPacket reply = inPacket.createReply(outPacketData);
        ctx.writeAndFlush(reply);
    }
    // ___________________

    /**
     * Отсылка ответа об идентификации в случае неудачи при получении или обработке шаблона.<br>
     *
     * @param ctx
     *        Текущий контекст канала обмена данными.
     * @param inPacket
     *        Входной пакет с данными из канала (на этот пакет и будет сделан ответ).
     */
    private void sendTemplateIdentificationFail(@NotNull ChannelHandlerContext ctx, @NotNull BSCommonPacket inPacket) {
        LOGGER.debug("sendTemplateIdentificationFail() called");

        if( inPacket instanceof BS4_Packet) {
            sendTemplateValidReply(ctx,inPacket,false);

        } else if( inPacket instanceof WTC2_Packet) {
            sendTemplateIdentificationResult(ctx,inPacket,0,null);
        }
    }
    // ___________________

    /**
     * Отсылка ответа об идентификации с инфо о проверке шаблона.
     *
     * @param ctx
     *        Текущий контекст канала обмена данными.
     * @param inPacket
     *        Входной пакет с данными из канала (на этот пакет и будет сделан ответ).
     * @param isTemplateValid
     *        Признак того, что шаблон принят как валидный.
     */
    private void sendTemplateValidReply(@NotNull ChannelHandlerContext ctx, @NotNull BSCommonPacket inPacket, boolean isTemplateValid) {
        LOGGER.debug("sendTemplateValidReply() called, isTemplateValid=" + isTemplateValid);

        ByteBuf replyData = Unpooled.buffer(1);
        // On the wire the flag is inverted: 0 means valid and 1 means invalid.
        replyData.writeBoolean(!isTemplateValid);

        BSCommonPacket reply = inPacket.createReply(replyData);
        ctx.writeAndFlush(reply);
    }
    // ___________________

    /**
     * Отсылка ответа на запрос об идентификации с данными пользователя.
     *
     * @param ctx
     *        Текущий контекст канала обмена данными.
     * @param inPacket
     *        Входной пакет с данными из канала (на этот пакет и будет сделан ответ).
     * @param outCodeKey
     *        Код ключа, который непосредственно передается на устройство.
     * @param employee
     *        Работник, который идентифицирован.
     */
    private void sendTemplateIdentificationResult(@NotNull ChannelHandlerContext ctx, @NotNull BSCommonPacket inPacket,
                                                  int outCodeKey, @Nullable Employee employee) {

        LOGGER.debug(String.format("sendTemplateIdentificationResult() called. outCodeKey=%1$X, empID=%2$d",outCodeKey,
                employee == null ? -1 : employee.getID()));

        FP_User fpUser = employee != null ? new FP_User(outCodeKey, employee.getName()) :
                                             new FP_User(outCodeKey);

        ByteBuf outPacketData = Unpooled.buffer(33); // result byte + user data
        // The first byte is 1 when nobody was identified and 0 when an employee was found.
        outPacketData.writeBoolean(employee == null);

        fpUser.writeUserData(outPacketData);

        BSCommonPacket outPacket;

        // BS4 needs a separate SERVER_IDENT_TEMPLATE_RESULT packet because it has already been
        // sent the valid reply. WTC2 answers with a direct reply to the request.
        if( inPacket instanceof  BS4_Packet ) {
            BS4_Packet request = (BS4_Packet)inPacket;
            outPacket =  new BS4_Packet(request.getSN(),request.getHost(),
                                    BS4_Command.SERVER_IDENT_TEMPLATE_RESULT, outPacketData);

        } else if( inPacket instanceof  WTC2_Packet ) {
            outPacket = inPacket.createReply(outPacketData);

        } else {
            String msg = "sendTemplateIdentificationResult() wrong instance of inPacket.";
            LOGGER.error(msg);

            throw new IllegalArgumentException(msg);
        }

        ctx.writeAndFlush(outPacket);
    }
    // ___________________
}
