// Part of the stand-in for the Sye live player's native engine (SyeEngineStandIn): one native player. A play call
// asks the system's frontend for the channel (through the app's HTTP transport); the answer gives the channel's tracks,
// presentation delay and DVR window. The player then plays by the clock: its position follows the live edge (or
// moves on from a UTC time), and it picks its tracks from its configuration and audio settings. Its
// callbacks are queued and given to the client's callback wrapper when the client polls, as the engine does; so are
// the channel's captions that its position passes (CEA-608, as the client's Cea608Object reads them).
package standin.sye;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.IBazPlayerCallbackWrapper;
import com.valvovik.sye.syeClient.audio.SyeAudioSettings;
import com.valvovik.sye.syeClient.closedCaptions.CaptionStyle;
import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings;
import com.valvovik.sye.syeClient.generated.enums.PlaybackType;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One player of the engine's stand-in. Every member runs under the player's lock but the callbacks, which
 * {@link #poll} gives outside it, on the client's poll thread.
 */
public final class SyeStandInPlayer {
    /** How often a playing player reports its timeline. */
    private static final long TIMELINE_INTERVAL_MILLIS = 1000L;
    /** The longest wait that poll asks for. */
    private static final long POLL_INTERVAL_MILLIS = 20L;
    /** A stream's UDP datagram carries seven 188-byte transport stream packets. */
    private static final int DATAGRAM_BYTES = 7 * 188;

    /** A play request: the channel and where to play it from. */
    private static final class Request {
        final String mChannelId;
        final PlaybackType mType;
        final long mUtcTimeMillis;

        Request(@Nonnull final String channelId, @Nonnull final PlaybackType type, final long utcTimeMillis) {
            mChannelId = channelId;
            mType = type;
            mUtcTimeMillis = utcTimeMillis;
        }
    }

    private final long mHandle;
    private final IBazPlayerCallbackWrapper mCallbacks;
    private final Map<String, Integer> mConfig;
    private final Queue<Runnable> mEvents = new ArrayDeque<>();
    private final List<String[]> mFrontends;

    private SyePlayerState mState = SyePlayerState.Stopped;
    private boolean mTornDown;
    @Nullable private Request mRequest;
    /** Counts the play and stop calls, so that a frontend answer to an earlier one is dropped. */
    private int mRequestSerial;
    private long mLoadStartedMillis;

    /** The frontend's answer for the channel being played, null before the first. */
    @Nullable private JSONObject mChannel;
    @Nullable private JSONObject mAudioTrack;
    @Nullable private JSONObject mVideoTrack;
    private long mPresentationDelayMillis;
    /** Playing: the position at {@link #mPlayingSinceMillis}, and how far it stays behind the live edge. */
    private long mStartPosUtcMillis;
    private long mPlayingSinceMillis;
    private boolean mFollowsLive;
    private long mStoppedPosUtcMillis = -1L;
    private long mLastTimelineMillis;
    /** Playing: the position up to which the channel's captions were given. */
    private long mCaptionedPosUtcMillis;

    private String mAudioSettings;
    private SyeDTVCCSettings mDTVCCSettings = new SyeDTVCCSettings();
    private int mClosedCaptionsType;
    private int mClosedCaptionsChannel = -1;
    private int mClosedCaptionsService = -1;

    /** Statistics: what the streams carried so far, and the frontend's last round trip. */
    private long mReceivedBytes;
    private long mReceivedFrames;
    private long mAccountedMillis;
    private int mRoundtripMillis;

    SyeStandInPlayer(final long handle, @Nonnull final List<String[]> frontends,
            @Nonnull final IBazPlayerCallbackWrapper callbacks, @Nonnull final Map<String, Integer> config) {
        mHandle = handle;
        mFrontends = Preconditions.checkNotNull(frontends, "frontends");
        mCallbacks = Preconditions.checkNotNull(callbacks, "callbacks");
        mConfig = Preconditions.checkNotNull(config, "config");
        try {
            mAudioSettings = new SyeAudioSettings(null).toJson();
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Playback

    public synchronized void playFromLive(@Nonnull final String channelId) {
        play(new Request(channelId, PlaybackType.Live, 0));
    }

    /**
     * Plays the last request again: live from the live edge, otherwise from where the player stopped. Without a
     * request there is nothing to resume.
     */
    public synchronized void playResume() {
        final Request last = mRequest;
        if (last == null || mState == SyePlayerState.Playing || mState == SyePlayerState.Loading) {
            return;
        }
        if (last.mType == PlaybackType.Live || mStoppedPosUtcMillis < 0) {
            play(last);
        } else {
            play(new Request(last.mChannelId, PlaybackType.UtcTime, mStoppedPosUtcMillis));
        }
    }

    /** Stops playing; an answer still awaited from the frontend is dropped. */
    public synchronized void stop() {
        checkAlive();
        mRequestSerial++;
        if (mState == SyePlayerState.Playing) {
            mStoppedPosUtcMillis = currentPosUtcMillis(SyeEngineStandIn.nowUtcMillis());
        }
        account();
        setState(SyePlayerState.Stopped);
    }

    /** Releases the player: nothing more is given to its callbacks and its handle is void. */
    public synchronized void teardown() {
        checkAlive();
        mRequestSerial++;
        account();
        mState = SyePlayerState.Stopped;
        mEvents.clear();
        mTornDown = true;
        SyeEngineStandIn.removePlayer(mHandle);
    }

    private void play(@Nonnull final Request request) {
        checkAlive();
        Preconditions.checkNotNull(request.mChannelId, "channelId");
        account();
        mRequest = request;
        final int serial = ++mRequestSerial;
        mStoppedPosUtcMillis = -1L;
        setState(SyePlayerState.Loading);
        if (mFrontends.isEmpty()) {
            fail(SyePlayerError.BadRequest, "the system has no frontend");
            return;
        }
        final String[] frontend = mFrontends.get(0);
        final Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + frontend[1]);
        headers.put("Content-Type", "application/json");
        final JSONObject body = new JSONObject();
        try {
            body.put("playbackType", request.mType.getValue());
            body.put("utcTimeMillis", request.mUtcTimeMillis);
            body.put("deviceId", SyeEngineStandIn.getDeviceId());
            body.put("protocolVersion", SyeEngineStandIn.PROTOCOL_VERSION);
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
        mLoadStartedMillis = SyeEngineStandIn.nowUtcMillis();
        final String url = frontend[0] + "/channels/" + URLEncoder.encode(request.mChannelId, StandardCharsets.UTF_8);
        SyeEngineStandIn.send(url, headers, body.toString(), (answer, code) -> onAllocation(serial, answer, code));
    }

    /** The frontend's answer to a play request: the channel's egress and tracks, or an error. */
    private synchronized void onAllocation(final int serial, @Nonnull final String answer, final int code) {
        if (mTornDown || serial != mRequestSerial || mState != SyePlayerState.Loading) {
            return;
        }
        final long now = SyeEngineStandIn.nowUtcMillis();
        mRoundtripMillis = (int) (now - mLoadStartedMillis);
        if (code != 200) {
            fail(errorOf(code), "frontend answered " + code + ": " + answer);
            return;
        }
        final JSONObject channel;
        try {
            channel = new JSONObject(answer);
            channel.getJSONArray("audioTracks");
            channel.getJSONArray("videoTracks");
        } catch (final JSONException e) {
            fail(SyePlayerError.BadInput, "frontend answer is no channel: " + e.getMessage());
            return;
        }
        mChannel = channel;
        mPresentationDelayMillis = channel.optLong("presentationDelayMillis");
        final long live = now - mPresentationDelayMillis;
        final long dvrWindow = channel.optLong("dvrWindowMillis");
        final Request request = mRequest;
        if (request.mType == PlaybackType.Live) {
            mStartPosUtcMillis = live;
        } else {
            mStartPosUtcMillis = request.mType == PlaybackType.UtcTime
                    ? request.mUtcTimeMillis : live;
            if (mStartPosUtcMillis > live || mStartPosUtcMillis < live - dvrWindow) {
                fail(SyePlayerError.TimeshiftOutOfRange, "position " + mStartPosUtcMillis + " is outside the window of "
                        + dvrWindow + " ms before the live edge " + live);
                return;
            }
        }
        mFollowsLive = request.mType == PlaybackType.Live;
        mCaptionedPosUtcMillis = mStartPosUtcMillis;
        mPlayingSinceMillis = now;
        mAccountedMillis = now;

        final JSONArray audioTracks = channel.optJSONArray("audioTracks");
        final JSONArray videoTracks = channel.optJSONArray("videoTracks");
        final String[] languages = new String[audioTracks.length()];
        for (int i = 0; i < languages.length; i++) {
            languages[i] = audioTracks.optJSONObject(i).optString("language");
        }
        final String closedCaptionsChannels = channel.optJSONArray("closedCaptionsChannels") == null
                ? "[]" : channel.optJSONArray("closedCaptionsChannels").toString();
        final String closedCaptionsServices = channel.optJSONArray("closedCaptionsServices") == null
                ? "[]" : channel.optJSONArray("closedCaptionsServices").toString();
        final int egressId = channel.optInt("egressId");
        final int roundtrip = mRoundtripMillis;
        mEvents.add(() -> mCallbacks.onEgressAllocated(roundtrip));
        mEvents.add(() -> mCallbacks.onEgressContact(roundtrip));
        mEvents.add(() -> mCallbacks.onAvailableAudioLanguages(languages));
        mEvents.add(() -> mCallbacks.onAudioTracks(audioTracks.toString()));
        mEvents.add(() -> mCallbacks.onVideoTracks(videoTracks.toString()));
        mEvents.add(() -> mCallbacks.onAvailableClosedCaptionsChannels(closedCaptionsChannels));
        mEvents.add(() -> mCallbacks.onAvailableClosedCaptionsServices(closedCaptionsServices));
        mVideoTrack = null;
        mAudioTrack = null;
        switchVideoTrack(chooseVideoTrack(mConfig.getOrDefault("preferredInitialBitrate", 0)));
        switchAudioTrack(chooseAudioTrack());
        final int totalMillis = (int) (now - mLoadStartedMillis);
        // Where it plays is told before its first frame, so a listener of the first frame can read the position.
        queueTimeline(now);
        mEvents.add(() -> mCallbacks.onTimeToFirstFrame(roundtrip, totalMillis));
        setState(SyePlayerState.Playing);
        DLog.logf("Sye stand-in: player %s plays %s (egress %s) from %s", mHandle, request.mChannelId, egressId,
                mStartPosUtcMillis);
    }

    /** A fatal error: reported, then the player has stopped on its own. */
    private void fail(@Nonnull final SyePlayerError error, @Nonnull final String message) {
        mRequestSerial++;
        account();
        mEvents.add(() -> mCallbacks.onError(error.getValue(), message));
        setState(SyePlayerState.Stopped);
        mEvents.add(mCallbacks::onStopInternal);
    }

    @Nonnull
    private static SyePlayerError errorOf(final int httpCode) {
        if (httpCode == 0) {
            return SyePlayerError.NetworkError;
        } else if (httpCode == 401 || httpCode == 403) {
            return SyePlayerError.Forbidden;
        } else if (httpCode == 400) {
            return SyePlayerError.BadRequest;
        } else if (httpCode == 404) {
            return SyePlayerError.ChannelNotFound;
        } else if (httpCode >= 500) {
            return SyePlayerError.ServerError;
        }
        return SyePlayerError.UnexpectedStatus;
    }

    private void setState(@Nonnull final SyePlayerState state) {
        final SyePlayerState from = mState;
        if (from != state) {
            mState = state;
            mEvents.add(() -> mCallbacks.onStateChange(from.getValue(), state.getValue()));
        }
    }

    /**
     * Gives the queued callbacks, and the timeline when it is due, to the client.
     *
     * @return the milliseconds until the player wants the next poll
     */
    public long poll() {
        final List<Runnable> due;
        final long wait;
        synchronized (this) {
            if (mTornDown) {
                return POLL_INTERVAL_MILLIS;
            }
            final long now = SyeEngineStandIn.nowUtcMillis();
            if (mState == SyePlayerState.Playing && now - mLastTimelineMillis >= TIMELINE_INTERVAL_MILLIS) {
                queueTimeline(now);
            }
            if (mState == SyePlayerState.Playing) {
                queueCaptions(now);
            }
            due = new ArrayList<>(mEvents);
            mEvents.clear();
            wait = mState == SyePlayerState.Playing
                    ? Math.min(POLL_INTERVAL_MILLIS, TIMELINE_INTERVAL_MILLIS - (now - mLastTimelineMillis))
                    : POLL_INTERVAL_MILLIS;
        }
        for (final Runnable event : due) {
            event.run();
        }
        return wait;
    }

    private void queueTimeline(final long now) {
        mLastTimelineMillis = now;
        final JSONObject position = new JSONObject();
        try {
            position.put("playbackType", mFollowsLive ? PlaybackType.Live.getValue() : mRequest.mType.getValue());
            position.put("currentPosUtcMillis", currentPosUtcMillis(now));
            position.put("livePosUtcMillis", now - mPresentationDelayMillis);
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
        mEvents.add(() -> mCallbacks.onTimelineUpdate(position.toString()));
    }

    /**
     * The channel's caption lines (its "captions": each line's "text" at "atMillis" into every "periodMillis" of the
     * live timeline) that the position passed since the last poll, each on the selected caption channel (CC1 unless
     * one is selected), a row a line on the bottom rows, shown when the position passed it.
     */
    private void queueCaptions(final long now) {
        final JSONObject captions = mChannel.optJSONObject("captions");
        if (captions == null) {
            return;
        }
        final long position = currentPosUtcMillis(now);
        final long period = captions.optLong("periodMillis");
        final JSONArray lines = captions.optJSONArray("lines");
        for (long cycle = mCaptionedPosUtcMillis / period * period; cycle <= position; cycle += period) {
            for (int i = 0; i < lines.length(); i++) {
                final long at = cycle + lines.optJSONObject(i).optLong("atMillis");
                if (at > mCaptionedPosUtcMillis && at <= position) {
                    final String[] texts = lines.optJSONObject(i).optString("text").split("\n");
                    final JSONArray rows = new JSONArray();
                    final JSONObject cea608 = new JSONObject();
                    try {
                        for (int row = 0; row < texts.length; row++) {
                            rows.put(new JSONObject().put("rowNumber", 16 - texts.length + row).put("tokens",
                                    new JSONArray().put(new JSONObject().put("pos", 0).put("end", texts[row].length())
                                            .put("rowSubString", texts[row])
                                            .put("bgColor", CaptionStyle.CaptionColor.Black.toString())
                                            .put("textColor", CaptionStyle.CaptionColor.White.toString())
                                            .put("bgAttribute", CaptionStyle.CaptionAttribute.Opaque.value)
                                            .put("textAttributes", CaptionStyle.CaptionAttribute.NoAttribute.value))));
                        }
                        cea608.put("channel", Math.max(mClosedCaptionsChannel, 0))
                                .put("localDisplayTime", SyeEngineStandIn.getLocalTimeMicros() - (position - at) * 1000L)
                                .put("rows", rows);
                    } catch (final JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    mEvents.add(() -> mCallbacks.onCEA608(cea608.toString()));
                }
            }
        }
        mCaptionedPosUtcMillis = position;
    }

    /** Live, the position is the live edge; else it moves on from where playing started. */
    private long currentPosUtcMillis(final long now) {
        return mFollowsLive ? now - mPresentationDelayMillis : mStartPosUtcMillis + (now - mPlayingSinceMillis);
    }

    // Tracks

    /**
     * The video track for a preferred bitrate: the best at or below it, else the lowest; with no preference (0) the
     * best.
     */
    @Nullable
    private JSONObject chooseVideoTrack(final int preferredBitrate) {
        final JSONArray tracks = mChannel.optJSONArray("videoTracks");
        final List<JSONObject> candidates = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            candidates.add(tracks.optJSONObject(i));
        }
        candidates.sort((a, b) -> Integer.compare(a.optInt("bitrate"), b.optInt("bitrate")));
        JSONObject chosen = candidates.isEmpty() ? null : candidates.get(0);
        for (final JSONObject track : candidates) {
            if (preferredBitrate <= 0 || track.optInt("bitrate") <= preferredBitrate) {
                chosen = track;
            }
        }
        return chosen;
    }

    /**
     * The audio track for the audio settings: of the tracks in a supported codec within the channel limit, the
     * first in the preferred language, else the first; if none fits, the channel's first track.
     */
    @Nullable
    private JSONObject chooseAudioTrack() {
        final JSONArray tracks = mChannel.optJSONArray("audioTracks");
        final SyeAudioSettings settings = audioSettings();
        JSONObject chosen = null;
        for (int i = 0; i < tracks.length(); i++) {
            final JSONObject track = tracks.optJSONObject(i);
            final boolean supported = settings.getSupportedCodecs().stream()
                    .anyMatch(codec -> codec.getValue() == track.optInt("codec"))
                    && (settings.getMaxChannels() <= 0 || track.optInt("numChannels") <= settings.getMaxChannels());
            if (supported && sameLanguage(track.optString("language"), settings.getPreferredLanguage())) {
                return track;
            } else if (supported && chosen == null) {
                chosen = track;
            }
        }
        return chosen != null ? chosen : tracks.optJSONObject(0);
    }

    /** "en" matches "en", "en-US" and "en_GB". */
    private static boolean sameLanguage(@Nonnull final String trackLanguage, @Nonnull final String wanted) {
        if (wanted.isEmpty()) {
            return false;
        }
        final String track = trackLanguage.toLowerCase().replace('_', '-');
        final String want = wanted.toLowerCase().replace('_', '-');
        return track.equals(want) || track.startsWith(want + "-") || want.startsWith(track + "-");
    }

    private void switchVideoTrack(@Nullable final JSONObject track) {
        if (track == null || track == mVideoTrack) {
            return;
        }
        account();
        final String from = mVideoTrack == null ? "null" : mVideoTrack.toString();
        mVideoTrack = track;
        mEvents.add(() -> mCallbacks.onVideoTrackChange(from, track.toString()));
    }

    private void switchAudioTrack(@Nullable final JSONObject track) {
        if (track == null || track == mAudioTrack) {
            return;
        }
        account();
        final String from = mAudioTrack == null ? "null" : mAudioTrack.toString();
        mAudioTrack = track;
        mEvents.add(() -> mCallbacks.onAudioTrackChange(from, track.toString()));
    }

    @Nullable
    public synchronized String getAudioTracks() {
        return mChannel == null ? null : mChannel.optJSONArray("audioTracks").toString();
    }

    /** Prefers {@code language} from now on and, on a channel that has it, switches to its track. */
    public synchronized void selectAudioLanguage(@Nonnull final String language) {
        final SyeAudioSettings settings = audioSettings();
        settings.setPreferredLanguage(language);
        setAudioSettings(settings);
        if (mChannel != null && mState == SyePlayerState.Playing) {
            final JSONObject track = chooseAudioTrack();
            if (track != null && sameLanguage(track.optString("language"), language)) {
                switchAudioTrack(track);
            }
        }
    }

    @Nonnull
    public synchronized SyeAudioSettings audioSettings() {
        try {
            return new SyeAudioSettings(mAudioSettings);
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setAudioSettings(@Nonnull final SyeAudioSettings settings) {
        try {
            mAudioSettings = settings.toJson();
        } catch (final JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Nonnull
    public synchronized SyeDTVCCSettings getDTVCCSettings() {
        return mDTVCCSettings;
    }

    public synchronized void setDTVCCSettings(@Nonnull final SyeDTVCCSettings settings) {
        mDTVCCSettings = Preconditions.checkNotNull(settings, "settings");
    }

    @Nullable
    public synchronized String getAvailableClosedCaptionsChannels() {
        return mChannel == null || mChannel.optJSONArray("closedCaptionsChannels") == null
                ? null : mChannel.optJSONArray("closedCaptionsChannels").toString();
    }

    @Nullable
    public synchronized String getAvailableClosedCaptionsServices() {
        return mChannel == null || mChannel.optJSONArray("closedCaptionsServices") == null
                ? null : mChannel.optJSONArray("closedCaptionsServices").toString();
    }

    public synchronized int getSelectedClosedCaptionsChannel() {
        return mClosedCaptionsChannel;
    }

    public synchronized void selectClosedCaptionsChannel(final int channel) {
        mClosedCaptionsChannel = channel;
    }

    public synchronized int getSelectedClosedCaptionsService() {
        return mClosedCaptionsService;
    }

    public synchronized void selectClosedCaptionsService(final int service) {
        mClosedCaptionsService = service;
    }

    public synchronized int getSelectedClosedCaptionsType() {
        return mClosedCaptionsType;
    }

    public synchronized void selectClosedCaptionsType(final int type) {
        mClosedCaptionsType = type;
    }

    // State and statistics

    public synchronized int getPlayerState() {
        return mState.getValue();
    }

    @Nonnull
    public synchronized String getCurrentChannelId() {
        return mRequest == null ? "" : mRequest.mChannelId;
    }

    /** Adds what the streams carried since the last account, while playing, to the received totals. */
    private void account() {
        final long now = SyeEngineStandIn.nowUtcMillis();
        if (mState == SyePlayerState.Playing && mChannel != null) {
            final long millis = now - mAccountedMillis;
            mReceivedBytes += millis * bitsPerSecond() / 8000L;
            mReceivedFrames += millis * mChannel.optInt("frameRate") / 1000L;
        }
        mAccountedMillis = now;
    }

    private int bitsPerSecond() {
        return mState != SyePlayerState.Playing ? 0
                : (mVideoTrack == null ? 0 : mVideoTrack.optInt("bitrate")) + (mAudioTrack == null ? 0 : mAudioTrack.optInt("bitrate"));
    }

    /** The totals since the player was created, as the client's statistics readers take them. */
    @Nonnull
    public synchronized String getStatistics() {
        account();
        final JSONObject statistics = new JSONObject();
        try {
            statistics.put("totalBitsPerSecond", bitsPerSecond());
            statistics.put("currentRoundtripMillis", mRoundtripMillis);
            statistics.put("numReceivedBytes", mReceivedBytes);
            statistics.put("numReceivedPackets", (mReceivedBytes + DATAGRAM_BYTES - 1) / DATAGRAM_BYTES);
            statistics.put("numLostPackets", 0);
            statistics.put("numRetransmitPackets", 0);
            statistics.put("numReceivedFrames", mReceivedFrames);
            statistics.put("numDecryptedFrames", 0);
            statistics.put("numDamagedVideoFrames", 0);
            statistics.put("numDamagedAudioFrames", 0);
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
        return statistics.toString();
    }

    private void checkAlive() {
        Preconditions.checkState(!mTornDown, "player %s was torn down", mHandle);
    }
}
