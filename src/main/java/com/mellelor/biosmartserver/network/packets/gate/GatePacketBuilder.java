/*
 * Assembles outgoing gate packets. The login request gets a fresh transaction id from a shared
 * counter. The enroll and identify replies instead reuse the transaction id of the inbound
 * request, so the peer can pair each reply with what it asked.
 */
package com.mellelor.biosmartserver.network.packets.gate;

import com.mellelor.biosmartserver.common.Crypto;
import com.mellelor.biosmartserver.protocol.EnrollCodes;
import com.mellelor.biosmartserver.protocol.gate.GateCodes;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GatePacketBuilder {
	private final static String SERVICE_UUID = "025520e1-4ec1-47fc-bfb3-81762e375d82";
	/**
	 * Shared counter starting at 0. getTrid is synchronized, so concurrent callers each receive a
	 * distinct value.
	 */
	private static int sTrid = 0;
	private static synchronized int getTrid() {
		return sTrid++;
	}
	public static Request getLoginRequest() {
		// The capacity of 20 is only an initial hint. The buffer grows as the identifier string
		// and the hash are written.
		ByteBuf data = Unpooled.buffer(20);
		data.writeInt(0x00000009); //VERSION
		data.writeCharSequence(SERVICE_UUID, StandardCharsets.UTF_8); //INSTANCE UID
		// A single zero byte follows the identifier string, separating it from the password hash.
		data.writeByte(0);
		data.writeBytes(Crypto.getPasswordHash()); //PASSWORD
		Request request = new Request(GateCodes.REQUEST_LOGIN.value(), data);
		request.setTrid(getTrid());
		return request;
	}
	public static OutPacket getEnrollReply(int trid, @Nullable ByteBuf data, EnrollCodes errorCode) {
		// With no payload given, the body is the single byte of errorCode; for example,
		// DEVICE_BUSY gives 0x02.
		ByteBuf pktData = data != null ? data : Unpooled.copiedBuffer(new byte[] {(byte) errorCode.getValue()});
		OutPacket outPacket = new OutPacket(OutPacket.TYPE_RESPONSE, GateCodes.RESPONSE_ENROLL_TEMPLATE.value(), pktData);
		outPacket.setTrid(trid);
		return outPacket;
	}
	public static OutPacket getIdentifyTemplateReply(@NotNull InPacket inPacket, @Nullable Integer empID) {
		ByteBuf data = Unpooled.buffer(8);
		// The status word is 0 only for a positive id. A null, zero or negative id gives 1.
		data.writeInt(empID != null && empID > 0 ? 0 : 1);
		// The id follows the status whenever it is non-null, even when it is not positive. So a
		// reply for id 0 carries status 1 and then 0.
		if(empID != null)
			data.writeInt(empID);
		OutPacket outPacket = new OutPacket(OutPacket.TYPE_RESPONSE, GateCodes.RESPONSE_IDENTIFY_TEMPLATE.value(), data);
		outPacket.setTrid(inPacket.getTrid());
		return outPacket;
	}
}
