/*
 * Finishes the system-configuration step for a BioSmart device. channelRead takes packets only
 * while the channel's DEVICE_TASK attribute holds a SystemConfigDeviceTask, and it hands each
 * READ_SYSTEM_PARAMETERS reply to a parser chosen by the device model. Each parser either stores
 * the network and identity modes on the device and consumes every packet byte, or sends the
 * request again and leaves the bytes unread. channelRead then completes the task future with the
 * device only when no bytes remain, and passes the device to BioSmartDeviceChangesResolver.
 * exceptionCaught fails a pending task future with the exception that reached this handler.
 */
package com.mellelor.biosmartserver.network.handlers.bio;

import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.db.local.service.BioSmartDeviceChangesResolver;
import com.mellelor.biosmartserver.network.common.ChannelAttributes;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;
import com.mellelor.biosmartserver.network.packets.biosmart.BioSmartPacketBuilder;
import com.mellelor.biosmartserver.protocol.BSCommonCommand;
import com.mellelor.biosmartserver.protocol.BioDeviceIdentityMode;
import com.mellelor.biosmartserver.protocol.BioDeviceModel;
import com.mellelor.biosmartserver.protocol.BioDeviceNetworkMode;
import com.mellelor.biosmartserver.task.device.DeviceTask;
import com.mellelor.biosmartserver.task.device.SystemConfigDeviceTask;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Handles initial responses from BioSmart device. We get system parameter request result here and update corresponding DB entities.
 */
