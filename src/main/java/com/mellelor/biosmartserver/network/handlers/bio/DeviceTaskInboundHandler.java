/*
 * Finishes the device task stored in the channel's DEVICE_TASK attribute when a BSCommonPacket
 * reply arrives. The same attribute is set by DeviceTaskOutboundHandler, which also moves the task
 * to IN_PROCESS once its first packet is written. Replies are dispatched by task class: an init
 * task checks one result byte, a delete task completes on any readable reply, and an add task
 * steps through delete, ADD_USER and one ADD_USER_TEMPLATE per template by writing the next packet
 * itself. Every outcome ends in the task's future, either completed with the device or completed
 * exceptionally. The handler is Sharable and keeps per-channel state only in the channel
 * attribute.
 */
package com.mellelor.biosmartserver.network.handlers.bio;

import com.mellelor.biosmartserver.exception.BioSmartAddUserException;
import com.mellelor.biosmartserver.exception.BioSmartDeviceCommandException;
import com.mellelor.biosmartserver.exception.NotEnoughDataException;
import com.mellelor.biosmartserver.network.common.ChannelAttributes;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;
import com.mellelor.biosmartserver.protocol.BSCommonCommand;
import com.mellelor.biosmartserver.task.TaskStage;
import com.mellelor.biosmartserver.task.TaskToPacketConverter;
import com.mellelor.biosmartserver.task.device.DeviceTask;
import com.mellelor.biosmartserver.task.device.InitDeviceTask;
import com.mellelor.biosmartserver.task.user.UserAddTask;
import com.mellelor.biosmartserver.task.user.UserDeleteTask;
import com.mellelor.biosmartserver.task.user.UserOnDeviceTask;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Обработчик задач устройств, работает с входящими данными (ответами от устройств).
 * Функции: <br>
 * - завершать обычным путем, не по исключению или по таймауту пользовательские задачи (создание, удаление).<br>
 * - завершать обычным путем, не по исключению или по таймауту задачи устройств (инициализация).<br>
 */
