package com.amazon.avod.content.smoothstream.manifest.acquisition;

import android.os.Environment;

import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Lists;
import com.google.common.io.Closer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used to capture the current manifest. Also has functionality to detect the type of content (eg, DAI, multiperiod, etc.) and to selectively
 * upload the manifest based on the type of content and flow.
 */
public class ManifestCapturer implements ManifestCapturerInterface {
    /**
     * Written to the root of external storage and overwritten on each capture, so it only ever
     * holds the latest manifest.
     */
    private static final String MANIFEST_LOG_FILE = "LatestManifestXml.txt";

    /**
     * These fields are written by tasks on the single executor thread and read by callers that
     * hold mManifestCapturerMutex.
     */
    private PostManifestPayload mLatestManifest;
    private boolean mIsLatestManifestIsDAI = false;
    private boolean mIsLatestManifestIsMultiPeriod = false;
    private final ManifestUploader mManifestUploader;
    private final ScheduledExecutorService mManifestCapturerExecutorService;
    private final SlidingWindowEventTracker mSlidingWindowEventTracker;
    @VisibleForTesting
    final EvictingQueue<PostManifestPayload> mManifests;
    private boolean mIsEnabled;
    private final boolean mUploadAllManifests;
    private final HttpClientConfig mHttpClientConfig;
    private final Object mManifestCapturerMutex;
    private final ManifestCapturerConfig mManifestCapturerConfig;

    public ManifestCapturer(
            @Nonnull final ManifestUploader manifestUploader,
            final boolean uploadAllManifests) {
        // One thread runs scheduled tasks in submission order. A capture task therefore always
        // finishes before any upload task requested after it. The tracker threshold of 1 allows
        // one continuous upload per capture time window.
        this(
                manifestUploader,
                ManifestCapturerConfig.INSTANCE.getMaxHistoricalManifestsToUpload(),
                ManifestCapturerConfig.INSTANCE.isManifestCaptureEnabled(),
                ScheduledExecutorBuilder.newBuilderFor("ManifestCapturer")
                        .withFixedThreadPoolSize(1)
                        .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                        .build(),
                new SlidingWindowEventTracker(ManifestCapturerConfig.INSTANCE.getManifestCaptureTimeWindow(), 1),
                uploadAllManifests,
                HttpClientConfig.getInstance(),
                ManifestCapturerConfig.INSTANCE
        );
    }

    @VisibleForTesting
    ManifestCapturer(
            @Nonnull final ManifestUploader manifestUploader, final int maxManifests, final boolean enabled,
            @Nonnull final ScheduledExecutorService scheduledExecutorService,
            @Nonnull final SlidingWindowEventTracker slidingWindowEventTracker,
            @Nonnull final boolean uploadAllManifests,
            @Nonnull final HttpClientConfig httpClientConfig,
            @Nonnull final ManifestCapturerConfig manifestCapturerConfig) {
        mManifestUploader = Preconditions.checkNotNull(manifestUploader, "manifestUploader");
        mManifestCapturerExecutorService = Preconditions.checkNotNull(scheduledExecutorService, "scheduledExecutorService");
        mSlidingWindowEventTracker = Preconditions.checkNotNull(slidingWindowEventTracker, "slidingWindowEventTracker");
        // EvictingQueue.create rejects a negative size with IllegalArgumentException.
        mManifests = EvictingQueue.create(maxManifests);
        mIsEnabled = enabled;
        mUploadAllManifests = uploadAllManifests;
        mHttpClientConfig = Preconditions.checkNotNull(httpClientConfig, "httpClientConfig");
        mManifestCapturerMutex = new Object();
        mManifestCapturerConfig = Preconditions.checkNotNull(manifestCapturerConfig, "manifestCapturerConfig");
    }

    // Synchronize on mManifestCapturerMutex before calling
    private boolean latestManifestIsDAI() {
        return mIsLatestManifestIsDAI;
    }

    // Synchronize on mManifestCapturerMutex before calling
    private boolean latestManifestIsLiveLinear() {
        // Live linear means neither DAI nor multi-period.
        return !latestManifestIsDAI() && !latestManifestIsMultiPeriod();
    }

    // Synchronize on mManifestCapturerMutex before calling
    private boolean latestManifestIsMultiPeriod() {
        return mIsLatestManifestIsMultiPeriod;
    }

