/*
 * Keeps a map from device id to a holder of pending work for that device, and fills it by reacting
 * to change notifications about devices, staff, templates and common parameters. For each event, a
 * job goes onto a single-thread executor. The job reads the device, employee, template and status
 * providers and builds device-level tasks (info, init, enroll) and per-employee add or delete
 * tasks. It then merges them into the device's holder in the shared map. After a change,
 * registered listeners get a fresh copy of the set of device ids that have holders. The map is
 * changed only while holding its own monitor, and the event handlers return before their work
 * runs.
 */
package com.mellelor.biosmartserver.task;

import com.mellelor.biosmartserver.common.Callback;
import com.mellelor.biosmartserver.common.StreamUtils;
import com.mellelor.biosmartserver.common.Utils;
import com.mellelor.biosmartserver.db.acs.cache.CommonParamCache;
import com.mellelor.biosmartserver.db.acs.callback.ICommonParamCacheListener;
import com.mellelor.biosmartserver.db.local.callback.IDevicesChangesListener;
import com.mellelor.biosmartserver.db.local.callback.IStaffChangesListener;
import com.mellelor.biosmartserver.db.local.callback.ITemplatesChangesListener;
import com.mellelor.biosmartserver.db.local.entity.BioDeviceStatus;
import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.db.local.entity.BioTemplate;
import com.mellelor.biosmartserver.db.local.entity.CodeKey;
import com.mellelor.biosmartserver.db.local.entity.Employee;
import com.mellelor.biosmartserver.db.local.provider.BioSmartDeviceProvider;
import com.mellelor.biosmartserver.db.local.provider.BioSmartDeviceStatusProvider;
import com.mellelor.biosmartserver.db.local.provider.BioTemplateProvider;
import com.mellelor.biosmartserver.db.local.provider.EmployeeProvider;
import com.mellelor.biosmartserver.network.controller.GateConnectionController;
import com.mellelor.biosmartserver.network.packets.gate.GatePacketBuilder;
import com.mellelor.biosmartserver.network.packets.gate.OutPacket;
import com.mellelor.biosmartserver.protocol.BioDeviceModel;
import com.mellelor.biosmartserver.protocol.BioDeviceNetworkMode;
import com.mellelor.biosmartserver.protocol.BioDeviceType;
import com.mellelor.biosmartserver.protocol.EnrollCodes;
import com.mellelor.biosmartserver.task.device.DeviceInfoTask;
import com.mellelor.biosmartserver.task.device.EnrollTask;
import com.mellelor.biosmartserver.task.device.InitDeviceTask;
import com.mellelor.biosmartserver.task.user.UserAddTask;
import com.mellelor.biosmartserver.task.user.UserDeleteTask;
import com.mellelor.biosmartserver.task.user.UserOnDeviceTask;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that implements four change-listener interfaces; it only receives those events
 * after listen() has registered it with each source.
 */
