/*
 * Identifies which BioSmart device model answered a device-info request and records its serial
 * number, model and firmware string on the task's device. It acts only when the message is a
 * BSCommonPacket and the channel's DEVICE_TASK attribute holds a DeviceInfoTask; anything else is
 * passed down the pipeline. A usable reply completes the task future with the device. An unusable
 * reply triggers another info request, palm-vein or fingerprint style depending on what failed, so
 * the exchange continues. A pipeline exception fails the future instead.
 */
package com.mellelor.biosmartserver.network.handlers.bio;

import com.mellelor.biosmartserver.common.Utils;
import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.network.common.ChannelAttributes;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;
import com.mellelor.biosmartserver.network.packets.biosmart.BioSmartPacketBuilder;
import com.mellelor.biosmartserver.protocol.BioDeviceModel;
import com.mellelor.biosmartserver.protocol.fingerprint.BS4_Command;
import com.mellelor.biosmartserver.protocol.fingerprint.WTC2_Command;
import com.mellelor.biosmartserver.protocol.palmvein.PV_Command;
import com.mellelor.biosmartserver.task.device.DeviceInfoTask;
import com.mellelor.biosmartserver.task.device.DeviceTask;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The class has no instance fields and reads all per-connection state from the channel attribute,
 * so one instance can sit in many pipelines.
 */
