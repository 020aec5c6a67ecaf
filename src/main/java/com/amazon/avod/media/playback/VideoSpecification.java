package com.amazon.avod.media.playback;

import com.amazon.avod.liveschedule.ChannelScheduleModel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.syeurlvendingservice.GetSyeUrlResponse;
import com.amazon.syeurlvendingservice.type.Cdn;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * The video and audio information describing a stream to be played.
 */
@Immutable
public class VideoSpecification {

    /**
     * The url of the stream.
     */
    private final String mUrl;
    
    /**
     * The title ID of the stream; may be supplied instead of a URL.
     */
    private final String mTitleId;
    
    /**
     * The MIME type of the stream.
     */
    private final String mMimeType;
    
    /**
     * The start time of the stream.
     */
    private final TimeSpan mStartTime;
    
    /**
     * Audio media type.
     */
    private final AudioFormat mAudioFormat;
    
    /**
     * List of audio track IDs
     */
    @Nonnull private final ImmutableList<String> mAudioTrackIds;

    /**
     * Primary audio track ID
     */
    @Nullable private final String mPrimaryAudioTrackId;

    /**
     * Video media quality.
     */
    private final MediaQuality mMediaQuality;
    
    /**
     * Custom reporting message to differentiate between multiple streams.
     */
    private final String mReportingTag;
    
    /**
     * Extra information about the video; defaults to empty attributes.
     */
    private final VideoAttributes mAttributes;
    
    /**
     * The duration, if known.
     */
    @Nullable
    private final TimeSpan mDuration;
    
    /**
     * An unique identifier for this stream: the title ID plus a suffix for the content type.
     */
    private final String mUniqueIdentifier;
    
    /**
     * The language of audio track to be requested.
     */
    @Nullable private final String mAudioLanguage;
    
    /**
     * The video region.
     */
    @Nullable private final VideoRegion mVideoRegion;

    @Nonnull private final ContentType mContentType;

    /**
     * The SYE response object for the videos
     */
    @Nullable private final GetSyeUrlResponse mSyeUrls;

    @Nullable private final ChannelScheduleModel mChannelSchedule;
    
    private final String mVCID;
    
    private final long mLiveLookBackMillis;
    
    private final String mRendererSchemeTypeString;
    
    private final boolean mIsEmbedded;
    
    @Nullable
    private final String mPlaybackToken;
    
    /**
     * Private constructor for limiting creation, use static builder instead.
     * 
     * See members for parameter descriptions.
     */
    private VideoSpecification(final String url, final String titleId, final String mimeType, final String reportingTag,
            final TimeSpan startTime, @Nonnull final AudioFormat audioFormat, @Nonnull final ImmutableList<String> audioTrackIds,
            @Nullable final String primaryAudioTrackId, final MediaQuality mediaQuality, final VideoAttributes attributes, @Nullable final TimeSpan duration,
            final ContentType contentType, final String audioLanguage, @Nullable final VideoRegion videoRegion,
            @Nullable final GetSyeUrlResponse syeUrls, @Nullable final ChannelScheduleModel channelSchedule, @Nullable final String vcid,
            final long liveLookBackMillis, @Nullable final String rendererSchemeTypeString, final boolean isEmbedded, @Nullable final String playbackToken) {
        
        // Assigned first because the suffix switch below reads it. A null content type makes that
        // switch throw NullPointerException, so construction fails without an explicit check.
        mContentType = contentType;
        // The builder defaults mime type and start time and turns a missing URL or title ID into
        // "", so in practice these checks fail only for values set to null or never set.
        mUrl = Preconditions.checkNotNull(url, "%s must not be null", "url");
        mTitleId = Preconditions.checkNotNull(titleId, "%s must not be null", "titleId");
        mMimeType = Preconditions.checkNotNull(mimeType, "%s must not be null", "mimeType");
        mStartTime = Preconditions.checkNotNull(startTime, "%s must not be null", "startTime");
        mAudioFormat = Preconditions.checkNotNull(audioFormat, "%s must not be null", "audioFormat");
        mMediaQuality = Preconditions.checkNotNull(mediaQuality, "%s must not be null", "quality");
        mAudioTrackIds = Preconditions.checkNotNull(audioTrackIds, "%s must not be null", "audioTrackIds");
        mPrimaryAudioTrackId = primaryAudioTrackId;
        mReportingTag = reportingTag;
        // Null attributes become an empty set, which is what lets getAttributes() be declared
        // non-null.
        mAttributes = attributes == null ? VideoAttributes.newBuilder().build() : attributes;
        mDuration = duration;
        
        // The suffix keeps trailer, live and external entries for one title apart from the
        // feature; Feature and any other type add nothing.
        final String suffix;
        switch (mContentType) {
        case Trailer:
            suffix = "-T";
            break;
        case LiveStreaming:
            suffix = "-L";
            break;
        case External:
            suffix = "-E";
            break;
        default:
            suffix = "";
        }
        // Example: title ID "abc" as Trailer gives "abc-T", as LiveStreaming "abc-L", as Feature
        // "abc". A spec built from a URL alone has an empty title ID, so its identifier is just
        // the suffix, such as "-T" or "".
        mUniqueIdentifier = String.format("%s%s", mTitleId, suffix);
        mAudioLanguage = audioLanguage;
        mVideoRegion = videoRegion;
        mSyeUrls = syeUrls;
        mChannelSchedule = channelSchedule;
        mVCID = vcid;
        mLiveLookBackMillis = liveLookBackMillis;
        mRendererSchemeTypeString = rendererSchemeTypeString;
        mIsEmbedded = isEmbedded;
        mPlaybackToken = playbackToken;
    }
    
