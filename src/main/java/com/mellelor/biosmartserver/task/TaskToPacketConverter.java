/*
 * Builds the device request packet for a task. Device tasks map by class to a fixed request, while
 * user tasks yield delete, add-user and add-template packets built from the task's employee ID on
 * the device, key, name and templates; the two that need the device model return null while the
 * model is unknown.
 */
package com.mellelor.biosmartserver.task;

import com.mellelor.biosmartserver.common.Utils;
import com.mellelor.biosmartserver.db.local.entity.BioTemplate;
import com.mellelor.biosmartserver.network.packets.biosmart.BSCommonPacket;
import com.mellelor.biosmartserver.network.packets.biosmart.BioSmartPacketBuilder;
import com.mellelor.biosmartserver.protocol.BioDeviceModel;
import com.mellelor.biosmartserver.task.device.DeviceInfoTask;
import com.mellelor.biosmartserver.task.device.DeviceTask;
import com.mellelor.biosmartserver.task.device.EnrollTask;
import com.mellelor.biosmartserver.task.device.InitDeviceTask;
import com.mellelor.biosmartserver.task.device.NetworkConfigDeviceTask;
import com.mellelor.biosmartserver.task.device.SystemConfigDeviceTask;
import com.mellelor.biosmartserver.task.user.UserAddTask;
import com.mellelor.biosmartserver.task.user.UserOnDeviceTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TaskToPacketConverter {
	private static final Logger LOGGER = LogManager.getLogger();

	@Nullable
	public static <T extends DeviceTask> BSCommonPacket getByDeviceTask(@NotNull T task) {
		if (task instanceof InitDeviceTask) {
			return BioSmartPacketBuilder.getInitializeDeviceRequest();
		} else if (task instanceof DeviceInfoTask) {
			return BioSmartPacketBuilder.getPVDeviceInfo();
		} else if (task instanceof SystemConfigDeviceTask) {
			return BioSmartPacketBuilder.getSystemParameterRequest();
		} else if (task instanceof NetworkConfigDeviceTask) {
			return BioSmartPacketBuilder.getNetworkParametersRequest();
		} else if (task instanceof EnrollTask){
			return BioSmartPacketBuilder.getEnrollRequest();
		}

		return null;
	}

	public static BSCommonPacket getDeletePacket(@NotNull UserOnDeviceTask task){
		// Needs only the employee's ID on the device, not the model or templates.
		return BioSmartPacketBuilder.getDeleteUserRequest(task.getEmpIDOnDevice());
	}

	@Nullable
	public static BSCommonPacket getAddUserPacket(@NotNull UserAddTask task){
		BioDeviceModel model = task.getDevice().getModel();
		if(model == null){
			LOGGER.warn("getAddUserPacket() device model is NULL, going to return no packet.");
			return null;
		}else {
			// Sends the key after Utils.getBSKey converts it, plus the count of templates the task
			// holds.
			return BioSmartPacketBuilder.getAddUserRequest(model, task.getEmpIDOnDevice(), Utils.getBSKey(task.getCodeKey()), task.getName(), task.getTemplates().length);
		}
	}

	@Nullable
	public static BSCommonPacket getNextAddTemplatePacket(@NotNull UserAddTask task){
		BioDeviceModel model = task.getDevice().getModel();
		if(model == null){
			LOGGER.warn("getNextAddTemplatePacket() device model is NULL, going to return no packet.");
			return null;
		}
		BioTemplate nextTemplate = task.getNextTemplate();
		if(nextTemplate == null){
			return null;
		}else {
			return BioSmartPacketBuilder.getAddTemplateRequest(model, task.getEmpIDOnDevice(), nextTemplate);
		}
	}
}
