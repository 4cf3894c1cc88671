/*
 * Runs each device's task queue on the biometric devices and holds back new requests while the
 * device's last sent task is SENT, IN_PROCESS or CANCELLED. Change events from the task creator
 * and disconnect events from the connection controller come in through the listener methods.
 * processTaskHolder picks a due device task, or a user task when the holder has no device tasks,
 * marks it SENT, sends it, and records it in the sent-task map under the device ID. Completion
 * runs in two chained stages on the single-thread executor: first the send future's handler, then
 * the handler on the task's own future. That second handler updates the stage, the holder and the
 * status rows, then queues the next pass. Delayed passes are kept per device in mScheduledTasksMap
 * so a change event or disconnect can cancel them.
 */
package com.mellelor.biosmartserver.task;

import com.mellelor.biosmartserver.db.local.entity.BioDeviceStatus;
import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.db.local.entity.BioTemplate;
import com.mellelor.biosmartserver.db.local.provider.BioSmartDeviceStatusProvider;
import com.mellelor.biosmartserver.network.callback.IDeviceConnectionStateListener;
import com.mellelor.biosmartserver.network.common.ChannelAttributes;
import com.mellelor.biosmartserver.network.controller.BioDevicesConnectionController;
import com.mellelor.biosmartserver.network.controller.GateConnectionController;
import com.mellelor.biosmartserver.network.packets.gate.GatePacketBuilder;
import com.mellelor.biosmartserver.network.packets.gate.OutPacket;
import com.mellelor.biosmartserver.protocol.BioDeviceNetworkMode;
import com.mellelor.biosmartserver.protocol.EnrollCodes;
import com.mellelor.biosmartserver.task.device.DeviceInfoTask;
import com.mellelor.biosmartserver.task.device.DeviceTask;
import com.mellelor.biosmartserver.task.device.EnrollTask;
import com.mellelor.biosmartserver.task.device.InitDeviceTask;
import com.mellelor.biosmartserver.task.device.NetworkConfigDeviceTask;
import com.mellelor.biosmartserver.task.device.SystemConfigDeviceTask;
import com.mellelor.biosmartserver.task.user.UserAddTask;
import com.mellelor.biosmartserver.task.user.UserDeleteTask;
import com.mellelor.biosmartserver.task.user.UserOnDeviceTask;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Queues holder passes, retries and handlers on mExecutor. processTaskHolder and onTasksChanged
 * both lock on the same device object.
 */
