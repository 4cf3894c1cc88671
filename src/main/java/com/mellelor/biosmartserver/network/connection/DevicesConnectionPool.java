/*
 * Connects out to BioSmart devices on demand and sends them device task messages. sendRequest()
 * runs on a caller-supplied executor. Under a lock per device id, it reuses the device's active
 * channel from mChannelMap or else acquires a new one from that device's lazily created
 * SimpleChannelPool, records it, tells the subclass it connected and writes the message. Each
 * acquired channel's pipeline is built in channelAcquired; when the channel closes it goes back to
 * its pool, leaves the map and is reported as disconnected. forceDisconnect() closes a mapped
 * channel and so runs the same close path.
 */
package com.mellelor.biosmartserver.network.connection;

import com.mellelor.biosmartserver.common.Utils;
import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.db.local.service.BioSmartDeviceChangesResolver;
import com.mellelor.biosmartserver.network.handlers.bio.BSEnrollInboundHandler;
import com.mellelor.biosmartserver.network.handlers.bio.BS_Decoder;
import com.mellelor.biosmartserver.network.handlers.bio.BS_Encoder;
import com.mellelor.biosmartserver.network.handlers.bio.CancelledTasksInboundHandler;
import com.mellelor.biosmartserver.network.handlers.bio.CommonPacketInboundHandler;
import com.mellelor.biosmartserver.network.handlers.bio.DeviceTaskInboundHandler;
import com.mellelor.biosmartserver.network.handlers.bio.DeviceTaskOutboundHandler;
import com.mellelor.biosmartserver.network.handlers.bio.ModelDetectorInboundHandler;
import com.mellelor.biosmartserver.network.handlers.bio.NetworkConfigInboundHandler;
import com.mellelor.biosmartserver.network.handlers.bio.SystemConfigInboundHandler;
import com.mellelor.biosmartserver.task.device.DeviceTask;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.pool.AbstractChannelPoolMap;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.channel.pool.ChannelPoolMap;
import io.netty.channel.pool.SimpleChannelPool;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps a channel pool per BioSmart device and sends device tasks
 * over the pooled connections, reporting connects and disconnects
 * to subclasses.
 */
public abstract class DevicesConnectionPool {
    private final static Logger LOGGER = LogManager.getLogger();
    /**
     * Passed as CONNECT_TIMEOUT_MILLIS, so a device that does not accept within 5000 ms fails the
     * acquire.
     */
    private final static int CONNECTION_TIMEOUT = 5000; // ms

    /**
     * Pools are keyed by the device object itself, so pool lookup follows BioSmartDevice equality,
     * while the channel map and the locks are keyed by device id.
     */
    private final ChannelPoolMap<BioSmartDevice, SimpleChannelPool> mChannelPoolMap;
    /**
     * Device id to the channel most recently acquired for it; read to reuse a live channel and
     * cleared by that channel's close listener.
     */
    private final Map<Integer, Channel> mChannelMap = new ConcurrentHashMap<>();
    /**
     * Device id to the object that requests for that device lock on.
     */
    private final Map<Integer, Object> mDeviceLocks = new ConcurrentHashMap<>();

    /**
     * These handler instances go into every device channel's pipeline, so each one is shared
     * across all connections; only BS_Decoder is created per channel.
     */
    private final LoggingHandler loggingHandler = new LoggingHandler(LogLevel.INFO);
    private final BS_Encoder bsEncoder = new BS_Encoder();
    private final CommonPacketInboundHandler commonPacketInboundHandler = new CommonPacketInboundHandler();
    private final CancelledTasksInboundHandler cancelledTasksInboundHandler = new CancelledTasksInboundHandler();
    private final BSEnrollInboundHandler enrollInboundHandler = new BSEnrollInboundHandler();
    private final ModelDetectorInboundHandler modelDetectorInboundHandler = new ModelDetectorInboundHandler();
    private final SystemConfigInboundHandler systemConfigInboundHandler;
    private final NetworkConfigInboundHandler networkConfigHandler = new NetworkConfigInboundHandler();
    private final DeviceTaskInboundHandler taskInboundHandler = new DeviceTaskInboundHandler();
    private final DeviceTaskOutboundHandler taskOutboundHandler = new DeviceTaskOutboundHandler();

