/*
 * Builds an ordered list of CDNs from a Sye URL response, hands out the current one, and moves
 * round-robin to the next when asked to switch. fromSpecs validates the response, works out the
 * look-back window and start time once, and stamps those values onto every CDN. getCdn and
 * switchCdn both lock on the list, so reading the index and advancing it cannot interleave.
 */
package com.amazon.avod.playback.sye.resources;

import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.config.PlaybackDebugOverride;
import com.amazon.avod.util.DLog;
import com.amazon.syeurlvendingservice.GetSyeUrlResponse;
import com.amazon.syeurlvendingservice.type.Cdn;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Thread-safe CDN store for Sye.
 * SyeCdnSelector books the order that the CDN is used when calling Sye.
 */
@ThreadSafe
public class SyeCdnSelector {
    // Guarded by mSyeCdnList
    private int mCurrentSyeCdnIndex = 0;

    // Warning when adding new CDn member here to be careful to lock the SyeCdn until the work is done to prevent pulling a CDN out of this
    // list while it's being worked with.
    private final List<SyeCdn> mSyeCdnList;

    /**
     * The list must be non-null and non-empty; the non-empty check keeps the modulo in switchCdn
     * from dividing by zero.
     */
    public SyeCdnSelector(final List<SyeCdn> syeCdnList) {
        mSyeCdnList = Preconditions.checkNotNull(syeCdnList, "syeCdnList");
        Preconditions.checkArgument(!syeCdnList.isEmpty(), "syeCdnList cannot be empty");
    }

    @Nonnull
    public static SyeCdnSelector fromSpecs(final VideoSpecification videoSpecification) {
        Preconditions.checkNotNull(videoSpecification, "videoSpecification cannot be null");
        final GetSyeUrlResponse syeResponse = videoSpecification.getSyeResponse();
        Preconditions.checkArgument(syeResponse != null, "sye response must exist");
        final List<Cdn> syeCdns = videoSpecification.getSyeUrls();
        Preconditions.checkArgument(syeCdns != null && !syeCdns.isEmpty(), "sye cdn must exist");

        final PlaybackDebugOverride playbackDebugOverride = PlaybackDebugOverride.getInstance();
        // A positive debug override wins over the specification's look-back; zero or a negative
        // value falls back, so an override of 0 means it is not set.
        final long liveEventLookBackDuration =
                playbackDebugOverride.getLiveEventLookBackDurationMillis() > 0 ? playbackDebugOverride
                        .getLiveEventLookBackDurationMillis() : videoSpecification
                        .getLiveLookBackMillis();
        // The pattern has no zone field, so the start time string is read as UTC; each call gets
        // its own formatter, so no SimpleDateFormat instance is shared across threads.
        final SimpleDateFormat startTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        startTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // -1 indicates that there is no start time
        long startTimeUtc;
        if (syeResponse.startTime.isPresent()) {
            final String startTimeStr = syeResponse.startTime.get();
            try {
                startTimeUtc = startTimeFormat.parse(startTimeStr).getTime();
            } catch (final ParseException e) {
                // An unparseable start time does not stop the selector from being built; it is
                // logged and treated the same as an absent one.
                DLog.warnf("Failed to parse star time: %s. using -1 to indicate no start time", startTimeStr);
                startTimeUtc = -1L;
            }
        } else {
            startTimeUtc = -1L;
        }

        final ImmutableList.Builder<SyeCdn> builder = ImmutableList.builder();
        // Every CDN must carry all five fields; a single missing field throws
        // IllegalArgumentException for the whole list instead of skipping that entry.
        for (final Cdn syeCdn : syeCdns) {
            Preconditions.checkArgument(syeCdn.frontendUrl.isPresent(), "frontendUrl must be present");
            Preconditions.checkArgument(syeCdn.token.isPresent(), "cdn must be present");
            Preconditions.checkArgument(syeCdn.cdnName.isPresent(), "cdnName must be present");
            Preconditions.checkArgument(syeCdn.channelId.isPresent(), "channelId must be present");
            Preconditions.checkArgument(syeCdn.urlSetId.isPresent(), "urlSetId must be present");
            // Duration arrives in seconds and is converted, e.g. 3600 becomes 3,600,000 ms; the
            // look-back, start time and duration are identical for every entry.
            builder.add(new SyeCdn(syeCdn.frontendUrl.get(),
                                   syeCdn.token.get(),
                                   syeCdn.cdnName.get(),
                                   syeCdn.channelId.get(),
                                   syeCdn.urlSetId.get(),
                                   (int) liveEventLookBackDuration,
                                   startTimeUtc,
                                   TimeUnit.SECONDS.toMillis(syeResponse.duration)));
        }
        return new SyeCdnSelector(builder.build());
    }

    public List<SyeCdn> getAllCdns() {
        // Returns a copy, so callers cannot change the list the selector rotates through.
        return ImmutableList.copyOf(mSyeCdnList);
    }

    public SyeCdn getCdn() {
        final SyeCdn syeCdn;
        synchronized (mSyeCdnList) {
            syeCdn = mSyeCdnList.get(mCurrentSyeCdnIndex);
        }
        return syeCdn;
    }

    public void switchCdn() {
        synchronized (mSyeCdnList) {
            // Wraps to the first CDN after the last, e.g. with three CDNs the index goes 0, 1, 2,
            // 0.
            mCurrentSyeCdnIndex = (mCurrentSyeCdnIndex + 1) % mSyeCdnList.size();
        }
    }
}