    /**
     * Getter method for the class Builder.
     * 
     * @return instance of the class `Builder`
     */
    public static Builder newBuilder() {
        return new Builder();
    }
    
    /**
     * Getter method for the class Builder. Using this method sets up Builder default values with the passed VideoSpecification.
     * 
     * @param specification VideoSpecification specification values
     * @return instance of the class `Builder`
     */
    public static Builder newBuilder(@Nonnull final VideoSpecification specification) {
        return new Builder(specification);
    }
    
    /**
     * Override equals to compare all relevant values.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof VideoSpecification)) {
            return false;
        }
        final VideoSpecification other = (VideoSpecification) o;
        // equalsIgnoringStartTime plus the reverse audio track check and the start time; hashCode()
        // includes the start time too.
        return equalsIgnoringStartTime(other)
                && other.getAudioTrackIds().containsAll(this.getAudioTrackIds())
                && Objects.equal(this.getStartTime(), other.getStartTime());
    }

    /**
     * Indicates whether the two specifications are equal, ignoring the start time.
     */
    public boolean equalsIgnoringStartTime(@Nonnull final VideoSpecification other) {
        // Content type is compared only through isTrailer() and isLiveStream(), so types that
        // agree on both flags count as equal here. Audio track IDs match when this list holds
        // every ID of the other's, ignoring order and duplicates: ["a","b"] against ["a"] is true,
        // the reverse is false. Audio language, primary audio track, SYE response, channel
        // schedule, VCID, look-back, renderer scheme and the embedded flag are not compared.
        return Objects.equal(this.getTitleId(), other.getTitleId())
                && Objects.equal(this.getMimeType(), other.getMimeType())
                && Objects.equal(this.isTrailer(), other.isTrailer())
                && Objects.equal(this.getReportingTag(), other.getReportingTag())
                && Objects.equal(this.getAudioFormat(), other.getAudioFormat())
                && this.getAudioTrackIds().containsAll(other.getAudioTrackIds())
                && Objects.equal(this.getMediaQuality(), other.getMediaQuality())
                && Objects.equal(this.getUrl(), other.getUrl())
                && Objects.equal(this.getDuration(), other.getDuration())
                && Objects.equal(this.getAttributes(), other.getAttributes())
                && Objects.equal(this.isLiveStream(), other.isLiveStream())
                && Objects.equal(this.getVideoRegion(), other.getVideoRegion())
                && Objects.equal(this.getPlaybackToken(), other.getPlaybackToken());
    }
    
    @Nonnull
    public VideoAttributes getAttributes() {
        return mAttributes;
    }
    
    public AudioFormat getAudioFormat() {
        return mAudioFormat;
    }
    
    @Nullable
    public String getAudioLanguage() {
        return mAudioLanguage;
    }