    /**
     * All pools share the one event loop group created here; the system-config handler is the only
     * handler that takes the changes resolver.
     */
    protected DevicesConnectionPool(@NotNull BioSmartDeviceChangesResolver deviceChangesResolver) {
        systemConfigInboundHandler = new SystemConfigInboundHandler(deviceChangesResolver);
        EventLoopGroup group = new NioEventLoopGroup();

        mChannelPoolMap = new AbstractChannelPoolMap<BioSmartDevice, SimpleChannelPool>() {
            @Override
            protected SimpleChannelPool newPool(BioSmartDevice bioDevice) {
                LOGGER.trace("newPool() deviceId=" + bioDevice.getId());
                Bootstrap b = new Bootstrap();
                b.group(group);
                b.channel(NioSocketChannel.class);
                b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECTION_TIMEOUT);

                InetSocketAddress inetAddress = new InetSocketAddress(bioDevice.getAddress(), bioDevice.getPort());
                b.remoteAddress(inetAddress);

                return new SimpleChannelPool(b, new ChannelPoolHandler() {
                    @Override
                    public void channelCreated(Channel ch) throws Exception {
                        LOGGER.trace("channelCreated() device ID: " + bioDevice.getId()
                                + ", remote address: " + Utils.getRemoteAddress(ch.remoteAddress()));
                    }

                    @Override
                    public void channelReleased(Channel ch) throws Exception {
                        LOGGER.trace("channelReleased() device ID: " + bioDevice.getId()
                                + ", remote address: " + Utils.getRemoteAddress(ch.remoteAddress()));
                    }

                    @Override
                    public void channelAcquired(Channel ch) throws Exception {
                        LOGGER.trace("channelAcquired() device ID: " + bioDevice.getId()
                                + ", remote address: " + Utils.getRemoteAddress(ch.remoteAddress()));

                        // Inbound data passes logging and frame decoding, then the handlers in the
                        // order added; outbound writes start at the tail and go through the task
                        // outbound handler, then the encoder, then logging.
                        ChannelPipeline pipeline = ch.pipeline();
                        pipeline.addLast(loggingHandler);
                        pipeline.addLast(new BS_Decoder());
                        pipeline.addLast(bsEncoder);

                        pipeline.addLast(commonPacketInboundHandler);
                        pipeline.addLast(cancelledTasksInboundHandler);
                        pipeline.addLast(enrollInboundHandler);
                        pipeline.addLast(modelDetectorInboundHandler);
                        pipeline.addLast(systemConfigInboundHandler);
                        pipeline.addLast(networkConfigHandler);
                        pipeline.addLast(taskInboundHandler);
                        pipeline.addLast(taskOutboundHandler);
                    }
                });
            }
        };
    }

    /**
     * Blocks until the channel is closed; the close listener set in sendRequest then releases it,
     * removes it from the map and reports the disconnect. An id with no mapped channel does
     * nothing.
     */
    public void forceDisconnect(int deviceId) {
        LOGGER.debug("forceDisconnect() called. Device id=" + deviceId);
        final Channel channel = mChannelMap.get(deviceId);
        if (channel == null) {
            return;
        }
        channel.close().syncUninterruptibly();
    }

    /**
     * Returns at once. The future completes with the device when the message has been written, not
     * when the device answers. It fails with IOException on a failed write, TimeoutException on a
     * failed connect and IllegalStateException if the pool yields no channel.
     */
    public <T extends DeviceTask> CompletableFuture<BioSmartDevice> sendRequest(@NotNull ExecutorService executor,
                                                                                @NotNull final BioSmartDevice bioDevice,
                                                                                @NotNull final T message) {
        final CompletableFuture<BioSmartDevice> completableFuture = new CompletableFuture<>();

        executor.execute(() -> {
            final Integer deviceID = bioDevice.getId();

            // One lock object per device id, so two requests for a device exclude each other
            // whichever device objects they come with.
            synchronized (mDeviceLocks.computeIfAbsent(deviceID, id -> new Object())) {
                LOGGER.debug("sendRequest() called. Device ID: " + deviceID
                        + ", msg class: " + message.getClass().getSimpleName());

                Channel channel = mChannelMap.get(deviceID);
                // A channel still in the map but no longer active falls through to acquiring a new
                // one.
                if (channel != null && channel.isActive()) {
                    LOGGER.trace("sendRequest() use existing channel for device id=" + deviceID);
                    final ChannelFuture writeFuture = channel.writeAndFlush(message);
                    writeFuture.addListener((ChannelFutureListener) future -> {
                        if (future.isSuccess()) {
                            completableFuture.complete(bioDevice);
                        } else {
                            completableFuture.completeExceptionally(
                                    new IOException("Fail to send message. Device ID: " + deviceID)
                            );
                        }
                    });
                    // Leaving here releases the device lock without touching the pool.
                    return;
                }


                LOGGER.trace("sendRequest() Trying to get pool for device " + deviceID);
                // Creates the device's pool on first use.
                final SimpleChannelPool pool = mChannelPoolMap.get(bioDevice);
                LOGGER.trace("sendRequest() pool: " + pool.hashCode() + ", device: " + deviceID);

                LOGGER.trace("sendRequest() Trying to connect to device " + deviceID);
                // Waits on the executor thread while holding the device lock, so a second request
                // for the same device queues behind this connect and then finds the new channel in
                // the map.
                final Future<Channel> acquireFuture = pool.acquire().awaitUninterruptibly();

                LOGGER.trace("sendRequest() acquire future done for device " + deviceID);

                if (acquireFuture.isSuccess()) {
                    final Channel ch = acquireFuture.getNow();

                    if (ch == null) {
                        LOGGER.error("sendRequest() socket channel is NULL! Device ID: " + deviceID);
                        completableFuture.completeExceptionally(
                                new IllegalStateException("Socket channel is NULL. Device ID: " + deviceID)
                        );
                        return;
                    }

                    // Replaces any older, inactive channel kept for this id; that channel's own
                    // close listener will not remove the new one, because removal matches on the
                    // channel.
                    mChannelMap.put(deviceID, ch);
                    // The connect hook runs here on the executor thread, still inside the device
                    // lock, before the message is written.
                    notifyConnected(bioDevice, ch);

                    LOGGER.trace("sendRequest() operationComplete. pool: " + pool.hashCode() + ", device: " + deviceID
                            + ", remote: " + Utils.getRemoteAddress(ch.remoteAddress()));

                    // On close the channel goes back to the pool, leaves the map unless a newer
                    // channel took its place, and the subclass is told; this runs once per
                    // acquired channel.
                    ch.closeFuture().addListener(closeFuture -> {
                        pool.release(ch);
                        mChannelMap.remove(deviceID, ch);
                        notifyDisconnected(bioDevice, ch);
                    });

                    // Same completion rules as the reuse path above.
                    final ChannelFuture writeFuture = ch.writeAndFlush(message);
                    writeFuture.addListener((ChannelFutureListener) future -> {
                        if (future.isSuccess()) {
                            completableFuture.complete(bioDevice);
                        } else {
                            completableFuture.completeExceptionally(
                                    new IOException("Fail to send message. Device ID: " + deviceID)
                            );
                        }
                    });
                } else {
                    LOGGER.trace("sendRequest() operation complete and failed. pool: "
                            + pool.hashCode() + ", device: " + deviceID);
                    // Any acquire failure, a refused connection as well as a timeout, is reported
                    // as TimeoutException.
                    completableFuture.completeExceptionally(
                            new TimeoutException("cannot connect to device. Device ID: " + deviceID)
                    );
                }
            }
        });

        return completableFuture;
    }

    /**
     * Logs and forwards to the subclass hook; its disconnect counterpart below is called only from
     * a channel's close listener.
     */
    private void notifyConnected(@NotNull final BioSmartDevice device, @NotNull Channel channel) {
        LOGGER.debug("notifyConnected() called. Device id=" + device.getId());
        deviceConnected(device, channel);
    }

    private void notifyDisconnected(@NotNull final BioSmartDevice device, @NotNull Channel channel) {
        LOGGER.debug("notifyDisconnected() called. Device id=" + device.getId());
        deviceDisconnected(device, channel);
    }

    /**
     * Called once for each newly acquired channel, not when an existing channel is reused.
     */
    protected abstract void deviceConnected(@NotNull final BioSmartDevice device, @NotNull Channel channel);
    /**
     * Called once when an acquired channel closes, whether forceDisconnect or the remote side
     * closed it.
     */
    protected abstract void deviceDisconnected(@NotNull final BioSmartDevice device, @NotNull Channel channel);
}
