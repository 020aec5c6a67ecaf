package com.amazon.avod.playbackclient.resume.internal;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/** Represents a resume point. */
@Immutable
public class Bookmark {

    /**
     * Playback position relative to the start of the video. The constructor keeps it non-negative.
     */
    private final long mVideoTimecodeMillis;
    /** Local update time. */
    private final long mLocalUpdateTimeMillis;
    /**
     * Epoch time at which this bookmark was last updated by the server.
     * {@link #getLastUpdateTimeMillis} will contain the (potentially newer) time of its most recent
     * local update.
     */
    private final Optional<Long> mServerUpdateTimeMillis;

    private Bookmark(
            @Nonnegative final long fileOffsetMillis,
            final long localUpdateTimeMillis,
            @Nonnull final Optional<Long> serverUpdateTimeMillis) {

        // A negative offset is rejected here, before any field is set. This is what lets
        // getVideoTimecodeMillis carry @Nonnegative.
        Preconditions2.checkNonNegative(fileOffsetMillis, "Invalid timecode " + fileOffsetMillis);
        mVideoTimecodeMillis = fileOffsetMillis;
        mLocalUpdateTimeMillis = localUpdateTimeMillis;
        mServerUpdateTimeMillis = Preconditions.checkNotNull(serverUpdateTimeMillis, "serverUpdateTimeMillis");
    }

    /** Create a resume by relative video time, updated at the current epoch time. */
    @Nonnull
    public static Bookmark forTimecode(final long videoTimecodeMillis) {
        // Wall-clock epoch time, so two bookmarks made in the same millisecond share an update
        // time.
        final long updateTimeMillis = System.currentTimeMillis();
        return forTimecodeAtTime(videoTimecodeMillis, updateTimeMillis);
    }

    /** Create a resume by relative video time and epoch time at which it was updated. */
    @Nonnull
    public static Bookmark forTimecodeAtTime(final long videoTimecodeMillis, final long localUpdateTimeMillis) {
        // A bookmark created locally has no server time. It is passed as absent rather than null
        // because the constructor rejects null.
        return forTimecodeAtTime(videoTimecodeMillis, localUpdateTimeMillis, Optional.<Long>absent());
    }

    /** Create a resume by relative video time and epoch time at which it was updated. */
    @Nonnull
    public static Bookmark forTimecodeAtTime(
            final long videoTimecodeMillis,
            final long localUpdateTimeMillis,
            @Nonnull final Optional<Long> serverUpdateTimeMillis) {
        return new Bookmark(videoTimecodeMillis, localUpdateTimeMillis, serverUpdateTimeMillis);
    }

    /**
     * Only the timecode takes part in equality. Two bookmarks at the same position but with
     * different local or server update times are equal and collapse in sets and map keys.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Bookmark)) {
            return false;
        }

        final Bookmark other = (Bookmark) obj;

        // Consider bookmarks with the same timecode but different update times equal
        return Objects.equal(mVideoTimecodeMillis, other.mVideoTimecodeMillis);
    }

    /**
     * Returns a bookmark's last known server update time.
     *
     * Note: this is not necessarily up to date, as bookmarks can also be updated locally.
     * @return A bookmark's last known server update time.
     */
    @Nonnull
    public Optional<Long> getLastServerUpdateTimeMillis() {
        return mServerUpdateTimeMillis;
    }

    /** Returns the last known epoch time at which a bookmark was updated on this device. */
    public long getLastUpdateTimeMillis() {
        return mLocalUpdateTimeMillis;
    }

    /** Return the time of this resume point. */
    @Nonnegative
    public long getVideoTimecodeMillis() {
        return mVideoTimecodeMillis;
    }

    /**
     * Hashes only the timecode so it stays consistent with equals. Adding a field to one means
     * adding it to the other.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(mVideoTimecodeMillis);
    }

    @Override
    public String toString() {
        // Seconds are truncated, not rounded: 90900 ms prints as "90s (90900ms)". Locale.US keeps
        // the digits ASCII whatever the device locale is.
        return MoreObjects.toStringHelper(this.getClass().getSimpleName())
                .add("timecode", String.format(Locale.US,
                        "%ds (%dms)", TimeUnit.MILLISECONDS.toSeconds(mVideoTimecodeMillis), mVideoTimecodeMillis))
                .add("lastLocalUpdate", mLocalUpdateTimeMillis)
                .add("lastServerUpdate", mServerUpdateTimeMillis)
                .toString();
    }
}