@Service
public class BioDeviceTaskCreator implements ICommonParamCacheListener,
        IDevicesChangesListener,
        IStaffChangesListener,
        ITemplatesChangesListener {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Status rows record what each device is known to hold per employee; they are compared with
     * current employee data to choose add or delete tasks, and a device with no rows at all gets
     * an init task.
     */
    private final BioSmartDeviceStatusProvider mStatusProvider;
    private final BioSmartDeviceProvider mDeviceProvider;
    private final BioTemplateProvider mTemplateProvider;
    private final EmployeeProvider mEmployeeProvider;
    /**
     * Listeners registered here receive the set of device ids with holders whenever
     * notifyTasksChanged runs.
     */
    private final Callback<ITaskChangesListener> mCallback = new Callback<>();
    /**
     * Device id to its task holder. Entries are created on demand with computeIfAbsent and removed
     * only in onDevicesDelete; every change goes through synchronized on this map.
     */
    private final Map<Integer, BioDeviceTaskHolder> mDevicesTaskMap = new HashMap<>();
    /**
     * Every event handler queues its work here, so task computations run one at a time in
     * submission order and never overlap on the map's holders.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Autowired
    public BioDeviceTaskCreator(final BioSmartDeviceStatusProvider statusProvider,
                                final BioSmartDeviceProvider deviceProvider,
                                final BioTemplateProvider templateProvider,
                                final EmployeeProvider employeeProvider) {
        LOGGER.trace("service created.");
        mStatusProvider = statusProvider;
        mDeviceProvider = deviceProvider;
        mTemplateProvider = templateProvider;
        mEmployeeProvider = employeeProvider;
    }

    /**
     * The new listener is called at once with the current snapshot, on the caller's thread, so it
     * sees devices that already had tasks before it subscribed.
     */
    public void addListener(@NotNull ITaskChangesListener listener) {
        LOGGER.debug("addListener() called by: " + listener.getClass().getName());
        mCallback.addListener(listener);
        listener.onTasksChanged(getDevicesIdCopy());
    }

    /**
     * A copy of the ids of devices with tasks, taken under the map's lock.
     */
    private Set<Integer> getDevicesIdCopy() {
        synchronized (mDevicesTaskMap) {
            return new HashSet<>(mDevicesTaskMap.keySet());
        }
    }

    /**
     * Each call builds a new copy of the key set, so the set a listener keeps is not changed by
     * later map updates, and changes to it do not touch the map.
     */
    private void notifyTasksChanged() {
        Set<Integer> devicesID = getDevicesIdCopy();
        LOGGER.debug("notifyTasksChanged() called. Devices with tasks id: " + devicesID.toString());
        mCallback.notifyAllListeners(l -> l.onTasksChanged(devicesID));
    }

    /**
     * Lets handlers collect a flag across several steps and send at most one notification at the
     * end.
     */
    private void needToNotify(boolean isNeedToNotify) {
        if (isNeedToNotify) notifyTasksChanged();
    }

    /**
     * Subscribes to parameter, device, staff and template changes; each callback below then queues
     * a job on the executor.
     */
    @PostConstruct
    public void listen() {
        LOGGER.debug("listen() called.");
        CommonParamCache.get().addListener(this);
        mDeviceProvider.addListener(this);
        mEmployeeProvider.addListener(this);
        mTemplateProvider.addListener(this);
    }

    @PostConstruct
    public void init() {
        LOGGER.debug("init() called.");

        // The whole first pass runs on the executor thread: info tasks for all devices, then init
        // tasks, then per-employee tasks and leftover deletions for writable devices.
        mExecutor.execute(() -> {

            List<BioSmartDevice> allDevices = mDeviceProvider.getAllDevices();
            if (allDevices.isEmpty()) {
                LOGGER.trace("init() no any devices, going to return.");
                return;
            }

            LOGGER.trace("init() going to add DeviceInfo tasks. Device count: " + allDevices.size());
            // Every device gets a DeviceInfoTask, writable or not, so the returned flag is true
            // here whenever the list is non-empty.
            boolean isNeedToNotify = addDeviceInfoTasksForDevices(allDevices);

            LOGGER.trace("init() device info tasks were queried, going to process writable devices.");
            // A device is writable only when its model is known and its network mode is NETWORK;
            // only such devices get init and user tasks.
            List<BioSmartDevice> writableDevices = allDevices.stream()
                    .filter(this::checkDeviceWritable)
                    .collect(Collectors.toList());
            if (writableDevices.isEmpty()) {
                LOGGER.trace("init() no writable devices, going to return.");
                needToNotify(isNeedToNotify);
                return;
            }

            LOGGER.trace("init() Going to check need to reset devices. Writable devices count: "
                    + writableDevices.size());
            // The |= keeps the flag true once any device needed an init task; addInitDeviceTask
            // returns true only for a device with no status data.
            for (BioSmartDevice device : writableDevices)
                isNeedToNotify |= addInitDeviceTask(device);

            List<Employee> allStaff = mEmployeeProvider.getAllStaff();
            // The id set is used below to find employees still recorded on a device but no longer
            // among the staff.
            Set<Integer> allStaffIDs = allStaff.stream()
                    .map(Employee::getID)
                    .collect(Collectors.toSet());

            LOGGER.trace("init() going to create device tasks. Writable devices count: "
                    + writableDevices.size() + ", all staff count: " + allStaff.size());
            // With no staff, neither the user tasks nor the leftover-deletion pass below run for
            // any device.
            if (allStaff.isEmpty()) {
                LOGGER.trace("init() going to return since no users.");
                needToNotify(isNeedToNotify);
                return;
            }

            // For each writable device, the holder is created if missing, then the user tasks for
            // all staff are merged in, then delete tasks for recorded employees who are no longer
            // staff, all under one lock.
            synchronized (mDevicesTaskMap) {
                writableDevices.forEach(dev -> {
                    BioDeviceTaskHolder oldHolder = mDevicesTaskMap.computeIfAbsent(dev.getId(), k ->
                            new BioDeviceTaskHolder(dev));
                    BioDeviceTaskHolder newHolder = createTasksForDevice(dev, allStaff);
                    oldHolder.modifyTasks(newHolder);

                    BioDeviceTaskHolder deleteUncompletedTasksHolder = processUncompletedDeleteTasks(dev, allStaffIDs);
                    oldHolder.modifyTasks(deleteUncompletedTasksHolder);
                });
            }

            LOGGER.trace("init() new tasks for devices was created. Device with tasks count now: "
                    + mDevicesTaskMap.size());
            // The flag gathered above is not used here; listeners are notified whenever any device
            // has a holder.
            needToNotify(!mDevicesTaskMap.isEmpty());
        });
    }

    /**
     * Returns the live holder, not a copy; null means no task was ever created for the device or
     * it was removed in onDevicesDelete.
     */
    @Nullable
    public BioDeviceTaskHolder getTaskHolder(int devID) {
        synchronized (mDevicesTaskMap) {
            return mDevicesTaskMap.get(devID);
        }
    }

    /**
     * A change of common parameters queues a fresh DeviceInfoTask for every known device.
     */
    @Override
    public void onParametersChanged() {
        LOGGER.debug("onParametersChanged() called. Going to create device info tasks for all devices.");
        mExecutor.execute(() -> {
            List<BioSmartDevice> allDevices = mDeviceProvider.getAllDevices();
            if (allDevices.isEmpty()) {
                LOGGER.trace("onParametersChanged() going to return since no devices to process.");
                return;
            }
            needToNotify(addDeviceInfoTasksForDevices(allDevices));
        });
    }

    /**
     * The empty check runs before anything is queued; listeners are notified only if at least one
     * of the ids actually had a holder.
     */
    @Override
    public void onDevicesDelete(@NotNull Set<Integer> removedIDs) {
        LOGGER.debug(String.format("onDevicesDelete() called. Devices ID set: %1$s. " +
                "Going to cancel the devices tasks.", removedIDs.toString()));
        if (removedIDs.isEmpty()) {
            LOGGER.trace("onDevicesDelete() Going to return since no data.");
            return;
        }

        mExecutor.execute(() -> {
            boolean isRemoved = false;
            synchronized (mDevicesTaskMap) {
                for (Integer deviceID : removedIDs) {
                    // remove() is evaluated before the flag, so every id is removed even after
                    // isRemoved is already true; with the operands swapped, short-circuiting would
                    // skip the remaining removals.
                    isRemoved = mDevicesTaskMap.remove(deviceID) != null || isRemoved;
                }
            }
            if (!isRemoved) {
                LOGGER.trace("onDevicesDelete() no removed tasks, going to return.");
                return;
            }
            LOGGER.trace("onDevicesDelete() old tasks removed. Device with tasks count now: " + mDevicesTaskMap.size());
            notifyTasksChanged();
        });
    }

    /**
     * Changed devices get info tasks, init tasks when writable and without status data, and user
     * tasks for all staff recomputed on the writable ones, all merged into the live holders.
     */
    @Override
    public void onDevicesUpdate(@NotNull List<BioSmartDevice> devices) {
        LOGGER.debug("onDevicesUpdate() called. newDevices count: " + devices.size());
        if (devices.isEmpty()) {
            LOGGER.trace("onDevicesUpdate() Going to return since no data.");
            return;
        }

        mExecutor.execute(() -> {
            LOGGER.trace("onDevicesUpdate() going to add device info tasks.");
            boolean isNeedToNotify = addDeviceInfoTasksForDevices(devices);

            LOGGER.trace("onDevicesUpdate() Going to check need to reset devices.");
            for (BioSmartDevice device : devices)
                isNeedToNotify |= addInitDeviceTask(device);

            LOGGER.trace("onDevicesUpdate() Going to create new task map for updated devices.");
            List<Employee> allStaff = mEmployeeProvider.getAllStaff();
            // Staff is read once and shared by every device; only writable devices enter the new
            // map, so updateHolders sees just those.
            Map<Integer, BioDeviceTaskHolder> newDevicesTaskMap = devices.stream()
                    .filter(this::checkDeviceWritable)
                    .collect(StreamUtils.toHashMap(BioSmartDevice::getId,
                            device -> createTasksForDevice(device, allStaff)));

            LOGGER.trace("onDevicesUpdate() Devices with new tasks count: " + newDevicesTaskMap.size());
            isNeedToNotify |= updateHolders(newDevicesTaskMap);
            needToNotify(isNeedToNotify);
        });
    }

    /**
     * No empty check here; onEmployeeUpdates returns early on an empty list.
     */
    @Override
    public void onStaffUpdate(@NotNull List<Employee> staff) {
        LOGGER.debug("onStaffUpdate() called. staff count: " + staff.size());
        mExecutor.execute(() -> onEmployeeUpdates(staff));
    }

    /**
     * Only devices that already have a holder are visited. For each one, the status rows of the
     * deleted employees on that device become delete tasks, and listeners are notified even if no
     * row was found.
     */
    @Override
    public void onStaffDelete(@NotNull Set<Integer> deletedIDs) {
        LOGGER.debug("onStaffDelete() called. Going to create delete tasks. " +
                "Deleted staff id set: " + deletedIDs.toString());
        if (deletedIDs.isEmpty()) {
            LOGGER.trace("onStaffDelete() Going to return since no data.");
            return;
        }

        mExecutor.execute(() -> {
            LOGGER.trace("onStaffDelete() going to delete an old employees tasks also add delete task.");
            synchronized (mDevicesTaskMap) {
                mDevicesTaskMap.forEach((devID, taskHolder) -> {
                    List<BioDeviceStatus> statusList = mStatusProvider.getByStaffOnDevice(devID, deletedIDs);
                    taskHolder.addDeleteUserTasks(statusList);
                });
            }
            notifyTasksChanged();
        });
    }

    /**
     * Templates are mapped to their owners' ids, and those employees' tasks are recomputed on all
     * writable devices.
     */
    @Override
    public void onTemplatesInsert(@NotNull List<BioTemplate> newTemplates) {
        LOGGER.debug("onTemplatesInsert() called.");
        if (newTemplates.isEmpty()) {
            LOGGER.trace("onTemplatesInsert() Going to return since no data.");
            return;
        }

        mExecutor.execute(() -> {
            Set<Integer> staffIDs = newTemplates.stream().map(BioTemplate::getUserId).collect(Collectors.toSet());
            LOGGER.trace("onTemplatesInsert() Going to create tasks for affected employees. " +
                    "Staff id set: " + staffIDs.toString());
            onEmployeeUpdates(staffIDs);
        });
    }

    /**
     * The given ids are only checked for emptiness; every employee's tasks are then recomputed,
     * because the job does not look up which employees the removed templates belonged to.
     */
    @Override
    public void onTemplatesDelete(@NotNull Set<Integer> deletedIDs) {
        LOGGER.debug("onTemplatesDelete() called.");
        if (deletedIDs.isEmpty()) {
            LOGGER.trace("onTemplatesDelete() Going to return since no data.");
            return;
        }
        mExecutor.execute(() -> {
            List<Employee> allStaff = mEmployeeProvider.getAllStaff();
            LOGGER.trace("onTemplatesDelete() Going to calculate tasks for all staff. " +
                    "Staff count: " + allStaff.size());
            onEmployeeUpdates(allStaff);
        });
    }


    /**
     * Returns true for any non-empty input, since each device receives a new DeviceInfoTask,
     * creating its holder if needed.
     */
    private boolean addDeviceInfoTasksForDevices(@NotNull Collection<BioSmartDevice> devices) {
        LOGGER.debug("addDeviceInfoTasksForAllDevices() called. Devices count: " + devices.size());
        if (devices.isEmpty()) {
            LOGGER.trace("addDeviceInfoTasksForDevices() going to return since no data.");
            return false;
        }
        synchronized (mDevicesTaskMap) {
            devices.forEach(device -> {
                BioDeviceTaskHolder holder = mDevicesTaskMap.computeIfAbsent(device.getId(),
                        k -> new BioDeviceTaskHolder(device));
                holder.addDeviceTask(new DeviceInfoTask(device));
            });
        }
        return true;
    }

    /**
     * Loads the employees for the ids and delegates to the list overload; ids that the provider
     * does not return are dropped there.
     */
    private void onEmployeeUpdates(@NotNull Set<Integer> staffIDs) {
        LOGGER.debug("onEmployeeUpdates(Set<Integer> ..) called. " +
                "staff id set: " + staffIDs.toString());
        if (staffIDs.isEmpty()) {
            LOGGER.trace("onEmployeeUpdates(Set<Integer> ..) Going to return since no data.");
            return;
        }

        List<Employee> employeeList = mEmployeeProvider.getStaffByID(staffIDs);
        onEmployeeUpdates(employeeList);
    }

    /**
     * First queues init tasks for writable devices with no status data, discarding the result. The
     * notification therefore depends only on whether any employee produced a non-empty task set.
     */
    private void onEmployeeUpdates(@NotNull List<Employee> staff) {
        LOGGER.debug("onEmployeeUpdates(List<Employee> ..) called. staff count: " + staff.size());
        if (staff.isEmpty()) {
            LOGGER.trace("onEmployeeUpdates(List<Employee> ..) Going to return since no data.");
            return;
        }

        Map<Integer, BioDeviceTaskHolder> newDeviceHolderMap = new HashMap<>();
        List<BioSmartDevice> allDevices = mDeviceProvider.getAllDevices();

        allDevices.forEach(this::addInitDeviceTask);

        staff.forEach(emp -> {
            // Result maps each writable device's id to this employee's task set for it, which may
            // be empty.
            Map<Integer, Set<UserOnDeviceTask>> empTasksByDevice = createTasksForEmployee(emp, allDevices);
            empTasksByDevice.forEach((devId, taskSet) -> {
                LOGGER.trace("onEmployeeUpdates() employee task list size: " + taskSet.size()
                        + ". Device ID: " + devId + ", emp ID: " + emp.getID());

                // Empty sets are skipped so unchanged devices get no new holder; the device is
                // taken from any task because all tasks in one set were built for the same device.
                if (taskSet.isEmpty()) return;
                BioSmartDevice device = taskSet.stream().findAny().get().getDevice();
                BioDeviceTaskHolder holder = newDeviceHolderMap.computeIfAbsent(devId,
                        k -> new BioDeviceTaskHolder(device));

                holder.addUserTasks(emp.getID(), taskSet);
            });
        });

        LOGGER.trace("onEmployeeUpdates() Devices with new tasks count: " + newDeviceHolderMap.size());
        // The freshly built holders are merged into the live ones under the map lock.
        boolean isNeedToNotify = updateHolders(newDeviceHolderMap);
        LOGGER.trace("onEmployeeUpdates() staff processed. Device with tasks count now: "
                + mDevicesTaskMap.size());
        needToNotify(isNeedToNotify);
    }

    /**
     * Creates a missing holder from the new holder's device, then merges with modifyTasks. Returns
     * true for any non-empty input, even if the merge changes nothing.
     */
    private boolean updateHolders(@NotNull Map<Integer, BioDeviceTaskHolder> newDeviceHolderMap) {
        LOGGER.debug("updateHolders() called. New device holder map size: " + newDeviceHolderMap.size());
        if (newDeviceHolderMap.isEmpty()) {
            LOGGER.trace("updateHolders() going to return false since input map is empty.");
            return false;
        }

        synchronized (mDevicesTaskMap) {
            newDeviceHolderMap.forEach((devID, newHolder) -> {
                BioDeviceTaskHolder oldHolder = mDevicesTaskMap.computeIfAbsent(devID,
                        k -> new BioDeviceTaskHolder(newHolder.getDevice()));
                oldHolder.modifyTasks(newHolder);
            });
        }
        return true;
    }

    /**
     * Returns true only when the device is writable and the status provider reports no status data
     * for it; in that case an InitDeviceTask is queued into its holder.
     */
    private boolean addInitDeviceTask(@NotNull BioSmartDevice device) {
        int devID = device.getId();
        LOGGER.debug("addInitDeviceTask() called. Device ID: " + devID);
        if (!checkDeviceWritable(device)) {
            LOGGER.trace("addInitDeviceTask() device not writable, going to return.");
            return false;
        }

        boolean needToInit = mStatusProvider.isNoStatusDataForDevice(devID);
        if (needToInit) {
            LOGGER.info(String.format("addInitDeviceTask() Device %1$d has no status data, going to add initialize task.", devID));
            synchronized (mDevicesTaskMap) {
                BioDeviceTaskHolder holder = mDevicesTaskMap.computeIfAbsent(devID,
                        k -> new BioDeviceTaskHolder(device));
                holder.addDeviceTask(new InitDeviceTask(device));
            }
        }
        return needToInit;
    }

    /**
     * Looks the device up by address on the executor thread. An unknown address gets an immediate
     * enroll reply with DEVICE_NOT_FOUND through the gate connection, keyed by trID. Otherwise an
     * EnrollTask carrying trID is queued and listeners are notified.
     */
    public void createEnrollTask(int trID, @NotNull String ip, int port) {
        LOGGER.debug("createEnrollTask() called. trID=" + trID + ", ip=" + ip + ", port=" + port);
        mExecutor.execute(() -> {
            BioSmartDevice bioDevice = mDeviceProvider.getBioDevice(ip, port);
            if (bioDevice == null) {
                LOGGER.warn("createEnrollTask() device unknown. Send fail reply. trID=" + trID + ", ip=" + ip + ", port=" + port);
                OutPacket gatePkt = GatePacketBuilder.getEnrollReply(trID, null,
                        EnrollCodes.DEVICE_NOT_FOUND);
                GateConnectionController.get().send(gatePkt);
                return;
            }
            synchronized (mDevicesTaskMap) {
                LOGGER.trace("createEnrollTask");
                final BioDeviceTaskHolder holder = mDevicesTaskMap.computeIfAbsent(bioDevice.getId(),
                        k -> new BioDeviceTaskHolder(bioDevice));
                holder.addDeviceTask(new EnrollTask(bioDevice, trID));
                notifyTasksChanged();
            }
        });
    }

    /**
     * init() only queues another job, which runs after this one finishes. By then all status data
     * is gone, so every writable device gets an init task, and every employee with access and a
     * key gets an add task.
     */
    public void resetAllDevices() {
        LOGGER.debug("resetAllDevices() called. Going to delete all status data, then recreate devices tasks.");
        mExecutor.execute(() -> {
            mStatusProvider.deleteAll();
            init();
        });
    }

    /**
     * Only this device's status rows are deleted, but init() then recomputes tasks for every
     * device; the others are unaffected if their status still matches.
     */
    public void resetDevice(@NotNull String deviceIP, int devicePort) {
        LOGGER.debug("resetDevice() called. Going to try to reset device " + deviceIP + ":" + devicePort);
        mExecutor.execute(() -> {
            BioSmartDevice device = mDeviceProvider.getBioDevice(deviceIP, devicePort);
            if (device == null) {
                LOGGER.warn("resetDevice() device not found. Address: " + deviceIP + ":" + devicePort);
                return;
            }
            LOGGER.trace("resetDevice() going to delete device status data. Device ID: " + device.getId());
            mStatusProvider.deleteDevicesStatusData(Collections.singleton(device.getId()));
            init();
        });
    }

    // ---------- Create tasks ---------- //

    private BioDeviceTaskHolder createTasksForDevice(@NotNull BioSmartDevice device, @NotNull List<Employee> allStaff) {
        // Builds a detached holder holding this device's task set for each employee in the list;
        // callers merge it into the live map themselves.
        LOGGER.debug("createTasksForDevice() called. Device ID: " + device.getId());
        BioDeviceTaskHolder deviceTasks = new BioDeviceTaskHolder(device);
        if (allStaff.isEmpty()) {
            LOGGER.trace("createTasksForDevice() staff list is empty, going to return empty task holder.");
            return deviceTasks;
        }

        // Every employee is added, even with an empty task set; how empty sets are handled is left
        // to BioDeviceTaskHolder.
        allStaff.forEach(emp -> deviceTasks.addUserTasks(emp.getID(), getTasksForEmployeeOnDevice(device, emp)));
        return deviceTasks;
    }

    /**
     * Writable means the model is known and the network mode is NETWORK; both conditions are
     * required.
     */
    private boolean checkDeviceWritable(@NotNull BioSmartDevice device) {
        final boolean result = device.getModel() != null && device.getNetworkMode() == BioDeviceNetworkMode.NETWORK;
        LOGGER.debug("checkDeviceWritable() called. Device ID: " + device.getId() + ", result: " + result);
        return result;
    }

    /**
     * Returns a map keyed by device id with this employee's task set for every writable device in
     * the list; sets may be empty.
     */
    private Map<Integer, Set<UserOnDeviceTask>> createTasksForEmployee(@NotNull Employee employee,
                                                                       @NotNull List<BioSmartDevice> devices) {
        LOGGER.debug("createTasksForEmployee() called. Employee ID: " + employee.getID()
                + ", devices count: " + devices.size());

        if (devices.isEmpty()) {
            LOGGER.trace("createTasksForEmployee() no devices, going to return empty task map.");
            return new HashMap<>();
        }
        // Callers pass the full device list, so only the writable devices are kept here.
        return devices.stream().filter(this::checkDeviceWritable)
                .collect(StreamUtils.toHashMap(BioSmartDevice::getId, dev -> getTasksForEmployeeOnDevice(dev, employee)));
    }

    /**
     * Returns a set that holds at most one task: either a delete or an add. Status row missing and
     * no access means nothing to do; row present and no access means delete. With access: no key
     * and no row means nothing; no key with a row means delete. Otherwise an add task is made when
     * the employee is new, the key changed, the templates changed or the name changed.
     */
    @NotNull
    private Set<UserOnDeviceTask> getTasksForEmployeeOnDevice(@NotNull BioSmartDevice device, @NotNull Employee employee) {
        final int empID = employee.getID();
        final int devID = device.getId();
        LOGGER.debug("getTaskForEmployeeOnDevice() called. empID=" + empID + ", devID=" + devID);

        Set<UserOnDeviceTask> taskList = new HashSet<>();

        BioDeviceModel deviceModel = device.getModel();
        // A null type means the model is not detected yet; no task is made until it is.
        BioDeviceType deviceType = BioDeviceType.fromModel(deviceModel);
        if (deviceType == null) {
            LOGGER.trace(String.format("getTaskForEmployeeOnDevice() skip employee %1$d on device %2$d " +
                    "since the device model not detected yet. Going to return empty task set.", empID, devID));
            return taskList;
        }

        BioDeviceNetworkMode networkMode = device.getNetworkMode();
        // The same network-mode rule as checkDeviceWritable, repeated here because this method is
        // also reached through createTasksForDevice.
        if (networkMode != BioDeviceNetworkMode.NETWORK) {
            LOGGER.trace(String.format("getTaskForEmployeeOnDevice() skip employee %1$d on device %2$d " +
                    "since the device network mode %3$s. Going to return empty task set.", empID, devID, networkMode.name()));
            return taskList;
        }

        BioDeviceStatus status = mStatusProvider.getByDeviceAndEmp(devID, empID);
        // Access exists when any entry in the employee's access list has the same access-point id
        // as the device.
        boolean isEmpHasAccess = employee.getAccessList().stream().anyMatch(a -> a.getApID() == device.getApID());

        if (status == null && !isEmpHasAccess) {
            LOGGER.trace(String.format("getTasksForEmployeeOnDevice() user=%1$d NOT exist on device=%2$d and has " +
                    "no access, going to return empty task set..", empID, devID));
            return taskList;
        }

        if (status != null && !isEmpHasAccess) {
            LOGGER.trace(String.format("getTasksForEmployeeOnDevice() user=%1$d exist on device=%2$d, " +
                            "but has no access now, going to return delete only task.", empID, devID));
            taskList.add(new UserDeleteTask(device, empID, status.getEmpIDOnDevice()));
            return taskList;
        }

        // The employee must have a key suitable for the device before an add task can be built;
        // the two null-key cases are handled below.
        CodeKey empKey = Utils.getBioSuitableKey(employee);

        if (status == null && empKey == null) {
            LOGGER.warn(String.format("getTaskForEmployeeOnDevice() employee %1$d NOT exist on device %2$d, " +
                    "but the employee has no W26 or W34 key. Going to return empty task set.", empID, devID));
            return taskList;
        }

        if (status != null && empKey == null) {
            LOGGER.trace(String.format("getTaskForEmployeeOnDevice() employee %1$d exist on device %2$d, but " +
                    "the employee has no W26 or W34 key now. Going to return delete only task.", empID, devID));
            taskList.add(new UserDeleteTask(device, empID, status.getEmpIDOnDevice()));
            return taskList;
        }

        UserAddTask addTask = null;

        byte[] empIDOnDevice;
        // For every model except BIOSMART_4, the device-side id is the employee id as four bytes,
        // least significant first: for example, id 258 (0x0102) gives {0x02, 0x01, 0x00, 0x00}.
        // For BIOSMART_4 it is derived from the key through Utils.getBSKey.
        if (deviceModel != BioDeviceModel.BIOSMART_4) {
            empIDOnDevice = new byte[4];
            empIDOnDevice[0] = (byte) (empID & 0xFF);
            empIDOnDevice[1] = (byte) ((empID >> 8) & 0xFF);
            empIDOnDevice[2] = (byte) ((empID >> 16) & 0xFF);
            empIDOnDevice[3] = (byte) ((empID >> 24) & 0xFF);
        } else {
            empIDOnDevice = Utils.getBSKey(empKey);
        }

        // An add is needed when the employee has no record on the device or the recorded key id
        // differs from the current key's id; empKey is non-null by this point.
        if (status == null || status.getKeyID() != empKey.getId()) {
            LOGGER.trace(String.format("getTaskForEmployeeOnDevice() Create add user task since employee %1$d exist on device %2$d ?= %3$s; " +
                    "oldKeyID=%4$s, newKeyID=%5$d.", empID, devID, status != null,
                    (status == null) ? "none" : status.getKeyID(), empKey.getId()));
            addTask = new UserAddTask(device, empID, empIDOnDevice);
        }

        // Only templates matching the device's type are fetched, so the comparison below is per
        // device type.
        BioTemplate[] templates = mTemplateProvider.getEmployeeTemplates(empID, deviceType);

        Set<Integer> currentTemplatesID = Arrays.stream(templates).map(BioTemplate::getId).collect(Collectors.toSet());
        Set<Integer> statusTemplatesID = status != null ? status.getBioTemplatesID() : Collections.emptySet();

        // Compares the fetched template ids with those recorded on the device. For example,
        // recorded {5, 7} against current {5} differ, so an add task is made carrying only
        // template 5.
        if (!currentTemplatesID.equals(statusTemplatesID) && addTask == null) {
            LOGGER.trace(String.format("getTaskForEmployeeOnDevice() Create add user task since templates ID sets is different: " +
                            "old ID set=%1$s, current ID set=%2$s",
                    statusTemplatesID.toString(), currentTemplatesID.toString()));

            addTask = new UserAddTask(device, empID, empIDOnDevice);
        }

        // Name changes are detected by comparing the name's hashCode with the stored hash; this
        // replaces any add task made above with an equivalent new one.
        if (status != null && employee.getName().hashCode() != status.getNameHash()) {
            LOGGER.trace("getTaskForEmployeeOnDevice() Create add user task since employee name changed.");
            addTask = new UserAddTask(device, empID, empIDOnDevice);
        }

        // Whichever condition created the add task, it is filled with the current name, key and
        // device-type templates, so one add rewrites the employee's full data on the device.
        if (addTask != null) {
            addTask.setName(employee.getName());
            addTask.setCodeKey(empKey);
            addTask.setTemplates(templates);
            taskList.add(addTask);
            LOGGER.trace(String.format("getTasksForEmployeeOnDevice() Going to return add task for employee %1$d on device %2$d ", empID, devID));
        } else {
            LOGGER.trace(String.format("getTasksForEmployeeOnDevice() employee %1$d data on device %2$d are actual. Going to return empty task list.", empID, devID));
        }
        return taskList;
    }

    /**
     * Finds employees that have status rows on the device but whose ids are not in the staff id
     * set, and returns a detached holder with delete tasks for them.
     */
    @NotNull
    private BioDeviceTaskHolder processUncompletedDeleteTasks(@NotNull BioSmartDevice device,
                                                              @NotNull Set<Integer> allStaffIDs) {
        int devID = device.getId();
        LOGGER.debug("processUncompletedDeleteTasks() called. Device ID: " + devID
                + ", staff id count: " + allStaffIDs.size());

        BioDeviceTaskHolder holder = new BioDeviceTaskHolder(device);
        if (allStaffIDs.isEmpty()) {
            LOGGER.trace("processUncompletedDeleteTasks() going to return empty holder since no staff to process. Device ID: "
                    + devID);
            return holder;
        }

        // Keyed by employee id, so the status of each recorded employee can be picked out once the
        // ids to delete are known.
        Map<Integer, BioDeviceStatus> allStaffOnDeviceMap = mStatusProvider.getByDevice(devID)
                .stream().collect(StreamUtils.toHashMap(BioDeviceStatus::getEmpID, Function.identity()));
        if (allStaffOnDeviceMap.isEmpty()) {
            LOGGER.trace("processUncompletedDeleteTasks() going to return empty holder since no users on device. Device ID: "
                    + devID);
            return holder;
        }

        Set<Integer> staffOnDeviceIDs = allStaffOnDeviceMap.keySet();

        // The device's recorded ids are passed first and all staff ids second; the ids returned
        // are treated as employees to remove from this device.
        Set<Integer> staffToDeleteIDs = Utils.getAsymmetricSetDifference(staffOnDeviceIDs, allStaffIDs);

        if (staffToDeleteIDs.isEmpty()) {
            LOGGER.trace("processUncompletedDeleteTasks() going to return empty holder since nothing to delete. Device ID: "
                    + devID);
            return holder;
        }

        LOGGER.trace("processUncompletedDeleteTasks() found " + staffToDeleteIDs.size()
                + " employees which to delete on device " + devID);
        // The full status rows are passed on, not just ids, so each delete task can use what is
        // recorded for that employee on the device.
        List<BioDeviceStatus> statusToDeletion = allStaffOnDeviceMap.entrySet().stream()
                .filter(e -> staffToDeleteIDs.contains(e.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());

        holder.addDeleteUserTasks(statusToDeletion);

        return holder;
    }

}
