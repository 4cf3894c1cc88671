package com.mellelor.biosmartserver.network.handlers.bio;

import com.mellelor.biosmartserver.network.common.ChannelAttributes;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;
import com.mellelor.biosmartserver.task.TaskStage;
import com.mellelor.biosmartserver.task.TaskToPacketConverter;
import com.mellelor.biosmartserver.task.device.DeviceTask;
import com.mellelor.biosmartserver.task.user.UserAddTask;
import com.mellelor.biosmartserver.task.user.UserDeleteTask;
import com.mellelor.biosmartserver.task.user.UserOnDeviceTask;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Обработчик пишущий задания устройствам.<br><br>
 *
 * Функции:<br>
 * - обеспечивает записывание заданий с форматным преобразованием<br>
 * - переводит таск в IN_PROCESS после записи<br>
 * - завершает отмененный (CANCELLED) таск без записи<br>
 */
@ChannelHandler.Sharable
public class DeviceTaskOutboundHandler extends ChannelOutboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Accepts a DeviceTask object instead of a packet, stores it as the channel's current task,
     * and writes the first protocol packet for it. Other messages pass through.
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if( !(msg instanceof DeviceTask) ) {
            super.write(ctx, msg, promise); // do not intercept such packets
            return;
        }

        LOGGER.debug("write() called.");

        DeviceTask task = (DeviceTask) msg;

        // A future already completed from outside, for example by a timeout, is skipped. The
        // promise still succeeds, so the caller's write does not fail.
        if( task.getFuture().isDone() ) {
            // do not process task with outer-set results to complete future twice
            LOGGER.warn("write() going to return since task is done already. Task info: " + task.toString());
            promise.setSuccess();
            return;
        }

        // A cancelled task completes normally with its device, not exceptionally, and nothing is
        // written to the device.
        if( task.getStage() == TaskStage.CANCELLED ) {
            // do not process task if it was cancelled
            LOGGER.warn("write() going to complete task since task was cancelled. Task info: " + task.toString());
            task.getFuture().complete(task.getDevice());
            promise.setSuccess();
            return;
        }

        // Must be set before the write, so the inbound handler can find the task when the reply
        // arrives. It replaces any task that was stored earlier.
        ctx.channel().attr(ChannelAttributes.DEVICE_TASK).set(task);

        if( task instanceof UserOnDeviceTask ) {

            processUserTask(ctx,promise, (UserOnDeviceTask)task);

        } else {
            // generic task processing
            processDeviceOnlyTask(ctx,promise,task);
        }
    }


    //
    // Private methods
    //


    private void processDeviceOnlyTask(@NotNull ChannelHandlerContext ctx, ChannelPromise promise,
                                       @NotNull DeviceTask deviceTask) {

        LOGGER.debug("processDeviceOnlyTask() called. Task info: " + deviceTask.toString());

        BSCommonPacket pkt = TaskToPacketConverter.getByDeviceTask(deviceTask);

        if( pkt == null ) { // if no task to write we must log it. This never may happen if all tasks are correct
            String err = "TaskToPacketConverter.getByDeviceTask() return NULL.";
            LOGGER.error("processTaskHolder() " + err);
            throw new RuntimeException(err);
        }

        ChannelFuture writeFuture = ctx.write(pkt,promise);
        setTaskInProcess(writeFuture,deviceTask);
    }


    private void processUserTask(@NotNull ChannelHandlerContext ctx, ChannelPromise promise,
                                         @NotNull UserOnDeviceTask userTask) {
        LOGGER.debug("processUserTask() called. Task info: " + userTask.toString());

        // Both known user tasks begin with DELETE_USER. The inbound handler sends the later add
        // steps when replies arrive.
        if ((userTask instanceof UserDeleteTask) ||
                (userTask instanceof UserAddTask)) {

            // all known user tasks start with a delete command; the following steps of an add task
            // are sent on device replies
            BSCommonPacket pkt = TaskToPacketConverter.getDeletePacket(userTask);

            ChannelFuture writeFuture = ctx.write(pkt,promise);
            setTaskInProcess(writeFuture,userTask);

        } else {
            String err = "unknown user task class: " + userTask.getClass().getName();
            LOGGER.error("processUserTask() " + err);
            throw new RuntimeException(err);
        }
    }


    /**
     * The stage changes only when the write finishes, whether it succeeded or failed. Until then
     * the inbound handler rejects replies as having the wrong stage.
     */
    private void setTaskInProcess(@NotNull ChannelFuture writeFuture, @NotNull DeviceTask task) {
        LOGGER.debug("setTaskInProcess() called. Going to set IN_PROCESS stage. Task info: " + task.toString());

        writeFuture.addListener((ChannelFutureListener)future -> task.setStage(TaskStage.IN_PROCESS));
    }
}
