/*
 * Buffers text payloads for two Kinesis Firehose streams on local disk and uploads them later. One
 * eagerly built instance owns a Firehose recorder rooted in a private storage folder, a scheduled
 * executor with one worker thread, and a sliding-window event tracker. saveRecord filters each
 * payload by length and recent call rate, then schedules the disk write on the executor.
 * submitAllRecords schedules the upload of everything stored so far. The recorder is only touched
 * from tasks on that single worker thread, so its calls never overlap.
 */
package com.amazon.avod.postmanifest;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerConfig;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.BetaConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig;
import com.amazonaws.regions.Regions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Kinesis logger Service: sets up the configuration and pushes records onto Kinesis Firehose streams.
 */
public class PostManifestKinesisService {
    private static final String KINESIS_FOLDER = "postmanifest_kinesis";
    private static final PostManifestKinesisService INSTANCE = new PostManifestKinesisService();
    /**
     * Stream names are read from the configuration once, at class initialisation, so later
     * configuration changes are not picked up until the process restarts.
     */
    private static final ImmutableMap<PostManifestKinesisStreamType, String> STREAM_NAMES = ImmutableMap.of(
        PostManifestKinesisStreamType.MANIFESTS, ManifestCapturerConfig.INSTANCE.getFirehoseManifestsDatastreamName(),
        PostManifestKinesisStreamType.LOGS, ManifestCapturerConfig.INSTANCE.getFirehoseLogsDatastreamName()
        );

    @Nonnull
    private final KinesisFirehoseRecorder mKenesisRecorder;
    @Nonnull
    private final ScheduledExecutorService mKenesisService;
    @Nonnull
    private SlidingWindowEventTracker mSlidingWindowEventTracker;

    private PostManifestKinesisService() {
        final File manifestCapturerDir = new File(StorageHelper.getInstance().getGeneralFileDir(), KINESIS_FOLDER);
        // A failed directory creation is only logged; construction continues and the recorder is
        // still built on that path.
        if (!manifestCapturerDir.exists() && !manifestCapturerDir.mkdirs()) {
            DLog.errorf("Failed to create directory at: %s", manifestCapturerDir.getAbsolutePath());
        }

        // Local storage is capped at one megabyte.
        final KinesisRecorderConfig config = new KinesisRecorderConfig()
                .withMaxStorageSize(DataUnit.MEGABYTES.toBytes(1.0f));

        // Real credentials are only used when the Kinesis service is enabled and the user is
        // either a beta user or in the enabling weblab; otherwise empty credentials are used.
        final BasicAWSCredentials dummycreds = new BasicAWSCredentials("", "");
        final BasicAWSCredentials creds;

        // Both checks must pass for the configured key pair to be used; failing either one selects
        // the placeholder credentials.
        if (ManifestCapturerConfig.INSTANCE.getKinesisServiceEnabled() && ManifestCapturerConfig.INSTANCE.getKinesisEnabledViaBetaOrWeblab(BetaConfig.getInstance())) {
            creds = new BasicAWSCredentials(
                    ManifestCapturerConfig.INSTANCE.getKinesisAccessKey(),
                    ManifestCapturerConfig.INSTANCE.getKinesisAccessSecret());
        } else {
            creds = dummycreds;
        }

        mKenesisRecorder = new KinesisFirehoseRecorder(
                manifestCapturerDir,
                Regions.US_WEST_2,
                new StaticCredentialsProvider(creds),
                config);
        // A single thread keeps disk writes and uploads from running concurrently on the shared
        // recorder.
        mKenesisService = ScheduledExecutorBuilder.newBuilderFor("PostManifestKinesisService")
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build();

        // The window length comes from configuration and is read once, when the instance is built.
        mSlidingWindowEventTracker = new SlidingWindowEventTracker(ManifestCapturerConfig.INSTANCE.getKinesisPostTimeWindow(), 10);
    }

    /**
     * @return the instance.
     */
    public static PostManifestKinesisService getInstance() {
        return INSTANCE;
    }

    /**
     * Stores a record for the given stream if the payload size is valid and the local reporting rate limit is not reached.
     */
    public void saveRecord(@Nonnull final String data, final PostManifestKinesisStreamType type) {
        Preconditions.checkNotNull(data, "data");
        // The limit is compared with the character count, and the bound is exclusive: with a
        // maximum of 1000, a 999-character payload passes, while 1000 characters or an empty
        // string is rejected.
        if (data.length() > 0 && data.length() < ManifestCapturerConfig.INSTANCE.getMaxBytesPerKinesisRecord()) {
            if (!mSlidingWindowEventTracker.isEventCountGreaterThanOrEqualToThreshold()) {
                // Only accepted payloads are recorded, so rejected calls do not use up the rate
                // budget. The event counts at enqueue time, even if the later write fails.
                mSlidingWindowEventTracker.recordEvent(TimeSpan.now());
                DLog.logf("PostManifest: accepted payload.");
                mKenesisService.schedule(new Runnable() {
                    @Override
                    public void run() {
                    // Runs on the executor thread, so this check guards against the task ever
                    // being run inline on the main thread.
                    Preconditions2.checkNotMainThread();
                    try {
                        // A newline is appended so that consecutive records stay separated once
                        // the stream concatenates them.
                        mKenesisRecorder.saveRecord(data + "\n", STREAM_NAMES.get(type));
                    } catch (final AmazonClientException exception) {
                        // Only AmazonClientException is caught; the record is dropped after
                        // logging and is not retried.
                        DLog.errorf("Error in saveRecord: %s", exception.getMessage());
                    }
                    }
                }, 0, TimeUnit.MILLISECONDS);
            } else {
                DLog.logf("PostManifest: rejected payload due to overreporting.");
            }
        } else {
            DLog.logf("PostManifest: rejected payload due to size: %d", data.length());
        }
    }

    /**
     * Submits all the records saved on disk into their respective streams.
     */
    public void submitAllRecords() {
        mKenesisService.schedule(new Runnable() {
            @Override
            public void run() {
                Preconditions2.checkNotMainThread();
                try {
                    // Flushes the stored records for both stream types in one call. Records still
                    // waiting in earlier saveRecord tasks are written first, because all tasks
                    // share the same thread.
                    mKenesisRecorder.submitAllRecords();
                } catch (final AmazonClientException exception) {
                    DLog.errorf("Error in submitAllRecords: %s", exception.getMessage());
                }
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Enum indicating the type of stream to log post manifests to.
     */
    public enum PostManifestKinesisStreamType {
        MANIFESTS,
        LOGS
    }
}
