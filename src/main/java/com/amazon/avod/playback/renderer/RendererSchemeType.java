package com.amazon.avod.playback.renderer;

import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A valid renderer scheme type to use for playback.
 */
public enum RendererSchemeType {

    /** A scheme that uses the OMX IL APIs. */
    OMXIL,

    /** A scheme that uses the MediaCodec and MediaDrm APIs. */
    MEDIACODEC_MEDIADRM,

    /** A scheme that uses MediaCodec with software PlayReady. */
    MEDIACODEC_SOFTWAREPLAYREADY,

    /** A scheme that uses VisualOn native rendering APIs. */
    VISUAL_ON,

    /** A generic renderer scheme. */
    GENERIC;

    /**
     * Gets the matching RendererSchemeType for a given scheme name.
     *
     * @param rendererSchemeName The name of the scheme.
     * @return An {@link Optional}, either holding the matching scheme type or absent.
     */
    @Nonnull
    public static Optional<RendererSchemeType> fromSchemeString(@Nullable final String rendererSchemeName) {
        // Matching trims whitespace and ignores case, e.g. " omxil " gives OMXIL. Null or unknown
        // names give absent. GENERIC is never returned, because it has no branch here.
        final Optional<RendererSchemeType> rendererSchemeType;

        if(rendererSchemeName == null) {
            DLog.warnf("Input scheme string was null, returning absent!");
            rendererSchemeType = Optional.absent();

        } else {
            final String trimmedSchemeName = rendererSchemeName.trim();
            if (trimmedSchemeName.equalsIgnoreCase(OMXIL.toString())) {
                rendererSchemeType = Optional.of(OMXIL);
            } else if (trimmedSchemeName.equalsIgnoreCase(MEDIACODEC_MEDIADRM.toString())) {
                rendererSchemeType = Optional.of(MEDIACODEC_MEDIADRM);
            } else if (trimmedSchemeName.equalsIgnoreCase(MEDIACODEC_SOFTWAREPLAYREADY.toString())) {
                rendererSchemeType = Optional.of(MEDIACODEC_SOFTWAREPLAYREADY);
            } else if (trimmedSchemeName.equalsIgnoreCase(VISUAL_ON.toString())) {
                rendererSchemeType = Optional.of(VISUAL_ON);
            } else {
                DLog.warnf("No matching Renderer scheme type found for: %s, returning absent!", rendererSchemeName);
                rendererSchemeType = Optional.absent();
            }
        }

        return rendererSchemeType;
    }

    @Nonnull
    @Override
    public String toString() {
        // Pinned to name(), so the case-insensitive matching in fromSchemeString compares against
        // the constant names.
        return this.name();
    }
}
