/*
 * Lists the catalog ID types, each paired with its string form, and maps such a string back to its
 * constant.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * A catalog ID type
 */
public enum IdType implements NamedEnum {

	LCID("LCID"),

	ASIN("ASIN");

	private final String strValue;

	IdType(String aStrValue) {
		strValue = aStrValue;
	}

	/**
	 * A null argument throws; a string matching no constant exactly, case included, returns null.
	 */
	public static IdType forValue(String aValue) {
		Preconditions.checkNotNull(aValue);
		IdType[] values = IdType.values();

		for (IdType value : values) {
			if (value.strValue.equals(aValue)) {
				return value;
			}
		}

		return null;
	}

	@Override
	public String getValue() {
		return strValue;
	}
}
