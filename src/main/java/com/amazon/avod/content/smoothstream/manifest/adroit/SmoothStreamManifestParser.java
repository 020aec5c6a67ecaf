/*
 * Adapts a byte-array manifest parser to the buffer-based ManifestParser interface. The buffer's
 * remaining bytes are copied into an array and passed to the wrapped parser, and the result is
 * wrapped in a SmoothStreamManifest. A MediaException from the wrapped parser is logged and
 * rethrown as a ContentException with the CDN_ERROR category, keeping the original as its cause.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

public class SmoothStreamManifestParser implements ManifestParser {
	private final com.amazon.avod.playback.smoothstream.ManifestParser mParser;
	
	public SmoothStreamManifestParser(@Nonnull final com.amazon.avod.playback.smoothstream.ManifestParser parser) {
		mParser = Preconditions.checkNotNull(parser);
	}
	
	@Override
	public Manifest parse(@Nonnull final ByteBuffer manifestData, @Nonnull final DrmScheme drmScheme) throws ContentException {
        try {
        	final byte[] data = new byte[manifestData.remaining()];
        	// ByteBuffer.get(byte[]) moves the buffer's position to its limit, so parsing the same
        	// buffer again would see zero bytes.
        	manifestData.get(data);
			return new SmoothStreamManifest(mParser.parse(data, 0, data.length));
		} catch (MediaException e) {
			DLog.errorf("Manifest parsing failed: %s", e);
			throw new ContentException(ContentException.ContentError.CDN_ERROR, "manifest parsing failed", e);
		}
	}
}
