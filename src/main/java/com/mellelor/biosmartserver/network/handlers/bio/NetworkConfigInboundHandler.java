/*
 * Checks that a BioSmart device's network settings hold this server's IP and port, and rewrites
 * them if they do not. It acts on BSCommonPacket replies while the channel's DEVICE_TASK attribute
 * holds a NetworkConfigDeviceTask, and it relies on the device model already being set. A
 * read-parameters reply is parsed and compared with the address cached in CommonParamCache. A
 * match completes the task and closes the channel; a mismatch sends a write packet that carries
 * the old fields with the new server IP and port. A successful write reply also completes and
 * closes, while failures lead to another read request, so the cycle repeats until the settings
 * match.
 */
package com.mellelor.biosmartserver.network.handlers.bio;

import com.mellelor.biosmartserver.common.Utils;
import com.mellelor.biosmartserver.db.acs.cache.CommonParamCache;
import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.network.common.ChannelAttributes;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;
import com.mellelor.biosmartserver.protocol.BSCommonCommand;
import com.mellelor.biosmartserver.protocol.BioDeviceModel;
import com.mellelor.biosmartserver.task.device.DeviceTask;
import com.mellelor.biosmartserver.task.device.NetworkConfigDeviceTask;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@ChannelHandler.Sharable
public class NetworkConfigInboundHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        DeviceTask deviceTask = ctx.channel().attr(ChannelAttributes.DEVICE_TASK).get();
        if (msg instanceof BSCommonPacket && deviceTask instanceof NetworkConfigDeviceTask) {
            LOGGER.debug("channelRead() called. Task info: " + deviceTask.toString());
            BSCommonPacket inPacket = (BSCommonPacket) msg;
            int code = inPacket.getCommandCode();
            BioSmartDevice bioDevice = deviceTask.getDevice();
            BioDeviceModel model = bioDevice.getModel();

            // Without a model neither byte layout can be chosen, so the task fails with
            // IllegalStateException.
            if (model == null) { // just in case
                String err = "model of BioSmartDevice is NULL!";
                LOGGER.error("channelRead() " + err + " Going to complete task future exceptionally. Task info: "
                        + deviceTask.toString());
                deviceTask.getFuture().completeExceptionally(new IllegalStateException(err));
                return;
            }
            String deviceFirmware = bioDevice.getFirmwareVersion();

            if (code == BSCommonCommand.READ_NETWORK_PARAMETERS.value()) {
                // Only these three models have a known parameter layout. Any other model gets a
                // warning and no request, which leaves the task future pending.
                if (model == BioDeviceModel.BIOSMART_4
                        || model == BioDeviceModel.BIOSMART_PV_WTC2
                        || model == BioDeviceModel.BIOSMART_WTC2) {
                    parseNetworkParameters(ctx, inPacket, deviceTask);

                } else {
                    LOGGER.warn(String.format("channelRead() Skipping read network parameters of device: %1$s, " +
                                    "firmware: %2$s. Task info: %3$s",
                            model.name(),
                            deviceFirmware,
                            deviceTask.toString()));
                }
            } else if (code == BSCommonCommand.WRITE_NETWORK_PARAMETERS.value()) {
                ByteBuf data = inPacket.getData();
                // The write reply's first byte is the result, and an empty body counts as -1. A
                // nonzero result triggers a fresh read, whose reply is compared and, if needed,
                // written again.
                int result = data.isReadable() ? data.readByte() : -1;
                if (result != 0) {
                    LOGGER.warn("channelRead() Got error code at write network parameters command 0xC0. Code"
                            + result + ". Trying send network parameters info request again. Task info: "
                            + deviceTask.toString());
                    sendReadNetworkParametersCommand(ctx, inPacket);
                } else {
                    setConfigurationIsDone((NetworkConfigDeviceTask) deviceTask);
                    ctx.close();
                }
            } else {
                LOGGER.warn(String.format("channelRead() Unexpected code: %1$X, device ID: %2$d, going to ignore packet. " +
                                "Task info: %3$s",
                        inPacket.getCommandCode(), bioDevice.getId(), deviceTask.toString()));
            }

        } else {
            super.channelRead(ctx, msg);
        }
    }

    private void parseNetworkParameters(@NotNull ChannelHandlerContext ctx,
                                        @NotNull BSCommonPacket inPacket,
                                        @NotNull DeviceTask deviceTask) {
        LOGGER.debug("parseNetworkParameters() called. Task info: " + deviceTask.toString());
        BioDeviceModel model = deviceTask.getDevice().getModel();
        // Repeats the caller's model check so the layout choice below covers only the three known
        // models; any other model throws before any bytes are read.
        if (!(model == BioDeviceModel.BIOSMART_4
                || model == BioDeviceModel.BIOSMART_PV_WTC2
                || model == BioDeviceModel.BIOSMART_WTC2)) throw new RuntimeException();

        // Fingerprint models send 26 bytes with no leading result byte. The palm-vein model sends
        // a result byte and then 30 bytes, the extra 4 being the MTU.
        boolean isFPDevice = (model == BioDeviceModel.BIOSMART_4 || model == BioDeviceModel.BIOSMART_WTC2);
        final int DATA_SIZE = isFPDevice ? 26 : 30;

        ByteBuf data = inPacket.getData();
        // For fingerprint models the result stays -1 and is never checked.
        int result = !isFPDevice && data.isReadable() ? data.readByte() : -1;

        if (!isFPDevice && result != 0) {
            LOGGER.warn("parseNetworkParameters() Unexpected result code: result=" + result
                    + ". Going to send request again. Task info: " + deviceTask.toString());
            sendReadNetworkParametersCommand(ctx, inPacket);
            return;
        }

        // DATA_SIZE counts only the bytes after the result byte; a short body is requested again
        // rather than partly parsed.
        if (data.readableBytes() < DATA_SIZE) {
            LOGGER.warn("parseNetworkParameters() Too small data length: "
                    + data.readableBytes() + ". Going to send request again. Task info: "
                    + deviceTask.toString());
            sendReadNetworkParametersCommand(ctx, inPacket);
            return;
        }

        byte[] serverIP = new byte[4];
        byte[] mac = new byte[6];
        // The fields are: device IP (4 bytes, big-endian), studio port (2, little-endian), server
        // IP (4), server port (2, little-endian), mask (4), gateway (4) and MAC (6). That gives
        // 4+2+4+2+4+4+6 = 26 bytes, plus a 4-byte little-endian MTU (30 in total) on palm-vein
        // only.
        int deviceIP = data.readInt();
        short studioPort = data.readShortLE();
        data.readBytes(serverIP);
        short serverPort = data.readShortLE();
        int mask = data.readInt();
        int gateway = data.readInt();
        data.readBytes(mac);
        int mtu = isFPDevice ? -1 : data.readIntLE();

        LOGGER.trace(String.format("parseNetworkParameters() Current device network parameters: model=%1$s, " +
                        "ip=%2$s, studio port=%3$d, server ip=%4$s, server port=%5$d, mask=%6$s, " +
                        "gateway=%7$s, MAC=%8$s, MTU=%9$d.  Task info: %10$s",
                model.name(),
                Utils.getIpFromRawAddress(deviceIP),
                studioPort,
                Utils.getIpFromRawAddress(serverIP),
                serverPort,
                Utils.getIpFromRawAddress(mask),
                Utils.getIpFromRawAddress(gateway),
                Utils.getMacFromRaw(mac),
                mtu,
                deviceTask.toString()));

        // With no cached address, or an address whose host is unresolved, there is nothing to
        // compare or write, so the read is requested again.
        InetSocketAddress serverAddress = CommonParamCache.get().getServerAddress();
        InetAddress host;

        if (serverAddress == null || (host = serverAddress.getAddress()) == null) {
            LOGGER.error("parseNetworkParameters() cache has no server address. " +
                    "Going to send request again. Task info: " + deviceTask.toString());
            sendReadNetworkParametersCommand(ctx, inPacket);
            return;
        }

        // the port is stored as an unsigned 16-bit value
        if (((serverPort & 0xFFFF) == serverAddress.getPort()) && Arrays.equals(serverIP, host.getAddress())) {
            LOGGER.trace("parseNetworkParameters() Network parameters are actual. Task info: "
                    + deviceTask.toString());
            setConfigurationIsDone((NetworkConfigDeviceTask) deviceTask);
            ctx.close();
            return;
        }

        LOGGER.trace(String.format("parseNetworkParameters() going to write " +
                        "new network parameters: server address=%1$s, port=%2$d, device ip=%3$s. " +
                        "Task info: %4$s",
                host.getHostAddress(),
                serverAddress.getPort(),
                Utils.getIpFromRawAddress(deviceIP),
                deviceTask.toString()));

        // Every field just read is sent back unchanged and in the same byte order, except the
        // server IP and port, which come from the cache.
        ByteBuf outData = Unpooled.buffer(DATA_SIZE);
        outData.writeInt(deviceIP);
        outData.writeShortLE(studioPort);
        outData.writeBytes(host.getAddress());
        outData.writeShortLE(serverAddress.getPort());
        outData.writeInt(mask);
        outData.writeInt(gateway);
        outData.writeBytes(mac);
        if (!isFPDevice) {
            outData.writeIntLE(mtu);
        }

        // The write packet goes out with header 0, while a read request copies the header of the
        // packet that triggered it.
        BSCommonPacket outPacket = new BSCommonPacket(0,
                BSCommonCommand.WRITE_NETWORK_PARAMETERS.value(),
                outData);

        ctx.writeAndFlush(outPacket);
    }


    private void sendReadNetworkParametersCommand(@NotNull ChannelHandlerContext ctx,
                                                 @NotNull BSCommonPacket inPacket) {
        LOGGER.debug("sendReadNetworkParametersCommand() called.");
        // The read request has no body, and its reply re-enters the read branch of channelRead.
        BSCommonPacket outPacket = new BSCommonPacket(inPacket.getHeader(),
                BSCommonCommand.READ_NETWORK_PARAMETERS.value(),
                null);
        ctx.writeAndFlush(outPacket);
    }

    private void setConfigurationIsDone(@NotNull NetworkConfigDeviceTask task) {
        LOGGER.debug("setConfigurationIsDone() called. Task info: " + task.toString());
        // Completes the future with the device; the callers close the channel right after.
        task.getFuture().complete(task.getDevice());
    }
}
