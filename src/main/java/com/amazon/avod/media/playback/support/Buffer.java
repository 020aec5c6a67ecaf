package com.amazon.avod.media.playback.support;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Represents buffer status.
 */
public class Buffer {

    /**
     * Type of buffer.
     */
    public enum Type {
        /**
         * Video buffer.
         */
        Video,
        /**
         * Audio buffer.
         */
        Audio
    }

    /**
     * Position of buffer.
     */
    public enum Position {
        /**
         * In front.
         */
        Front,
        /**
         * At the back.
         */
        Back
    }

    /**
     * Null unless type() was called before build(), even though getType() is marked non-null.
     */
    private final Type mType;
    private final long mTimeAvailable;
    /**
     * Capacities are boxed so that null can mean "unknown". A capacity of zero passed to the
     * builder is stored as null, and so is one never set.
     */
    private final Long mTimeCapacity;
    private final long mBytesAvailable;
    private final Long mBytesCapacity;

    /**
     * No checks are made at build time. Each value is checked when its builder setter is called.
     * Values never set keep their Java defaults: 0 for the available amounts and null for the
     * capacities and type.
     */
    private Buffer(Builder builder) {
        mType = builder.mType;
        mTimeAvailable = builder.mTimeAvailable;
        mTimeCapacity = builder.mTimeCapacity;
        mBytesAvailable = builder.mBytesAvailable;
        mBytesCapacity = builder.mBytesCapacity;
    }

    /**
     * @return amount of data available, in bytes.
     */
    public long getBytesAvailable() {
        return mBytesAvailable;
    }

    /**
     * @return maximum capacity for data, in bytes.
     */
    public Long getBytesCapacity() {
        // Null when the capacity is unknown, so callers must check before unboxing.
        return mBytesCapacity;
    }

    /**
     * @return amount of data available, in time.
     */
    public long getTimeAvailable() {
        return mTimeAvailable;
    }

    /**
     * @return maximum capacity for data, in time.
     */
    public Long getTimeCapacity() {
        // Null when the capacity is unknown, so callers must check before unboxing.
        return mTimeCapacity;
    }

    /**
     * @return type of buffer.
     */
    @Nonnull
    public Type getType() {
        return mType;
    }

    /**
     * Builder.
     */
    public static class Builder {
        private long mBytesAvailable;
        private Long mBytesCapacity;
        private long mTimeAvailable;
        private Long mTimeCapacity;
        private Type mType;

        /**
         * @return this builder as a new instance
         */
        public Buffer build() {
            return new Buffer(this);
        }

        /**
         * @param bytesAvailable amount of data available, in bytes.
         * @return this builder
         */
        public Builder bytesAvailable(@Nonnegative final long bytesAvailable) {
            Preconditions.checkArgument(bytesAvailable >= 0, "bytesAvailable must be non negative");
            mBytesAvailable = bytesAvailable;
            return this;
        }

        /**
         * @param bytesCapacity maximum capacity for data, in bytes; zero means unknown.
         * @return this builder
         */
        public Builder bytesCapacity(@Nonnegative final long bytesCapacity) {
            Preconditions.checkArgument(bytesCapacity >= 0, "bytesCapacity must be non negative");
            // Zero maps to null, so a real zero capacity cannot be told apart from an unknown one.
            mBytesCapacity = bytesCapacity == 0 ? null : bytesCapacity;
            return this;
        }

        /**
         * @param timeAvailable amount of data available, in time.
         * @return this builder
         */
        public Builder timeAvailable(@Nonnegative final long timeAvailable) {
            Preconditions.checkArgument(timeAvailable >= 0, "timeAvailable must be non negative");
            mTimeAvailable = timeAvailable;
            return this;
        }

        /**
         * @param timeCapacity maximum capacity for data, in time; zero means unknown.
         * @return this builder
         */
        public Builder timeCapacity(@Nonnegative final long timeCapacity) {
            Preconditions.checkArgument(timeCapacity >= 0, "timeCapacity must be non negative");
            // Zero maps to null, so a real zero capacity cannot be told apart from an unknown one.
            mTimeCapacity = timeCapacity == 0 ? null : timeCapacity;
            return this;
        }

        /**
         * @param type type of buffer.
         * @return this builder
         */
        public Builder type(@Nonnull final Type type) {
            mType = Preconditions.checkNotNull(type, "buffer type");
            return this;
        }
    }
}
