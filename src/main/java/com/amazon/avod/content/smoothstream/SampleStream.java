/*
 * Turns a stream of downloaded fragments into single samples, filling a caller's SampleHolder with
 * data, decode and presentation times, codec data and encryption info. Every public method locks
 * one mutex, which guards the shared state: the current fragment and its URI, the next sample
 * index, and the timing of the previous fragment. readSampleToHolder loads a fragment lazily
 * through advanceFragment, which chooses codec data, adjusts the start time for rounding and for
 * gaps or overlaps, and sets the first sample index. Once a fragment's last sample has been read
 * the index stops advancing, so releaseFragment, seekToNanos or stop must clear the fragment
 * before the next one is loaded. startAtNanos and seekToNanos leave a start offset that the next
 * fragment load uses once.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.exceptions.CorruptDataStreamException;
import com.amazon.avod.content.exceptions.StreamSeekOverException;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticEvent;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.URLUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.URL;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Provides samples one at a time from a stream of fragments.
 */
@ThreadSafe
/* package */ class SampleStream {

    /**
     * Starting capacity of the shared IV scratch buffer; setSampleEncryptionInfo grows it with
     * ensureCapacity when an IV's limit is larger.
     */
    private static final int INITIALIZATION_VECTOR_DEFAULT_LENGTH = 8;
    /**
     * Used by handleFragmentRounding: a TnF audio fragment whose own presentation time converts to
     * more than 600 seconds is not chained to the previous fragment, and the URI time is used
     * instead.
     */
    private static final int MAX_AD_DURATION_IN_SECONDS = 600;
    /**
     * Sentinel meaning "no value" for the previous-fragment timing fields and the pending start
     * offset.
     */
    private static final int UNSET = -1;


    /**
     * Lock for all mutable fields; the private helpers that touch the current fragment check
     * Thread.holdsLock on it.
     */
    private final Object mMutex = new Object();

    /**
     * Supplies fragments through hasNext and readNext, and receives the seek, start and stop calls
     * forwarded from this class.
     */
    private final FragmentStream mFragmentStream;
    private final ContentAccessor mContentAccessor;

    /**
     * Only read in seekToNanos, to decide whether the AV sync offset is reset.
     */
    private final StreamIndex mStreamIndex;
    /**
     * Finds the sample nearest a time and computes fragment durations for the timing and gap
     * logic.
     */
    private final FragmentUtils mFragmentUtils;

    /**
     * Gives codec data per quality level, validates each sample's bytes and reports the sample
     * type passed to the holder.
     */
    private final CodecData mStreamCodecData;
    /**
     * Reused for every sample's IV copy, so IV bytes are never held in a new array per sample.
     */
    private final GrowableBuffer mIvBuffer;

    /** Largest sample size, in bytes, that is accepted before reporting SAMPLE_TOO_LARGE */
    private final int mMaximumSampleSizeInBytes;

    /**
     * Each fragment's buffers go back to this pool when it is released.
     */
    private final SurgingResourcePool<DirectBuffer> mFragmentParsingBufferPool;
    /**
     * Holds the AV sync offset that gap handling adjusts and that is added to every decode and
     * presentation time.
     */
    private final SampleStreamState mSampleStreamState;

    private final PlaybackEventReporter mPlaybackEventReporter;

    private final ContentManagementEventBus mEventBus;

    /**
     * When true, a change of audio quality level that does not come with an init fragment keeps
     * the current codec data.
     */
    private final boolean mSkipAudioQualityChangeUpdates;
    /**
     * Enables moving the AV sync offset to absorb gaps or overlaps between TnF audio fragments.
     */
    private final boolean mIsOffsetForFragmentGapOrOverlapEnabled;
    /**
     * Gap or overlap size that must be exceeded before the AV sync offset is adjusted.
     */
    private final TimeSpan mFragmentGapOrOverlapThreshold;
    /**
     * Gap or overlap size that must be exceeded before a non-TnF discontinuity is logged and
     * reported.
     */
    private final TimeSpan mFragmentGapOrOverlapReportingThreshold;
    /**
     * Enables chaining TnF audio fragment start times to the previous fragment's end in
     * handleFragmentRounding.
     */
    private final boolean mIsAdAudioRoundingFixEnabled;
    /**
     * Lets overlapped AACL samples be skipped even when the fragment's presentation time offset is
     * not positive.
     */
    private final boolean mForceSnipOverlappedFragments;
    /**
     * When true, each sample handed to the holder carries its fragment's absolute URL.
     */
    private final boolean mAddFragmentUrlToSampleHolder;

    private final ContentSessionState mContentSessionState;

    /**
     * Fragment whose samples are being read; null means the next read must call advanceFragment.
     */
    @Nullable private Fragment mFragment = null;

    /**
     * Not cleared on release, so advanceFragment compares the new quality level with the previous
     * fragment's.
     */
    @Nullable private SmoothStreamingURI mFragmentUri = null;

    /**
     * Passed with every sample; replaced only on a quality change, and may stay null if no codec
     * data could be found.
     */
    @Nullable private SampleCodecData mCodecData = null;

    /** The presentation time at which the previous fragment started */
    private long mLastFragmentPresentationTimeInNanoseconds = UNSET;
    /**
     * Together with the previous start time, gives the previous fragment's end, used for rounding
     * and gap checks.
     */
    private long mLastFragmentDurationInNanoseconds = UNSET;

    /**
     * Index of the next sample to hand out from mFragment; Integer.MIN_VALUE until the first
     * fragment is loaded.
     */
    private int mSampleIndex = Integer.MIN_VALUE;

    /** The presentation time based off the URI when the current fragment starts */
    private long mFragmentPresentationTimeInNanoseconds = 0;

    /** The decode time of the current sample in this fragment */
    private long mSampleDecodeTimeInNanoseconds = 0;

    /** Assigned value will be consumed and reset at the next fragment retrieval */
    private long mNextFragmentSampleOffsetInNanoseconds = UNSET;

    /**
     * Data of the most recently read sample, as returned by the fragment and passed to the holder.
     */
    private ByteBuffer mSampleBuffer;

    /**
     * Builds the FragmentStream and an IV buffer of the default length, reads the size limit from
     * SmoothStreamingPlaybackConfig and the feature flags from the session config, then delegates
     * to the full constructor.
     */
    public SampleStream(
            @Nonnull final ContentSessionContext context,
            @Nonnull final StreamIndex streamIndex,
            @Nonnull final Mp4FragmentParser parser,
            @Nonnull final ContentAccessor contentAccessor,
            @Nonnull final CodecData codecData,
            @Nonnull final ContentManagementEventBus eventBus,
            @Nonnull final SurgingResourcePool<DirectBuffer> bufferPool,
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final SampleStreamState sampleStreamState)  {
        this(new FragmentStream(context, streamIndex, parser, contentAccessor, eventBus, bufferPool, drmScheme),
                contentAccessor,
                streamIndex,
                new FragmentUtils(),
                codecData,
                new DoublingGrowableBuffer(INITIALIZATION_VECTOR_DEFAULT_LENGTH),
                SmoothStreamingPlaybackConfig.INSTANCE.getMaximumSampleSizeInBytes(),
                bufferPool,
                sampleStreamState,
                context.getPlaybackEventReporter(),
                eventBus,
                context.getConfig().shouldSkipAudioQualityChangeUpdates(),
                context.getConfig().isOffsetForFragmentGapOrOverlapEnabled(),
                context.getConfig().getFragmentGapOrOverlapThreshold(),
                context.getConfig().getFragmentGapOrOverlapReportingThreshold(),
                context.getConfig().isAdAudioFragmentRoundingFixEnabled(),
                context.getConfig().forceSnipOverlappedFragments(),
                context.getConfig().addFragmentUrlToSampleHolder(),
                context.getState());
    }

    /**
     * Takes every dependency directly; each non-primitive argument is null-checked, so a missing
     * one fails here with a NullPointerException.
     */
    @VisibleForTesting
    SampleStream(
            @Nonnull final FragmentStream fragmentStream,
            @Nonnull final ContentAccessor contentAccessor,
            @Nonnull final StreamIndex streamIndex,
            @Nonnull final FragmentUtils fragmentUtils,
            @Nonnull final CodecData codecData,
            @Nonnull final GrowableBuffer ivBuffer,
            final int maximumSampleSizeInBytes,
            @Nonnull final SurgingResourcePool<DirectBuffer> fragmentParsingBufferPool,
            @Nonnull final SampleStreamState sampleStreamState,
            @Nonnull final PlaybackEventReporter playbackEventReporter,
            @Nonnull final ContentManagementEventBus eventBus,
            final boolean skipAudioQualityChangeUpdates,
            final boolean isOffsetForFragmentGapOrOverlapEnabled,
            @Nonnull final TimeSpan fragmentGapOrOverlapThreshold,
            @Nonnull final TimeSpan fragmentGapOrOverlapReportingThreshold,
            final boolean isAdAudioRoundingFixEnabled,
            final boolean forceSnipOverlappedFragments,
            final boolean addFragmentUrlToSampleHolder,
            @Nonnull final ContentSessionState contentSessionState) {

        this.mFragmentStream = Preconditions.checkNotNull(fragmentStream, "fragmentStream");
        this.mContentAccessor = Preconditions.checkNotNull(contentAccessor, "accessor");
        this.mStreamIndex = Preconditions.checkNotNull(streamIndex, "streamIndex");
        this.mFragmentUtils = Preconditions.checkNotNull(fragmentUtils, "fragmentUtils");
        this.mStreamCodecData = Preconditions.checkNotNull(codecData, "adapter");
        this.mIvBuffer = Preconditions.checkNotNull(ivBuffer, "ivBuffer");
        // Not range-checked; readSampleToHolder rejects any sample larger than this with
        // SAMPLE_TOO_LARGE.
        this.mMaximumSampleSizeInBytes = maximumSampleSizeInBytes;
        this.mFragmentParsingBufferPool = Preconditions.checkNotNull(fragmentParsingBufferPool, "bufferPool");
        this.mSampleStreamState = Preconditions.checkNotNull(sampleStreamState, "sampleStreamState");
        this.mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        this.mEventBus = Preconditions.checkNotNull(eventBus, "contentManagementEventBus");
        this.mSkipAudioQualityChangeUpdates = skipAudioQualityChangeUpdates;
        this.mIsOffsetForFragmentGapOrOverlapEnabled = isOffsetForFragmentGapOrOverlapEnabled;
        this.mFragmentGapOrOverlapThreshold = Preconditions.checkNotNull(fragmentGapOrOverlapThreshold, "fragmentGapOrOverlapThreshold");
        this.mFragmentGapOrOverlapReportingThreshold = Preconditions.checkNotNull(fragmentGapOrOverlapReportingThreshold,
                "fragmentGapOrOverlapReportingThreshold");
        this.mIsAdAudioRoundingFixEnabled = isAdAudioRoundingFixEnabled;
        this.mForceSnipOverlappedFragments = forceSnipOverlappedFragments;
        this.mAddFragmentUrlToSampleHolder = addFragmentUrlToSampleHolder;
        this.mContentSessionState = Preconditions.checkNotNull(contentSessionState, "contentSessionState");
    }

    /**
     * Assigns {@link #mFragment}, {@link #mFragmentUri} with next fragment's value.
     *
     * @return null if the next fragment was loaded, otherwise the result explaining why no
     * fragment is available (waiting for IO, or no further fragments).
     */
    @Nullable
    private SampleReadResult advanceFragment() throws ContentException {
        // Callers must hold the lock and have released the previous fragment; otherwise an
        // IllegalStateException is thrown.
        Preconditions.checkState(Thread.holdsLock(mMutex));
        Preconditions.checkState(mFragment == null);

        // Neither early return changes any field, so a later call simply retries; NO_MORE_DATA
        // means the stream is exhausted, and WAITING_FOR_IO means the next fragment is not
        // downloaded yet.
        if (!mFragmentStream.hasNext()) {
            return SampleReadResult.NO_MORE_DATA;
        }

        final FragmentStream.FragmentWrapper holder = mFragmentStream.readNext();
        if (holder == null) {
            return SampleReadResult.WAITING_FOR_IO;
        }

        // Avoid reconstructing codec data if URI didn't cause new initialization fragment to download.
        // Also, only audio quality change updates are ignored
        final SmoothStreamingURI newFragmentUri = holder.getURI();

        // Null on the first fragment, which makes shouldUpdateQualityLevel return true so codec
        // data is always chosen at least once.
        final QualityLevel currentQualityLevel = (mFragmentUri != null) ? mFragmentUri.getQualityLevel() : null;
        if (shouldUpdateQualityLevel(currentQualityLevel, newFragmentUri)) {

            final QualityLevel newQualityLevel = newFragmentUri.getQualityLevel();
            DLog.logf("Fragment quality level changed, isVideo: %b, isInit: %b, oldQuality: %s, newQuality: %s",
                    newFragmentUri.isVideo(),
                    newFragmentUri.isInitFragment(),
                    currentQualityLevel,
                    newQualityLevel);

            // Codec data already known for the level is preferred; parsing the init fragment is
            // only a fallback.
            final SampleCodecData sampleCodecData = mStreamCodecData.getSampleCodecData(newQualityLevel);
            if (sampleCodecData != null) {
                mCodecData = sampleCodecData;
            } else {
                final Fragment initFragment = holder.getInitFragment();
                if (initFragment != null) {
                    // Note that this is the init fragment from which the new CodecData should be extracted,
                    // not the timed fragment whose URI triggered its retrieval.
                    mCodecData = mStreamCodecData.getSampleCodecData(newFragmentUri, initFragment);

                    DLog.devf("Constructed CodecPrivateData %s from init fragment %s for uri %s",
                            mCodecData,
                            holder.getInitURI(),
                            newFragmentUri);
                } else {
                    // In this case mCodecData keeps its previous value, or stays null if none was
                    // ever set.
                    DLog.warnf("Unable to determine CodecPrivateData for %s!", newFragmentUri);
                }
            }
        }
        // Set only after the codec data step, so the comparison above used the previous fragment's
        // URI.
        mFragment = holder.getFragment();
        mFragmentUri = holder.getURI();

        long sampleOffset = 0;
        // A pending start or seek offset is used once: the fragment begins at the sample nearest
        // that time, and later fragments begin at sample 0.
        if (mNextFragmentSampleOffsetInNanoseconds != UNSET) {
            // If seeking to a subsample position, need to determine the proper sample offset for it
            mSampleIndex = mFragmentUtils.getSampleNear(mFragmentUri, mFragment, mNextFragmentSampleOffsetInNanoseconds);
            // Reset the sample offset so future fragments start at index 0 as normal
            mNextFragmentSampleOffsetInNanoseconds = UNSET;
        } else {
            // Always start a new sample stream with the first sample (note all streams, audio and video, are
            // understood to be offsets from one another relative to presentation time ZERO as baseline).
            mSampleIndex = 0;
        }

        // Rounding runs first because it sets mFragmentPresentationTimeInNanoseconds, which gap
        // handling compares with the previous end; gap handling may move mSampleIndex, so the
        // offset sum below must come after both.
        handleFragmentRounding();
        handleFragmentGapOrOverlap();

        // Adds up, in timescale units, the durations of the samples being skipped; for example
        // index 2 with durations of 1000 each gives 2000, which is then converted with the level's
        // timescale.
        for (int sampleIndex = 0; sampleIndex < mSampleIndex; sampleIndex++) {
            sampleOffset += mFragment.getSampleDuration(sampleIndex);
        }

        final long fragmentOffsetInNanoseconds = mFragmentPresentationTimeInNanoseconds;
        // Decode time of the first sample handed out is the fragment start plus the skipped
        // duration plus the AV sync offset, read after any gap adjustment above has changed it.
        mSampleDecodeTimeInNanoseconds = (TimeSpan.nanosecondsFromTimeScale(sampleOffset, mFragmentUri.getQualityLevel().getTimeScale())
                + fragmentOffsetInNanoseconds) + mSampleStreamState.getAvSyncOffsetInNanoseconds();

        //Reset the Fragment specific times
        mLastFragmentPresentationTimeInNanoseconds = mFragmentPresentationTimeInNanoseconds;
        // Records this fragment's start and duration so that the next fragment's rounding and gap
        // checks can find its end.
        mLastFragmentDurationInNanoseconds = mFragmentUtils.getFragmentDurationInNanoseconds(mFragmentUri, mFragment);

        return null;
    }

    @Nullable
    private String getManifestUrl() {
        // Base URL against which fragment URIs are resolved to absolute URLs.
        return mContentAccessor.getContentUrlSelector().getCurrentContentUrl().getUrl();
    }

    private void handleFragmentGapOrOverlap() {
        // Skipped for the first fragment after construction or a seek, since the previous timing
        // is UNSET then.
        if (mLastFragmentPresentationTimeInNanoseconds != UNSET) {
            final boolean isTnf = mContentAccessor.getContentUrlSelector().getCurrentContentUrl().isTnf();
            final long currentFragmentOffset = mFragmentUri.getPresentationTimeOffsetInNanos();
            final long lastFragmentEndTime = mLastFragmentPresentationTimeInNanoseconds + mLastFragmentDurationInNanoseconds;
            // Positive means overlap and negative means gap; for example a previous start of 10s
            // with 2s duration ends at 12s, and a fragment starting at 11.9s gives +100ms.
            long timeDifferenceInNanoseconds = lastFragmentEndTime - mFragmentPresentationTimeInNanoseconds;

            // Report a gap or overlap between the previous fragment's end and this fragment's start
            if (!isTnf &&
                    Math.abs(timeDifferenceInNanoseconds) > mFragmentGapOrOverlapReportingThreshold.getTotalNanoSeconds()) {
                final String fragmentDetails = String.format(Locale.US, "Detected potential AV sync problem absoluteFragmentUrl: %s gapOrOverlapInMs: %s " +
                                "chunkIndex: %s fragmentPresentationTimeInMs: %s lastFragmentPresentationTimeInMs: %s lastFragmentDurationInMs: %s ",
                        mFragmentUri.getAbsoluteUrl(getManifestUrl()), TimeUnit.NANOSECONDS.toMillis(timeDifferenceInNanoseconds),
                        mFragmentUri.getChunkIndex(), TimeUnit.NANOSECONDS.toMillis(mFragmentPresentationTimeInNanoseconds),
                        TimeUnit.NANOSECONDS.toMillis(mLastFragmentPresentationTimeInNanoseconds), TimeUnit.NANOSECONDS.toMillis(mLastFragmentDurationInNanoseconds));
                DLog.warnf(fragmentDetails);
                mPlaybackEventReporter.reportMetric(QOSEventName.Information.toString(), "AvSyncProblemFragmentGapOrOverlap",
                        null, fragmentDetails, null);
                mEventBus.postEvent(new AloysiusDiagnosticEvent("AvSyncProblemFragmentGapOrOverlap", fragmentDetails, AloysiusDiagnosticsState.Discrete));
            }

            // The AV sync offset is corrected only for TnF audio when the flag is on and the
            // difference exceeds the adjustment threshold.
            if (mIsOffsetForFragmentGapOrOverlapEnabled && isTnf &&
                    mFragmentUri.isAudio() &&
                    Math.abs(timeDifferenceInNanoseconds) > mFragmentGapOrOverlapThreshold.getTotalNanoSeconds()) {

                // For an overlap of AACL audio, when the fragment's presentation time offset is
                // positive or snipping is forced, samples overlapped by the previous fragment are
                // skipped by starting at the sample near the previous end time.
                if ((currentFragmentOffset > 0
                        || mForceSnipOverlappedFragments)
                        && timeDifferenceInNanoseconds > 0
                        && mFragmentUri.getQualityLevel().getFourCC().equalsIgnoreCase(AudioStreamType.AACL.getFourCC())) {
                    mSampleIndex = mFragmentUtils.getSampleNear(mFragmentUri, mFragment, lastFragmentEndTime);
                    // Recalculate timeDifferenceInNanoseconds to skip the samples
                    final long nextSamplePresentationTime =
                            mFragmentPresentationTimeInNanoseconds + TimeSpan.nanosecondsFromTimeScale(mFragment.getPresentationTime(mSampleIndex),
                                    mFragmentUri.getQualityLevel().getTimeScale());
                    // Only the leftover difference is absorbed; if the chosen sample starts at
                    // 12.01s against a 12s previous end, the difference becomes -10ms.
                    timeDifferenceInNanoseconds = lastFragmentEndTime - nextSamplePresentationTime;
                }

                // Shifts the decode and presentation times of this sample and every later one,
                // since both read the offset from mSampleStreamState.
                mSampleStreamState.adjustAvSyncOffsetByNanoseconds(timeDifferenceInNanoseconds);
                final String gapOrOverlapInfo = String.format(Locale.US, "SampleStream handling gap or overlap in audio fragment: " +
                                "fragmentPresentationTimeInMs: %s fragmentPresentationTimeOffsetInMs: %s gapOrOverlapInMs: %s avSyncOffsetInMs: %s " +
                                "skippedAudioSampleCount: %s chunkIndex: %s",
                        TimeUnit.NANOSECONDS.toMillis(mFragmentPresentationTimeInNanoseconds), TimeUnit.NANOSECONDS.toMillis(currentFragmentOffset),
                        TimeUnit.NANOSECONDS.toMillis(timeDifferenceInNanoseconds),
                        TimeUnit.NANOSECONDS.toMillis(mSampleStreamState.getAvSyncOffsetInNanoseconds()), mSampleIndex, mFragmentUri.getChunkIndex());
                // The logged skipped count is the new start index, 0 unless samples were skipped
                // or a start offset was applied.
                DLog.warnf(gapOrOverlapInfo);
                mPlaybackEventReporter.reportMetric(QOSEventName.Information.toString(), "FragmentGapOrOverlap", null, gapOrOverlapInfo, null);
                mEventBus.postEvent(new AloysiusDiagnosticEvent("FragmentGapOrOverlap", gapOrOverlapInfo, AloysiusDiagnosticsState.Discrete));
            }
        }
    }

    /**
     * Sets mFragmentPresentationTimeInNanoseconds; the URI's time is used unless the rounding flag
     * is on and this is TnF audio.
     */
    private void handleFragmentRounding() {
        // The rounding fix only applies to audio fragments of TnF content
        if ((!mIsAdAudioRoundingFixEnabled) ||
                (!mFragmentUri.isAudio()) ||
                (!mContentAccessor.getContentUrlSelector().getCurrentContentUrl().isTnf())) {
            mFragmentPresentationTimeInNanoseconds = mFragmentUri.getPresentationTimeInNanos();
            return;
        }

        // The fragment's own presentation time, in timescale units, is used only to choose between
        // the URI time and chaining.
        final long fragmentPresentationTimeInTimeScale = mFragment.getFragmentPresentationTime();
        final long timeScale = mFragmentUri.getQualityLevel().getTimeScale();

        // If we can't compare to last fragment, or this fragment starts at 0 aka it's an Ad that starts within manifest,
        // or TnF backend sends back a massive presentationTime, then work from there
        if (mLastFragmentPresentationTimeInNanoseconds == UNSET ||
                fragmentPresentationTimeInTimeScale == 0 ||
                TimeSpan.nanosecondsFromTimeScale(fragmentPresentationTimeInTimeScale, timeScale) > TimeUnit.SECONDS.toNanos(MAX_AD_DURATION_IN_SECONDS)) {
            mFragmentPresentationTimeInNanoseconds = mFragmentUri.getPresentationTimeInNanos();
            return;
        }

        // Continue directly from the end of the previous fragment
        mFragmentPresentationTimeInNanoseconds = mLastFragmentPresentationTimeInNanoseconds + mLastFragmentDurationInNanoseconds;
    }

    /**
     * Don't construct a new CodecData with the same MediaFormat if we already have one that matches
     */
    private boolean hasSameQualityLevel(@Nullable final QualityLevel currentQualityLevel,
                                final QualityLevel newQualityLevel) {
        // All five properties must match; a null level on either side counts as different.
        return currentQualityLevel != null && newQualityLevel != null
                && Objects.equal(currentQualityLevel.getCodecData(), newQualityLevel.getCodecData())
                && currentQualityLevel.getBitrate() == newQualityLevel.getBitrate()
                && Objects.equal(currentQualityLevel.getFourCC(), newQualityLevel.getFourCC())
                && currentQualityLevel.getNalUnitlengthField() == newQualityLevel.getNalUnitlengthField()
                && currentQualityLevel.getTimeScale() == newQualityLevel.getTimeScale();
    }

    /**
     * Determines whether or not a sample is the last sample of a fragment.
     */
    private static boolean isLastSampleInFragment(final int sampleIndex, final Fragment fragment) {
        // Compares against the fragment's last index, count minus one.
        return sampleIndex == fragment.getSampleCount() - 1;
    }

    /**
     * Determines whether or not a sample is the last sample of a stream.
     */
    private static boolean isLastSampleInStream(final int sampleIndex, final Fragment fragment, final SmoothStreamingURI uri) {
        // True only for the final sample of a fragment whose URI is marked last in the stream.
        return isLastSampleInFragment(sampleIndex, fragment) && uri.isLastInStream();
    }

    private void releaseCurrentFragment() {
        // Must be called under the lock; when no fragment is held it only leaves mFragment null.
        Preconditions.checkState(Thread.holdsLock(mMutex));
        if (mFragment != null) {
            mFragment.release(mFragmentParsingBufferPool);
        }
        // Clearing mFragment makes the next read load a new fragment.
        mFragment = null;
    }

    /**
     * Copies encryption information from a particular fragment's sample to our holder.
     *
     * @param fragment The fragment from which to grab encryption information.
     * @param holder Our holder that will retain copies of the encryption information from the fragment.
     * @param sampleIndex The index of the sample to retrieve.
     * @param buffer An allocated buffer that will grow to the correct size to contain the IV.
     */
    private void setSampleEncryptionInfo(final Fragment fragment,
                                         final SampleHolder holder,
                                         final int sampleIndex,
                                         @Nonnull final GrowableBuffer buffer) throws ContentException {

        // A null result means the sample is clear, so any encryption info left in the holder is
        // cleared.
        final SampleEncryptionInfo encryptionInfo = fragment.getEncryptionInfo(sampleIndex);

        if (encryptionInfo == null) {
            holder.setEncryptionInfo(null);
            return;
        }

        // The holder's existing SampleEncryptionInfo is reused and re-initialized rather than
        // replaced per sample.
        if (holder.getEncryptionInfo() == null) {
            holder.setEncryptionInfo(new SampleEncryptionInfo());
        }
        final SampleEncryptionInfo holderEncryptionInfo = holder.getEncryptionInfo();

        final ByteBuffer ivByteBuffer = encryptionInfo.getInitializationVectorByteBuffer();

        // Stay -1 in the exception message if the failure happens before they are read.
        int ivLimitBytes = -1;
        int ivRemainingBytes = -1;

        try {
            // The IV buffer must have at least limit bytes remaining; if fewer remain, get throws
            // BufferUnderflowException, which becomes CANNOT_GET_SAMPLE_ENCRYPTION_INFO.
            buffer.ensureCapacity(ivByteBuffer.limit());
            ivLimitBytes = ivByteBuffer.limit();
            ivRemainingBytes = ivByteBuffer.remaining();
            ivByteBuffer.get(buffer.getBuffer(), 0, ivByteBuffer.limit());
            holderEncryptionInfo.initialize(encryptionInfo.getEncryptedRegions(), buffer.getBuffer(), ivByteBuffer.limit());
        } catch (final BufferUnderflowException e) {
            throw new ContentException(ContentException.ContentError.CANNOT_GET_SAMPLE_ENCRYPTION_INFO,
                    String.format(Locale.US, "ivByteBuffer.limit: %s, ivByteBuffer.remaining: %s", ivLimitBytes, ivRemainingBytes), e);
        }

        // Without an initialization vector the sample is handed out as unencrypted.
        if (!holderEncryptionInfo.hasInitializationVector()) {
            holder.setEncryptionInfo(null);
            return;
        }

        final byte[] holderIvBuffer = holderEncryptionInfo.getInitializationVector();
        final EncryptedBufferRegion[] holderEncryptedRegions = holderEncryptionInfo.getEncryptedRegions();

        // With an IV but no encrypted regions, the whole sample, from byte 0 to its size, is
        // treated as one encrypted region.
        if (holderIvBuffer != null && holderIvBuffer.length > 0) {
            if (holderEncryptedRegions == null || holderEncryptedRegions.length == 0) {
                holderEncryptionInfo.setEncryptedRegions(new EncryptedBufferRegion[] {new EncryptedBufferRegion(0, (int) fragment.getSampleSize(sampleIndex))});
            }
        }
    }

    /**
     * Returns whether the new URI refers to a fragment with new quality requiring an update to
     * underlying stream
     * @param currentQualityLevel Currently active quality level
     * @param newFragmentUri URI of the new fragment to be played
     */
    private boolean shouldUpdateQualityLevel(@Nullable final QualityLevel currentQualityLevel,
                                             final SmoothStreamingURI newFragmentUri) {

        // Updates when levels differ and there is no current level, or the URI is an init
        // fragment, or it is video, or audio updates are not skipped; for example an audio bitrate
        // change on a non-init URI with skipping on returns false.
        final QualityLevel newQualityLevel = newFragmentUri.getQualityLevel();
        return !hasSameQualityLevel(currentQualityLevel, newQualityLevel) && (
                (currentQualityLevel == null) ||
                        newFragmentUri.isInitFragment() ||
                        newFragmentUri.isVideo() ||
                        !mSkipAudioQualityChangeUpdates);
    }

    /**
     * Fills the holder with the next sample, loading a fragment first if none is held, and returns
     * SAMPLE_READY, or the reason from advanceFragment when no fragment could be loaded.
     */
    @Nonnull
    public SampleReadResult readSampleToHolder(@Nonnull final SampleHolder sampleHolder) throws ContentException {
        synchronized (mMutex) {
            Preconditions.checkNotNull(sampleHolder, "sampleHolder");

            // A fragment is loaded only when needed, so a WAITING_FOR_IO result leaves nothing to
            // undo.
            if (mFragment == null) {
                try {
                    final SampleReadResult result = advanceFragment();
                    if (result != null) {
                        return result;
                    }
                } catch (IndexOutOfBoundsException e) {
                    // An index error while loading is turned into a StreamSeekOverException whose
                    // stream type comes from the last URI, defaulting to video, and whose target
                    // is the current play position resolved to the media time window boundary.
                    DLog.warnf("SampleStream: falling of the  edge of manifest causing VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE.Self correcting to nearest point within the latest manifest");

                    throw new StreamSeekOverException("Fell out of manifest's edge",
                            ContentException.ContentError.VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE,
                            new ContentException(ContentException.ContentError.VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE, e),
                            (mFragmentUri != null && mFragmentUri.isAudio()) ? StreamType.AUDIO : StreamType.VIDEO,
                            -1L,
                            mContentSessionState.resolveToMediaTimeWindowBoundary(mContentSessionState.getPlayPositionInNanos(), false));
                }
            }

            // The size is checked before any sample data is fetched, so oversized samples are
            // never read.
            final long sampleSize = mFragment.getSampleSize(mSampleIndex);
            // Null when the URL is malformed; used in error reports and optionally in the holder.
            final URL absoluteURL = URLUtils.nullWhenMalformed(mFragmentUri.getAbsoluteUrl(getManifestUrl()));
            if (sampleSize > mMaximumSampleSizeInBytes) {
               throw new ContentException(ContentException.ContentError.SAMPLE_TOO_LARGE,
                       String.format(Locale.US, "Sample %d from fragment %s is too large at %d bytes.", mSampleIndex, absoluteURL, sampleSize),
                       null, absoluteURL);
            }

            try {
                // A validation failure is rethrown as CorruptDataStreamException carrying the
                // fragment URI and manifest URL.
                mSampleBuffer = mFragment.getSampleData(mSampleIndex);
                mStreamCodecData.ValidateSample(mSampleBuffer, sampleSize, absoluteURL);
            } catch (final ContentException e) {
                throw new CorruptDataStreamException(e, mFragmentUri, getManifestUrl());
            }

            // Runs before setSample, so an encryption error leaves the sample index unchanged.
            setSampleEncryptionInfo(mFragment, sampleHolder, mSampleIndex, mIvBuffer);

            final long sampleTimeScale = mFragmentUri.getQualityLevel().getTimeScale();
            final long sampleFragmentOffsetInNanoseconds = mFragmentPresentationTimeInNanoseconds;
            // Presentation time is fragment start plus the sample's own time in the fragment plus
            // the AV sync offset; for example 10s plus 40ms minus 5ms gives 10.035s. Decode time
            // is tracked separately by adding durations.
            final long sampleInternalFragmentOffsetInNanoseconds = TimeSpan.nanosecondsFromTimeScale(mFragment.getPresentationTime(mSampleIndex), sampleTimeScale);
            final long sampleAvSyncOffsetInNanoseconds = mSampleStreamState.getAvSyncOffsetInNanoseconds();

            // Duration also advances the decode time below when more samples remain.
            final long durationInNanos = TimeSpan.nanosecondsFromTimeScale(mFragment.getSampleDuration(mSampleIndex), sampleTimeScale);
            sampleHolder.setSample(mSampleBuffer,
                    (int) sampleSize,
                    mSampleDecodeTimeInNanoseconds,
                    sampleFragmentOffsetInNanoseconds + sampleInternalFragmentOffsetInNanoseconds + sampleAvSyncOffsetInNanoseconds,
                    durationInNanos,
                    mSampleStreamState.getAvSyncOffsetInNanoseconds(),
                    isLastSampleInStream(mSampleIndex, mFragment, mFragmentUri),
                    isLastSampleInFragment(mSampleIndex, mFragment),
                    mCodecData,
                    mFragmentUri.getQualityLevel() != null ? mFragmentUri.getQualityLevel().getBitrate() : 0,
                    mStreamCodecData.getSampleType(),
                    mFragment.getDirectBuffer() != null,
                    !mAddFragmentUrlToSampleHolder ? null : absoluteURL);

            // At the last sample the index and decode time stay put, so repeated calls return the
            // same sample until releaseFragment, seekToNanos or stop clears the fragment.
            if (!isLastSampleInFragment(mSampleIndex, mFragment)) {
                mSampleDecodeTimeInNanoseconds += durationInNanos;
                mSampleIndex++;
            }

            return SampleReadResult.SAMPLE_READY;
        }
    }

    /**
     * Prompts any active fragment to free its associated buffer back to the buffer pool so that
     * this memory isn't kept allocated needlessly.
     */
    public void releaseFragment() {
        // Takes the lock so release cannot race a read in progress.
        synchronized (mMutex) {
            releaseCurrentFragment();
        }
    }

    /**
     * Seek to a specific time stamp within the stream able to support forward movement through such
     * a stream.
     * @param seekPositionInNanoseconds The time as an offset inside this stream
     */
    public void seekToNanos(final long seekPositionInNanoseconds) {
        synchronized (mMutex) {
            // Forwards the seek, then saves the position so the next fragment starts at the
            // nearest sample.
            mFragmentStream.seekToNanos(seekPositionInNanoseconds);

            // Save this value until the next fragment is retrieved
            mNextFragmentSampleOffsetInNanoseconds = seekPositionInNanoseconds;

            // Clearing previous timing stops rounding and gap checks from comparing fragments
            // across the seek.
            mLastFragmentPresentationTimeInNanoseconds = UNSET;
            mLastFragmentDurationInNanoseconds = UNSET;

            // Only audio streams reset the AV sync offset here.
            if (mStreamIndex.isAudio()) {
                mSampleStreamState.resetAvSyncOffset();
            }

            // Dropping the current fragment makes the next read load from the new position.
            releaseCurrentFragment();
        }
    }

    /**
     * Start downloading a new forward-moving stream from a specific offset.
     *
     * @param startPositionInNanoseconds The point in stream at which to start
     */
    public void startAtNanos(final long startPositionInNanoseconds) {
        synchronized (mMutex) {
            // Unlike seekToNanos, this keeps the previous timing, the AV sync offset and any
            // current fragment; the saved position takes effect at the next fragment load.
            mFragmentStream.startAtNanos(startPositionInNanoseconds);

            // Save this value until the first fragment is retrieved
            mNextFragmentSampleOffsetInNanoseconds = startPositionInNanoseconds;
        }
    }

    /**
     * Stops the underlying fragment stream and releases the current fragment.
     */
    public void stop() {
        synchronized (mMutex) {
            // Stops the fragment stream first, then returns the current fragment's buffers to the
            // pool.
            mFragmentStream.stop();

            releaseCurrentFragment();
        }
    }
}
