/*
 * Lists palm-vein matching levels numbered 0 for HIGHEST through 5 for LOWEST_2; fromInt returns
 * the level with a given number, or null for any number outside 0 to 5.
 */
package com.mellelor.biosmartserver.protocol.palmvein;

import org.jetbrains.annotations.Nullable;

public enum PV_MatchingLevel {
	HIGHEST(0),
	HIGH(1),
	NORMAL(2),
	LOW(3),
	LOWEST(4),
	LOWEST_2(5);

	private final int value;

	PV_MatchingLevel(int value){
		this.value = value;
	}

	public int value(){
		return value;
	}

	@Nullable
	public static PV_MatchingLevel fromInt(int value){
		for(PV_MatchingLevel matchingLevel : PV_MatchingLevel.values()){
			if(matchingLevel.value == value){
				return matchingLevel;
			}
		}
		return null;
	}
}