    /**
     * @return The list of audio track ids requested for this playback session.
     */
    @Nonnull
    public ImmutableList<String> getAudioTrackIds() {
        return mAudioTrackIds;
    }
    
    @Nullable
    public ChannelScheduleModel getChannelSchedule() {
        return mChannelSchedule;
    }

    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }

    /**
     * @return the duration of the video, may be null
     */
    @Nullable
    public TimeSpan getDuration() {
        return mDuration;
    }

    public long getLiveLookBackMillis() {
        return mLiveLookBackMillis;
    }
    
    public MediaQuality getMediaQuality() {
        return mMediaQuality;
    }
    
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * @return The playback token, may be null.
     */
    @Nullable
    public String getPlaybackToken() {
        return mPlaybackToken;
    }
    
    /**
     * @return Primary audio track ID, may be null
     */
    @Nullable
    public String getPrimaryAudioTrackId() {
        return mPrimaryAudioTrackId;
    }

    /**
     * @return The scheme type requested for this playback session or {@code null} if not
     *     applicable.
     */
    @Nullable
    public String getRendererSchemeTypeString() {
        return mRendererSchemeTypeString;
    }

    @Nullable
    public String getReportingTag() {
        return mReportingTag;
    }
    
    public TimeSpan getStartTime() {
        return mStartTime;
    }
    
    @Nullable
    public GetSyeUrlResponse getSyeResponse() {
        return mSyeUrls;
    }
    
    @Nonnull
    public List<Cdn> getSyeUrls() {
        // Never null: empty both when no SYE response was given and when the response carries no
        // CDN list.
        return mSyeUrls == null ? Collections.<Cdn>emptyList() : MoreObjects.firstNonNull(mSyeUrls.listOfCdns.orNull(), Collections.<Cdn>emptyList());
    }

    public String getTitleId() {
        return mTitleId;
    }
    
    public String getUniqueIdentifier() {
        return mUniqueIdentifier;
    }
    
    public String getUrl() {
        return mUrl;
    }
    
    @Nullable
    public String getVCID() {
        return mVCID;
    }

    @Nullable
    public VideoRegion getVideoRegion() {
        return mVideoRegion;
    }
    
    /**
     *  Override hash code since we're also overriding equals.
     */
    @Override
    public int hashCode() {
        // Audio track IDs are left out because equals() checks them as sets with containsAll,
        // so specs it treats as equal can hold different lists; putting the lists in the hash
        // could then give equal specs different hash codes.
        return Objects.hashCode(
                this.getTitleId(),
                this.getMimeType(),
                this.isTrailer(),
                this.getReportingTag(),
                this.getAudioFormat(),
                this.getMediaQuality(),
                this.getStartTime(),
                this.getUrl(),
                this.getDuration(),
                this.getAttributes(),
                this.isLiveStream(),
                this.getVideoRegion(),
                this.getPlaybackToken());
    }
    
    /**
     * Whether the asset is embedded.
     */
    public boolean isEmbedded() {
        return mIsEmbedded;
    }
    
    public boolean isLiveStream() {
        return ContentType.isLive(mContentType);
    }
    
    public boolean isTrailer() {
        return ContentType.Trailer.equals(mContentType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this.getClass())
            .add("titleId", this.getTitleId())
            .add("mimeType", this.getMimeType())
            .add("isTrailer", this.isTrailer())
            .add("reportingMessage", this.getReportingTag())
            .add("audio", this.getAudioFormat())
            .add("audioTrackIds", this.getAudioTrackIds())
            .add("quality", this.getMediaQuality())
            .add("startTime", this.getStartTime())
            .add("url", this.getUrl())
            .add("duration", this.getDuration())
            .add("attributes", mAttributes)
            .add("isLiveStream", this.isLiveStream())
            .add("audioLanguage", this.getAudioLanguage())
            .add("videoRegion", this.getVideoRegion())
            .add("playbackToken", this.getPlaybackToken())
            .toString();
    }

    /**
     * @return new instance of VideoSpecification with audio track trimmed
     *         down to the first audio track (if available).
     */
    public VideoSpecification trimToFirstAudioTrack() {
        // The primary audio track ID is kept as it was. ["a","b"] becomes ["a"]; an empty list
        // stays empty.
        return VideoSpecification.newBuilder(this)
                .setAudioTrackIds(this.getAudioTrackIds().size() == 0 ? ImmutableList.<String>of() : ImmutableList.of(this.getAudioTrackIds().get(0)))
                .build();
    }

    /**
     * Create and return a list of VideoSpecification objects of size equal to the
     * number of associated audio track ids.
     *
     * @return list of VideoSpecification objects, one for each audio track id
     */
    public ImmutableList<VideoSpecification> unrollByAudioTrack() {
        // With no tracks the result is a one-element list holding this same instance, not a copy.
        if (this.getAudioTrackIds().size() == 0) {
            return ImmutableList.of(this);
        }
        ImmutableList.Builder<VideoSpecification> clonedVideoSpecificationBuilder = new ImmutableList.Builder<>();
        // One builder is reused: each pass replaces the track list, the only field that differs,
        // before build(), and every built spec keeps its own immutable list. ["a","b"] gives two
        // specs, with ["a"] and with ["b"].
        VideoSpecification.Builder clonedVideoSpecificationBuilderObj = VideoSpecification.newBuilder(this);
        for (String audioTrackId : this.getAudioTrackIds()) {
            clonedVideoSpecificationBuilderObj.setAudioTrackIds(ImmutableList.of(audioTrackId));
            clonedVideoSpecificationBuilder.add(clonedVideoSpecificationBuilderObj.build());
        }
        return clonedVideoSpecificationBuilder.build();
    }

    /**
     * Builder class to manage the VideoSpecification class limiting object creation.
     */
    public static final class Builder {

        @Nullable private String mUrl = null;
        
        private String mTitleId = null;
        
        private String mMimeType = "video/aiv-asin";
        
        private ContentType mContentType = ContentType.Feature;
        
        private TimeSpan mStartTime = TimeSpan.ZERO ;
        
        /**
         * Audio format and media quality have no default; build() throws NullPointerException
         * unless both are set.
         */
        private AudioFormat mAudioFormat;
        
        private String mPrimaryAudioTrackId;
        
        private ImmutableList<String> mAudioTrackIds = ImmutableList.of();
        
        private MediaQuality mMediaQuality;
        
        private String mReportingTag;
        
        private VideoAttributes mAttributes;

        private TimeSpan mDuration;
       
        private String mAudioLanguage = null;
        
        @Nullable private VideoRegion mVideoRegion;
        
        @Nullable private GetSyeUrlResponse mSyeUrls;

        @Nullable private ChannelScheduleModel mChannelSchedule;
        
        private String mVCID = null;
        
        private long mLiveLookBackMillis = 0;
        
        private String mRendererSchemeTypeString = null;
        
        private boolean mIsEmbedded = false;
        
        @Nullable private String mPlaybackToken;

        /**
         * Default empty (private) constructor.
         */
        private Builder() { }
        
        /**
         * Creates a builder initialized with values from the given specification.
         * 
         * @param specification instance whose values are copied into the Builder
         */
        public Builder(@Nonnull final VideoSpecification specification) {
            this.setUrl(specification.getUrl())
            .setTitleId(specification.getTitleId())
            .setMimeType(specification.getMimeType())
            .setReportingTag(specification.getReportingTag())
            .setStartTime(specification.getStartTime())
            .setAudioFormat(specification.getAudioFormat())
            .setAudioTrackIds(specification.getAudioTrackIds())
            .setPrimaryAudioTrackId(specification.getPrimaryAudioTrackId())
            .setMediaQuality(specification.getMediaQuality())
            .setAttributes(specification.getAttributes())
            .setDuration(specification.getDuration())
            .setContentType(specification.getContentType())
            .setAudioLanguage(specification.getAudioLanguage())
            .setVideoRegion(specification.getVideoRegion())
            .setSyeUrls(specification.getSyeResponse())
            .setChannelSchedule(specification.getChannelSchedule())
            .setVCID(specification.getVCID())
            .setLiveLookBackMillis(specification.getLiveLookBackMillis())
            .setRendererSchemeType(specification.getRendererSchemeTypeString())
            .isEmbedded(specification.isEmbedded())
            .setPlaybackToken(specification.getPlaybackToken());
        }
        
        /**
         * Creates the instance of the class `VideoSpecification` from the builder values; a missing URL or title ID becomes empty.
         * 
         * @return instance of the class `VideoSpecification`
         * @throws IllegalArgumentException in case both `URL` and `TITLEID` are null
         */
        public VideoSpecification build() {
            // Throws IllegalArgumentException only when both are null; the one left null becomes
            // "". The empty string is written into the builder itself, so a later build() from the
            // same builder sees "" rather than null.
            Preconditions.checkArgument(mUrl != null || mTitleId != null);
            if (mUrl == null) {
                mUrl = "";
            } else if (mTitleId == null) {
                mTitleId = "";
            }
            return new VideoSpecification(mUrl, mTitleId, mMimeType, mReportingTag, mStartTime, mAudioFormat, mAudioTrackIds, mPrimaryAudioTrackId,
                    mMediaQuality, mAttributes, mDuration, mContentType, mAudioLanguage, mVideoRegion, mSyeUrls, mChannelSchedule, mVCID,
                    mLiveLookBackMillis, mRendererSchemeTypeString, mIsEmbedded, mPlaybackToken);
        }
        
        public Builder isEmbedded(final boolean isEmbedded) {
            mIsEmbedded = isEmbedded;
            return this;
        }
        
        public Builder setAttributes(final VideoAttributes attributes) {
            mAttributes = attributes;
            return this;
        }
        
        public Builder setAudioFormat(final AudioFormat audioFormat) {
            mAudioFormat = audioFormat;
            return this;
        }
        
        public Builder setAudioLanguage(@Nullable final String audioLanguage) {
            mAudioLanguage = audioLanguage;
            return this;
        }
        
        @Nonnull
        public Builder setAudioTrackIds(@Nonnull final ImmutableList<String> audioTrackIds) {
            // Null is rejected here, when set, rather than at build().
            mAudioTrackIds = Preconditions.checkNotNull(audioTrackIds);
            return this;
        }

        public Builder setChannelSchedule(@Nullable final ChannelScheduleModel channelSchedule) {
            mChannelSchedule = channelSchedule;
            return this;
        }

        public Builder setContentType(final ContentType contentType) {
            mContentType = contentType;
            return this;
        }
        
        public Builder setDuration(final TimeSpan duration) {
            mDuration = duration;
            return this;
        }
        
        public Builder setLiveLookBackMillis(final long liveLookBackMillis) {
            mLiveLookBackMillis = liveLookBackMillis;
            return this;
        }
        
        public Builder setMediaQuality(final MediaQuality mediaQuality) {
            mMediaQuality = mediaQuality;
            return this;
        }
        
        public Builder setMimeType(final String mimeType) {
            mMimeType = mimeType;
            return this;
        }
        
        /**
         * Sets the playback token.
         */
        public Builder setPlaybackToken(@Nullable final String playbackToken) {
               mPlaybackToken = playbackToken;
               return this;
        }
        
        /**
         * Sets the primary audio track id.
         * @param primaryAudioTrackId primary audio track id
         */
        @Nonnull
        public Builder setPrimaryAudioTrackId(@Nullable final String primaryAudioTrackId) {
            mPrimaryAudioTrackId = primaryAudioTrackId;
            return this;
        }
        
        public Builder setRendererSchemeType(@Nullable final String rendererSchemeType) {
            mRendererSchemeTypeString = rendererSchemeType;
            return this;
        }
        
        public Builder setReportingTag(final String reportingTag) {
            mReportingTag = reportingTag;
            return this;
        }
        
        public Builder setStartTime(final TimeSpan startTime) {
            mStartTime = startTime;
            return this;
        }
        
        public Builder setSyeUrls(@Nullable final GetSyeUrlResponse syeUrls) {
            mSyeUrls = syeUrls;
            return this;
        }
        
        public Builder setTitleId(final String titleId) {
            mTitleId = titleId;
            return this;
        }
        
        public Builder setUrl(final String url) {
            mUrl = url;
            return this;
        }
        
        public Builder setVCID(final String vcid) {
            mVCID = vcid;
            return this;
        }

        public Builder setVideoRegion(@Nullable final VideoRegion videoRegion) {
            mVideoRegion = videoRegion;
            return this;
        }
    }
}
