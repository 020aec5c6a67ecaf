package com.amazon.avod.core.titlemodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Provides details about the state of the playback session and utility methods to
 * inquire about the playback model.
 *
 */
public class PlaybackMetadata implements Parcelable {
    private final long mRuntimeSeconds;
    private final long mTimecodeSeconds;
    private final boolean mIsConsumable;
    private final String mTitleId;
    private final VideoMaterialType mVideoMaterialType;

    /**
     * Negative runtime or timecode values are rejected. Nothing requires the timecode to be at
     * most the runtime, so the derived values below can go past their usual ranges.
     */
    public PlaybackMetadata(@Nonnegative final long runtimeSeconds, @Nonnegative final long timecodeSeconds,
                            final boolean isConsumable, @Nonnull final String titleId,
                            @Nonnull final VideoMaterialType videoMaterialType) {
        mRuntimeSeconds = Preconditions2.checkNonNegative(runtimeSeconds, "runtimeSeconds");
        mTimecodeSeconds = Preconditions2.checkNonNegative(timecodeSeconds, "timecodeSeconds");
        mIsConsumable = isConsumable;
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mVideoMaterialType = Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
    }

    /**
     * The runtime of the clip that will be presented.  This contains all required information to build a progress
     * bar or show the total runtime of a stream.  The timecodeSeconds represented by the wall clock value is
     * expected to include any preroll the content may contain in the bitstream.
     *
     * @return total duration of timecode seconds in number of seconds.
     */
    public long getRuntimeSeconds() {
        return this.mRuntimeSeconds;
    }

    /**
     * The number of seconds that have passed in the video that has been presented, including any preroll.
     *
     * @return the total presented offset of clip
     */
    public long getPlaybackProgressSeconds() {
        return this.mTimecodeSeconds;
    }

    /**
     * The number of seconds that remain in the video that has been presented, including any preroll.
     *
     * @return the remaining time left to present
     */
    public long getPlaybackTimeRemainingSeconds() {
        // The result can be negative when the timecode exceeds the runtime. Example: runtime 3600
        // and timecode 900 give 2700.
        return this.mRuntimeSeconds - this.mTimecodeSeconds;
    }

    /**
     * Returns percentage of the current playback progress in clip.
     *
     * @return percentage value of the current clip progress
     */
    public int getPlaybackProgressPercentage() {
        // The zero guard avoids dividing by a zero runtime. The cast truncates rather than rounds:
        // 900/3600 gives 25 and 1799/3600 gives 49. A timecode past the runtime yields more than
        // 100.
        return (this.mTimecodeSeconds == 0 || this.mRuntimeSeconds == 0) ? 0
                : (int)(((float)this.mTimecodeSeconds / (float)this.mRuntimeSeconds) * 100);
    }

    /**
     * Returns the clip is consumable.
     * @return true when clip have played a near completion
     */
    public boolean isConsumable() {
        return this.mIsConsumable;
    }

    /**
     * Returns the titleId which this metadata represents. This may be a title or clip ID.
     *
     * @return clipId of the clip whose metadata is returned
     */
    @Nonnull
    public String getTitleId() {
        return this.mTitleId;
    }

    /**
     * Returns the video material type.
     * @return vmt which the video is playing
     */
     @Nonnull
     public VideoMaterialType getVideoMaterialType() {
         return this.mVideoMaterialType;
     }

    @Override
    public int hashCode() {
        // The video material type is left out of both hashCode and equals. Two instances that
        // differ only in that type compare equal, so keep both methods in step if it is ever
        // added.
        return Objects.hashCode(mRuntimeSeconds, mTimecodeSeconds, mIsConsumable, mTitleId);
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
         return true;
        }

        if(!(o instanceof PlaybackMetadata)) {
         return false;
        }

        final PlaybackMetadata playbackMetaData = (PlaybackMetadata) o;

        return Objects.equal(this.mIsConsumable, playbackMetaData.mIsConsumable)
                && Objects.equal(this.mTimecodeSeconds, playbackMetaData.mTimecodeSeconds)
                && Objects.equal(this.mRuntimeSeconds, playbackMetaData.mRuntimeSeconds)
                && Objects.equal(this.mTitleId, playbackMetaData.mTitleId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //CHECKSTYLE:OFF
    public static final Parcelable.Creator <PlaybackMetadata> CREATOR = new PlaybackMetadata.ParcelableCreator();
    //CHECKSTYLE:ON


    /**
     * Rebuilds {@link PlaybackMetadata} objects from a {@link Parcel} in the order written by
     * {@link PlaybackMetadata#writeToParcel(Parcel, int)}.
     */
    private static class ParcelableCreator implements Parcelable.Creator<PlaybackMetadata> {
        @Override
        public PlaybackMetadata createFromParcel(final Parcel source) {
            // The read order must match writeToParcel exactly: runtime, timecode, consumable as 1
            // or 0, titleId, then the material type name.
            return new PlaybackMetadata(source.readLong(),
                                        source.readLong(),
                                        source.readInt() == 1,
                                        source.readString(),
                                        //CHECKSTYLE:OFF
                                        VideoMaterialType.valueOf(source.readString()));
                                        //CHECKSTYLE:ON
        }

        @Override
        public PlaybackMetadata [] newArray(final int size) {
            return new PlaybackMetadata[size];
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(this.mRuntimeSeconds);
        dest.writeLong(this.mTimecodeSeconds);
        dest.writeInt(this.mIsConsumable ? 1 : 0);
        dest.writeString(this.mTitleId);
        // The type is written by name and read back with valueOf. Renaming a VideoMaterialType
        // constant makes an older parcel fail to read with IllegalArgumentException.
        dest.writeString(this.mVideoMaterialType.name());
    }
}
