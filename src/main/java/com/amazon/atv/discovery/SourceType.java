package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum SourceType implements NamedEnum {
	COLLECTIONS_CONTEXTUAL_DRIVEN ("COLLECTIONS_CONTEXTUAL_DRIVEN"),
	TRANSLATION_SERVICE_DRIVEN ("TRANSLATION_SERVICE_DRIVEN"),
	CONTENT_SYMPHONY_DRIVEN ("CONTENT_SYMPHONY_DRIVEN");


	private SourceType(final String strValue) {
		m_strValue = strValue;
	}

	private final String m_strValue;

	/**
	* Returns the value as a string.
	*/
	@Override
	public String getValue() { return m_strValue; }

	/**
	* Parse the given string into the corresponding SourceType.
	*
	* @param strVal Case-sensitive non-null String
	* @return null if unmatched; else Corresponding non-null SourceType
	*/
	public static SourceType forValue(final String strVal) {
		Preconditions.checkNotNull(strVal);
		for( SourceType value : values() ) {
			if( value.m_strValue.equals (strVal) ) return value;
		}
		return null;
	}
}