@ChannelHandler.Sharable
public class ModelDetectorInboundHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The task is looked up on every message, so this handler acts only while a DeviceInfoTask
        // is attached; with any other task type, packets pass through untouched.
        DeviceTask deviceTask = ctx.channel().attr(ChannelAttributes.DEVICE_TASK).get();
        if (msg instanceof BSCommonPacket && deviceTask instanceof DeviceInfoTask) {
            LOGGER.debug("channelRead() called. Task info: " + deviceTask.toString());
            BSCommonPacket inPacket = (BSCommonPacket) msg;
            int code = inPacket.getCommandCode();
            BioSmartDevice bioDevice = deviceTask.getDevice();
            ByteBuf data = inPacket.getData();

            // An empty body cannot be parsed, so the palm-vein request is sent again rather than
            // failing the task.
            if (!data.isReadable()) {
                LOGGER.warn("channelRead() inPacket has no readable bytes. Going to send request again. Task info: "
                        + deviceTask.toString());
                sendDeviceModelRequestPV(ctx);
                return;
            }

            // Palm-vein and WTC2 info replies share this branch. A body longer than one byte holds
            // name strings, while a one-byte body is answered with the fingerprint-style request
            // instead.
            if (code == PV_Command.DEVICE_INFO.value() || code == WTC2_Command.DEVICE_INFO.value()) {
                int dataLength = data.readableBytes();
                if (dataLength > 1) {
                    String deviceName = null;
                    BioDeviceModel deviceModel = null;

                    // Strings are read until one contains a known model name. PV_WTC2 is tested
                    // before WTC2 and BIOSMART_5, so a string matching several names takes the
                    // first. If none matches, deviceName ends as the last string read and only
                    // appears in the warning.
                    while (data.isReadable()) {
                        deviceName = Utils.getString(data);
                        // Whitespace is removed before matching so padded names still compare; a
                        // null string is treated as empty.
                        deviceName = (deviceName == null) ? ("") : (deviceName.replaceAll("\\s+", ""));
                        if (deviceName.contains(BioDeviceModel.BIOSMART_PV_WTC2.deviceName())) {
                            deviceModel = BioDeviceModel.BIOSMART_PV_WTC2;
                            break;
                        }
                        if (deviceName.contains(BioDeviceModel.BIOSMART_WTC2.deviceName())) {
                            deviceModel = BioDeviceModel.BIOSMART_WTC2;
                            break;
                        }
                        if (deviceName.contains(BioDeviceModel.BIOSMART_5.deviceName())) {
                            deviceModel = BioDeviceModel.BIOSMART_5;
                            break;
                        }
                    }

                    if (deviceModel == null) {
                        LOGGER.warn("channelRead() Unexpected device name: " + deviceName + ". Going to send request again. Task info: "
                                + deviceTask.toString());
                        sendDeviceModelRequestPV(ctx);
                        return;
                    }

                    // The serial number is the low 32 bits of the header, taken unsigned, with
                    // their byte order reversed. For example, low bits 0x12345678 become
                    // 0x7856341200000000 after Long.reverseBytes and 0x78563412 after the unsigned
                    // shift.
                    long sn = Long.reverseBytes((inPacket.getHeader() & 0xFFFFFFFFL)) >>> 32;
                    bioDevice.setSerialNumber(sn);
                    bioDevice.setModel(deviceModel);
                    bioDevice.setFirmwareVersion(deviceName);

                    LOGGER.info(String.format("channelRead() Found device. ID: %1$d, address: %2$s, sn: %3$d, model: %4$s, firmware %5$s. Task info: %6$s",
                            bioDevice.getId(),
                            Utils.getRemoteAddress(ctx.channel().remoteAddress()),
                            bioDevice.getSerialNumber(),
                            deviceModel.name(),
                            deviceName,
                            deviceTask.toString()));

                    setModelChecked(deviceTask);
                } else if (dataLength == 1) {
                    sendDeviceModelRequestFP(ctx);
                } else {
                    LOGGER.warn(String.format("channelRead() unexpected data length: %1$d, command: %2$X. Task info: %3$s",
                            dataLength, inPacket.getCommandCode(), deviceTask.toString()));
                    sendDeviceModelRequestPV(ctx);
                }

            } else if (code == BS4_Command.DEVICE_INFO.value()) {
                // The BS4 reply starts with a signed result byte that must be 0, followed by at
                // least 15 bytes of name text; otherwise the fingerprint request is resent. The
                // logged length adds back the result byte already read.
                int result = data.readByte();
                if (result != 0 || data.readableBytes() < 15) {
                    LOGGER.warn(String.format("channelRead() wrong result or data length too small: command=%1$X, result=%2$d, " +
                                    "length=%3$d. Going to send request again. Task info: %4$s",
                            inPacket.getCommandCode(), result, data.readableBytes() + 1, deviceTask.toString()));
                    sendDeviceModelRequestFP(ctx);
                    return;
                }

                // The remaining bytes are decoded as UTF-8 without moving the reader index,
                // whitespace is removed, and the text must contain the BIOSMART_4 name.
                String deviceName = data.toString(StandardCharsets.UTF_8).replaceAll("\\s+", "");
                if (!deviceName.contains(BioDeviceModel.BIOSMART_4.deviceName())) {
                    LOGGER.warn("channelRead() Unexpected device name: " + deviceName + ". Going to send request again. Task info: "
                            + deviceTask.toString());
                    sendDeviceModelRequestFP(ctx);
                    return;
                }

                // The serial number is header bits 16–31 with their two bytes swapped. Shift binds
                // tighter than &, so the 0xFFFF mask cuts off the sign extension from >>. For
                // example, header 0xABCD0000 gives 0x0000ABCD, then 0xCDAB0000 after reverseBytes,
                // then 0xFFFFCDAB after the shift, and 0xCDAB (52651) after the mask.
                long sn = Integer.reverseBytes(((inPacket.getHeader() >> 16) & 0xFFFF)) >> 16 & 0xFFFFL;
                bioDevice.setSerialNumber(sn);
                bioDevice.setModel(BioDeviceModel.BIOSMART_4);
                bioDevice.setFirmwareVersion(deviceName);

                LOGGER.info(String.format("channelRead() Found device. ID: %1$d, address: %2$s, sn: %3$d, model: %4$s, firmware %5$s. Task info: %6$s",
                        bioDevice.getId(),
                        Utils.getRemoteAddress(ctx.channel().remoteAddress()),
                        bioDevice.getSerialNumber(),
                        BioDeviceModel.BIOSMART_4,
                        deviceName,
                        deviceTask.toString()));

                setModelChecked(deviceTask);

            } else {
                // Other codes are dropped without sending a new request, so the task future stays
                // incomplete until a matching reply arrives.
                LOGGER.warn(String.format("channelRead() Unexpected code: %1$X, device ID: %2$d, going to ignore packet. Task info: %3$s",
                        inPacket.getCommandCode(), bioDevice.getId(), deviceTask.toString()));
            }

        } else {
            super.channelRead(ctx, msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // While detection is running, the task future fails with the cause wrapped in a
        // RuntimeException, and the exception is still passed on to later handlers.
        DeviceTask deviceTask = ctx.channel().attr(ChannelAttributes.DEVICE_TASK).get();
        if (deviceTask instanceof DeviceInfoTask) {
            LOGGER.error("exceptionCaught() DeviceInfoTask on channel is not null! Going to complete task exceptionally." +
                    "Task info: " + deviceTask.toString());
            deviceTask.getFuture().completeExceptionally(new RuntimeException(cause));
        }
        super.exceptionCaught(ctx, cause);
    }

    /**
     * Resends the palm-vein style info request; the reply comes back through channelRead.
     */
    private void sendDeviceModelRequestPV(@NotNull ChannelHandlerContext ctx) {
        ctx.writeAndFlush(BioSmartPacketBuilder.getPVDeviceInfo());
    }

    private void sendDeviceModelRequestFP(@NotNull ChannelHandlerContext ctx) {
        ctx.writeAndFlush(BioSmartPacketBuilder.getFPDeviceInfo());
    }

    /**
     * Completes the future with the same device instance that channelRead has just filled in.
     */
    private void setModelChecked(@NotNull DeviceTask task) {
        task.getFuture().complete(task.getDevice());
    }
}
