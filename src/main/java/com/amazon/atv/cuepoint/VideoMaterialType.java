/*
 * Names the kinds of video material, each tied to the exact string that getValue returns and that
 * forValue matches.
 */
package com.amazon.atv.cuepoint;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum VideoMaterialType implements NamedEnum {
	Feature("Feature"),
	Trailer("Trailer"),
	VideoAds("VideoAds")
	;

	private final String strValue;

	private VideoMaterialType(String value) {
		strValue = value;
	}

	/**
	 * Matching is exact and case-sensitive: null throws NullPointerException, and an unknown
	 * string such as "feature" returns null.
	 */
	public static VideoMaterialType forValue(String value) {
		Preconditions.checkNotNull(value);
		for (VideoMaterialType e : VideoMaterialType.values()) {
			if (e.strValue.equals(value)) return e;
		}
		return null;
	}

	@Override
	public String getValue() {
		return strValue;
	}
}
