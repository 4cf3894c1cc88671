/*
 * Gives each gate protocol message, whether request, response or asynchronous update, the integer
 * code that value() returns.
 */
package com.mellelor.biosmartserver.protocol.gate;

public enum GateCodes {
	REQUEST_LOGIN(0x6b),
	RESPONSE_LOGIN(0x6c),
	ASYNC_BS_UPDATE(0xba),
	REQUEST_ENROLL_TEMPLATE(0xbb),
	RESPONSE_ENROLL_TEMPLATE(0xbc),
	REQUEST_IDENTIFY_TEMPLATE(0xd7),
	RESPONSE_IDENTIFY_TEMPLATE(0xd8),
	ASYNC_BS_REWRITE(0xdc);

	private final int value;

	GateCodes(int value){
		this.value = value;
	}

	public int value(){
		return value;
	}
}
