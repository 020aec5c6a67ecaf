/*
 * A mutable holder for per-session playback data: the protocol, content session, lifecycle
 * profiler, video specification, subtitles engine, renderer status flags and decryption context.
 * The factory creates one instance and hands the same object to every state, so a value set here
 * is seen by all states. Nothing is synchronized, and every reference getter returns null until
 * its setter has run.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.drm.DecryptionContext;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlaybackStateContext {
    private PlaybackSessionProtocol mProtocol;
    private ContentSession mContentSession;
    private LifecycleProfiler mLifecycleProfiler;
    private VideoSpecification mVideoSpec;
    private SubtitlesEngine mSubtitlesEngine;
    /**
     * Defaults to 0 until set; the int is stored and returned as given, with no meaning applied in
     * this class.
     */
    private int mRendererStatusFlags;
    private DecryptionContext mDecryptionContext;

    @Nullable
    public ContentSession getContentSession() {
        return mContentSession;
    }
    
    @Nullable
    public DecryptionContext getDecryptionContext() {
        return mDecryptionContext;
    }

    @Nullable
    public LifecycleProfiler getLifecycleProfiler() {
        return mLifecycleProfiler;
    }
    
    @Nullable
    public PlaybackSessionProtocol getProtocol() {
        return mProtocol;
    }
    
    public int getRendererStatusFlags() {
        return mRendererStatusFlags;
    }
    
    @Nullable
    public VideoSpecification getSpecification() {
        return mVideoSpec;
    }
    
    @Nullable
    public SubtitlesEngine getSubtitlesEngine() {
        return mSubtitlesEngine;
    }
    
    /**
     * Accepts null; getConsumptionId in the engine state checks for a null session and returns
     * null.
     */
    public void setContentSession(final ContentSession contentSession) {
        mContentSession = contentSession;
    }

    /**
     * This setter, the profiler setter and the subtitles setter reject null with a
     * NullPointerException, which leaves the previous value in place.
     */
    public void setDecryptionContext(@Nonnull final DecryptionContext context) {
        mDecryptionContext = Preconditions.checkNotNull(context, "context");
    }

    public void setLifecycleProfiler(@Nonnull final LifecycleProfiler lifecycleProfiler) {
        mLifecycleProfiler = Preconditions.checkNotNull(lifecycleProfiler, "lifecycleProfiler");
    }
    
    /**
     * Accepts null, unlike the checked setters; the factory's initializeStates sets this together
     * with the specification.
     */
    public void setProtocol(final PlaybackSessionProtocol protocol) {
        mProtocol = protocol;
    }
    
    public void setRendererStatusFlags(final int rendererStatusFlags) {
        mRendererStatusFlags = rendererStatusFlags;
    }
    
    public void setSpecification(final VideoSpecification videoSpec) {
        mVideoSpec = videoSpec;
    }

    public void setSubtitlesEngine(@Nonnull final SubtitlesEngine subtitlesEngine) {
        mSubtitlesEngine = Preconditions.checkNotNull(subtitlesEngine, "subtitlesEngine");
    }
}
