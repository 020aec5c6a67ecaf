package com.amazon.avod.content;

import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * class to represent any playable media: TitleId, whether it is a trailer or not,
 * and an optional audio track id.
 * Can have issues if the TitleId is not unique, i.e. changes over time, or is the same for
 * the trailer and the full movie.
 */
@Immutable
public class PlayableContent {

    private final String mTitleId;
    private final boolean mIsTrailer;
    @Nonnull
    private final Optional<String> mAudioTrackId;
    /**
     * Built from title id and trailer flag only, so contents that differ by audio track share this
     * identifier and toString. Example: "abc" as a trailer gives "abc-T".
     */
    private final String mUniqueIdentifier;
    private final int mHashCode;

    /**
     * @param titleId Unique title id (ASIN) representing movie.
     * @param isTrailer whether this movie is a trailer or not.
     */
    public PlayableContent(
            final String titleId,
            final boolean isTrailer) {
        this(titleId, isTrailer, Optional.<String>absent());
    }

    /**
     *
     * @param titleId title identifier of the playable content
     * @param isTrailer marks this playable content as trailer or not
     * @param audioTrackId audio track id of the playable content
     */
    public PlayableContent(
            final String titleId,
            final boolean isTrailer,
            @Nonnull final Optional<String> audioTrackId) {
        // The title id is not null-checked, but equals dereferences it, so comparisons need a
        // non-null title id.
        mTitleId = titleId;
        mIsTrailer = isTrailer;
        mAudioTrackId = Preconditions.checkNotNull(audioTrackId);
        mUniqueIdentifier = String.format("%s%s", mTitleId, mIsTrailer ? "-T" : "");
        // Computed once because every field is final. It uses the same three fields as equals,
        // keeping the two consistent.
        mHashCode = Objects.hashCode(mIsTrailer, mTitleId, mAudioTrackId);
    }

    /**
     * Creates new {@link PlayableContent} from given {@link VideoSpecification}
     *
     * @param videoSpec base for {@link PlayableContent} creation
     */
    public static PlayableContent newPlayableContent(@Nonnull final VideoSpecification videoSpec) {
        // Only the first audio track id is kept; an empty list gives absent.
        final Optional<String> audioTrackId =
                videoSpec.getAudioTrackIds().size() == 0 ? Optional.<String>absent() : Optional.of(videoSpec.getAudioTrackIds().get(0));
        return new PlayableContent(videoSpec.getTitleId(), videoSpec.isTrailer(), audioTrackId);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlayableContent)) {
            return false;
        }

        final PlayableContent other = (PlayableContent) o;

        return this.mIsTrailer == other.mIsTrailer
                && this.mTitleId.equals(other.mTitleId)
                && this.mAudioTrackId.equals(other.getAudioTrackId());
    }

    /**
     * @return Optional ID of the audio track
     */
    @Nonnull
    public Optional<String> getAudioTrackId() {
        return mAudioTrackId;
    }

    public String getTitleId() {
        return mTitleId;
    }

    public String getUniqueIdentifier() {
        return mUniqueIdentifier;
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    public boolean isTrailer() {
        return mIsTrailer;
    }

    @Override
    public String toString() {
        return getUniqueIdentifier();
    }
}
