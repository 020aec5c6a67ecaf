package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.playback.drm.DrmScheme;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Parses the bytes of a downloaded manifest into a {@link Manifest}.
 */
public interface ManifestParser {
    Manifest parse(@Nonnull ByteBuffer manifestData, @Nonnull DrmScheme drmScheme) throws ContentException;
}
