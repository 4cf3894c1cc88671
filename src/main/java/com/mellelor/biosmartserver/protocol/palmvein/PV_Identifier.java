/*
 * Declares native palm-vein SDK calls for setup, teardown, one-to-many template identification,
 * template size and matching level, plus a public wrapper that sets the level from the enum.
 */
package com.mellelor.biosmartserver.protocol.palmvein;

import com.mellelor.biosmartserver.db.local.entity.BioTemplate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PV_Identifier {
	private static final Logger LOGGER = LogManager.getLogger();

	public static native void pv_init_sdk();

	public static native void pv_uninit_sdk();

	public static native int pv_identify(BioTemplate template, BioTemplate[] templates);

	private static native int setMatchingLevel(int level);

	public static native int getTemplateSize();

	/**
	 * Sends the enum's number to the native overload; the native status is only logged at trace
	 * level, not returned.
	 */
	public static void setMatchingLevel(@NotNull PV_MatchingLevel pvMatchingLevel){
		LOGGER.debug("setMatchingLevel() called. Level: " + pvMatchingLevel.name() + ", order: " + pvMatchingLevel.value());
		int result = setMatchingLevel(pvMatchingLevel.value());
		LOGGER.trace("setMatchingLevel() result: " + result);
	}


}
