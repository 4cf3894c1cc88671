/*
 * Handles a device's enroll reply in the channel pipeline, forwarding it to the gate and finishing
 * the channel's task. The handler has no fields of its own and reads the task from the channel
 * attribute, so one instance can be shared by every pipeline.
 */
package com.mellelor.biosmartserver.network.handlers.bio;

import com.mellelor.biosmartserver.network.common.ChannelAttributes;
import com.mellelor.biosmartserver.network.controller.GateConnectionController;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;
import com.mellelor.biosmartserver.network.packets.gate.GatePacketBuilder;
import com.mellelor.biosmartserver.protocol.BSCommonCommand;
import com.mellelor.biosmartserver.protocol.EnrollCodes;
import com.mellelor.biosmartserver.task.device.DeviceTask;
import com.mellelor.biosmartserver.task.device.EnrollTask;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * While the channel's task is an EnrollTask, the device's TEMPLATE_ENROLL reply is sent on to the
 * gate under the task's gate transaction id, with the template the device sent, and the task
 * completes. A reply without a template is answered with NO_TEMPLATE.
 */
@ChannelHandler.Sharable
public class BSEnrollInboundHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        DeviceTask deviceTask = ctx.channel().attr(ChannelAttributes.DEVICE_TASK).get();
        // Any other message, a task of another kind, or another command code goes to the next
        // handler untouched.
        if (!(msg instanceof BSCommonPacket) || !(deviceTask instanceof EnrollTask)
                || ((BSCommonPacket) msg).getCommandCode() != BSCommonCommand.TEMPLATE_ENROLL.value()) {
            ctx.fireChannelRead(msg);
            return;
        }

        EnrollTask enrollTask = (EnrollTask) deviceTask;
        ByteBuf template = ((BSCommonPacket) msg).getData();
        LOGGER.debug("channelRead() called. Template length: " + template.readableBytes() + ", task info: " + enrollTask.toString());
        // isReadable decides the code: 0 readable bytes give NO_TEMPLATE with no template, and 1
        // or more give OK with the buffer as it is.
        GateConnectionController.get().send(template.isReadable()
                ? GatePacketBuilder.getEnrollReply(enrollTask.getGateTrID(), template, EnrollCodes.OK)
                : GatePacketBuilder.getEnrollReply(enrollTask.getGateTrID(), null, EnrollCodes.NO_TEMPLATE));
        // The future is completed only after the gate reply is handed to send, and the packet is
        // not passed further down the pipeline.
        enrollTask.getFuture().complete(enrollTask.getDevice());
    }
}
