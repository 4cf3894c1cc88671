/*
 * Runs a TCP server that devices connect to for biometric identification. run() binds the port and
 * gives each accepted connection a pipeline: logging, per-connection decoding, encoding, a shared
 * common-packet handler, then fingerprint and palm vein identifier handlers built from the
 * employee and template providers. It then blocks until the server socket closes. stop(), called
 * from another thread, closes that socket, which lets run() fall through to shutting down its
 * event loop groups; the bind future is the state the two methods share.
 */
package com.mellelor.biosmartserver.network.connection;

import com.mellelor.biosmartserver.db.local.provider.BioTemplateProvider;
import com.mellelor.biosmartserver.db.local.provider.EmployeeProvider;
import com.mellelor.biosmartserver.network.handlers.bio.BS_Decoder;
import com.mellelor.biosmartserver.network.handlers.bio.BS_Encoder;
import com.mellelor.biosmartserver.network.handlers.bio.CommonPacketInboundHandler;
import com.mellelor.biosmartserver.network.handlers.bio.FP_IdentifierInboundHandler;
import com.mellelor.biosmartserver.network.handlers.bio.PV_IdentifierInboundHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Biometrics Identifier Server
 *
 * Accepts device connections and runs fingerprint and palm vein
 * identification handlers on them.
 */
public class BioIdentifierServer {
    private static final Logger LOGGER = LogManager.getLogger();
    private final EmployeeProvider mEmployeeProvider;
    private final BioTemplateProvider mBioTemplatesProvider;
    private final int PORT;
    /**
     * Set by run() and read by stop(); volatile so that a stop() on another thread sees the future
     * once run() has assigned it, and null before that.
     */
    private volatile ChannelFuture mBindFuture;

    public BioIdentifierServer(@NotNull EmployeeProvider empProvider,
                               @NotNull BioTemplateProvider bioTemplateProvider,
                               int port) {
        // Rejects ports outside 1..65535 up front after a fatal log; for example 0 or 70000 throw
        // here rather than at bind time.
        if (port <= 0 || port > 65535) {
            String msg = "Port should be 1..65535";
            LOGGER.fatal("Wrong argument. " + msg);
            throw new IllegalArgumentException(msg);
        }
        this.mEmployeeProvider = empProvider;
        this.mBioTemplatesProvider = bioTemplateProvider;
        this.PORT = port;
    }

    /**
     * Blocks the calling thread for the whole life of the server and returns only after the
     * listening socket closes or setup throws.
     */
    public void run() {
        LOGGER.debug("run() called.");

        // The first group accepts connections and the second runs I/O for accepted ones; both are
        // created per call and shut down in the finally block.
        final EventLoopGroup bossGroup = new NioEventLoopGroup();
        final EventLoopGroup workerGroup = new NioEventLoopGroup();
        // Logging handler, encoder and common-packet handler are single instances added to every
        // connection's pipeline, whereas the decoder and both identifier handlers are created anew
        // per connection in initChannel.
        final LoggingHandler loggingHandler = new LoggingHandler(LogLevel.INFO);
        final BS_Encoder bs_encoder = new BS_Encoder();

        final CommonPacketInboundHandler commonPacketInboundHandler =
                new CommonPacketInboundHandler();

        try {
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)

                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            ch.pipeline().addLast(loggingHandler);
                            ch.pipeline().addLast(new BS_Decoder());
                            ch.pipeline().addLast(bs_encoder);

                            ch.pipeline().addLast(commonPacketInboundHandler);
                            ch.pipeline().addLast(new FP_IdentifierInboundHandler(mEmployeeProvider, mBioTemplatesProvider));
                            ch.pipeline().addLast(new PV_IdentifierInboundHandler(mEmployeeProvider, mBioTemplatesProvider));
                        }
                    });

            mBindFuture = b.bind(PORT);
            // Binding is asynchronous; this listener only logs whether it succeeded.
            mBindFuture.addListener((ChannelFutureListener) future -> {
                if (future.isDone() && future.isSuccess()) {
                    LOGGER.info("Biometrics identifier server started at port " + PORT);
                } else {
                    LOGGER.error("Unable to run biometrics identifier server.");
                }
            });

            // Wait until the server socket is closed.
            mBindFuture.channel().closeFuture().sync();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            LOGGER.info("Shutting down Biometrics Identifier server");
            // Runs on every exit path, so the event loop threads stop whether the socket closed
            // normally or setup threw.
            workerGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();
        }
    }

    /**
     * Closes the listening channel and waits for the close; a call before run() has bound, while
     * the future is still null, does nothing.
     */
    public void stop() throws InterruptedException {
        LOGGER.debug("stop() called.");
        if (mBindFuture == null) {
            return;
        }

        Channel ch = mBindFuture.channel();
        if (ch == null) {
            return;
        }

        ch.close().sync();
    }
}
