package com.amazon.avod.media.playback;

import com.amazon.avod.media.DataRate;
import com.amazon.avod.media.VideoResolution;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Represents a set of video attributes.
 */
@Immutable
public class VideoAttributes {

    private final VideoResolution mResolution;
    private final DataRate mBitrate;
    
    /**
     * Constructor.
     * 
     * @param resolution the resolution attribute
     * @param bitrate the bitrate attribute
     */
    private VideoAttributes(final VideoResolution resolution, final DataRate bitrate) {
        mResolution = resolution;
        mBitrate = bitrate;
    }

    /**
     * A new Builder instance.
     */
    public static Builder newBuilder() {
        return new Builder();
    }        

    @Override
    public boolean equals(@Nullable final Object object) {
        // Equality uses only bitrate and resolution, both compared null-tolerantly, and an
        // instance of any subclass passes the type check.
        if (object == null || !(object instanceof VideoAttributes)) {
            return false;
        }
        final VideoAttributes that = (VideoAttributes) object;
        return Objects.equal(this.getBitrate(), that.getBitrate()) &&
            Objects.equal(this.getResolution(), that.getResolution());
    }

    /**
     * @return The bitrate. May be {@code null}.
     */
    @Nullable
    public DataRate getBitrate() {
        return mBitrate;
    }
    
    /**
     * @return The resolution. May be {@code null}.
     */
    @Nullable
    public VideoResolution getResolution() {
        return mResolution;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances keep equal hash
        // codes; null fields are allowed.
        return Objects.hashCode(getBitrate(), getResolution());
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
            .add("resolution", getResolution())
            .add("bitrate", getBitrate())
            .toString();
    }
    
    /**
     * Builder to instantiate a new VideoAttributes. All attributes are optional.
     */
    public static final class Builder {
       
        private VideoResolution mResolution;
        private DataRate mBitrate;
        
        /**
         * A private constructor. Use {@link VideoAttributes#newBuilder()} to obtain a builder
         * instance.
         */
        private Builder() {}
        
        /**
         * @return A new instance of VideoAttributes with the attributes set so far.
         */
        public VideoAttributes build() {
            // Unset fields stay null: newBuilder().build() yields an instance with both attributes
            // null, equal to any other empty one.
            return new VideoAttributes(mResolution, mBitrate);
        }     
        
        /**
         * @param bitrate The bitrate. May be {@code null}.
         */
        public Builder setBitrate(final DataRate bitrate) {
            // The builder can be reused. A later build() sees values set since, while earlier
            // results keep their own final field values.
            mBitrate = bitrate;
            return this;
        }

        
        /**
         * @param resolution The resolution. May be {@code null}.
         */
        public Builder setResolution(final VideoResolution resolution) {
            mResolution = resolution;
            return this;
        }
    }
}
