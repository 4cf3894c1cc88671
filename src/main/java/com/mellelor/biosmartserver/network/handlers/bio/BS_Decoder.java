package com.mellelor.biosmartserver.network.handlers.bio;

import com.mellelor.biosmartserver.common.Utils;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cuts the device byte stream into frames: from the start byte 0x81 to the first 0x82 that is not
 * escaped by 0x83. Each frame is handed on with its escapes removed. Bytes before a start byte are
 * dropped, and so is a start byte whose frame grows past BSCommonPacket.MAX_LENGTH. One decoder a
 * channel: the unfinished frame waits in the decoder's buffer until the rest arrives.
 */
public class BS_Decoder extends ByteToMessageDecoder {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        while (in.isReadable()) {
            // Searches only the unread bytes.
            int start = in.indexOf(in.readerIndex(), in.writerIndex(), (byte) BSCommonPacket.PACKET_START);
            if (start < 0) {
                LOGGER.warn("decode() no frame start, dropping " + in.readableBytes() + " bytes.");
                in.skipBytes(in.readableBytes());
                return;
            }
            if (start > in.readerIndex()) {
                LOGGER.warn("decode() dropping " + (start - in.readerIndex()) + " bytes before frame start.");
                in.readerIndex(start);
            }

            int end = -1;
            // The search stops MAX_LENGTH bytes after the start, so a frame is at most MAX_LENGTH
            // bytes, start and end included.
            int limit = Math.min(in.writerIndex(), start + BSCommonPacket.MAX_LENGTH);
            for (int i = start + 1; i < limit; i++) {
                int value = in.getUnsignedByte(i);
                if (value == BSCommonPacket.PACKET_ESCAPE) {
                    // The byte after an escape is skipped, so an escaped 0x82 does not end the
                    // frame. If the escape is the last buffered byte, the frame waits for more
                    // data.
                    i++;
                } else if (value == BSCommonPacket.PACKET_END) {
                    end = i;
                    break;
                }
            }

            if (end < 0) {
                // A start is dropped only once MAX_LENGTH bytes past it are buffered with no end.
                // The loop then looks for the next start byte.
                if (in.writerIndex() - start >= BSCommonPacket.MAX_LENGTH) {
                    LOGGER.warn("decode() frame longer than " + BSCommonPacket.MAX_LENGTH + " bytes, dropping its start.");
                    in.skipBytes(1);
                    continue;
                }
                // The bytes stay unread, and decode runs again when more data arrives.
                return; // wait for the rest of the frame
            }

            // Copied out of the cumulation buffer so the frame stays valid after decode returns.
            // Example: start 10 and end 17 give an 8-byte frame, and reading resumes at 18.
            ByteBuf frame = Unpooled.copiedBuffer(in.readSlice(end - start + 1));
            out.add(Utils.removeEscapes(frame));
        }
    }
}
