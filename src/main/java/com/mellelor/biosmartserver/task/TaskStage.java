/*
 * Stages a task can be in, from created through sent and in process to success, cancelled or
 * failed.
 */
package com.mellelor.biosmartserver.task;

public enum TaskStage {
	CREATED,
	SENT,
	IN_PROCESS,
	SUCCESS,
	CANCELLED,
	FAILED
}
