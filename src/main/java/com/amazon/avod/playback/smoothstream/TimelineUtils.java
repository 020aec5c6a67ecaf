package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.media.TimeSpan;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * Provides helper methods for timeline markers (start, resume, end of content, etc.) during
 * playback.
 */
@Deprecated
public class TimelineUtils {
	private final TimeSpan mResumeMarginFromEnd;
	private final TimeSpan mRequiredCacheSizeForPlayback;
	private final TimeSpan mSeekingBeyondEndMargin;

	/**
	 * The seek margin is fixed at 2 seconds, while the resume margin and cache size come from the
	 * playback config.
	 */
	public TimelineUtils() {
		this(SmoothStreamingPlaybackConfig.INSTANCE.getLastResumablePositionFromEndOfContent(),
				SmoothStreamingPlaybackConfig.INSTANCE.getRequiredCacheSizeForProgressivePlayback(),
				TimeSpan.fromSeconds(2.0));
	}
	
	// Mostly used for tests to be able to use custom dependencies
	@VisibleForTesting
	TimelineUtils(final TimeSpan resumeMarginFromEnd, 
			final TimeSpan requiredCacheSizeForPlayback,
			final TimeSpan seekingBeyondEndMargin) {
		
        mResumeMarginFromEnd = resumeMarginFromEnd;
        mRequiredCacheSizeForPlayback = requiredCacheSizeForPlayback;
        mSeekingBeyondEndMargin = seekingBeyondEndMargin;
	}
	
	/**
	 * @return the time from the start of the duration to which the content shall be resumed
	 * 		   during playback.
	 */
	public TimeSpan getLastResumablePosition(final ContentSession contentSession) {
		final ContentSessionContext context = contentSession.getContext();
		// Only the resume path checks the context; getLastSeekablePosition dereferences it
		// unchecked.
		Preconditions.checkNotNull(context, "context");
		// A live stream has no end to resume before, so any position is resumable.
		if (context.getSpecification().isLiveStream()) {
		    return TimeSpan.MAX_VALUE;
		}
	    return getLastValidPosition(contentSession, mResumeMarginFromEnd);
	}
	
	/**
	 * @return the time from the start of the duration to which the content shall be seeked
	 * 		   during playback.
	 */
	public TimeSpan getLastSeekablePosition(final ContentSession contentSession) {
		return getLastValidPosition(contentSession, mSeekingBeyondEndMargin);
	}
	
	@VisibleForTesting
	TimeSpan getLastValidPosition(final ContentSession contentSession, final TimeSpan endMagin) {
		// A null session throws IllegalStateException here rather than NullPointerException.
		Preconditions.checkState(contentSession != null);
		 
        final ContentSessionContext contentSessionContext = contentSession.getContext();
		final TimeSpan lastPositionInContentSession;
        TimeSpan newEndMargin = endMagin;		
        if (contentSessionContext.isDownload()) {
        	// For downloads, the end margin also includes the cache required for playback
        	lastPositionInContentSession = contentSession.getLastAvailableTime();
        	// For downloads the limit is the last downloaded time minus cache plus margin. For
        	// example, 60 s available, 10 s cache and a 2 s margin give 48 s.
        	newEndMargin = TimeSpan.add(mRequiredCacheSizeForPlayback, newEndMargin);
        } else {
        	lastPositionInContentSession = contentSessionContext.getDuration();
        }
		
        // The result is clamped so it is never negative. For example, 1 s of content with a 2 s
        // margin yields zero, not -1 s.
        return lastPositionInContentSession.compareTo(newEndMargin) < 0 ? TimeSpan.ZERO : 
			                                                              TimeSpan.difference(lastPositionInContentSession, newEndMargin);
	}
}
