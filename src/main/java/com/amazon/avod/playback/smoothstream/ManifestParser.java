/*
 * Turns manifest data from a stream or from a byte array into a Manifest, with a timeout in
 * milliseconds. Failures surface as MediaException.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.framework.error.MediaException;

import java.io.InputStream;

/**
 * Parses smooth streaming manifests.
 */
public interface ManifestParser {
    Manifest parse(InputStream stream, int timeoutMs) throws MediaException;

    Manifest parse(byte[] data, int dataLen, int timeoutMs) throws MediaException;
}
