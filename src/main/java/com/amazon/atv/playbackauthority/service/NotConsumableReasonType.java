/*
 * Reasons content cannot be consumed, as nine constants whose wire strings equal their names;
 * getValue emits the string and forValue maps it back.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum NotConsumableReasonType implements NamedEnum {
    FEATURE_NOT_SUPPORTED_BY_CLIENT("FEATURE_NOT_SUPPORTED_BY_CLIENT"),
    DEVICE_RESTRICTED("DEVICE_RESTRICTED"),
    NOT_STREAMABLE("NOT_STREAMABLE"),
    NO_ENTITLEMENTS("NO_ENTITLEMENTS"),
    GEO_POLICY_REJECTION("GEO_POLICY_REJECTION"),
    TERMS_AND_CONDITIONS_NOT_ACCEPTED("TERMS_AND_CONDITIONS_NOT_ACCEPTED"),
    VIDEO_DEFINITION_NOT_ALLOWED("VIDEO_DEFINITION_NOT_ALLOWED"),
    UNKNOWN("UNKNOWN"),
    DOWNLOAD_LIMIT_EXCEEDED("DOWNLOAD_LIMIT_EXCEEDED");

    private final String strValue;

    private NotConsumableReasonType(final String rawValue) {
        strValue = rawValue;
    }

    /**
     * A null result is distinct from the UNKNOWN constant: forValue("UNKNOWN") returns UNKNOWN,
     * while an unlisted reason such as "EXPIRED" returns null. Null input throws
     * NullPointerException.
     */
    public static NotConsumableReasonType forValue(@Nonnull final String serialized) {
        Preconditions.checkNotNull(serialized);
        for (NotConsumableReasonType t : values()) {
            if (t.strValue.equals(serialized)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }

}
