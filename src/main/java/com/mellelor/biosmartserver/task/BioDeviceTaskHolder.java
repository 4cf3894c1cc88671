/*
 * Keeps the pending tasks for one device: device-wide tasks in one set and user tasks in a set per
 * employee ID. Every set is a TaskSet, so it holds at most one task of each class, and a new task
 * replaces the pending one of its class, in the order its comparator gives. The device set is
 * guarded by its own monitor and the employee map by the map's monitor; modifyTasks merges another
 * holder's tasks into this one under those same locks.
 */
package com.mellelor.biosmartserver.task;

import com.mellelor.biosmartserver.db.local.entity.BioDeviceStatus;
import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.task.device.DeviceInfoTask;
import com.mellelor.biosmartserver.task.device.DeviceTask;
import com.mellelor.biosmartserver.task.device.EnrollTask;
import com.mellelor.biosmartserver.task.device.InitDeviceTask;
import com.mellelor.biosmartserver.task.device.NetworkConfigDeviceTask;
import com.mellelor.biosmartserver.task.device.SystemConfigDeviceTask;
import com.mellelor.biosmartserver.task.user.UserAddTask;
import com.mellelor.biosmartserver.task.user.UserDeleteTask;
import com.mellelor.biosmartserver.task.user.UserOnDeviceTask;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BioDeviceTaskHolder {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Orders device tasks as enroll, device info, system config, network config, then init, and
	 * throws for any other task class.
	 */
	private static final DeviceTaskComparator sDeviceTaskComparator = new DeviceTaskComparator();
	private static final UserTasksComparator sUserTaskComparator = new UserTasksComparator();
	private final BioSmartDevice mDevice;
	private final Set<DeviceTask> mDeviceTasks = new TaskSet<>(sDeviceTaskComparator);
	/**
	 * Employee ID to that employee's user tasks, with deletes before adds; every read and write
	 * here holds the map's monitor.
	 */
	private final Map<Integer, Set<UserOnDeviceTask>> mUsersTasksMap = new HashMap<>();

	public BioDeviceTaskHolder(@NotNull BioSmartDevice device) {
		mDevice = device;
	}

	public void addUserTasks(int empID, @NotNull Set<UserOnDeviceTask> newUserTasks) {
		LOGGER.debug("addUserTasks() called. Device ID: " + getDeviceID() + ", empID: " + empID + ", tasks count: " + newUserTasks.size());
		// Returning before computeIfAbsent keeps an empty set from being stored for the employee.
		if (newUserTasks.isEmpty()) {
			LOGGER.trace("addUserTasks() going to return since no data.");
			return;
		}

		synchronized (mUsersTasksMap) {
			// For an employee with pending tasks, each new task replaces the pending task of the
			// same class.
			Set<UserOnDeviceTask> userTasks = mUsersTasksMap.computeIfAbsent(empID, k -> new TaskSet<>(sUserTaskComparator));
			userTasks.addAll(newUserTasks);
		}
	}

	public void addDeviceTask(@NotNull DeviceTask deviceTask) {
		LOGGER.debug("addDeviceTask() called. Task info: "+ deviceTask.toString());
		synchronized (mDeviceTasks) {
			mDeviceTasks.add(deviceTask);
		}
	}

	public boolean removeDeviceTask(@NotNull DeviceTask task) {
		LOGGER.debug("removeDeviceTask() called. Task info: "+ task.toString());
		synchronized (mDeviceTasks) {
			// TreeSet.remove matches by comparator, which compares only task class, so this takes
			// out the pending task of the given task's class whichever instance it is, and returns
			// false when none of that class is pending.
			return mDeviceTasks.remove(task);
		}
	}

	public boolean removeUserTask(@NotNull UserOnDeviceTask task) {
		LOGGER.debug("removeUserTask() called. Task info: "+ task.toString());
		synchronized (mUsersTasksMap) {
			int empID = task.getEmpID();
			Set<UserOnDeviceTask> userTasks = mUsersTasksMap.get(empID);

			if (userTasks == null) {
				return false;
			}

			// Only this very task: the set's comparator matches any task of its class, so remove()
			// would take a newer task that replaced it while it ran.
			boolean result = userTasks.removeIf(t -> t == task);

			// Dropping the emptied set limits getUsersID to employees that still have work.
			if (userTasks.isEmpty()) {
				mUsersTasksMap.remove(empID);
			}

			return result;
		}
	}

	/**
	 * Queues a UserDeleteTask per status under its employee ID, replacing a pending delete for
	 * that employee; a pending add stays and sorts after the delete.
	 */
	public void addDeleteUserTasks(@NotNull List<BioDeviceStatus> staffStatusList){
		LOGGER.debug("addDeviceTask() called. Device ID: " + getDeviceID() +", staff status list size: " + staffStatusList.size());
		synchronized (mUsersTasksMap) {
			staffStatusList.forEach(status -> {
				UserDeleteTask deleteTask = new UserDeleteTask(mDevice, status.getEmpID(), status.getEmpIDOnDevice());
				mUsersTasksMap.computeIfAbsent(status.getEmpID(), k -> new TaskSet<>(sUserTaskComparator)).add(deleteTask);
			});
		}

	}

	public void modifyTasks(BioDeviceTaskHolder anotherHolder) {
		LOGGER.debug("modifyTasks() called. Device ID: " + getDeviceID());
		// Nothing is merged when the other holder is null, belongs to a device with another ID, or
		// holds no tasks at all.
		if(anotherHolder == null || getDeviceID() != anotherHolder.getDeviceID() || (anotherHolder.mUsersTasksMap.isEmpty() && anotherHolder.mDeviceTasks.isEmpty())){
			LOGGER.warn( String.format("modifyTasks() going to return since: anotherHolder null=%1$s, holder devices is differ=%2$s, anotherHolder device ID=%3$s anotherHolder no tasks=%4$s",
					Boolean.valueOf(anotherHolder == null).toString(),
					(anotherHolder != null ? Boolean.valueOf(mDevice != anotherHolder.mDevice).toString() : "null"),
					(anotherHolder != null ? anotherHolder.getDeviceID() : "null"),
					(anotherHolder != null ? Boolean.valueOf(anotherHolder.mUsersTasksMap.isEmpty() && anotherHolder.mDeviceTasks.isEmpty()).toString() : "null")
					)
			);
			return;
		}

		synchronized (mDeviceTasks) {
			for (DeviceTask newTask : anotherHolder.mDeviceTasks) {
				DeviceTask oldTask = null;
				// The pending task of the same class is taken out first, so after the merge each
				// class holds the other holder's task.
				for (DeviceTask curTask : mDeviceTasks) {
					if (curTask.getClass() == newTask.getClass()) {
						oldTask = curTask;
						break;
					}
				}

				if (oldTask != null) {
					mDeviceTasks.remove(oldTask);
				}

				mDeviceTasks.add(newTask);
			}
		}

		synchronized (mUsersTasksMap) {
			for (Map.Entry<Integer, Set<UserOnDeviceTask>> entry : anotherHolder.mUsersTasksMap.entrySet()) {
				int empID = entry.getKey();
				Set<UserOnDeviceTask> newUserTasks = entry.getValue();
				Set<UserOnDeviceTask> currentUserTasks = mUsersTasksMap.get(empID);

				// An employee with no pending tasks takes the other holder's set object itself, so
				// both holders then share that set.
				if (currentUserTasks == null || currentUserTasks.isEmpty()) {
					mUsersTasksMap.put(empID, newUserTasks);
				} else {
					for (UserOnDeviceTask newUserTask : newUserTasks) {
						UserOnDeviceTask oldTask = null;
						for (UserOnDeviceTask curTask : currentUserTasks) {
							if (curTask.getClass() == newUserTask.getClass()) {
								oldTask = curTask;
								break;
							}
						}

						if (oldTask != null) {
							currentUserTasks.remove(oldTask);
						}

						currentUserTasks.add(newUserTask);
					}
				}
			}
		}
	}

	@NotNull
	public Set<Integer> getUsersID() {
		synchronized (mUsersTasksMap) {
			// A copy, since callers read it outside the lock while other threads change the map.
			return new HashSet<>(mUsersTasksMap.keySet());
		}
	}

	@NotNull
	public Set<UserOnDeviceTask> getUserTasks(int empID) {
		synchronized (mUsersTasksMap) {
			// Returns the live set, not a copy; an unknown employee gets an empty set stored, so
			// the ID shows in getUsersID until removeUserTask clears the empty entry.
			return mUsersTasksMap.computeIfAbsent(empID, k -> new TaskSet<>(sUserTaskComparator));
		}
	}

	@NotNull
	public Set<DeviceTask> getDeviceTasks() {
		// Returns the live set, which this class only touches while holding its monitor.
		return mDeviceTasks;
	}

	@NotNull
	public BioSmartDevice getDevice() {
		return mDevice;
	}

	public int getDeviceID() {
		return mDevice.getId();
	}

	/**
	 * Ranks tasks by their DeviceTaskOrder ordinal. Two tasks of one class compare as 0, which a
	 * TreeSet treats as the same element; EnrollTask against InitDeviceTask gives 0 - 4 = -4, so
	 * enroll sorts first.
	 */
	private static class DeviceTaskComparator implements Comparator<DeviceTask> {
		enum DeviceTaskOrder{
			ENROLL_TASK,
			DEVICE_INFO_TASK,
			SYSTEM_CONFIG_TASK,
			NETWORK_CONFIG_TASK,
			INIT_TASK;

			@Nullable
			static Integer taskPosition(@NotNull DeviceTask task){
				if(task instanceof EnrollTask){
					return ENROLL_TASK.ordinal();
				}else if(task instanceof DeviceInfoTask){
					return DEVICE_INFO_TASK.ordinal();
				}else if(task instanceof SystemConfigDeviceTask){
					return SYSTEM_CONFIG_TASK.ordinal();
				}else if(task instanceof NetworkConfigDeviceTask){
					return NETWORK_CONFIG_TASK.ordinal();
				}else if(task instanceof InitDeviceTask){
					return INIT_TASK.ordinal();
				}
				return null;
			}
		}

		@Override
		public int compare(DeviceTask t1, DeviceTask t2) {
			Integer pos1 = DeviceTaskOrder.taskPosition(t1);
			Integer pos2 = DeviceTaskOrder.taskPosition(t2);
			if( pos1 != null && pos2 != null) {
				// Ordinals span 0 to 4, so the difference cannot overflow.
				return pos1 - pos2;
			}else {
				String err = "Cannot compare classes: " + t1.getClass().getName() + ", " + t2.getClass().getName();
				LOGGER.error("compare() " + err);
				// A task class with no rank makes add or remove on the set throw, even when the
				// set is empty.
				throw new RuntimeException(err);
			}
		}
	}

	/**
	 * Puts deletes before adds: UserDeleteTask against UserAddTask gives 0 - 1 = -1, and any other
	 * class throws.
	 */
	private static class UserTasksComparator implements Comparator<UserOnDeviceTask> {
		enum UserTaskOrder{
			USER_DELETE_TASK,
			USER_ADD_TASK;

			@Nullable
			static Integer taskPosition(@NotNull DeviceTask task){
				if(task instanceof UserDeleteTask){
					return USER_DELETE_TASK.ordinal();
				}else if(task instanceof UserAddTask){
					return USER_ADD_TASK.ordinal();
				}
				return null;
			}
		}

		@Override
		public int compare(UserOnDeviceTask t1, UserOnDeviceTask t2) {
			Integer pos1 = UserTaskOrder.taskPosition(t1);
			Integer pos2 = UserTaskOrder.taskPosition(t2);

			if( pos1 != null && pos2 != null) {
				return pos1 - pos2;
			}else {
				String err = "Cannot compare classes: " + t1.getClass().getName() + ", " + t2.getClass().getName();
				LOGGER.error("compare() " + err);
				throw new RuntimeException(err);
			}
		}
	}
}
