/*
 * Names palm-vein commands by integer code; fromInt checks each constant in turn and returns the
 * one whose code matches, or null for a code no constant has.
 */
package com.mellelor.biosmartserver.protocol.palmvein;

import com.mellelor.biosmartserver.protocol.BSCommonCommand;

import org.jetbrains.annotations.Nullable;

public enum PV_Command {
	ADD_USER_PHOTO(147),
	DEVICE_INFO(195),
	SERVER_IDENTIFICATION(206);

	private final int value;

	PV_Command(int value){
		this.value = value;
	}

	PV_Command(BSCommonCommand command){
		this.value = command.value();
	}

	public int value(){
		return value;
	}

	@Nullable
	public static PV_Command fromInt(int value){
		for (PV_Command command : PV_Command.values()) {
			if(command.value() == value){
				return command;
			}
		}
		return null;
	}
}
