/*
 * Replays recorded manifests from disk in place of downloading them. At construction, every file
 * in the configured input folder is read into a map keyed by the timestamp in its file name. The
 * first getManifestFromUrl call starts a stopwatch. Each call then maps the elapsed time onto the
 * recording's timeline, starting at the earliest file, and parses the latest manifest recorded at
 * or before that point. Apart from the DRM scheme, the call's arguments are not used.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Object to read manifests from disk (a replay manifest source).
 */
public class PostManifestAcquirer implements ManifestAcquirerInterface {

    @Nonnull
    private final ManifestParser mParser;
    @Nonnull
    private final Stopwatch mStopwatch;
    @Nonnull
    private final NavigableMap<Date, PostManifestFile> mStoredManifests;
    @Nonnull
    private final Date mStartTime;
    @Nonnull
    private final ArrayList<Date> mSortedKeys;

    public PostManifestAcquirer(@Nonnull final ManifestParser manifestParser) {
        this(manifestParser, Stopwatch.createUnstarted(Tickers.androidTicker()), loadManifestsFromDisk());
    }

    @VisibleForTesting
    PostManifestAcquirer(@Nonnull final ManifestParser manifestParser,
                         @Nonnull final Stopwatch stopwatch,
                         @Nonnull final TreeMap<Date, PostManifestFile> storedManifestsInTime) {
        mParser = Preconditions.checkNotNull(manifestParser, "parser");
        mStopwatch = Preconditions.checkNotNull(stopwatch, "stopwatch");
        mStoredManifests = Preconditions.checkNotNull(storedManifestsInTime, "storedManifests");
        // Requires at least one stored manifest: firstKey throws NoSuchElementException on an
        // empty map, so an empty or unlistable input folder fails here.
        mStartTime = mStoredManifests.firstKey();
        // Keys in ascending order, kept only to report the loaded manifest's position in the log.
        mSortedKeys = new ArrayList<Date>(mStoredManifests.keySet());
    }

    private static TreeMap<Date, PostManifestFile> loadManifestsFromDisk() {
        DLog.logf("PostManifest: PostManifest enabled. We are replaying this title.");
        final TreeMap<Date, PostManifestFile> storedManifestsInTime = new TreeMap<Date, PostManifestFile>();
        final File[] fileList = new File(ManifestCapturerConfig.INSTANCE.getPostManifestInputFolder())
                                    .listFiles();
        // listFiles returns null when the path is not a listable directory, and the map then stays
        // empty.
        if (null != fileList) {
            for (final File file_i : fileList) {
                final PostManifestFile storedManifest = new PostManifestFile(file_i.getAbsolutePath());
                // Files whose names parse to the same number share a key, and the one listed last
                // replaces the rest.
                storedManifestsInTime.put(storedManifest.getDate(), storedManifest);
            }
            DLog.logf("PostManifest: Loaded %s Manifests from Disk.", storedManifestsInTime.size());
        }
        return storedManifestsInTime;
    }

    @Override
    public Manifest getManifestFromUrl(@Nonnull final ContentUrlSelector contentUrlSelector,
            @Nonnull final String applicationId,
            @Nonnull final File downloadCacheDirectory,
            @Nonnull final PlayableContent playableContent,
            @Nonnull final ContentSessionType sessionType,
            final boolean isTrailer,
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final LifecycleProfiler profilingController,
            @Nullable final String applicationSessionId,
            @Nonnull final ContentType contentType) throws ContentException {

        // Started lazily so that replay time counts from the first manifest request, not from
        // construction.
        if (!mStopwatch.isRunning()) {
            mStopwatch.start();
        }
        // Example: with files at start, start+5000 and start+12000 ms, a call 7000 ms after the
        // first gives target start+7000. Its floor is start+5000, so the second manifest loads and
        // is logged as 2 of 3.
        final Date timeToLoadManifest = getRecordedManifestForElapsedTime(mStopwatch.elapsed(TimeUnit.MILLISECONDS));
        PostManifestFile manifestFileToLoad = mStoredManifests.get(timeToLoadManifest);

        // The key always exists in the sorted list, so binarySearch returns its zero-based index
        // and adding 1 gives a one-based position.
        DLog.logf("PostManifest: Loading manifest %s of %s \n",
                1 + Arrays.binarySearch(mSortedKeys.toArray(), timeToLoadManifest),
                mSortedKeys.size());
        return mParser.parse(manifestFileToLoad.getByteBuffer(), drmScheme);
    }

    protected Date getRecordedManifestForElapsedTime(final long elapsedMillis) {
        final Date timeToLoadManifest = new Date(mStartTime.getTime() + elapsedMillis);
        DLog.logf("PostManifest: Loading manifest at target date %s\n", timeToLoadManifest.toString());
        // The stopwatch's elapsed time is never negative, so the target is never before
        // mStartTime, the first key, and floorEntry finds an entry. Targets past the last
        // recording keep returning the last one.
        return mStoredManifests.floorEntry(timeToLoadManifest).getKey();
    }
    @Override
    public void shutdown() { }

    @VisibleForTesting
    static class PostManifestFile {
        @Nonnull private final Date mTimeOfDownload;
        @Nonnull private final String mMPD;

        /**
         * The file name must be a decimal count of milliseconds since the epoch, or Long.parseLong
         * throws NumberFormatException. The file's content is read whole as UTF-8 text.
         */
        PostManifestFile(@Nonnull final String filePath) {
            Preconditions.checkNotNull(filePath, "filename");
            final File inputFile = new File(filePath);
            mTimeOfDownload = new Date(Long.parseLong(inputFile.getName()));

            try {
                mMPD = Files.toString(inputFile, Charsets.UTF_8);
            } catch (IOException e) {
                // Rethrown unchecked, so loading stops at the first unreadable file.
                throw new RuntimeException("unable to parse " + filePath);
            }
        }

        ByteBuffer getByteBuffer() {
            // Each call encodes a new byte array from the stored text, so callers get a fresh
            // buffer positioned at zero.
            return ByteBuffer.wrap(mMPD.getBytes(Charsets.UTF_8));
        }

        Date getDate() {
            return mTimeOfDownload;
        }
    }
}
