package com.mellelor.biosmartserver.network.handlers.bio;

import com.mellelor.biosmartserver.network.common.ChannelAttributes;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;
import com.mellelor.biosmartserver.task.TaskStage;
import com.mellelor.biosmartserver.task.device.DeviceTask;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A reply that arrives while the channel's task is CANCELLED completes that task's future and goes
 * no further; the executor, seeing the CANCELLED stage, then processes the device's tasks again.
 */
@ChannelHandler.Sharable
public class CancelledTasksInboundHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        DeviceTask deviceTask = ctx.channel().attr(ChannelAttributes.DEVICE_TASK).get();
        // Any packet counts as the reply, whatever its command code.
        if (!(msg instanceof BSCommonPacket) || deviceTask == null || deviceTask.getStage() != TaskStage.CANCELLED) {
            ctx.fireChannelRead(msg);
            return;
        }

        LOGGER.debug("channelRead() reply to a cancelled task, going to complete it. Task info: " + deviceTask.toString());
        // Completes normally with the device, not exceptionally. Only packets this handler sees
        // before handlers that consume them are caught here.
        deviceTask.getFuture().complete(deviceTask.getDevice());
    }
}