@ChannelHandler.Sharable
public class DeviceTaskInboundHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        // The attribute holds at most one task per channel, so each reply is matched to whatever
        // task was written last on this channel.
        DeviceTask deviceTask = ctx.channel().attr(ChannelAttributes.DEVICE_TASK).get();

        // Non-protocol messages, and any packet arriving while no task is pending, go to the next
        // handler untouched.
        if (!(msg instanceof BSCommonPacket) || deviceTask == null) {
            super.channelRead(ctx, msg);
            return;
        }

        LOGGER.debug("channelRead() called.");

        // A reply seen before the write listener has set IN_PROCESS, or after the stage has
        // changed, fails the task; the packet is then consumed and not passed on.
        if( deviceTask.getStage() != TaskStage.IN_PROCESS ) { // task needs to be 'IN_PROCESS' to have action on it.
            String err = "wrong task stage. Current task info: " + deviceTask.toString();
            LOGGER.error("channelRead() " + err);
            setTaskFail(deviceTask,new IllegalStateException(err));
            return;
        }

        BSCommonPacket inPacket = (BSCommonPacket)msg;

        // User tasks can span several request/reply rounds, while device-only tasks finish on
        // their first reply.
        if( deviceTask instanceof  UserOnDeviceTask ) {
            // user task processing
            processUserTaskReply(ctx,inPacket,(UserOnDeviceTask)deviceTask);

        } else {
            // generic task processing
            processDeviceOnlyTaskReply(ctx,inPacket,deviceTask);
        }

    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

        DeviceTask deviceTask = ctx.channel().attr(ChannelAttributes.DEVICE_TASK).get();

        // Only an in-process task is failed here; a task still waiting for its write to finish
        // keeps its future open.
        if( deviceTask != null && deviceTask.getStage() == TaskStage.IN_PROCESS ) {
            // device task is not null -> means that some task have been in process
            LOGGER.debug("exceptionCaught() called since channel has non-null device task. Going to complete task exceptionally. Task info: " + deviceTask.toString());
            setTaskFail(deviceTask,cause);
        }

        // The exception is still forwarded so later handlers see it.
        super.exceptionCaught(ctx, cause);
    }


    //
    // Private methods
    //


    private void processDeviceOnlyTaskReply(@NotNull ChannelHandlerContext ctx, @NotNull BSCommonPacket inPacket,
                                        @NotNull DeviceTask deviceTask) {

        // The device ID is read up front only so that the log lines below can include it.
        int devID = deviceTask.getDevice().getId(); // for logging

        LOGGER.debug("processDeviceOnlyTaskReply() called. Task info: " + deviceTask.toString());

        if( deviceTask instanceof InitDeviceTask ) {
            ByteBuf data = inPacket.getData();
            // The first data byte is read unsigned, and an empty payload yields -1, so it counts
            // as failure; e.g. byte 0xFF gives 255 and fails with
            // BioSmartDeviceCommandException(255).
            int result = data.isReadable() ? data.readByte() & 0xFF : -1;

            if( result != 0 ) {
                LOGGER.warn("processDeviceOnlyTaskReply() init device task was failed. Device ID: " + devID + ", result: " + result);
                setTaskFail(deviceTask,new BioSmartDeviceCommandException(result));
            } else {
                LOGGER.trace("processDeviceOnlyTaskReply() init device task was completed successfully. Device ID: " + devID);
                setTaskComplete(deviceTask);
            }

        } else {
            String err = "unknown device task class: "  + deviceTask.getClass().getSimpleName();
            LOGGER.error("processDeviceOnlyTaskReply() " + err);
            // Netty routes an exception thrown from channelRead to this handler's exceptionCaught,
            // which then fails the in-process task with it.
            throw new RuntimeException(err);
        }

    }


    /**
     * Add and delete tasks are routed to their own step logic; any other UserOnDeviceTask class
     * ends in an exception.
     */
    private void processUserTaskReply(@NotNull ChannelHandlerContext ctx, @NotNull BSCommonPacket inPacket,
                                        @NotNull UserOnDeviceTask userTask) {
        LOGGER.debug("processUserTaskReply() called. Task info: " + userTask.toString());

        if( userTask instanceof UserAddTask ) {
            processUserAddTask(ctx, inPacket, (UserAddTask) userTask);

        } else if( userTask instanceof UserDeleteTask ) {
            processUserDeleteTask(ctx, inPacket, (UserDeleteTask) userTask);

        } else {
            String err = "unknown user task class: " + userTask.getClass().getSimpleName();
            LOGGER.error("processDeviceOnlyTaskReply() " + err);
            throw new RuntimeException(err);
        }
    }


    private void processUserDeleteTask(@NotNull ChannelHandlerContext ctx, @NotNull BSCommonPacket inPacket, @NotNull UserDeleteTask userDeleteTask) {
        LOGGER.debug("processUserDeleteTask() called. Task info: " + userDeleteTask.toString());

        // An empty reply is the only way a delete task fails here.
        if( !inPacket.getData().isReadable() ) { // fail
            LOGGER.warn("processUserDeleteTask() User delete task was failed since no readable data in packet. Task info: "
                    + userDeleteTask.toString());
            setTaskFail(userDeleteTask,new NotEnoughDataException());

        }  else { // read result code only for logging, task is completed whatever it is
            // simple device single-command operation
            int result = inPacket.getData().readByte();

            // The result was read as a signed byte and is only logged, so a nonzero device code
            // still counts as success.
            LOGGER.trace("processUserDeleteTask() Delete user task completed with code: " + result + ". Going to successful"
                    + " complete task anyway. Task info: " + userDeleteTask.toString());

            setTaskComplete(userDeleteTask);

        }
    }


    private void processUserAddTask(@NotNull ChannelHandlerContext ctx, @NotNull BSCommonPacket inPacket, @NotNull UserAddTask userAddTask) {
        LOGGER.debug("processUserAddTask() called. Task info: " + userAddTask.toString());

        // The command code of the reply tells which step of the add sequence just finished:
        // DELETE_USER, ADD_USER or ADD_USER_TEMPLATE.
        int code = inPacket.getCommandCode();

        // The delete step's result byte is never read, so a failed delete, e.g. of a user not on
        // the device, does not stop the add.
        if ( code == BSCommonCommand.DELETE_USER.value() ) {
            // the delete step of an add task is done, ADD_USER is sent whatever the delete result was

            LOGGER.trace("processUserAddTask() Got DELETE_USER reply, going to send ADD_USER request anyway. Current task info: " + userAddTask.toString());

            BSCommonPacket pkt = TaskToPacketConverter.getAddUserPacket(userAddTask);
            // Writing here bypasses the task write path, so the stage stays IN_PROCESS and the
            // next reply carries the ADD_USER code.
            ctx.writeAndFlush(pkt);

        } else { // regular reply
            ByteBuf data = inPacket.getData();
            // Same unsigned read as for init tasks: an empty payload gives -1 and is treated as a
            // failure.
            int result = data.isReadable() ? data.readByte() & 0xFF : -1;

            // A nonzero result at either the ADD_USER or a template step fails the whole task;
            // templates already written are not sent again.
            if (result != 0) { // fail
                LOGGER.debug("processUserAddTask() User add task is failed. Command code: " + code + ", result: " + result
                        + ", task info: " + userAddTask.toString());

                setTaskFail(userAddTask, new BioSmartAddUserException(result));

            } else { // success
                // After ADD_USER succeeds, the first template is requested; each successful
                // template reply requests the next, so N templates take N+1 replies after the
                // delete.
                if (code == BSCommonCommand.ADD_USER.value()) {
                    LOGGER.trace("processUserAddTask() got ADD_USER reply, going to add template. Current task info: " + userAddTask.toString());
                    sendNextTemplate(ctx, userAddTask);

                } else if (code == BSCommonCommand.ADD_USER_TEMPLATE.value()) {
                    LOGGER.trace("processUserAddTask() got ADD_TEMPLATE reply, going to add another template. Current task info: "
                            + userAddTask.toString());
                    sendNextTemplate(ctx, userAddTask);

                } else { // something went wrong since code is unknown
                    String err = "unknown command code: " + code + ", current task info: " + userAddTask.toString();
                    LOGGER.error("processUserAddTask() " + err);
                    // A successful reply with any other code throws, which reaches exceptionCaught
                    // and fails the task.
                    throw new RuntimeException(err);
                }
            }
        }

    }


    /**
     * Called after each successful ADD_USER or template reply; the converter decides which
     * template is next.
     */
    private void sendNextTemplate(@NotNull ChannelHandlerContext ctx, @NotNull UserAddTask userAddTask) {
        LOGGER.debug("sendNextTemplate() called. Task info: " + userAddTask.toString());

        // A null packet is taken to mean no templates remain, so a user with no templates
        // completes right after the ADD_USER reply.
        BSCommonPacket pkt = TaskToPacketConverter.getNextAddTemplatePacket(userAddTask);

        if( pkt == null ) { // no templates left to write, so we successfully complete task
            LOGGER.trace("sendNextTemplate() UserAddTask successfully completed since no templates to write. Task info: " + userAddTask.toString());
            setTaskComplete(userAddTask);
        } else {
            ctx.writeAndFlush(pkt);
        }
    }


    /**
     * Failure is signalled only through the future; the task stage and the channel attribute are
     * left unchanged.
     */
    private <T extends DeviceTask> void setTaskFail(@NotNull T taskToFail, Throwable tr) {
        LOGGER.debug("setTaskFail() called. Task info: " + taskToFail.toString());
        taskToFail.getFuture().completeExceptionally(tr);
    }


    private <T extends DeviceTask> void setTaskComplete(@NotNull T taskToComplete) {
        LOGGER.debug("setTaskComplete() called. Task info: " + taskToComplete.toString());
        // The future's success value is the task's device, so callers learn which device finished
        // the task.
        taskToComplete.getFuture().complete(taskToComplete.getDevice());
    }
}
