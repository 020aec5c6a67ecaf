/*
 * Contract for one video player: preparing a title onto surfaces, playback control, audio track,
 * subtitle, ad and trickplay queries, listener registration and title downloads. In
 * PositanoVideoRenderer, setEventListener is called before prepareAsync, and readiness, completion
 * and errors arrive through PositanoVideoPlayerEventListener.
 */
package com.amazon.asxr.positano;

import android.view.Surface;

import com.amazon.asxr.positano.ads.AdEventListener;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.subtitles.SubtitlesListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface PositanoVideoPlayer
{
	/**
	 * Overloaded by listener type; each overload has a matching removeListener.
	 */
	void addListener(AdEventListener iListener);
	void addListener(BufferEventListener iListener);
	/**
	 * Subtitle listeners use the register/deregister pair, unlike the add/remove pairs used for ad
	 * and buffer listeners.
	 */
	void deregisterListener(SubtitlesListener iListener);

	@Nonnull
	long[] getAdBreakStartTimesMs();

	double getAspectRatio();

	@Nullable
	String getAudioTrackDisplayName(String audioId);

	@Nonnull
	String[] getAudioTrackIds();

	@Nonnull
	long getAutoPlayTimerMs();

	@Nonnull
	String[] getAvailableSubtitleDisplayNames();

	@Nonnull
	long getCreditsTimecode();

	@Nullable
	String getCurrentAudioTrackId();
	long getCurrentPosition();
	long getDuration();
	boolean getIsPlayingAds();
	@Nullable
	String getLiveChannelName();
	@Nullable
	String getSubtitleUrl(String displayName);
	@Nullable
	String getTrickplayUrl();
	boolean isStreamingSubtitlesSupported();
	void onSubtitleCallbackComplete();
	void pause();

	void play();

	/**
	 * Starts preparation at iStartingPositionMs; PositanoVideoRenderer treats the listener's
	 * onPrepared as the point from which play is allowed.
	 */
	void prepareAsync(@Nonnull String iTitleId, ContentType iContentType, long iStartingPositionMs,	String iUserWatchSessionId,	@Nonnull Surface iPrimarySurface, @Nonnull Surface iAdEnabledSurface) throws MediaException;

	void registerListener(SubtitlesListener iListener);

	void removeListener(AdEventListener iListener);
	void removeListener(BufferEventListener iListener);

	void resume();
	void seekTo(long iPositionMs);

	void setAudioTrack(@Nonnull String iAudioTrackId);

	void setEventListener(@Nonnull PositanoVideoPlayerEventListener iEventListener);
	void setWANStreamingStatus(boolean status);
	void startDownload(String iTitleId);
	void stop();
	void stopDownload();


}