@Service
public class BioDeviceTaskExecutor implements ITaskChangesListener,
        IDeviceConnectionStateListener {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Supplies each device's task holder by ID and is the source of onTasksChanged events.
     */
    private final BioDeviceTaskCreator mTaskCreator;
    /**
     * Sends a task request to a device and returns the future that handleSendFuture waits on. It
     * also reports disconnects to this listener.
     */
    private final BioDevicesConnectionController mConnectionController;
    /**
     * Per-employee, per-device status rows: saved after a user add, deleted after a user delete,
     * and checked before an init task is sent.
     */
    private final BioSmartDeviceStatusProvider mStatusProvider;
    /**
     * Delayed processTaskHolder runs per device ID, kept so cancelScheduledTasks can cancel them.
     * Access synchronizes on the map itself.
     */
    private final Map<Integer, List<ScheduledFuture<?>>> mScheduledTasksMap = new HashMap<>();
    /**
     * The task last sent to each device, keyed by device ID. processTaskHolder reads its stage to
     * decide whether the device is busy.
     */
    private final TimedTaskMap<Integer, DeviceTask> mSentDeviceTasksMap;
    /**
     * A single thread, so handlers and queued holder passes run one at a time rather than in
     * parallel.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    @Autowired
    public BioDeviceTaskExecutor(final BioDeviceTaskCreator taskCreator,
                                 final BioDevicesConnectionController connectionController,
                                 final BioSmartDeviceStatusProvider statusProvider) {
        LOGGER.trace("service created.");
        mTaskCreator = taskCreator;
        mConnectionController = connectionController;
        mStatusProvider = statusProvider;
        // Entries are timed at 30 seconds. The override frees the device's sent slot for the given
        // task and runs a new pass, since without it the holder would not move on.
        mSentDeviceTasksMap = new TimedTaskMap<Integer, DeviceTask>(30, TimeUnit.SECONDS) {
            @Override
            public void onExpiredTaskAlreadyDone(@NotNull DeviceTask task) {
                LOGGER.warn("onExpiredTaskAlreadyDone() called. Task info: " + task.toString());
                int devID = task.getDevice().getId();
                //tasks can be executed only one-by-one, need remove task from sent tasks map and process task holder again
                removeSentTask(devID, task);
                // The task stays in its holder. The reset stage is what getNextTask checks on the
                // pass that follows.
                task.resetStage();
                processTaskHolder(devID);
            }
        };
    }

    /**
     * Registers for task-change and connection events only after Spring has injected the three
     * dependencies.
     */
    @PostConstruct
    private void listen() {
        LOGGER.debug("listen() called.");
        mTaskCreator.addListener(this);
        mConnectionController.addListener(this);
    }

    @PreDestroy
    private void destroy() {
        // Stops the timed map and the executor. Once shut down, the executor rejects newly
        // submitted work.
        mSentDeviceTasksMap.shutdown();
        mExecutor.shutdown();
    }

    @Override
    public void onTasksChanged(@NotNull Set<Integer> devicesID) {
        LOGGER.debug("onTasksChanged() called. devices id set: " + devicesID.toString());
        mExecutor.execute(() -> {
            // An empty set queues a no-op.
            if (devicesID.isEmpty()) {
                LOGGER.trace("onTasksChanged() going to return since no devices.");
                return;
            }
            for (int devID : devicesID) {
                BioDeviceTaskHolder holder = mTaskCreator.getTaskHolder(devID);
                // A device without a holder is skipped; the rest of the set is still handled.
                if (holder == null) {
                    LOGGER.warn("onTasksChanged() Going to skip device processing since task creator return NULL task holder for device ID: " + devID);
                    continue;
                }
                // The same lock processTaskHolder takes, so reset, cancel and send steps for one
                // device do not interleave.
                synchronized (holder.getDevice()) {
                    LOGGER.trace("onTasksChanged() going to print tasks. Device ID: " + devID + ", tasks: " + debugTasks(holder));
                    LOGGER.trace("onTasksChanged() Going to cancel scheduled tasks. Device ID: " + devID);
                    // Pending retries and back-offs are dropped first, because the changed tasks
                    // are about to be looked at afresh.
                    cancelScheduledTasks(devID);
                    LOGGER.trace("onTasksChanged() going to reset holder failed tasks. Device ID: " + devID);
                    resetFailedTasks(holder);
                    LOGGER.trace("onTasksChanged() going to cancel last device task. Device ID: " + devID);
                    // A request still in flight is only marked CANCELLED, and this device is
                    // skipped. Its completion handler later frees the sent slot and runs a pass.
                    // getNextTask then takes the cancelled task again, so it is sent anew rather
                    // than dropped.
                    boolean isCancelled = cancelLastDeviceTask(devID);
                    if (isCancelled) {
                        LOGGER.trace("onTasksChanged() some device task was cancelled, going to wait for its completion and process next device. Device ID: " + devID);
                        continue;
                    }
                    LOGGER.trace("onTasksChanged() going to process holder. Device ID: " + devID);
                    processTaskHolder(holder);
                }
            }
        });
    }

    @Override
    public void onDeviceConnected(@NotNull BioSmartDevice device, @NotNull Channel channel) {
        // A connection alone starts no work; tasks go out only when the holder is processed.
        LOGGER.debug("onDeviceConnected() called. Device ID: " + device.getId());
    }

    @Override
    public void onDeviceDisconnected(@NotNull BioSmartDevice device, @NotNull Channel channel) {
        LOGGER.debug("onDeviceDisconnected() called. Device ID: " + device.getId());
        mExecutor.execute(() -> {
            int deviceId = device.getId();
            // The channel attribute holds the task tied to this connection, which is read here
            // rather than the sent-task map entry.
            DeviceTask deviceTask = channel.attr(ChannelAttributes.DEVICE_TASK).get();
            // An enroll task only gets a DEVICE_NOT_FOUND reply to the gate with its transaction
            // ID, whatever its stage. It is not taken out of the sent map or retried here.
            if (deviceTask instanceof EnrollTask) {
                LOGGER.warn("onDeviceDisconnected() device disconnected while enroll request processing, going to send fail response to ACS server.");
                int trID = ((EnrollTask) deviceTask).getGateTrID();
                OutPacket pkt = GatePacketBuilder.getEnrollReply(trID, null, EnrollCodes.DEVICE_NOT_FOUND);
                GateConnectionController gateController = GateConnectionController.get();
                gateController.send(pkt);
            } else if (deviceTask != null && deviceTask.getStage() != TaskStage.SUCCESS) {
                // Any other unfinished task is released and retried: timers cancelled, sent slot
                // freed, stage reset, and a holder pass booked after 5 seconds.
                LOGGER.warn("onDeviceDisconnected() device disconnected while processing task. Going to cancel scheduled tasks. Task info: " + deviceTask.toString());
                cancelScheduledTasks(deviceId);
                LOGGER.trace("onDeviceDisconnected() going to remove last sent task and reset its stage. Task info: " + deviceTask.toString());
                removeSentTask(deviceId, deviceTask);
                deviceTask.resetStage();
                LOGGER.trace("onDeviceDisconnected() going to schedule task holder processing. Device ID: " + deviceId);
                scheduleHolderProcess(deviceId, 5, TimeUnit.SECONDS);
            }
        });
    }

    /**
     * Looks the holder up again by ID, so a delayed run uses whatever holder the creator has at
     * that moment.
     */
    private void processTaskHolder(int deviceID) {
        LOGGER.debug("processTaskHolder(int ..) called. Device ID: " + deviceID);
        BioDeviceTaskHolder holder = mTaskCreator.getTaskHolder(deviceID);
        if (holder == null) {
            LOGGER.warn("processTaskHolder(int ..) Task creator return null holder for device, aborting. Device ID: " + deviceID);
            return;
        }
        processTaskHolder(holder);
    }

    /**
     * Chooses and sends the next task for one device, or returns when the device is busy or
     * nothing is due. A null holder is a no-op.
     */
    private void processTaskHolder(BioDeviceTaskHolder holder) {
        if (holder == null) {
            return;
        }
        // Reentrant, so the recursive call after dropping a stale init task does not block on
        // itself.
        synchronized (holder.getDevice()) {
            int devID = holder.getDevice().getId();
            //Check if there is any sent task
            DeviceTask lastTask;
            // Only the lookup is under the map lock; the stage is read after the lock is released.
            synchronized (mSentDeviceTasksMap) {
                lastTask = mSentDeviceTasksMap.get(devID);
            }
            // No entry, or a last task left FAILED or SUCCESS, counts as a free device.
            TaskStage lastTaskStage = lastTask != null ? lastTask.getStage() : null;
            //Return in case if task for device was already sent or executing, process next task will be done on tasks finish event from executors.
            //A cancelled task still waits for the device's reply: its handler takes it out of the sent map.
            if (lastTaskStage == TaskStage.IN_PROCESS || lastTaskStage == TaskStage.SENT || lastTaskStage == TaskStage.CANCELLED) {
                LOGGER.trace("processTaskHolder() going to return since some task still in process. Last task info: " + lastTask.toString());
                return;
            }

            //Device tasks have priority, in case if holder has no device tasks then find user tasks.
            Set<DeviceTask> deviceTasks = holder.getDeviceTasks();
            Set<Integer> taskHolderStaffID = holder.getUsersID();
            LOGGER.debug("processTaskHolder() called. Device ID: " + devID + ", device tasks count: " + deviceTasks.size()
                    + ", employee with tasks count: " + taskHolderStaffID.size());
            // Device tasks come first. While any exist, user tasks wait even if no device task is
            // due, because this branch returns when getNextTask finds none.
            if (!deviceTasks.isEmpty()) {

                DeviceTask task = getNextTask(deviceTasks);
                // Null here means device tasks exist but none is due, for example all FAILED with
                // retry times still ahead.
                if (task == null) {
                    LOGGER.warn("processTaskHolder() no pending device tasks or some task still in process, going to return. DeviceID: " + devID);
                    return;
                }
                // An init queued while the device had no status rows is stale once a user was written
                // since: running it would wipe that user while the user's status row stays.
                if (task instanceof InitDeviceTask && !mStatusProvider.isNoStatusDataForDevice(devID)) {
                    // The stale init leaves the holder, and the recursive pass moves on to the
                    // next device task under the same lock.
                    LOGGER.trace("processTaskHolder() going to drop stale init task. Task info: " + task.toString());
                    holder.removeDeviceTask(task);
                    processTaskHolder(holder);
                    return;
                }
                LOGGER.trace("processTaskHolder() going to execute device task. Task info: " + task.toString());
                //Need to define future completion handler and only after send a task to device
                BiFunction<BioSmartDevice, Throwable, BioSmartDevice> deviceTaskHandler = handleDeviceTaskFuture(task, holder);
                // The stage reads as busy before the request goes out, so a check of this task
                // during sending sees it as taken.
                LOGGER.trace("processTaskHolder() going to set SENT stage to task. Task info: " + task.toString());
                task.setStage(TaskStage.SENT);
                CompletableFuture<BioSmartDevice> sendFuture = mConnectionController.sendRequest(task.getDevice(), task);
                // The send handler runs on mExecutor. On success, it chains the task handler onto
                // the task's own future.
                sendFuture.handleAsync(handleSendFuture(task, holder, deviceTaskHandler), mExecutor);
                //The first step is sending, cause handleSendFuture now is executed in separate thread and can be already completed
                synchronized (mSentDeviceTasksMap) {
                    // Only now is the task recorded as this device's sent task.
                    mSentDeviceTasksMap.put(devID, task);
                }
                return;
            } else if (taskHolderStaffID.isEmpty()) {
                // No device tasks and no employees: nothing to send.
                LOGGER.trace("processTaskHolder() holder has no user tasks, going to return. Device ID: " + devID);
                return;
            }
            //Iterate this way employees tasks for avoiding cases when some employee tasks broken by exceptions.
            for (int empID : taskHolderStaffID) {

                // Employees are visited in the ID set's order. The first one with a due task has
                // it sent and the loop ends, so an employee whose tasks are all waiting or running
                // does not block later employees.
                Set<UserOnDeviceTask> userTasks = holder.getUserTasks(empID);
                if (userTasks.isEmpty()) {
                    LOGGER.trace("processTaskHolder() going to continue since no user tasks for employee. Device ID: " + devID
                            + ", empID: " + empID);
                    continue;
                }
                UserOnDeviceTask userTask = getNextTask(userTasks);
                if (userTask == null) {
                    LOGGER.trace("processTaskHolder() going to continue since next task is null. Device ID: " + devID
                            + ", empID: " + empID);
                    continue;
                }
                LOGGER.trace("processTaskHolder() going to execute user task. Task info: " + userTask.toString());
                BiFunction<BioSmartDevice, Throwable, BioSmartDevice> userTaskHandler = handleUserTaskFuture(userTask, holder);
                LOGGER.trace("processTaskHolder() going to set SENT stage to task. Task info: " + userTask.toString());
                userTask.setStage(TaskStage.SENT);
                CompletableFuture<BioSmartDevice> sendFuture = mConnectionController.sendRequest(userTask.getDevice(), userTask);
                sendFuture.handleAsync(handleSendFuture(userTask, holder, userTaskHandler), mExecutor);
                //The first step is sending, cause handleSendFuture now executed in separate thread and can be already completed
                synchronized (mSentDeviceTasksMap) {
                    mSentDeviceTasksMap.put(devID, userTask);
                }
                //DO NOT continue for next employee until first will be processed.
                return;
            } // for
            // Reached when every employee's tasks are empty or none is due.
            LOGGER.info("processTaskHolder() no any tasks, device ID: " + devID);
        }
    }

    /**
     * Clears back-off on every device and user task with a positive next-try time, so tasks
     * touched by a change event are not held to an old delay.
     */
    private void resetFailedTasks(BioDeviceTaskHolder holder) {
        if (holder == null) {
            return;
        }
        LOGGER.debug("resetFailedTasks() called. deviceID: " + holder.getDevice().getId());
        resetTasksTimeouts(holder.getDeviceTasks());
        holder.getUsersID().forEach(empID-> resetTasksTimeouts(holder.getUserTasks(empID)));
    }

    private <T extends DeviceTask> void resetTasksTimeouts(Collection<T> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        // Tasks with a zero or negative next-try time keep their stage untouched.
        tasks.stream().filter(t -> t.getNextTryTime() > 0).forEach(t -> {
            t.resetFailedDelay();
            t.resetStage();
        });
    }

    /**
     * Returns the first task in the collection's iteration order that is CREATED, CANCELLED, or
     * FAILED with its retry time passed. SENT, IN_PROCESS and SUCCESS tasks are never chosen.
     * Example: a FAILED task whose next try is 10 000 ms ahead is passed over, and a later CREATED
     * task in the same set is returned instead.
     */
    @Nullable
    private <T extends DeviceTask> T getNextTask(@NotNull Collection<T> taskList) {
        LOGGER.debug("getNextTask() called. tasks count: " + taskList.size());
        for (T t : taskList) {
            TaskStage stage = t.getStage();
            if (stage == TaskStage.CREATED) {
                return t;
            }
            //Cancelled tasks and failed tasks whose retry time has passed are taken again
            if (stage == TaskStage.CANCELLED
                    || (stage == TaskStage.FAILED && System.currentTimeMillis() > t.getNextTryTime())) {
                LOGGER.trace("getNextTask() going to return cancelled or failed task and reset it's stage. Current task info: " + t.toString());
                // The reset happens here, not in the caller. Null comes back when nothing
                // qualifies, including for an empty collection.
                t.resetStage();
                return t;
            }
        }
        return null;
    }

    /**
     * Frees the device's sent slot for this task.
     */
    private <T extends DeviceTask> boolean removeSentTask(int deviceID, @NotNull T task) {
        boolean result;
        synchronized (mSentDeviceTasksMap) {
            // Passes both the key and the task, so the removal is tied to this task object; the
            // boolean result is only logged.
            result = mSentDeviceTasksMap.remove(deviceID, task);
            LOGGER.debug("removeSentTask() called. Task info: " + task.toString() + ", remove result: " + Boolean.valueOf(result).toString());
        }
        return result;
    }

    /**
     * Builds the handler for the send future. The order of checks matters: cancellation first,
     * then send failure, then success. Success hands over to taskHandler on the task's own future,
     * run on mExecutor.
     */
    private <T extends DeviceTask> BiFunction<BioSmartDevice, Throwable, BioSmartDevice> handleSendFuture(
            @NotNull T task,
            @NotNull BioDeviceTaskHolder holder,
            @NotNull BiFunction<BioSmartDevice, Throwable, BioSmartDevice> taskHandler) {

        return (device, t) -> {
            int devID = holder.getDevice().getId();
            LOGGER.debug("handleSendFuture() called. Task info: " + task.toString());
            //Check if task was cancelled by some other activity before it was written (the outbound
            //handler then completes it); one cancelled while its request is on the device goes on to
            //the task handler, which runs once the device's reply completes it.
            if (t instanceof CancellationException || (task.getStage() == TaskStage.CANCELLED && task.getFuture().isDone())) {
                // The task stays in the holder; resetting it and queuing a pass sends it anew.
                // Example: a change event marks a task CANCELLED before it is written and its
                // future completes, so this branch runs instead of waiting for a reply.
                LOGGER.info("handleSendFuture() task was cancelled. Task info: " + task.toString());
                LOGGER.info("handleSendFuture() Going to reset task stage and process task holder again. Current task info: " + task.toString());
                //Task is staying in holder and need simply reset stage
                removeSentTask(devID, task);
                task.resetStage();
                mExecutor.execute(()->processTaskHolder(devID));
                return device;
            }
            //Check exception or no
            if (t != null) {
                LOGGER.trace("handleSendFuture() Connect future exceptionally complete. Task info: " + task.toString()
                        + ". Exception: " + t.toString());
                // An enroll task is dropped after a failed send and the gate is told
                // DEVICE_NOT_FOUND. Other tasks return to CREATED, so getNextTask picks them on
                // the next pass.
                if (task instanceof EnrollTask) {
                    LOGGER.trace("handleSendFuture() failed connect to device while enroll task processing. Going to send ACS server failed reply.");
                    sendEnrollFailedReply((EnrollTask) task);
                    holder.removeDeviceTask(task);
                } else {
                    LOGGER.trace("handleSendFuture() going set CREATED stage and schedule process task holder again.");
                    task.setStage(TaskStage.CREATED);
                }
                LOGGER.trace("handleSendFuture() going to remove task from sent map. Task info: " + task.toString());
                removeSentTask(devID, task);
                //Sending failed, need schedule task holder processing
                //otherwise the task will stay pending without any processing
                LOGGER.trace("handleSendFuture() going to schedule task holder processing. Device ID: " + devID);
                // The 5-second pass is recorded per device, so a change event or disconnect can
                // cancel it.
                scheduleHolderProcess(devID, 5, TimeUnit.SECONDS);
                return device;
            }
            LOGGER.trace("handleSendFuture() Future successfully complete. Task info: " + task.toString());
            // A successful send must supply the device; a null one is treated as a broken state
            // and thrown.
            if (device == null) {
                String err = "device lambda argument is null!";
                LOGGER.error("handleSendFuture()" + err);
                throw new IllegalStateException(err);

            }
            //Cancellation of the task itself is handled directly in the task handler,
            //since task can be already canceled but it's future still executing.
            task.getFuture().handleAsync(taskHandler, mExecutor);

            return device;
        };
    }

    /**
     * Builds the handler for a device task's own future. Cancelled, failed and successful outcomes
     * all free the sent slot, and all except a successful init end by queuing a holder pass on
     * mExecutor.
     */
    private BiFunction<BioSmartDevice, Throwable, BioSmartDevice> handleDeviceTaskFuture(
            @NotNull DeviceTask task,
            @NotNull BioDeviceTaskHolder holder) {

        return (device, t) -> {
            int devID = holder.getDevice().getId();
            LOGGER.debug("handleDeviceTaskFuture() called. Task info: " + task.toString());
            //Check if task was cancelled by some other activity
            if (t instanceof CancellationException || task.getStage() == TaskStage.CANCELLED) {
                // A cancelled task leaves only the sent map. It stays in the holder as CANCELLED,
                // and the pass queued below picks it up again.
                LOGGER.info("handleDeviceTaskFuture() task was cancelled. Task info: " + task.toString());
                removeSentTask(devID, task);
            } else {
                // A future not yet done when this runs counts as a failure, the same as an
                // exception.
                if (t != null || !task.getFuture().isDone()) {
                    LOGGER.trace("handleDeviceTaskFuture() Task failed. Task info: " + task.toString()
                            + ". Exception: " + (t != null ? t.toString() : "task future is not done!"));
                    if (!task.getFuture().isDone()) {
                        LOGGER.error("handleDeviceTaskFuture() the task was handled as complete but future not done yet. Task info: " + task.toString());
                    }
                    //Special processing for enroll task
                    if (task instanceof EnrollTask) {
                        // Enroll failures are not retried: the gate gets DEVICE_NOT_FOUND and the
                        // task leaves the holder.
                        LOGGER.trace("handleDeviceTaskFuture() Enroll task completed exceptionally, going to send ACS server failed reply. Device ID: " + devID);
                        sendEnrollFailedReply((EnrollTask) task);
                        //Enroll task is stored only in device holder not in staff holder
                        holder.removeDeviceTask(task);
                    } else {
                        LOGGER.trace("handleDeviceTaskFuture() Going to set FAILED stage and schedule holder processing again.  Current task info: " + task.toString());
                        // A FAILED task is skipped by getNextTask until its next-try time passes.
                        // scheduleFailedTasksCheck books a pass for the earliest such time across
                        // the holder's device tasks.
                        task.setStage(TaskStage.FAILED);
                        //need check if some other tasks failed and schedule task holder processing
                        scheduleFailedTasksCheck(devID, holder.getDeviceTasks());
                    }
                    LOGGER.trace("handleDeviceTaskFuture() going to remove task from sent map. Task info: " + task.toString());
                    removeSentTask(devID, task);
                } else {
                    LOGGER.trace("handleDeviceTaskFuture() Task successfully complete, going to set SUCCESS stage. Current task info: " + task.toString());
                    if (device == null) {
                        String err = "device lambda argument is null!";
                        LOGGER.error("handleDeviceTaskFuture()" + err);
                        throw new IllegalStateException(err);
                    }
                    task.setStage(TaskStage.SUCCESS);
                    // Success drops the task from the holder. Any follow-up below is a new task
                    // built from the returned device.
                    holder.removeDeviceTask(task);
                    LOGGER.trace("handleDeviceTaskFuture() going to remove task from sent map. Task info: " + task.toString());
                    removeSentTask(devID, task);
                    //Handle next tasks
                    if (task instanceof DeviceInfoTask) {
                        // Setup chain: device info success adds a system config task, and a system
                        // config success adds a network config task only when the device reports
                        // SERVER network mode.
                        LOGGER.trace("handleDeviceTaskFuture() going to add SystemConfigDeviceTask for device: " + devID);
                        holder.addDeviceTask(new SystemConfigDeviceTask(device));
                    } else if (task instanceof SystemConfigDeviceTask
                            && device.getNetworkMode() == BioDeviceNetworkMode.SERVER) {
                        LOGGER.trace("handleDeviceTaskFuture() going to add NetworkConfigDeviceTask for device: " + devID);
                        holder.addDeviceTask(new NetworkConfigDeviceTask(device));
                    } else if (task instanceof InitDeviceTask) {
                        //Wait before processing the holder again after device initialization.
                        LOGGER.trace("handleDeviceTaskFuture() got InitDeviceTask reply, going to wait 15 seconds before continue.");
                        // After an init, the next pass comes only after 15 seconds, through a
                        // cancellable scheduled run, instead of the immediate pass below.
                        scheduleHolderProcess(devID, 15, TimeUnit.SECONDS);
                        return device;
                    }
                }
            }
            //Process holder
            LOGGER.trace("handleDeviceTaskFuture() going to process next task. Device ID: " + devID);
            // Queued rather than called directly, so it runs after this handler has returned.
            mExecutor.execute(()-> processTaskHolder(devID));
            return device;
        };
    }

    /**
     * Builds the handler for a user task's own future. It follows the device handler, but also
     * keeps the status rows in step with the device and limits the retry check to this employee's
     * tasks.
     */
    private BiFunction<BioSmartDevice, Throwable, BioSmartDevice> handleUserTaskFuture(
            @NotNull UserOnDeviceTask task,
            @NotNull BioDeviceTaskHolder holder) {

        return (device, t) -> {
            LOGGER.debug("handleUserTaskFuture() called. Task info: " + task.toString());
            int devID = holder.getDevice().getId();
            int empID = task.getEmpID();
            //Check if task was cancelled by some other activity
            if (t instanceof CancellationException || task.getStage() == TaskStage.CANCELLED) {
                // Cancelled: only the sent slot is freed, and the task stays for a later pass.
                LOGGER.info("handleUserTaskFuture() task was cancelled. Task info: " + task.toString());
                removeSentTask(devID, task);
            } else {
                if (t != null || !task.getFuture().isDone()) {
                    LOGGER.trace("handleUserTaskFuture() Task failed. Going to set FAILED stage and schedule holder processing again. Task info: "
                            + task.toString() + ". Exception: " + (t != null ? t.toString() : "task future is not done!"));
                    if (!task.getFuture().isDone()) {
                        LOGGER.error("handleUserTaskFuture() the task was handled as complete but future not done yet. Task info: " + task.toString());
                    }
                    // Every failed user task waits for a retry; unlike the enroll case, none is
                    // dropped. The retry check looks only at this employee's tasks.
                    task.setStage(TaskStage.FAILED);
                    Set<UserOnDeviceTask> userTasks = holder.getUserTasks(empID);
                    if (!userTasks.isEmpty()) {
                        //need check if some other tasks failed and schedule task holder processing
                        scheduleFailedTasksCheck(devID, userTasks);
                    }
                    LOGGER.trace("handleUserTaskFuture() going to remove task from sent map. Task info: " + task.toString());
                    removeSentTask(devID, task);
                } else {
                    LOGGER.trace("handleUserTaskFuture() Task successfully complete, going to set SUCCESS stage and save status data. Current task info: " + task.toString());
                    task.setStage(TaskStage.SUCCESS);
                    if (device == null) {
                        String err = "device lambda argument is null!";
                        LOGGER.error("handleUserTaskFuture()" + err);
                        throw new IllegalStateException(err);
                    }
                    //Handle status data
                    if (task instanceof UserDeleteTask) {
                        // Status rows follow the device: a delete removes this employee's row for
                        // this device.
                        LOGGER.trace("handleUserTaskFuture() Going to delete status data. Device ID: "+ devID+", emp ID: " + empID);
                        mStatusProvider.deleteEmployeeOnDeviceStatusData(devID, empID);
                    } else if (task instanceof UserAddTask) {
                        // An add stores the key ID, the name's hashCode and the employee's ID on
                        // the device, plus the template IDs.
                        UserAddTask userAddTask = (UserAddTask)task;
                        BioDeviceStatus deviceStatus = new BioDeviceStatus(empID, devID,
                                userAddTask.getCodeKey().getId(), userAddTask.getName().hashCode(), task.getEmpIDOnDevice());
                        // Template IDs go into a set, so duplicates collapse to one.
                        Set<Integer> templatesID = Arrays.stream(userAddTask.getTemplates())
                                .map(BioTemplate::getId)
                                .collect(Collectors.toSet());
                        deviceStatus.setBioTemplatesID(templatesID);
                        LOGGER.trace("handleUserTaskFuture() Going to save status data. Device ID: " + deviceStatus.getDeviceID()
                        + ", emp ID: " + deviceStatus.getEmpID() + ", codeKey ID: " + deviceStatus.getKeyID()
                        + ", name hash: " + deviceStatus.getNameHash()
                        + ", templates ID: " + deviceStatus.getBioTemplatesID().toString());
                        mStatusProvider.saveStatusData(deviceStatus);
                    }
                    //Remove active separate task for user if exist
                    Set<UserOnDeviceTask> userTasks = holder.getUserTasks(empID);
                    // The task is taken out of the holder only when the employee still has tasks
                    // listed there.
                    if (!userTasks.isEmpty()) {
                        LOGGER.debug("handleUserTaskFuture() Going to delete user task. Task info: " + task.toString());
                        holder.removeUserTask(task);
                    }
                    //Remove task from sent tasks map
                    LOGGER.trace("handleUserTaskFuture() going to remove task from sent map. Task info: " + task.toString());
                    removeSentTask(devID, task);
                }
            }
            //Process holder
            LOGGER.trace("handleUserTaskFuture() going to process next task. Device ID: " + devID);
            // The device ID is read through the holder when the pass runs, and the pass is queued
            // in the same way as in the device handler.
            mExecutor.execute(() -> processTaskHolder(holder.getDevice().getId()));
            return device;
        };
    }

    /**
     * Schedules a holder pass after the given delay and records its future under the map's lock,
     * so cancelScheduledTasks can cancel it. Recorded futures stay until that method clears the
     * device's list.
     */
    private void scheduleHolderProcess(int devID, long timeout, @NotNull TimeUnit unit) {

        LOGGER.debug(String.format("scheduleReconnect() called. Going to schedule holder processing after %1$d %2$s. Device ID: %3$d",
                timeout, unit.name(), devID));
        synchronized (mScheduledTasksMap) {
            ScheduledFuture<?> future = mExecutor.schedule(()-> processTaskHolder(devID), timeout, unit);
            mScheduledTasksMap.computeIfAbsent(devID, k-> new ArrayList<>())
                    .add(future);
        }
    }

    private <T extends DeviceTask> void scheduleFailedTasksCheck(int deviceID, @NotNull Collection<T> taskList) {

        LOGGER.debug("scheduleFailedTasksCheck() called.");
        // Earliest positive next-try time among the tasks; zero or negative times do not count,
        // and -1 means there are none.
        long nextTryTime = taskList.stream()
                .mapToLong(DeviceTask::getNextTryTime)
                .filter(d -> d > 0)
                .min()
                .orElse(-1);
        if (nextTryTime < 0) {
            LOGGER.trace("scheduleFailedTasksCheck() no failed tasks, going to return.");
            return;
        }
        // Clamped at zero, so a time already past runs as soon as the executor is free. Example:
        // now at 1 000 000 and earliest at 1 004 000 gives 4 000 ms; earliest at 999 000 gives 0.
        long timeout = Math.max(nextTryTime - System.currentTimeMillis(), 0);
        LOGGER.trace("scheduleFailedTasksCheck() Going to schedule task holder processing after " + timeout + " ms. Device ID: " + deviceID);
        // Unlike scheduleHolderProcess, the future is created before the map lock is taken.
        ScheduledFuture<?> future = mExecutor.schedule(()-> processTaskHolder(deviceID), timeout, TimeUnit.MILLISECONDS);
        synchronized (mScheduledTasksMap) {
            mScheduledTasksMap.computeIfAbsent(deviceID, k -> new ArrayList<>())
                    .add(future);
        }
    }

    /**
     * Cancels every pending delayed pass for a device and drops the device's entry. A missing
     * entry or an empty list is a no-op.
     */
    private void cancelScheduledTasks(int deviceID) {
        LOGGER.debug("cancelScheduledTasks() called. Device ID: " + deviceID);
        synchronized (mScheduledTasksMap) {
            List<ScheduledFuture<?>> deviceScheduledTasks = mScheduledTasksMap.get(deviceID);
            if (deviceScheduledTasks == null || deviceScheduledTasks.isEmpty()) {
                LOGGER.trace("cancelScheduledTasks() going to return since no scheduled tasks for device: " + deviceID);
                return;
            }
            // cancel(true) also interrupts a run already in progress.
            deviceScheduledTasks.forEach(sf -> sf.cancel(true));
            deviceScheduledTasks.clear();
            mScheduledTasksMap.remove(deviceID);
        }
    }

    /**
     * Marks the device's sent task CANCELLED when it is SENT or IN_PROCESS and its future is not
     * done. The future is left alone, so the send result or reply still arrives and the handlers
     * act on the stage. Returns false when there is nothing to cancel, which tells the caller to
     * process the holder now.
     */
    private boolean cancelLastDeviceTask(int devID) {
        LOGGER.debug("cancelLastDeviceTask() called. Device ID: " + devID);
        DeviceTask task = mSentDeviceTasksMap.get(devID);
        if (task != null
                && (task.getStage() == TaskStage.SENT || task.getStage() == TaskStage.IN_PROCESS)
                && !task.getFuture().isDone()) {
            LOGGER.debug("cancelLastDeviceTask() Going to set CANCELLED stage for task. Current task info: " + task.toString());
            task.setStage(TaskStage.CANCELLED);
            return true;
        }
        return false;
    }

    /**
     * Tells the gate an enroll failed: the reply carries the enroll's gate transaction ID, null as
     * its second argument and DEVICE_NOT_FOUND, the same reply onDeviceDisconnected builds.
     */
    private void sendEnrollFailedReply(@NotNull EnrollTask task) {
        LOGGER.debug("sendEnrollFailedReply() called. Task info: " + task.toString());
        GateConnectionController gateController = GateConnectionController.get();
        int trID = task.getGateTrID();
        gateController.send(GatePacketBuilder.getEnrollReply(trID, null, EnrollCodes.DEVICE_NOT_FOUND));
    }

    /**
     * Builds a JSON-like string of the holder for trace logs. Example: device 7 with one device
     * task and employee 3 with one task gives debugTasks() {"deviceID": 7, "deviceTasks": [{"pos":
     * 0, "task info": "..."}], "usersTasks": [{"empID": 3, "tasks": [{"pos": 0, "task info":
     * "..."}]}]}.
     */
    private String debugTasks(BioDeviceTaskHolder holder) {
        if (holder == null) {
            return "holder is null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\"deviceID\": ").append(holder.getDevice().getId()).append(", \"deviceTasks\": [");
        // With no device tasks, the joiner yields its prefix plus suffix, so the list reads [{}].
        StringJoiner taskParamJoiner = new StringJoiner("}, {", "{", "}");
        int i = 0;
        for (DeviceTask deviceTask : holder.getDeviceTasks()) {
            String s = String.format("\"pos\": %1$d, \"task info\": \"%2$s\"", i++, deviceTask.toString());
            taskParamJoiner.add(s);
        }
        sb.append(taskParamJoiner.toString()).append("], \"usersTasks\": ");
        StringJoiner tasksJoiner = new StringJoiner(", ", "[", "]");
        Set<Integer> staffIDs = holder.getUsersID();
        staffIDs.forEach(empID -> {
            Set<UserOnDeviceTask> userTasks = holder.getUserTasks(empID);
            // Employees without tasks are left out; if none remain, usersTasks reads [].
            if (!userTasks.isEmpty()) {
                StringJoiner userTaskParamJoiner = new StringJoiner("}, {", "{", "}");
                int j = 0;
                for (UserOnDeviceTask userTask : userTasks) {
                    String s = String.format("\"pos\": %1$d, \"task info\": \"%2$s\"", j++, userTask.toString());
                    userTaskParamJoiner.add(s);
                }
                tasksJoiner.add("{" + "\"empID\": " + empID + ", " + "\"tasks\": [" + userTaskParamJoiner.toString() + "]}");
            }
        });
        sb.append(tasksJoiner.toString());

        return "debugTasks() {" + sb.toString() + "}";
    }
}
