/*
 * Wraps an ExoPlayer instance for a Unity game object. Callers store settings through
 * setConfiguration, setContext, setGameObjectName and setSurface, then call prepare, which builds
 * a bandwidth meter, a DASH or progressive media source, custom renderers, an adaptive track
 * selection and a load control from those settings. Player, media-source, bandwidth and
 * track-selection callbacks all arrive on this one object and become UnitySendMessage calls on the
 * named game object, with fields joined by "|" or packed into JSON arrays. Tile, quality-group and
 * audio-track choices go to mSelector and the track selector during playback. Each prepare
 * replaces the previous player, and dispose releases it and resets mSelector, while stored
 * settings survive both.
 */
package com.lanrira.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.PixvanaTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object implements every listener interface, so prepare can register `this` with the
 * bandwidth meter, media source, renderers factory, track selection factory and player, and all of
 * their events funnel into sendMessage.
 */
public class AndroidPlayer implements Player.EventListener,
		VideoListener,
		AudioRendererEventListener,
		AdaptiveMediaSourceEventListener,
		ExtractorMediaSource.EventListener,
		BandwidthMeter.EventListener,
		VideoRendererEventListener,
		OPFTrackSelection.EventListener,
		LanriraMediaCodecVideoRenderer.EventListener,
		LanriraRenderersFactory.EventListener {
	/**
	 * Shared instance created on the first instance() call; the constructor stays public, so other
	 * instances can still be made directly.
	 */
	private static AndroidPlayer sInstance = null;

	/**
	 * Lazily creates the shared player. The constructor builds a Handler with no Looper argument,
	 * so the first call must happen on a thread that has a Looper.
	 */
	public static AndroidPlayer instance(){

		if (sInstance == null) {
			sInstance = new AndroidPlayer();
		}
		return sInstance;
	}

	private Context mContext = null;
	private String mUserAgent = null;
	private Handler mMainHandler = null;
	private String mGameObjectName = null;

	private LanriraRenderersFactory mRenderersFactory = null;
	private ExoTrackSelection.Factory mVideoTrackSelectionFactory = null;
	private PixvanaTrackSelector mTrackSelector = null;
	private SimpleExoPlayer mPlayer = null;
	private Surface mSurface = null;

	private OPFSelector mSelector = null;
	private DefaultBandwidthMeter mBandwidthMeter = null;

	private long mLastOnVideoSizeChangedNanoTime = 0;

	public AndroidPlayer()
	{
		// Bound to the constructing thread's Looper; the bandwidth meter and media sources post
		// their events through it, so those callbacks run on that thread.
		mMainHandler = new Handler();
		// mSelector lives across prepare calls, so tile and quality-group choices made before or
		// during playback carry into the next prepare; only dispose replaces it.
		mSelector = new OPFSelector();
	}

	public void setContext(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is required");
		}

		mContext = context;
	}

	public void setGameObjectName(String gameObjectName) {
		if (gameObjectName == null || gameObjectName.isEmpty()) {
			throw new IllegalArgumentException("gameObjectName is required");
		}

		mGameObjectName = gameObjectName;
	}

	/**
	 * A null surface is rejected. Passing the surface that is already set does nothing, so
	 * repeated calls cost no player call.
	 */
	public void setSurface(Surface surface) {
		if (surface == null) {
			throw new IllegalArgumentException("surface is required");
		}

		if (surface != mSurface) {
			mSurface = surface;

			// If no player exists yet, the surface is only stored; prepare calls updateSurface
			// after creating the player.
			updateSurface();
		}
	}

	private String mPreferredLanguage = null;
	private boolean mAllowExceedsCapabilities = false;

	/**
	 * Defaults used by prepare when setConfiguration never supplies the matching key; all of them
	 * persist across prepare calls once set.
	 */
	private int mMaxInitialBitrate = 8000000;
	private int mMinDurationForQualityIncreaseMs = 1000;
	private int mMaxDurationForQualityDecreaseMs = 1000;
	private int mMinDurationToRetainAfterDiscardMs = 1000;
	private float mBandwidthFraction = 0.75f;
	private int mMinBufferMs = 1000;
	private int mMaxBufferMs = 1000;
	private int mBufferForPlaybackMs = 1000;
	private int mBufferForPlaybackAfterRebufferMs = 1000;

	/**
	 * -1 means no limit: prepare applies width and height only when both are non-negative, and the
	 * bitrate only when it is non-negative.
	 */
	private int mMaxVideoWidth = -1;
	private int mMaxVideoHeight = -1;
	private int mMaxVideoBitrate = -1;

	/**
	 * Built by setConfiguration and handed to the renderers factory in prepare; it stays null if
	 * no valid configuration was ever given.
	 */
	private AudioData mAudioData = null;

	private static final String USER_AGENT_KEY = "UserAgent";
	private static final String PREFERRED_LANGUAGE_KEY = "PreferredLanguage";
	private static final String ALLOW_EXCEEDS_CAPABILITIES_KEY = "AllowExceedsCapabilities";

	private static final String MAX_INITIAL_BITRATE_KEY = "MaxInitialBitrate";
	private static final String MIN_DURATION_FOR_QUALITY_INCREASE_MS_KEY = "MinDurationForQualityIncreaseMs";
	private static final String MAX_DURATION_FOR_QUALITY_DECREASE_MS_KEY = "MaxDurationForQualityDecreaseMs";
	private static final String MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS_KEY = "MinDurationToRetainAfterDiscardMs";
	private static final String BANDWIDTH_FRACTION_KEY = "BandwidthFraction";
	private static final String MIN_BUFFER_MS_KEY = "MinBufferMs";
	private static final String MAX_BUFFER_MS_KEY = "MaxBufferMs";
	private static final String BUFFER_FOR_PLAYBACK_MS_KEY = "BufferForPlaybackMs";
	private static final String BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS_KEY = "BufferForPlaybackAfterRebufferMs";

	private static final String SPATIAL_CHANNELS_KEY = "SpatialChannels";
	private static final String HEAD_LOCKED_CHANNELS_KEY = "HeadLockedChannels";
	private static final String SPATIAL_FORMAT_KEY = "SpatialFormat";

	private static final String MAX_VIDEO_WIDTH_KEY = "MaxVideoWidth";
	private static final String MAX_VIDEO_HEIGHT_KEY = "MaxVideoHeight";
	private static final String MAX_VIDEO_BITRATE_KEY = "MaxVideoBitrate";

	/**
	 * Only keys present in the JSON overwrite fields, and the stored values persist for every
	 * later prepare, so settings must be supplied before prepare to take effect. For example
	 * {"MaxVideoWidth":1920,"MaxVideoHeight":1080} leaves all other fields at their current values
	 * and sets a size limit that the next prepare applies.
	 */
	public void setConfiguration(String configuration) {
		if (configuration == null || configuration.isEmpty()) {
			return;
		}

		try {
			JSONObject jsonConfiguration = new JSONObject(configuration);

			if (jsonConfiguration.has(USER_AGENT_KEY)) {
				mUserAgent = jsonConfiguration.getString(USER_AGENT_KEY);
			}

			if (jsonConfiguration.has(PREFERRED_LANGUAGE_KEY)) {
				mPreferredLanguage = jsonConfiguration.getString(PREFERRED_LANGUAGE_KEY);
			}

			if (jsonConfiguration.has(ALLOW_EXCEEDS_CAPABILITIES_KEY)) {
				mAllowExceedsCapabilities = jsonConfiguration.getBoolean(ALLOW_EXCEEDS_CAPABILITIES_KEY);
			}

			if (jsonConfiguration.has(MAX_INITIAL_BITRATE_KEY)) {
				mMaxInitialBitrate = jsonConfiguration.getInt(MAX_INITIAL_BITRATE_KEY);
			}

			if (jsonConfiguration.has(MIN_DURATION_FOR_QUALITY_INCREASE_MS_KEY)) {
				mMinDurationForQualityIncreaseMs = jsonConfiguration.getInt(MIN_DURATION_FOR_QUALITY_INCREASE_MS_KEY);
			}

			if (jsonConfiguration.has(MAX_DURATION_FOR_QUALITY_DECREASE_MS_KEY)) {
				mMaxDurationForQualityDecreaseMs = jsonConfiguration.getInt(MAX_DURATION_FOR_QUALITY_DECREASE_MS_KEY);
			}

			if (jsonConfiguration.has(MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS_KEY)) {
				mMinDurationToRetainAfterDiscardMs = jsonConfiguration.getInt(MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS_KEY);
			}

			if (jsonConfiguration.has(BANDWIDTH_FRACTION_KEY)) {
				// The JSON number is read as a double and narrowed to float, so 0.75 is stored as
				// 0.75f.
				mBandwidthFraction = (float)jsonConfiguration.getDouble(BANDWIDTH_FRACTION_KEY);
			}

			if (jsonConfiguration.has(MIN_BUFFER_MS_KEY)) {
				mMinBufferMs = jsonConfiguration.getInt(MIN_BUFFER_MS_KEY);
			}

			if (jsonConfiguration.has(MAX_BUFFER_MS_KEY)) {
				mMaxBufferMs = jsonConfiguration.getInt(MAX_BUFFER_MS_KEY);
			}

			if (jsonConfiguration.has(BUFFER_FOR_PLAYBACK_MS_KEY)) {
				mBufferForPlaybackMs = jsonConfiguration.getInt(BUFFER_FOR_PLAYBACK_MS_KEY);
			}

			if (jsonConfiguration.has(BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS_KEY)) {
				mBufferForPlaybackAfterRebufferMs = jsonConfiguration.getInt(BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS_KEY);
			}

			// Unlike the fields above, the audio settings are rebuilt on every call: a
			// configuration without these keys replaces any earlier mAudioData with channels 0,
			// head-locked channels 2 and format "none".
			int channels = 0;
			int headLockedChannels = 2;
			String spatialFormat = "none";
			if (jsonConfiguration.has(SPATIAL_CHANNELS_KEY)) {
				channels = jsonConfiguration.getInt(SPATIAL_CHANNELS_KEY);
			}

			if (jsonConfiguration.has(HEAD_LOCKED_CHANNELS_KEY)) {
				headLockedChannels = jsonConfiguration.getInt(HEAD_LOCKED_CHANNELS_KEY);
			}

			if (jsonConfiguration.has(SPATIAL_FORMAT_KEY)) {
				spatialFormat = jsonConfiguration.getString(SPATIAL_FORMAT_KEY);
			}

			mAudioData = new AudioData(channels, headLockedChannels, spatialFormat);

			if (jsonConfiguration.has(MAX_VIDEO_WIDTH_KEY)) {
				mMaxVideoWidth = jsonConfiguration.getInt(MAX_VIDEO_WIDTH_KEY);
			}

			if (jsonConfiguration.has(MAX_VIDEO_HEIGHT_KEY)) {
				mMaxVideoHeight = jsonConfiguration.getInt(MAX_VIDEO_HEIGHT_KEY);
			}

			if (jsonConfiguration.has(MAX_VIDEO_BITRATE_KEY)) {
				mMaxVideoBitrate = jsonConfiguration.getInt(MAX_VIDEO_BITRATE_KEY);
			}

		} catch (JSONException e) {
			// malformed configuration is ignored; values read so far are kept
		}
	}

	/**
	 * Safe to call before a player exists; it is used both when the surface changes and right
	 * after prepare creates a player.
	 */
	private void updateSurface()
	{
		if (mPlayer != null) {
			mPlayer.setVideoSurface(mSurface);
		}
	}

	/**
	 * Requires setContext and setGameObjectName first; a uri that is neither DASH nor progressive
	 * makes buildMediaSource throw. Each call rebuilds the meter, media source, renderers, track
	 * selection and load control from the current settings, then replaces any previous player.
	 */
	public void prepare(String uri, long positionMs, boolean playWhenReady) {

		if (mContext == null) {
			throw new IllegalArgumentException("context is required");
		}
		if (mGameObjectName == null || mGameObjectName.isEmpty()) {
			throw new IllegalArgumentException("gameObjectName is required");
		}

		if (uri == null || uri.isEmpty()) {
			throw new IllegalArgumentException("uri is required");
		}

		if (positionMs < 0) {
			throw new IllegalArgumentException("positionMs must be equal to or greater than 0");
		}

		Uri u = Uri.parse(uri);

		// The default user agent is computed once and cached in mUserAgent, so later prepares
		// reuse it.
		mUserAgent = mUserAgent == null ? getUserAgent(mContext, "AndroidPlayer") : mUserAgent;

		// Resets per-prepare state: the video-size timestamp, the once-only quality-group and
		// audio-track reports, and the reported audio track id. Because mHasAudioOrientation is
		// cleared, setOrientation must be called again after each prepare for orientation to reach
		// the new audio processor.
		mLastOnVideoSizeChangedNanoTime = 0;

		mReportedQualityGroups = false;
		mReportedAudioTracks = false;
		mAudioTrackId = "";

		mHasAudioOrientation = false;

		// Created before buildMediaSource because the data source factories read mBandwidthMeter,
		// so segment loads feed this meter's bandwidth estimate.
		mBandwidthMeter = new DefaultBandwidthMeter.Builder(mContext).build();
		mBandwidthMeter.addEventListener(mMainHandler, this);

		MediaSource dashMediaSource = buildMediaSource(u, null);

		// Receives mAudioData as it stands now; a later setConfiguration affects only the next
		// prepare.
		mRenderersFactory = new LanriraRenderersFactory(mContext, this, this, mAudioData);
		// The adaptive selection factory gets mSelector, the meter and the tuning values, and
		// `this` as its listener for quality-group, tile-schedule and selection-error events.
		mVideoTrackSelectionFactory = new OPFTrackSelection.Factory(
				mSelector,
				mBandwidthMeter,
				mMaxInitialBitrate,
				mMinDurationForQualityIncreaseMs,
				mMaxDurationForQualityDecreaseMs,
				mMinDurationToRetainAfterDiscardMs,
				mBandwidthFraction,
				this);

		// A static field, so the flag is set before the selector is constructed and applies to
		// every selector instance, not only this player's.
		PixvanaTrackSelector.lanriraAllowExceedsCapabilities = mAllowExceedsCapabilities;

		mTrackSelector = new PixvanaTrackSelector(mVideoTrackSelectionFactory);

		// An empty preferred language falls back to the device locale and is stored back into the
		// field, so later prepares keep that language even if the locale changes.
		if (mPreferredLanguage == null || mPreferredLanguage.isEmpty()) {
			mPreferredLanguage = Locale.getDefault().getLanguage();
		}

		PixvanaTrackSelector.Parameters currentParameters = mTrackSelector.getParameters();

		String normalizedPreferredLanguage = Util.normalizeLanguageCode(mPreferredLanguage);
		// Parameters are rebuilt only when the normalized language differs; every other value is
		// copied from the current parameters unchanged.
		PixvanaTrackSelector.Parameters updatedParameters = TextUtils.equals(normalizedPreferredLanguage, currentParameters.preferredAudioLanguage) ?
			currentParameters :
			new PixvanaTrackSelector.Parameters(
				normalizedPreferredLanguage,
				currentParameters.preferredTextLanguage,
				currentParameters.allowMixedMimeAdaptiveness,
				currentParameters.allowNonSeamlessAdaptiveness,
				currentParameters.maxVideoWidth,
				currentParameters.maxVideoHeight,
				currentParameters.maxVideoBitrate,
				currentParameters.exceedVideoConstraintsIfNecessary,
				currentParameters.exceedRendererCapabilitiesIfNecessary,
				currentParameters.viewportWidth,
				currentParameters.viewportHeight,
				currentParameters.orientationMayChange);

		mTrackSelector.setParameters(updatedParameters);

		// Both dimensions must be non-negative; with the default -1 in either, the selector keeps
		// its own limits.
		if (mMaxVideoWidth >= 0 && mMaxVideoHeight >= 0) {
			currentParameters = mTrackSelector.getParameters();

			updatedParameters = mMaxVideoWidth == currentParameters.maxVideoWidth
				&& mMaxVideoHeight == currentParameters.maxVideoHeight ?
					currentParameters :
					new PixvanaTrackSelector.Parameters(
						currentParameters.preferredAudioLanguage,
						currentParameters.preferredTextLanguage,
						currentParameters.allowMixedMimeAdaptiveness,
						currentParameters.allowNonSeamlessAdaptiveness,
						mMaxVideoWidth,
						mMaxVideoHeight,
						currentParameters.maxVideoBitrate,
						currentParameters.exceedVideoConstraintsIfNecessary,
						currentParameters.exceedRendererCapabilitiesIfNecessary,
						currentParameters.viewportWidth,
						currentParameters.viewportHeight,
						currentParameters.orientationMayChange);

			mTrackSelector.setParameters(updatedParameters);
		}

		if (mMaxVideoBitrate >= 0) {
			currentParameters = mTrackSelector.getParameters();

			updatedParameters = mMaxVideoBitrate == currentParameters.maxVideoBitrate ?
					currentParameters :
					new PixvanaTrackSelector.Parameters(
						currentParameters.preferredAudioLanguage,
						currentParameters.preferredTextLanguage,
						currentParameters.allowMixedMimeAdaptiveness,
						currentParameters.allowNonSeamlessAdaptiveness,
						currentParameters.maxVideoWidth,
						currentParameters.maxVideoHeight,
						mMaxVideoBitrate,
						currentParameters.exceedVideoConstraintsIfNecessary,
						currentParameters.exceedRendererCapabilitiesIfNecessary,
						currentParameters.viewportWidth,
						currentParameters.viewportHeight,
						currentParameters.orientationMayChange);

			mTrackSelector.setParameters(updatedParameters);
		}

		// Buffer durations come from configuration; with the defaults all four are 1000 ms.
		DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
		DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(allocator).setBufferDurationsMs(
				mMinBufferMs,
				mMaxBufferMs,
				mBufferForPlaybackMs,
				mBufferForPlaybackAfterRebufferMs).build();

		// The previous player is stopped and released before the new one is created, so only one
		// player holds decoders and the surface at a time.
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
		}

		mPlayer = ExoPlayerFactory.newSimpleInstance(mContext, mRenderersFactory, mTrackSelector, loadControl);

		// Player state and video events reach this object directly; renderer events come through
		// the analytics listener below.
		mPlayer.addListener(this);
		mPlayer.addVideoListener(this);

		// Renderer events reach the player's analytics listeners, which hand them on to this
		// player's renderer listener methods. The video size and the first frame come through
		// the video listener.
		mPlayer.addAnalyticsListener(new AnalyticsListener() {
			@Override
			public void onVideoEnabled(EventTime eventTime, DecoderCounters counters) {
				AndroidPlayer.this.onVideoEnabled(counters);
			}

			@Override
			public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
				AndroidPlayer.this.onVideoDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
			}

			@Override
			public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
				AndroidPlayer.this.onVideoInputFormatChanged(format);
			}

			@Override
			public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
				onDroppedFrames(droppedFrames, elapsedMs);
			}

			@Override
			public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
				AndroidPlayer.this.onRenderedFirstFrame(output, renderTimeMs);
			}

			@Override
			public void onVideoDisabled(EventTime eventTime, DecoderCounters counters) {
				AndroidPlayer.this.onVideoDisabled(counters);
			}

			@Override
			public void onAudioEnabled(EventTime eventTime, DecoderCounters counters) {
				AndroidPlayer.this.onAudioEnabled(counters);
			}

			@Override
			public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
				// Session id changes go to onAudioSessionId, which has no interface counterpart
				// here.
				onAudioSessionId(audioSessionId);
			}

			@Override
			public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
				AndroidPlayer.this.onAudioDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
			}

			@Override
			public void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
				AndroidPlayer.this.onAudioInputFormatChanged(format);
			}

			@Override
			public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
				AndroidPlayer.this.onAudioUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
			}

			@Override
			public void onAudioDisabled(EventTime eventTime, DecoderCounters counters) {
				AndroidPlayer.this.onAudioDisabled(counters);
			}
		});

	    // The surface is attached before prepare so the first decoded frame has a target.
	    updateSurface();

	    // Seeking before prepare makes playback start at positionMs rather than at zero.
	    mPlayer.seekTo(positionMs);
	    mPlayer.prepare(dashMediaSource);
	    mPlayer.setPlayWhenReady(playWhenReady);
	}

	/**
	 * With a null overrideExtension the type is inferred from the URI, so a path ending in .mpd
	 * becomes a DASH source and a path such as .mp4 becomes an extractor source; any other
	 * inferred type throws IllegalStateException.
	 */
	private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
		int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri) : Util.inferContentType("." + overrideExtension);

		switch (type) {
			case C.TYPE_DASH:
				// Segment loads use a factory with the bandwidth meter so they update the
				// estimate; the manifest factory gets null and its loads are not measured.
				DashMediaSource dashMediaSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(buildDataSourceFactory(mBandwidthMeter)),
						buildDataSourceFactory(null)).createMediaSource(MediaItem.fromUri(uri));
				dashMediaSource.addEventListener(mMainHandler, this);
				return dashMediaSource;
			case C.TYPE_OTHER:
				return new ExtractorMediaSource(uri, buildDataSourceFactory(mBandwidthMeter),
						new DefaultExtractorsFactory(), mMainHandler, this);

			default:
				throw new IllegalStateException("Unsupported type: " + type);
		}
	}

	/**
	 * The default factory reads local URIs itself and sends network URIs to the HTTP factory,
	 * which carries mUserAgent; pass null to skip bandwidth measurement.
	 */
	private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
		return new DefaultDataSourceFactory(mContext, bandwidthMeter, new DefaultHttpDataSourceFactory(mUserAgent, bandwidthMeter));
	}

	private boolean mHasAudioOrientation = false;
	/**
	 * Last orientation values, kept so they can be reapplied when the audio processor is built
	 * later.
	 */
	private float lastOrientationW = 0.0f, lastOrientationX, lastOrientationY, lastOrientationZ;

	/**
	 * Always stores the values and marks them valid; they reach the audio processor at once only
	 * if the renderers factory has already built one, otherwise onBuiltAudioProcessor applies
	 * them.
	 */
	public void setOrientation(float w, float x, float y, float z){
		mHasAudioOrientation = true;
		lastOrientationW = w;
		lastOrientationX = x;

		lastOrientationY = y;
		lastOrientationZ = z;
		updateAudioOrientation();
	}

	public void setTileId(String tileId){
		mSelector.setTileId(tileId);
	}

	public String getTileId(){
		return mSelector.getTileId();
	}

	public void setQualityGroupName(String qualityGroupName){
		mSelector.setQualityGroupName(qualityGroupName);
	}

	public String getQualityGroupName(){
		return mSelector.getQualityGroupName();
	}

	/**
	 * A null quality-group name on mSelector is how automatic quality is requested.
	 */
	public void enableAutoQuality()
	{
		mSelector.setQualityGroupName(null);
	}

	private PixvanaTrackSelector.SelectionOverride audioTrackOverride = null;

	/**
	 * Nothing happens until tracks are mapped, which needs a prior prepare. A null or empty id
	 * clears the override on the first audio renderer that has track groups. Otherwise the first
	 * track whose id matches and whose format is handled (C.FORMAT_HANDLED) becomes a fixed override. If
	 * nothing matches, the existing override is left in place.
	 */
	public void setAudioTrackId(String audioTrackId){
		MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();

		if (mappedTrackInfo != null) {
			for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
				// mPlayer supplies the renderer types, so this needs a player from prepare and no
				// dispose since.
				int rendererType = mPlayer.getRendererType(rendererIndex);
				switch (rendererType) {
					case C.TRACK_TYPE_AUDIO:
						break;
					default:
						continue;
				}

				TrackGroupArray rendererTrackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);

				if (rendererTrackGroups.length > 0) {
					for (int groupIndex = 0; groupIndex < rendererTrackGroups.length; groupIndex++) {
						TrackGroup group = rendererTrackGroups.get(groupIndex);
						for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
							Format format = group.getFormat(trackIndex);
							// The empty-id check sits inside the track loop, so clearing happens
							// only on an audio renderer that has at least one track.
							if (audioTrackId == null || audioTrackId.isEmpty()) {

								mTrackSelector.clearSelectionOverride(rendererIndex, rendererTrackGroups);
								audioTrackOverride = null;
								return;

							} else if (format.id.equals(audioTrackId) &&
								mappedTrackInfo.getTrackSupport(
									rendererIndex, groupIndex, trackIndex) == C.FORMAT_HANDLED) {

								// A fixed override on one track in one group; the shared
								// FIXED_FACTORY builds its selection.
								audioTrackOverride = new PixvanaTrackSelector.SelectionOverride(FIXED_FACTORY, groupIndex, trackIndex);
								mTrackSelector.setSelectionOverride(rendererIndex, rendererTrackGroups, audioTrackOverride);

								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the id last reported by onDownstreamFormatChanged for audio, not the id requested
	 * through setAudioTrackId; it is "" after each prepare until audio data arrives.
	 */
	public String getAudioTrackId() {
		return mAudioTrackId;
	}

	private static final ExoTrackSelection.Factory FIXED_FACTORY = new PixvanaTrackSelector.FixedFactory();

	/**
	 * Returns a new array with addedTrack appended; for tracks [2, 5] and addedTrack 7 the result
	 * is [2, 5, 7]. Duplicates are not checked.
	 */
	private static int[] getTracksAdding(PixvanaTrackSelector.SelectionOverride selectionOverride, int addedTrack) {
		int[] tracks = selectionOverride.tracks;
		tracks = Arrays.copyOf(tracks, tracks.length + 1);
		tracks[tracks.length - 1] = addedTrack;

		return tracks;
	}

	/**
	 * removedTrack must appear exactly once among the override's tracks, since the result is one
	 * shorter; for [2, 5, 7] removing 5 gives [2, 7].
	 */
	private static int[] getTracksRemoving(PixvanaTrackSelector.SelectionOverride selectionOverride, int removedTrack) {
		int[] tracks = new int[selectionOverride.length - 1];
		for (int i = 0, accumulator = 0; i < tracks.length + 1; i++) {
			int track = selectionOverride.tracks[i];
			if (track != removedTrack) {
				tracks[accumulator++] = track;
			}
		}

		return tracks;
	}

	/**
	 * Reports the play-when-ready flag, so it is true while buffering with play requested, and
	 * false before prepare.
	 */
	public boolean isPlaying() {
		return mPlayer != null ? mPlayer.getPlayWhenReady() : false;
	}

	/**
	 * This and the other playback controls throw before prepare and after dispose, since both
	 * leave mPlayer null.
	 */
	public void play() {
		if (mPlayer == null) {
			throw new IllegalStateException("player must be initialized before calling play");
		}
		mPlayer.setPlayWhenReady(true);
	}

	public void pause() {
		if (mPlayer == null) {
			throw new IllegalStateException("player must be initialized before calling pause");
		}

		mPlayer.setPlayWhenReady(false);
	}

	public long getCurrentPosition() {
		if (mPlayer == null) {
			throw new IllegalStateException("player must be initialized before calling getCurrentPosition");
		}

		return mPlayer.getCurrentPosition();
	}

	public long getDuration() {
		if (mPlayer == null) {
			throw new IllegalStateException("player must be initialized before calling getDuration");
		}

		return mPlayer.getDuration();
	}

	public void seekTo(long milliseconds) {
		if (mPlayer == null) {
			throw new IllegalStateException("player must be initialized before calling seek");
		}

		mPlayer.seekTo(milliseconds);
	}

	private boolean mReportedQualityGroups = false;
	private boolean mReportedAudioTracks = false;
	private String mAudioTrackId = "";

	/**
	 * Produces "AndroidPlayer/<versionName> (Linux;Android <release>) ExoPlayer/2.4.1"; a package
	 * that cannot be found gives "?" as the version. The asserts run only when assertions are
	 * enabled.
	 */
	private String getUserAgent(Context context, String applicationName) {
		assert context != null;
		assert applicationName != null && !applicationName.isEmpty();
		String versionName;
		try {
			String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "?";
		}
		return applicationName + "/" + versionName +  " (Linux;Android "+ Build.VERSION.RELEASE +") " + "ExoPlayer" + "/2.4.1";
	}

	/**
	 * Stored settings, the surface, the bandwidth meter and the renderers factory are kept; the
	 * next prepare rebuilds what it needs. A fresh mSelector drops the tile and quality-group
	 * choices.
	 */
	void dispose() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();

			mPlayer = null;
		}

		mVideoTrackSelectionFactory = null;

		mTrackSelector = null;

		mSelector = new OPFSelector();
	}

	/**
	 * Indexed directly by the player's playback state, so STATE_IDLE (1) through STATE_ENDED (4)
	 * map to their names and index 0 is a placeholder.
	 */
	private static final String PLAYBACK_STATES[] =
		new String[]{
			"(unknown)",
			"STATE_IDLE",
			"STATE_BUFFERING",
			"STATE_READY",
			"STATE_ENDED"};

	private static final String DATA_TYPES[] =
		new String[]{
				"DATA_TYPE_UNKNOWN",
				"DATA_TYPE_MEDIA",
				"DATA_TYPE_MEDIA_INITIALIZATION",
				"DATA_TYPE_DRM",
				"DATA_TYPE_MANIFEST",
				"DATA_TYPE_TIME_SYNCHRONIZATION"};

	private static final String TRACK_TYPES[] =
		new String[]{
				"TRACK_TYPE_UNKNOWN",
				"TRACK_TYPE_DEFAULT",
				"TRACK_TYPE_AUDIO",
				"TRACK_TYPE_VIDEO",
				"TRACK_TYPE_TEXT",
				"TRACK_TYPE_METADATA"};

	private static final String SELECTION_REASONS[] =
		new String[]{
				"SELECTION_REASON_UNKNOWN",
				"SELECTION_REASON_INITIAL",
				"SELECTION_REASON_MANUAL",
				"SELECTION_REASON_ADAPTIVE",
				"SELECTION_REASON_TRICK_PLAY"};

	private static final String FORMAT_SUPPORT[] =
		new String[]{
				"FORMAT_UNSUPPORTED_TYPE",
				"FORMAT_UNSUPPORTED_SUBTYPE",
				"FORMAT_EXCEEDS_CAPABILITIES",
				"FORMAT_HANDLED"};

	/**
	 * Shifted by one so that a track type of -1 maps to index 0, "TRACK_TYPE_UNKNOWN", and 1 maps
	 * to "TRACK_TYPE_AUDIO".
	 */
	private String trackTypeString(int trackType) {
		return TRACK_TYPES[trackType + 1];
	}

	private String dataTypeString(int dataType) {
		return DATA_TYPES[dataType];
	}

	private String selectionReasonString(int selectionReason) {
		return SELECTION_REASONS[selectionReason];
	}

	/**
	 * The sentinel value gives "TIME_UNSET"; otherwise 2500 gives "2500 (2s)", since the division
	 * by 1000 is on longs and truncates before rounding.
	 */
	private String friendlyMillisecondsString(long milliseconds) {
		return milliseconds == -9223372036854775807L
			? "TIME_UNSET"
			: (milliseconds + " (" +  Math.round(milliseconds / 1000) + "s)");
	}

	private static final String TAG = "Unity";



	private static final String BOOL_TRUE = "TRUE";
	private static final String BOOL_FALSE = "FALSE";

	/**
	 * Sends with an empty payload, as for onRenderedFirstFrame.
	 */
	private void sendMessage(String messageName) {
		sendMessage(messageName, null);
	}

	/**
	 * Calls the method named messageName on the game object set by setGameObjectName; a null
	 * message is sent as "" so callers may pass messages that are sometimes null.
	 */
	private void sendMessage(String messageName, String message) {
		assert messageName != null && !messageName.isEmpty();

		UnityPlayer.UnitySendMessage(mGameObjectName, messageName, message == null ? "" : message);
	}

	@Override
	public void onBuiltAudioProcessor() {
		updateAudioOrientation();
	}

	private void updateAudioOrientation(){
		// All three conditions are needed: a factory from prepare, a built audio processor and at
		// least one setOrientation since the last prepare.
		if (mRenderersFactory != null && mRenderersFactory.audioProcessor != null && mHasAudioOrientation) {
			mRenderersFactory.audioProcessor.updateOrientation(lastOrientationW,
					lastOrientationX,
					lastOrientationY,
					lastOrientationZ
			);
		}
	}

	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
	}

	/**
	 * Collects the last selected video format across renderers, plus every audio track whose
	 * format is handled (C.FORMAT_HANDLED). If no quality groups have been reported yet, the selected video
	 * format becomes the report. Audio formats are sent at most once per prepare.
	 */
	@Override
	public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
		ArrayList<Format> audioFormats = new ArrayList<>();
		Format lastVideoFormat = null;

		// Each track is checked against the mapped info so audio formats come only from renderers
		// that can handle them; trackSelections uses the same renderer indices.
		MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
		if (mappedTrackInfo != null) {
			for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
				TrackGroupArray rendererTrackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
				TrackSelection trackSelection = trackSelections.get(rendererIndex);

				if (rendererTrackGroups.length > 0) {
					for (int groupIndex = 0; groupIndex < rendererTrackGroups.length; groupIndex++) {
						TrackGroup group = rendererTrackGroups.get(groupIndex);
						for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
							boolean isTrackSelected = getTrackStatus(trackSelection, group, trackIndex);
							String status = getTrackStatusString(isTrackSelected);
							Format format = group.getFormat(trackIndex);

							if (mPlayer.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO) {
								if (isTrackSelected) {
									// If several video tracks are selected, the last one scanned
									// wins.
									lastVideoFormat = format;
								}
							}

							if (mPlayer.getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO) {
								if (mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == C.FORMAT_HANDLED) {
									audioFormats.add(format);
								}
							}
						}
					}
				}
			}
		}

		// A fallback report only when the track selection factory has not already sent quality
		// groups for this prepare.
		if (!mReportedQualityGroups && lastVideoFormat != null) {
			reportQualityGroupForFormat(lastVideoFormat);
		}

		// Called on every track change, but reportAudioFormats sends only once per prepare, even
		// if the list is empty.
		reportAudioFormats(audioFormats);
	}

	/**
	 * Two formats give "[ {...}, {...} ]"; an empty list gives "[  ]". The flag set after sending
	 * stays true until the next prepare.
	 */
	private void reportAudioFormats(ArrayList<Format> audioFormats) {
		if (!mReportedAudioTracks) {
			String audioTracksJson = "[ ";

			for (int i = 0; i < audioFormats.size(); ++i) {
				Format audioFormat = audioFormats.get(i);
				audioTracksJson += audioFormatToJson(audioFormat) + (i < audioFormats.size() - 1 ? ", " : "");
			}

			audioTracksJson += " ]";

			sendMessage("onAudioFormatsChanged", audioTracksJson);

			mReportedAudioTracks = true;
		}
	}

	private String audioFormatToJson(Format audioFormat) {
		// NO_VALUE becomes -1; id "a1", bitrate 128000, 2 channels and language "en" give { "id":
		// "a1", "bandwidth": 128000, "channelCount": 2, "language": "en" }.
		return "{ \"id\": \"" + audioFormat.id + "\", \"bandwidth\": " + (audioFormat.bitrate == Format.NO_VALUE ? -1 : audioFormat.bitrate) + ", \"channelCount\": " + (audioFormat.channelCount == Format.NO_VALUE ? -1 : audioFormat.channelCount) + ", \"language\": \"" + audioFormat.language + "\" }";
	}

	/**
	 * Builds one unnamed group from the selected format's size and frame rate, with bandwidth 0,
	 * one instance and format index -1, then reports it through the same path as real groups.
	 */
	private void reportQualityGroupForFormat(Format format) {
		ArrayList<QualityGroup> qualityGroups = new ArrayList<>();

		QualityGroup qualityGroup = new QualityGroup();
		qualityGroup.name = "";
		qualityGroup.videoWidth = format.width;
		qualityGroup.videoHeight = format.height;

		RationalNumber fps = OPFHelper.getFpsRationalNumber(format.frameRate);
		qualityGroup.frameRateNumerator = fps.numerator;
		qualityGroup.frameRateDenominator = fps.denominator;

		qualityGroup.bandwidth = 0;
		qualityGroup.instances = 1;
		qualityGroup.formatIndex = -1;

		qualityGroups.add(qualityGroup);

		onQualityGroupsChanged(qualityGroups);

		// Empty tile id and empty group name give a payload of "|".
		raiseOnDownstreamFormatChanged("", qualityGroup.name);
	}

	private void raiseOnDownstreamFormatChanged(String tileId, String qualityGroupName) {
		sendMessage("onDownstreamFormatChanged", tileId + "|" + qualityGroupName);
	}

	private void raiseOnAudioFormatChanged(String audioFormatId) {
		// Stored first so getAudioTrackId returns the new id by the time the message is handled.
		mAudioTrackId = audioFormatId;
		sendMessage("onAudioFormatChanged", audioFormatId);
	}

	/**
	 * True only when the selection uses this exact group object, compared by identity, and
	 * includes the track index.
	 */
	private boolean getTrackStatus(TrackSelection trackSelection, TrackGroup trackGroup, int trackIndex) {
		return trackSelection != null
			&& trackSelection.getTrackGroup() == trackGroup
			&& trackSelection.indexOf(trackIndex) != C.INDEX_UNSET;
	}
	private String getTrackStatusString(boolean enabled) {
		return enabled ? "[X]" : "[ ]";
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
		sendMessage("onLoadingChanged", isLoading ? BOOL_TRUE : BOOL_FALSE);
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		// playWhenReady true in the ready state gives "TRUE|STATE_READY".
		sendMessage("onPlayerStateChanged", (playWhenReady ? BOOL_TRUE : BOOL_FALSE) + "|" + PLAYBACK_STATES[playbackState]);
	}

	@Override
	public void onPositionDiscontinuity(int reason) {
	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		// The player is stopped before reporting, so the receiver sees an idle player; a null
		// error message is sent as "".
		mPlayer.stop();

		sendMessage("onPlayerError", error.getMessage());
	}

	@Override
	public void onVideoEnabled(DecoderCounters counters) {
	}

	@Override
	public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
	}

	@Override
	public void onVideoInputFormatChanged(Format format) {
	}

	@Override
	public void onDroppedFrames(int count, long elapsedMs) {
		// Only the dropped-frame count is sent; the elapsed time is not.
		sendMessage("onExoDroppedFrames", String.valueOf(count));
	}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		final long now = System.nanoTime();

		// throttle to at most one update every 5 ms
		if (now - mLastOnVideoSizeChangedNanoTime >= 1000 * 1000 * 5)
		{
			mLastOnVideoSizeChangedNanoTime = now;
		}
	}

	/**
	 * Both listener interfaces declare this; the size is handled by the four-argument form.
	 */
	@Override
	public void onVideoSizeChanged(VideoSize videoSize) {
		VideoListener.super.onVideoSizeChanged(videoSize);
	}

	@Override
	public void onRenderedFirstFrame(Object output, long renderTimeMs) {
	}

	/**
	 * This no-argument form sends the message; the two-argument form reached through the analytics
	 * listener does nothing.
	 */
	@Override
	public void onRenderedFirstFrame() {
		sendMessage("onRenderedFirstFrame");
	}

	@Override
	public void onVideoDisabled(DecoderCounters counters) {
	}

	@Override
	public void onAudioEnabled(DecoderCounters counters) {
	}

	/**
	 * Reached only from the analytics listener in prepare.
	 */
	public void onAudioSessionId(int audioSessionId) {
	}

	@Override
	public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
	}

	@Override
	public void onAudioInputFormatChanged(Format format) {
	}

	@Override
	public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
	}

	@Override
	public void onAudioDisabled(DecoderCounters counters) {
	}

	@Override
	public void onLoadError(IOException error) {
		sendMessage("onLoadError", error.getMessage());
	}

	@Override
	public void onLoadStarted(DataSpec dataSpec,
							  int dataType,
							  int trackType,
							  Format trackFormat,
							  int trackSelectionReason,
							  Object trackSelectionData,
							  long mediaStartTimeMs,
							  long mediaEndTimeMs,
							  long elapsedRealtimeMs) {
	}

	@Override
	public void onLoadCompleted(DataSpec dataSpec,
								int dataType,
								int trackType,
								Format trackFormat,
								int trackSelectionReason,
								Object trackSelectionData,
								long mediaStartTimeMs,
								long mediaEndTimeMs,
								long elapsedRealtimeMs,
								long loadDurationMs,
								long bytesLoaded) {
	}

	@Override
	public void onLoadCanceled(DataSpec dataSpec,
							   int dataType,
							   int trackType,
							   Format trackFormat,
							   int trackSelectionReason,
							   Object trackSelectionData,
							   long mediaStartTimeMs,
							   long mediaEndTimeMs,
							   long elapsedRealtimeMs,
							   long loadDurationMs,
							   long bytesLoaded) {
	}

	@Override
	public void onLoadError(DataSpec dataSpec,
							int dataType,
							int trackType,
							Format trackFormat,
							int trackSelectionReason,
							Object trackSelectionData,
							long mediaStartTimeMs,
							long mediaEndTimeMs,
							long elapsedRealtimeMs,
							long loadDurationMs,
							long bytesLoaded,
							IOException error,
							boolean wasCanceled) {
		// wasCanceled is not checked, so canceled loads that fail are reported too.
		sendMessage("onLoadError", error.getMessage());
	}

	@Override
	public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
	}

	@Override
	public void onDownstreamFormatChanged(int trackType,
										  Format trackFormat,
										  int trackSelectionReason,
										  Object trackSelectionData,
										  long mediaTimeMs) {
		// Video changes send "tileId|qualityGroupName", both read from the format; audio changes
		// send the format id; other track types are ignored.
		if (trackType == C.TRACK_TYPE_VIDEO) {
			raiseOnDownstreamFormatChanged(OPFHelper.getTileId(trackFormat), OPFHelper.getQualityGroupName(trackFormat));

			return;
		}

		if (trackType == C.TRACK_TYPE_AUDIO) {
			raiseOnAudioFormatChanged(trackFormat.id);

			return;
		}
	}

	@Override
	public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
		// Payload is "elapsedMs|bytes|bitrate", for example "1000|250000|2000000".
		sendMessage("onBandwidthSample", elapsedMs + "|" + bytes + "|" + bitrate);
	}

	@Override
	public void onQualityGroupsChanged(ArrayList<QualityGroup> qualityGroups) {
		// Sent at most once per prepare, whether from the track selection factory or the fallback
		// in onTracksChanged; later lists are ignored until the next prepare.
		if (!mReportedQualityGroups) {
			String qualityGroupsJson = "[ ";

			for (int i = 0; i < qualityGroups.size(); ++i) {
				QualityGroup qualityGroup = qualityGroups.get(i);
				qualityGroupsJson += qualityGroup.toJson() + (i < qualityGroups.size() - 1 ? ", " : "");
			}

			qualityGroupsJson += " ]";

			sendMessage("onQualityGroupsChanged", qualityGroupsJson);

			mReportedQualityGroups = true;
		}
	}

	@Override
	public void onTrackSelectionError(String errorMessage) {
		// Handled like a player error: playback stops and the receiver gets onPlayerError.
		mPlayer.stop();

		sendMessage("onPlayerError", errorMessage);
	}

	@Override
	public void onScheduledTileAtTime(String tileId, long presentationTimeUs) {
		// Payload is "tileId|presentationTimeUs", with the time in microseconds.
		sendMessage("onScheduledTileAtTime", tileId + "|" + presentationTimeUs);
	}
}
