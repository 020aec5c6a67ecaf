package com.amazon.atv.title.v1.fragment.playback.v1;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Each constant's wire string is the same as its name; getValue returns that string for
 * serialization.
 */
public enum DisplayTreatment implements NamedEnum {
	UHD("UHD"),
	SD("SD"),
	PRIME("PRIME"),
	RENTAL("RENTAL"),
	HD("HD"),
	PURCHASE("PURCHASE");
    
	private final String strValue;
    
	DisplayTreatment(final String strValue) {
		this.strValue = strValue;
	}

	@Override
	public String getValue() {
		return this.strValue;
	}

    /**
     * Helper function to construct an enum instance from the given value.
     * If the given value is not recognized as a valid value of this enum, null is returned.
     *
     * @param value The value to check.
     * @return The value of this enum corresponding to the passed value or {@code null} if it was not valid value.
     */
    @Nullable
	public static DisplayTreatment forValue(@Nonnull final String value) {
		Preconditions.checkNotNull(value);
		// The scan is linear and case-sensitive, so "hd" returns null rather than HD. A null
		// argument fails the precondition with NullPointerException instead of returning null.
		for (final DisplayTreatment enumValue : DisplayTreatment.values()) {
			if (enumValue.strValue.equals(value)) {
				return enumValue;
			}
		}
		return null;
	}
}
