/*
 * Ties each constant to the string used on the wire. forValue looks a constant up by exact,
 * case-sensitive match against those strings.
 */
package com.amazon.avod.xray.clickstream;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum PageType implements NamedEnum {
	XRAY("ATVXray")
	;

	PageType(final String strValue) {
		this.strValue = strValue;
	}

	/**
	 * Factory method
	 */
	public static PageType forValue(final String value) {
		Preconditions.checkNotNull(value);
		for (final PageType e : PageType.values()) {
			if (e.strValue.equals(value)) {
				return e;
			}
		}
		// An unknown string returns null rather than throwing, while a null argument throws
		// NullPointerException.
		return null;
	}

	private final String strValue;

	@Override
	public String getValue() {
		return strValue;
	}
}
