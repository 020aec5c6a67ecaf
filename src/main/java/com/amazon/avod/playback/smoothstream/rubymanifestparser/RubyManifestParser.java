package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.playback.smoothstream.Manifest;
import com.amazon.avod.playback.smoothstream.ManifestParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * RubyManifestParser
 */
public class RubyManifestParser implements ManifestParser {
    /** JNI interface to Ruby. */
    private final RubyManifestParserJni mJni;

    /** Playback Native Lib Loader. */
    private final PlaybackNativeLibrariesLoader mLibrariesLoader;

    /** Native library version this parser expects. */
    private static final String EXPECTED_RUBY_LIBRARY_VERSION = "1.3";

    /** Local flag */
    private boolean mInitialized;

    /** SmoothStreaming Config. */
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;

    /**
     * @param librariesLoader
     *     utility to load native shared libraries
     */
    public RubyManifestParser(final PlaybackNativeLibrariesLoader librariesLoader) {
        // Production path: a fresh JNI bridge and the shared smooth streaming config singleton.
        this(new RubyManifestParserJni(), librariesLoader, SmoothStreamingPlaybackConfig.INSTANCE);
    }

    /**
     * @param jni
     *     JNI native code interface
     * @param librariesLoader
     *     utility to load native shared libraries
     * @param playbackConfig
     *     smoothstreaming config
     */
    @VisibleForTesting
    RubyManifestParser(final RubyManifestParserJni jni, final PlaybackNativeLibrariesLoader librariesLoader,
            final @Nonnull SmoothStreamingPlaybackConfig playbackConfig) {
        mJni = jni;
        mLibrariesLoader = librariesLoader;
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
    }

    /**
     *  Wait for native library loading to complete and then make sure that the java and native code
     *  versions match.
     *  This is done lazily on the first parse; without synchronization the worst case is that the
     *  versions are checked more than once.
     */
    private void initialize() {
        // Must finish before any mJni call, because the native parser is not usable until the
        // libraries are loaded.
        mLibrariesLoader.waitForInitialization();
        // Make sure the libraries, java, and C++ versions match!
        final String nativeVersion = mJni.getLibraryVersion();
        // Exact string match against the expected version; a null native version also fails. On
        // failure an IllegalStateException propagates and mInitialized stays false, so the next
        // parse repeats the check.
        Preconditions.checkState(Objects.equal(EXPECTED_RUBY_LIBRARY_VERSION, nativeVersion),
                "Smooth streaming manifest parser mismatched: java expects version of %s while native version is %s",
                EXPECTED_RUBY_LIBRARY_VERSION,
                nativeVersion);
        // Set only after the version check passes.
        mInitialized = true;
    }

    /**
     * The stream overload always throws UnsupportedOperationException; callers must hand in a byte
     * array.
     */
    @Override
    public Manifest parse(final InputStream stream, final int timeoutMs) throws MediaException {
        // Intentionally unimplemented.
        throw new UnsupportedOperationException();
    }

    @Override
    public Manifest parse(final byte[] data, final int dataLen, final int timeoutMs) throws MediaException {
        if (!mInitialized) {
            initialize();
        }
        // The native-memory mode flag is read from config on every parse, not fixed at
        // construction.
        final long handle = mJni.parseBufferModed(data, dataLen, timeoutMs, mPlaybackConfig.shouldUseNativeMemoryForManifest());

        // A zero handle means the native parse failed without raising; it is turned into a content
        // error instead of being wrapped.
        if (handle == 0) {
            throw new ContentException(ContentException.ContentError.FAILED_TO_PARSE_MANIFEST,
                                             "Native code return null but not throw any exception!!!");
        }

        // The manifest takes ownership of the handle and releases it when finalized.
        return new RubyManifest(handle, mJni);
    }
}