    /**
     * Log manifest to local storage.
     *
     * Note that the device must have local storage for this.
     * It is also necessary to set up app with
     * android.permission.WRITE_EXTERNAL_STORAGE
     * android.permission.READ_EXTERNAL_STORAGE permissions.
     */
    private void logManifest(@Nullable final String manifest) {
        if (!mIsEnabled || manifest == null) {
            return;
        }

        // The Closer closes the stream whether or not the write succeeds. A failure while closing
        // is only logged.
        final Closer closer = Closer.create();
        try {
            final FileOutputStream fos = closer.register(
                    new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                            MANIFEST_LOG_FILE)));
            fos.write(manifest.getBytes("UTF-8"));
        } catch (final IOException exception) {
            DLog.errorf("Fail to log manifest to local storage. Error: %s", exception.getMessage());
        } finally {
            try {
                closer.close();
            } catch (final IOException exception) {
                DLog.logf("Could not close instance of FileOutputStream: %s", exception);
            }
        }
    }

    /**
     * Asynchronously adds the latest captured manifest to the history and, when the upload was triggered by an
     * exception or all manifests are to be uploaded, hands the history to the ManifestUploader and clears it.
     * @param exceptionTriggeringUpload The exception that triggered the upload.
     */
    private void uploadInternal(@Nullable final Exception exceptionTriggeringUpload) {
        synchronized (mManifestCapturerMutex) {
            if (!mIsEnabled) {
                return;
            }

            // Zero delay on the single-thread executor: this runs after every capture already
            // scheduled, so it sees the manifest captured most recently before the request.
            mManifestCapturerExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    if (mLatestManifest != null) {
                        if (exceptionTriggeringUpload != null) {
                            mLatestManifest.setException(exceptionTriggeringUpload);
                        }
                        // If nothing new was captured since the last upload, the same payload
                        // object is added again.
                        mManifests.add(mLatestManifest);
                    } else {
                        if (exceptionTriggeringUpload != null) {
                            DLog.exceptionf(exceptionTriggeringUpload, "Tried to upload manifest for this exception but there is no manifest captured");
                        }
                    }

                    // Continuous uploads (no exception) only add to the history unless every
                    // manifest is uploaded. The accumulated history then goes out with the next
                    // exception-triggered upload.
                    if (exceptionTriggeringUpload != null || mUploadAllManifests) {
                        // The uploader receives a copy, and the history is cleared, so each upload
                        // starts a fresh history.
                        mManifestUploader.upload(Lists.newArrayList(mManifests));
                        mManifests.clear();
                    }
                }
            }, 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Work that is performed synchronously in the ManifestAcquirer thread is minimized and deferred to the internal
     * single-thread executor. Note that no other methods will perform work in the executor thread, besides
     * uploadInternal().
     *
     * @param msSinceEpoch a long representing the time the manifest is received in epoch time, UTC timezone.
     * @param manifestBuffer a byte buffer of the manifest xml.
     * @param consumptionId a string indicating the consumption id to associate the manifest with.
     * @param deviceIdentity a string indicative of the device requesting the manifest.
     * @param url a non-null string indicating the url the manifest is being accessed from.
     * @param isDai a boolean indicating if the manifest is associated with a DAI asset.
     */
    @Override
    public void capture(
            final long msSinceEpoch,
            @Nonnull final ByteBuffer manifestBuffer,
            @Nullable final String consumptionId,
            final String deviceIdentity,
            @Nonnull final String url,
            final boolean isDai) {
        synchronized (mManifestCapturerMutex) {
            if (!mIsEnabled) {
                return;
            }

            // These checks come after the enabled check, so a disabled capturer accepts nulls
            // without throwing.
            Preconditions.checkNotNull(url, "url");
            Preconditions.checkNotNull(manifestBuffer, "manifest");

            // Cleared for each new manifest; captureParsedData sets it once parsing has
            // determined it.
            mIsLatestManifestIsMultiPeriod = false;

            mManifestCapturerExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    String manifest;
                    try {
                        // Decoding consumes the buffer's remaining bytes. If it fails, the error
                        // is logged and a payload is still built, so the previous latest manifest
                        // is replaced either way.
                        manifest = Charset.forName("UTF-8").decode(manifestBuffer).toString();
                        if (mHttpClientConfig.getEnableLatestManifestLogging()) {
                            // The URL is written on the first line, followed by the manifest.
                            logManifest(String.format("%s%n%s", url, manifest));
                        }
                    } catch (Exception ex) {
                        DLog.exceptionf(ex, "Error decoding manifest XML");
                        manifest = "";
                    }
                    synchronized (mManifestCapturerMutex) {
                        mLatestManifest = PostManifestPayload.generate(
                                msSinceEpoch,
                                manifest,
                                consumptionId,
                                deviceIdentity,
                                url
                        );
                        mIsLatestManifestIsDAI = isDai;
                    }
                }
            }, 0, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void captureParsedData(final boolean isMultiPeriod) {
        synchronized (mManifestCapturerMutex) {
            mIsLatestManifestIsMultiPeriod = isMultiPeriod;
            // The event is recorded only while the window is below its threshold. Continuous
            // uploads are therefore limited to the tracker's rate, whatever the number of parsed
            // manifests.
            if (!mSlidingWindowEventTracker.isEventCountGreaterThanOrEqualToThreshold()) {
                mSlidingWindowEventTracker.recordEvent(TimeSpan.now());
                uploadFromContinuousTimeout();
            }
        }
    }

    @Override
    public void shutdown() {
        synchronized (mManifestCapturerMutex) {
            // Disabling first makes later capture and upload calls return before scheduling.
            // Scheduling onto a shut-down executor would throw RejectedExecutionException.
            mIsEnabled = false;
            mManifestCapturerExecutorService.shutdown();
        }
    }

    @Override
    public void uploadFromContinuousTimeout() {
        synchronized (mManifestCapturerMutex) {
            // Config decides by content type (live linear, multi-period, DAI) whether periodic
            // uploads are sent.
            if (mManifestCapturerConfig.isContinuousUploadEnabled(latestManifestIsLiveLinear(), latestManifestIsMultiPeriod(), latestManifestIsDAI())) {
                uploadInternal(null /* exceptionTriggeringUpload */);
            }
        }
    }

    @Override
    public void uploadFromException(@Nonnull final Exception exceptionTriggeringUpload) {
        synchronized (mManifestCapturerMutex) {
            Preconditions2.checkNotNullWeakly(exceptionTriggeringUpload, "exceptionTriggeringUpload");
            // Config decides separately, by content type, whether failures trigger an upload.
            if (mManifestCapturerConfig.isExceptionUploadEnabled(latestManifestIsLiveLinear(), latestManifestIsMultiPeriod(), latestManifestIsDAI())) {
                uploadInternal(exceptionTriggeringUpload);
            }
        }
    }
}
