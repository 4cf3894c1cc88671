/*
 * Keeps a single client connection to a server at a fixed local address and sends it outgoing
 * packets. The constructor prepares the bootstrap and pipeline once. connect() blocks until
 * connected, stores the channel and sends a login request as the first packet. After that, send()
 * writes packets while the channel is active. Subclasses learn of a closed connection through
 * onConnectionClosed().
 */
package com.mellelor.biosmartserver.network.connection;

import com.mellelor.biosmartserver.network.handlers.gate.AsyncPacketsInboundHandler;
import com.mellelor.biosmartserver.network.handlers.gate.GateEncoder;
import com.mellelor.biosmartserver.network.handlers.gate.GateEnrollInboundHandler;
import com.mellelor.biosmartserver.network.handlers.gate.GateTemplatesIdentifierInboundHandler;
import com.mellelor.biosmartserver.network.handlers.gate.InPacketInboundHandler;
import com.mellelor.biosmartserver.network.handlers.gate.LoginInboundHandler;
import com.mellelor.biosmartserver.network.packets.gate.GatePacketBuilder;
import com.mellelor.biosmartserver.network.packets.gate.OutPacket;
import com.mellelor.biosmartserver.network.packets.gate.Packet;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class GateClient {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int TIMEOUT = 5000;
    private final Bootstrap mBootstrap = new Bootstrap();
    private final NioEventLoopGroup mGroup = new NioEventLoopGroup();
    /**
     * Fixed target of loopback port 3308; no constructor argument changes it.
     */
    private final InetSocketAddress ACS_SERVER_ADDRESS = new InetSocketAddress("127.0.0.1", 3308);
    private final LoggingHandler loggingHandler = new LoggingHandler(LogLevel.INFO);
    private final GateEncoder encoder = new GateEncoder();
    private final InPacketInboundHandler inPacketHandler = new InPacketInboundHandler();
    private final AsyncPacketsInboundHandler asyncPacketsHandler = new AsyncPacketsInboundHandler();
    private final LoginInboundHandler loginHandler= new LoginInboundHandler();
    private final GateEnrollInboundHandler enrollHandler = new GateEnrollInboundHandler();
    private final GateTemplatesIdentifierInboundHandler identifierHandler = new GateTemplatesIdentifierInboundHandler();
    private Channel mChannel = null;

    protected GateClient() {
        mBootstrap.group(mGroup);
        mBootstrap.channel(NioSocketChannel.class);
        mBootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                // Frames up to MAX_PACKET_LENGTH bytes; the first 4 bytes hold a length that counts itself,
                // hence the -4 adjustment, and the length bytes stay in the frame since nothing is
                // stripped.
                LengthFieldBasedFrameDecoder decoder = new LengthFieldBasedFrameDecoder(Packet.MAX_PACKET_LENGTH, 0, 4, -4, 0);

                // Every handler instance except the frame decoder is shared by all channels this
                // bootstrap creates; the decoder is built per channel because it keeps
                // partial-frame state.
                ch.pipeline().addLast(loggingHandler);
                ch.pipeline().addLast(decoder);
                ch.pipeline().addLast(encoder);
                ch.pipeline().addLast(inPacketHandler);
                ch.pipeline().addLast(asyncPacketsHandler);
                ch.pipeline().addLast(loginHandler);
                ch.pipeline().addLast(enrollHandler);
                ch.pipeline().addLast(identifierHandler);
            }
        });

        mBootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, TIMEOUT);
    }

    /**
     * Hook run when a connected channel closes; its listener is attached before connect() waits on
     * the connection.
     */
    protected abstract void onConnectionClosed();

    //region -- Public interface --
    public void send(OutPacket outPacket) {
        LOGGER.debug("send() called.");

        // Without an active channel, before connect() succeeds or after the connection drops, the
        // packet is dropped with only a warning; nothing queues it.
        if (mChannel == null || !mChannel.isActive()) {
            LOGGER.warn("send() Unable to send packet.");
            return;
        }

        // The write result is not awaited, so send() returns before the packet is on the wire.
        mChannel.writeAndFlush(outPacket);
    }

    /**
     * Blocks the caller until the connect finishes or fails within TIMEOUT ms; a failure is logged
     * and leaves mChannel as it was.
     */
    public void connect() {
        LOGGER.debug("connect() called.");

        try {
            ChannelFuture future = mBootstrap.connect(ACS_SERVER_ADDRESS);

            future.channel().closeFuture().addListener(f -> onConnectionClosed());

            // sync() rethrows a connect failure, which the catch below logs.
            future.sync();

            if (!future.isDone() || !future.isSuccess()) {
                throw new Exception(future.cause());
            }

            mChannel = future.channel();

            // A login request goes out as the first packet on each new connection.
            send(GatePacketBuilder.getLoginRequest());

        } catch (Exception e) {
            LOGGER.error("connect() Got exception while connected to ACS server.", e);
        }
    }
    //endregion
}