@ChannelHandler.Sharable
public class SystemConfigInboundHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The handler's only state is this resolver; per-connection state lives in the channel
     * attribute, so one instance can serve several channels as its Sharable marking allows.
     */
    private final BioSmartDeviceChangesResolver mDeviceChangesResolver;

    public SystemConfigInboundHandler(@NotNull final BioSmartDeviceChangesResolver deviceChangesResolver) {
        mDeviceChangesResolver = deviceChangesResolver;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        // The attribute may be null or hold another task type; either way the instanceof check
        // below fails and the message is forwarded.
        DeviceTask deviceTask = ctx.channel().attr(ChannelAttributes.DEVICE_TASK).get();

        if ((msg instanceof BSCommonPacket) && (deviceTask instanceof SystemConfigDeviceTask)) {

            BSCommonPacket inPacket = (BSCommonPacket) msg;

            int code = inPacket.getCommandCode();
            BioSmartDevice bioDevice = deviceTask.getDevice();
            BioDeviceModel model = bioDevice.getModel();

            // Without a model no parser can be chosen, so the task fails and the packet is
            // dropped.
            if (model == null) {
                String err = "model of BioSmartDevice is NULL!";
                LOGGER.error("channelRead() " + err + " Going to complete task future exceptionally. Task info: " + deviceTask.toString());
                deviceTask.getFuture().completeExceptionally(new IllegalStateException(err));
                return;
            }

            LOGGER.debug("channelRead() called. Task info: " + deviceTask.toString());

            // Only the reply to READ_SYSTEM_PARAMETERS is parsed; it completes the task or
            // triggers another request.
            if (code == BSCommonCommand.READ_SYSTEM_PARAMETERS.value()) {

                // An empty reply is treated like a failed one: the request is sent again and the
                // task stays pending.
                if (!inPacket.getData().isReadable()) {
                    LOGGER.warn("channelRead() no readable bytes, try send request again. Task info: " + deviceTask.toString());
                    sendSystemSettingsRequest(ctx);
                    return;
                }

                // BIOSMART_4, BIOSMART_WTC2 and BIOSMART_5 share a 3-byte layout, while
                // BIOSMART_PV_WTC2 needs 44 bytes; any other model fails the task at once.
                switch (model)
                {
                    case BIOSMART_PV_WTC2:
                        parsePVSystemSettings(ctx, inPacket, bioDevice);
                        break;
                    case BIOSMART_4:
                        parseBS4SystemSettings(ctx, inPacket, bioDevice);
                        break;
                    case BIOSMART_WTC2:
                        parseWTC2SystemSettings(ctx, inPacket, bioDevice);
                        break;
                    case BIOSMART_5:
                        parseBS5SystemSettings(ctx, inPacket, bioDevice);
                        break;

                    default:
                        String err = "Unsupported device model: " + model.name();
                        LOGGER.warn("channelRead() " + err + ". Task info: " + deviceTask.toString());
                        deviceTask.getFuture().completeExceptionally(new RuntimeException(err));
                        return;
                }

                // A reply the parser could not use is left unread and asked for again, so the task
                // waits for that answer.
                if (inPacket.getData().isReadable()) {
                    return;
                }

                // The future is completed before the resolver runs, so the settings are written to
                // the database after completion.
                deviceTask.getFuture().complete(bioDevice);

                // Update changed parameters of BioSmartDevice in DB
                mDeviceChangesResolver.resolve(bioDevice);

            } else {
                // While the task is active, other command codes are logged and dropped, not
                // forwarded.
                LOGGER.warn(
                        String.format("channelRead() Unexpected code: %1$X, device ID: %2$d, going to ignore packet. Task info: %3$s",
                                inPacket.getCommandCode(),
                                bioDevice.getId(),
                                deviceTask.toString()
                        )
                );
            }

            // A packet handled here is never passed to later handlers.
            return;
        }

        // Reached for packets of another type or when no system-configuration task is active.
        super.channelRead(ctx, msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

        DeviceTask deviceTask = ctx.channel().attr(ChannelAttributes.DEVICE_TASK).get();

        // Only a system-configuration task is failed, with the cause wrapped in RuntimeException;
        // the exception is passed on in every case.
        if (deviceTask instanceof SystemConfigDeviceTask) {
            LOGGER.error("exceptionCaught() SystemConfigDeviceTask not null, going to complete task exceptionally. Task info: " + deviceTask.toString());
            deviceTask.getFuture().completeExceptionally(new RuntimeException(cause));
        }

        super.exceptionCaught(ctx, cause);
    }

    /**
     * Reads the palm-vein reply, whose mode bytes sit at offsets 21 and 43 rather than at the
     * start.
     */
    private void parsePVSystemSettings(@NotNull final ChannelHandlerContext ctx, @NotNull BSCommonPacket inPacket, @NotNull BioSmartDevice bioDevice) {
        LOGGER.debug("parsePVSystemSettings() called.");
        int deviceID = bioDevice.getId();

        ByteBuf data = inPacket.getData();
        // getByte reads by absolute index without moving the reader index, and it sign-extends, so
        // a result byte of 0xFF is logged as -1.
        int result = data.getByte(0);

        // We have to check if there is enough data to get all required parameters (we read networkMode and identityMode next)
        // also result must be zero
        if ((data.readableBytes() < 44 || result != 0x00)) {
            LOGGER.warn(String.format(
                    "parsePVSystemSettings() not enough data or result is non-zero, try to send request again. DeviceID: %1$d, result: %2$d, data length: %3$d",
                    deviceID,
                    result,
                    data.readableBytes()
            ));
            // Sending again leaves the data readable, which tells channelRead not to complete the
            // task.
            sendSystemSettingsRequest(ctx);
            return;
        }

        // Offset 43 is the last byte the 44-byte check requires; the network mode comes before the
        // identity mode here.
        int _networkMode = data.getByte(21);
        int _identityMode = data.getByte(43);

        // The network mode is decoded using the device model as well, while the identity mode is
        // decoded from the raw value alone.
        BioDeviceNetworkMode networkMode = BioDeviceNetworkMode.fromModel(_networkMode, bioDevice.getModel());
        BioDeviceIdentityMode identityMode = BioDeviceIdentityMode.fromInt(_identityMode);

        // Only the in-memory device changes here; channelRead has the resolver store it
        // afterwards.
        bioDevice.setNetworkMode(networkMode);
        bioDevice.setIdentityMode(identityMode);

        LOGGER.info(String.format(
                "parsePVSystemSettings() System parameters of device %1$d: network mode: %2$s, identity mode: %3$s",
                deviceID,
                networkMode.name(),
                identityMode.name()
        ));
        // Consuming every byte is the success signal that channelRead checks before completing the
        // task.
        data.skipBytes(data.readableBytes());
    }

    /**
     * Reads a 3-byte reply: result at offset 0, identity mode at 1 and network mode at 2, the
     * reverse of the palm-vein order.
     */
    private void parseBS4SystemSettings(@NotNull final ChannelHandlerContext ctx, @NotNull BSCommonPacket inPacket, @NotNull BioSmartDevice bioDevice) {

        LOGGER.debug("parseBS4SystemSettings() called.");

        int deviceID = bioDevice.getId();

        ByteBuf data = inPacket.getData();

        // Sign-extended like the palm-vein result, so any nonzero byte, whether positive or
        // negative, triggers another request.
        int result = data.getByte(0);

        // We have to check if there is enough data to get all required parameters (we read networkMode and identityMode next)
        // also result must be zero
        if ((data.readableBytes() < 3 || result != 0x00)) {
            LOGGER.warn(String.format(
                    "parseBS4SystemSettings() not enough data or result is non-zero, try to send request again. DeviceID: %1$d, result: %2$d, data length: %3$d",
                    deviceID,
                    result,
                    data.readableBytes()
            ));
            // The unread data keeps the task pending until a usable reply arrives.
            sendSystemSettingsRequest(ctx);
            return;
        }

        int _identityMode = data.getByte(1);
        int _networkMode = data.getByte(2);

        BioDeviceNetworkMode networkMode = BioDeviceNetworkMode.fromModel(_networkMode, bioDevice.getModel());
        BioDeviceIdentityMode identityMode = BioDeviceIdentityMode.fromInt(_identityMode);

        bioDevice.setNetworkMode(networkMode);
        bioDevice.setIdentityMode(identityMode);

        LOGGER.info(String.format(
                "parseBS4SystemSettings() System parameters of device %1$d: network mode: %2$s, identity mode: %3$s",
                deviceID,
                networkMode.name(),
                identityMode.name()
        ));
        // Marks the packet as fully used, so channelRead completes the task.
        data.skipBytes(data.readableBytes());
    }

    /**
     * Uses the same 3-byte layout, checks and success signal as the BIOSMART_4 parser.
     */
    private void parseWTC2SystemSettings(@NotNull final ChannelHandlerContext ctx, @NotNull BSCommonPacket inPacket, @NotNull BioSmartDevice bioDevice) {

        LOGGER.debug("parseWTC2SystemSettings() called.");

        int deviceID = bioDevice.getId();

        ByteBuf data = inPacket.getData();

        int result = data.getByte(0);

        // We have to check if there is enough data to get all required parameters (we read networkMode and identityMode next)
        // also result must be zero
        if ((data.readableBytes() < 3 || result != 0x00)) {
            LOGGER.warn(String.format(
                    "parseWTC2SystemSettings() not enough data or result is non-zero, try to send request again. DeviceID: %1$d, result: %2$d, data length: %3$d",
                    deviceID,
                    result,
                    data.readableBytes()
            ));
            // A failed or short reply leaves its bytes readable, so channelRead waits for the new
            // answer.
            sendSystemSettingsRequest(ctx);
            return;
        }

        int _identityMode = data.getByte(1);
        int _networkMode = data.getByte(2);

        BioDeviceNetworkMode networkMode = BioDeviceNetworkMode.fromModel(_networkMode, bioDevice.getModel());
        BioDeviceIdentityMode identityMode = BioDeviceIdentityMode.fromInt(_identityMode);

        bioDevice.setNetworkMode(networkMode);
        bioDevice.setIdentityMode(identityMode);

        LOGGER.info(String.format(
                "parseWTC2SystemSettings() System parameters of device %1$d: network mode: %2$s, identity mode: %3$s",
                deviceID,
                networkMode.name(),
                identityMode.name()
        ));
        // Consuming the bytes lets channelRead complete the task and store the device.
        data.skipBytes(data.readableBytes());
    }

    /**
     * Uses the same 3-byte layout, checks and success signal as the BIOSMART_4 parser.
     */
    private void parseBS5SystemSettings(@NotNull final ChannelHandlerContext ctx, @NotNull BSCommonPacket inPacket, @NotNull BioSmartDevice bioDevice) {

        LOGGER.debug("parseBS5SystemSettings() called.");

        int deviceID = bioDevice.getId();

        ByteBuf data = inPacket.getData();

        int result = data.getByte(0);

        // We have to check if there is enough data to get all required parameters (we read networkMode and identityMode next)
        // also result must be zero
        if ((data.readableBytes() < 3 || result != 0x00)) {
            LOGGER.warn(String.format(
                    "parseBS5SystemSettings() not enough data or result is non-zero, try to send request again. DeviceID: %1$d, result: %2$d, data length: %3$d",
                    deviceID,
                    result,
                    data.readableBytes()
            ));
            // Requests the parameters again and keeps the task open, as the other parsers do.
            sendSystemSettingsRequest(ctx);
            return;
        }

        int _identityMode = data.getByte(1);
        int _networkMode = data.getByte(2);

        BioDeviceNetworkMode networkMode = BioDeviceNetworkMode.fromModel(_networkMode, bioDevice.getModel());
        BioDeviceIdentityMode identityMode = BioDeviceIdentityMode.fromInt(_identityMode);

        bioDevice.setNetworkMode(networkMode);
        bioDevice.setIdentityMode(identityMode);

        LOGGER.info(String.format(
                "parseBS5SystemSettings() System parameters of device %1$d: network mode: %2$s, identity mode: %3$s",
                deviceID,
                networkMode.name(),
                identityMode.name()
        ));
        // Emptying the buffer signals success to channelRead.
        data.skipBytes(data.readableBytes());
    }

    /**
     * Every retry sends a fresh request from the packet builder, written from this handler's
     * context so that it passes only through the outbound handlers before this one.
     */
    private void sendSystemSettingsRequest(@NotNull final ChannelHandlerContext ctx) {
        LOGGER.debug("sendSystemSettingsRequest() called. Going to send READ_SYSTEM_PARAMETERS request.");
        BSCommonPacket pkt = BioSmartPacketBuilder.getSystemParameterRequest();
        ctx.writeAndFlush(pkt);
    }
}
