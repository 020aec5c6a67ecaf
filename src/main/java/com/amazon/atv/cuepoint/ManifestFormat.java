/*
 * Lists the manifest formats, each tied to the exact string that getValue returns and that
 * forValue matches.
 */
package com.amazon.atv.cuepoint;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum ManifestFormat implements NamedEnum {
	VMAP_VAST("VMAP_VAST"),
	// SmartXML
	SMARTXML("SMARTXML")
	;

	private final String strValue;

	private ManifestFormat(String value) {
		strValue = value;
	}

	/**
	 * Matching is exact and case-sensitive: null throws NullPointerException, and an unmatched
	 * string such as "vmap_vast" returns null.
	 */
	public static ManifestFormat forValue(String value) {
		Preconditions.checkNotNull(value);
		for (ManifestFormat e : ManifestFormat.values()) {
			if (e.strValue.equals(value)) return e;
		}
		return null;
	}

	@Override
	public String getValue() {
		return strValue;
	}
}
