/*
 * Processes the gate's login response and, on success, hands ACS database credentials to the data
 * source configuration. The payload must be non-empty and a multiple of 16 bytes; it is decrypted
 * as a whole and then read in a fixed order. That order is a result int (which must be 0), 36
 * skipped bytes, a DB type, the host (fixed to loopback for type 1), the port, the user, the
 * password and the version string. Every step that fails to validate calls System.exit with its
 * own ExitReason code, so a bad login reply ends the process rather than leaving the server
 * without credentials. All other messages are forwarded unchanged.
 */
package com.mellelor.biosmartserver.network.handlers.gate;

import com.mellelor.biosmartserver.CommonConfiguration;
import com.mellelor.biosmartserver.common.Crypto;
import com.mellelor.biosmartserver.common.ExitReason;
import com.mellelor.biosmartserver.common.Utils;
import com.mellelor.biosmartserver.db.acs.ACSDataSourceConfiguration;
import com.mellelor.biosmartserver.network.packets.gate.InPacket;
import com.mellelor.biosmartserver.protocol.gate.GateCodes;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This handler responses to login reply packet.
 * Checks some credentials and check login result.
 * <br>
 * After all, if everything is fine, server set ACS database credentials.
 */

@ChannelHandler.Sharable
public class LoginInboundHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Pattern ACS_VER_PATTERN = Pattern.compile("^[1-9]\\d*(\\.\\d+){3}$");

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof InPacket) || ((InPacket)msg).getCode() != GateCodes.RESPONSE_LOGIN.value()) {
            ctx.fireChannelRead(msg);
            return;
        }

        LOGGER.debug("channelRead() called.");

        InPacket pkt = (InPacket) msg;
        ByteBuf data = pkt.getData();

        // Check if data buffer is readable and if its size is a multiple of the 16-byte block size.
        // If not, maybe we got error code from server so try to read it and print to logger.
        if (!data.isReadable() || data.readableBytes() % 16 != 0) {
            int err = -1;
            // A 4-byte payload can never be a multiple of 16, so it reaches this branch and is
            // read as an error code; any other bad size logs -1.
            if (data.readableBytes() == 4) {
                err = data.readInt();
            }
            LOGGER.fatal("channelRead() data size is not a multiple of the block size. ACS err: " + err);
            System.exit(ExitReason.UNABLE_TO_LOGIN.value());
        }

        // Copying into an unpooled heap buffer gives a backing array that holds exactly the
        // payload bytes, which is what array() hands to the decryptor.
        ByteBuf decryptedData = Unpooled.copiedBuffer(data);
        try {
            decryptedData = Unpooled.wrappedBuffer(Crypto.decrypt(decryptedData.array()));
        } catch (Exception ex) {
            LOGGER.fatal("channelRead()", ex);
            System.exit(ExitReason.CANT_DECRYPT_ACS_CREDENTIALS.value());
        }

        // Start reading decrypted data buffer.
        int result = -1;
        // The result is assigned inside the condition, so a too-short buffer logs result=-1, and
        // any non-zero result is treated as a failed login.
        if (decryptedData.readableBytes() < 4 || (result = decryptedData.readInt()) != 0) {
            LOGGER.fatal(String.format("channelRead() not enough data to read result or error code was found. len=%1$d, result=%2$d", decryptedData.readableBytes(), result));
            System.exit(ExitReason.WRONG_LOGIN_REPLY.value());
            return;
        }

        // 40 bytes covers the 36 skipped bytes plus the 4-byte DB type read next.
        if (decryptedData.readableBytes() < 40) {
            LOGGER.fatal("channelRead() not enough data to read server type and DB type. len=" + decryptedData.readableBytes());
            System.exit(ExitReason.WRONG_LOGIN_REPLY.value());
            return;
        }

        // skip it we don't use them.
        decryptedData.skipBytes(36);

        int dbType = decryptedData.readInt();
        if (dbType != 1 && dbType != 3) { // only DB types 1 and 3 are supported
            LOGGER.fatal("channelRead() Unsupported DB type: " + dbType);
            System.exit(ExitReason.WRONG_DB_TYPE.value());
        } else {
            // For DB type 3 the host is the next string in the buffer; for type 1 no host bytes
            // are consumed, so the port follows the DB type directly.
            String host = dbType == 1 ? "127.0.0.1" : Utils.getString(decryptedData); // DB type 1 uses localhost, otherwise read DB host
            if (host == null || host.isEmpty()) {
                LOGGER.fatal("channelRead() Can't get DB host.");
                System.exit(ExitReason.WRONG_LOGIN_REPLY.value());
            }

            // -1 marks a missing port; a port sent as a negative int also fails the check below.
            int port = decryptedData.readableBytes() < 4 ? -1 : decryptedData.readInt(); // get DB port
            if (port < 0) {
                LOGGER.fatal("channelRead() Not enough data to read DB port.");
                System.exit(ExitReason.WRONG_LOGIN_REPLY.value());
            }

            String user = Utils.getString(decryptedData); // get DB user
            if (user == null || user.isEmpty()) {
                LOGGER.fatal("channelRead() Not enough data to read DB user.");
                System.exit(ExitReason.WRONG_LOGIN_REPLY.value());
            }

            String password = Utils.getString(decryptedData); // get DB password
            // Unlike the user, an empty password is accepted; only a null one, where no string
            // could be read, exits.
            if (password == null) {
                LOGGER.error("channelRead() Not enough data to read DB password.");
                System.exit(ExitReason.WRONG_LOGIN_REPLY.value());
            }

            // The version is read only for the log line below and may be null.
            String version = Utils.getString(decryptedData); // get ACS version

            LOGGER.trace(String.format("channelRead() Got DB credentials: host=%1$s, port=%2$d, user=%3$s, password=%4$s, version=%5$s", host, port, user, "******", version));
            ACSDataSourceConfiguration.setCredentials(host, port, user, password);
        }
    }

    private boolean isVersionUnsupported(@NotNull String version) {
        String supportedACSVersion = CommonConfiguration.get().getProperty("acs.server.version");
        LOGGER.debug("isVersionUnsupported() supported acsVersion: " + supportedACSVersion + ", loginVersion: " + version);

        if (supportedACSVersion == null || !ACS_VER_PATTERN.matcher(supportedACSVersion).matches() || !ACS_VER_PATTERN.matcher(version).matches()) {
            LOGGER.error("isVersionUnsupported() got wrong version format.");
            return true;
        }

        if (version.equals(supportedACSVersion)) {
            return false;
        }

        String[] acsVerStringArr = supportedACSVersion.split("\\.");
        String[] loginVerStringArr = version.split("\\.");

        try {
            int[] acsVerIntArr = Arrays.stream(acsVerStringArr).mapToInt(Integer::parseInt).toArray();
            int[] loginVerIntArr = Arrays.stream(loginVerStringArr).mapToInt(Integer::parseInt).toArray();

            if (acsVerIntArr.length != loginVerIntArr.length) {
                throw new IllegalStateException("arrays length is differ.");
            }

            for (int i = 0; i < acsVerIntArr.length; ++i) {
                if (loginVerIntArr[i] > acsVerIntArr[i]) {
                    return false;
                }
            }
        } catch (Exception ex) {
            LOGGER.error(ex);
            return true;
        }

        return true;
    }

}
