/*
 * Lists the ways subtitles can be delivered. Each constant carries the exact string Jackson writes
 * for it through getValue and reads back through forValue.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.annotation.Nullable;

public enum SubtitleRepresentation {

    NotInManifestNorStream("NotInManifestNorStream"),
    SeparateStreamInManifest("SeparateStreamInManifest"),
    EmbeddedInStream("EmbeddedInStream"),
    BurnedIn("BurnedIn"),
    Unknown("Unknown");

    private final String strValue;

    private SubtitleRepresentation(final String strValue) {
        this.strValue = strValue;
    }

    @JsonCreator
    @Nullable
    public static SubtitleRepresentation forValue(final String value) {
        // Matching ignores case, so "burnedin" gives BurnedIn. Both null and an unmatched string
        // return null, not Unknown.
        if (value != null) {
            for (final SubtitleRepresentation candidate : SubtitleRepresentation.values()) {
                if (value.equalsIgnoreCase(candidate.getValue())) {
                    return candidate;
                }
            }
        }

        return null;
    }

    @JsonValue
    public String getValue() {
        return strValue;
    }
}
