/*
 * Builds a Manifest with its StreamIndex, Chunk and QualityLevel objects in memory, and the two
 * factories wrap one in SmoothStreamManifest, the type the tests read. Stream 0 is audio and
 * stream 1 is video. Each stream has numChunks back-to-back chunks, where chunk i starts at i ×
 * CHUNK_DURATION, and the manifest's duration is numChunks × CHUNK_DURATION. The getters return
 * the same arrays on every call, so a caller that changes an array changes the manifest.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.playback.smoothstream.AudioQualityLevel;
import com.amazon.avod.playback.smoothstream.Chunk;
import com.amazon.avod.playback.smoothstream.Manifest;
import com.amazon.avod.playback.smoothstream.ProtectionHeader;
import com.amazon.avod.playback.smoothstream.QualityLevel;
import com.amazon.avod.playback.smoothstream.StreamIndex;
import com.amazon.avod.playback.smoothstream.VideoQualityLevel;

/**
 * A smooth streaming manifest written out in code, as the manifest parser hands it over: one
 * audio stream (AACL at 128 and 64 kbps, in that order) and one video stream (H264 at 500, 1500 and
 * 3000 kbps), both cut into chunks of two seconds, with times in units of 100 ns.
 */
public final class WrittenManifest implements Manifest {
    /**
     * Ticks per second; one tick is 100 ns.
     */
    public static final long TIME_SCALE = 10_000_000L;
    /**
     * Two seconds in ticks, 20,000,000.
     */
    public static final long CHUNK_DURATION = 2 * TIME_SCALE;

    private final StreamIndex[] mStreams;
    private final int mNumChunks;

    public WrittenManifest(final int numChunks) {
        // Video levels in ascending order: 500 kbps at 640 by 360, 1.5 Mbps at 1280 by 720 and 3
        // Mbps at 1920 by 1080.
        this(numChunks, new Video(500_000, 640, 360), new Video(1_500_000, 1280, 720), new Video(3_000_000, 1920, 1080));
    }

    /**
     * Being private, only this class chooses the video levels and their order. The audio stream
     * always gets 128 kbps and then 64 kbps.
     */
    private WrittenManifest(final int numChunks, final QualityLevel... videoLevels) {
        mNumChunks = numChunks;
        // The reading code fills in {bitrate} and {start time}; SmoothStreamManifestTest checks
        // the result.
        mStreams = new StreamIndex[] {
                new Stream("audio", "QualityLevels({bitrate})/Fragments(audio={start time})", numChunks,
                        new Audio(128_000), new Audio(64_000)),
                new Stream("video", "QualityLevels({bitrate})/Fragments(video={start time})", numChunks, videoLevels)
        };
    }

    /**
     * @return the manifest as the content layer reads it.
     */
    public static SmoothStreamManifest newSmoothStreamManifest(final int numChunks) {
        return new SmoothStreamManifest(new WrittenManifest(numChunks));
    }

    /**
     * @return the same manifest with the video levels listed from the highest bitrate down.
     */
    public static SmoothStreamManifest newSmoothStreamManifestWithVideoLevelsDescending(final int numChunks) {
        return new SmoothStreamManifest(new WrittenManifest(numChunks,
                new Video(3_000_000, 1920, 1080), new Video(1_500_000, 1280, 720), new Video(500_000, 640, 360)));
    }

    @Override
    public int getMajorVersion() {
        return 2;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public long getTimeScale() {
        return TIME_SCALE;
    }

    @Override
    public long getDuration() {
        // Ten chunks give 200,000,000 ticks, which is 20 s. CHUNK_DURATION is a long, so the
        // product is computed as a long.
        return mNumChunks * CHUNK_DURATION;
    }

    @Override
    public StreamIndex[] getAvailableStreams() {
        return mStreams;
    }

    @Override
    public ProtectionHeader getProtectionHeader() {
        return null;
    }

    /**
     * One stream index whose chunk list is built once in the constructor. getType and getName both
     * return the type string, every stream reports English and a 16:9 aspect ratio, and the time
     * scale is TIME_SCALE.
     */
    private static final class Stream implements StreamIndex {
        private final String mType;
        private final String mUrl;
        private final QualityLevel[] mQualityLevels;
        private final Chunk[] mChunks;

        Stream(final String type, final String url, final int numChunks, final QualityLevel... qualityLevels) {
            mType = type;
            mUrl = url;
            mQualityLevels = qualityLevels;
            mChunks = new Chunk[numChunks];
            for (int i = 0; i < numChunks; i++) {
                // Chunk 3 starts at 60,000,000 ticks. The value is copied into a final local on
                // each pass so that each anonymous Chunk keeps its own start.
                final long timeStamp = i * CHUNK_DURATION;
                mChunks[i] = new Chunk() {
                    @Override
                    public long getTimeStamp() {
                        return timeStamp;
                    }

                    @Override
                    public long getDuration() {
                        return CHUNK_DURATION;
                    }
                };
            }
        }

        @Override
        public String getType() {
            return mType;
        }

        @Override
        public String getName() {
            return mType;
        }

        @Override
        public String getLanguage() {
            return "en";
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public long getTimeScale() {
            return TIME_SCALE;
        }

        @Override
        public double getDisplayAspectRatio() {
            return 16.0 / 9.0;
        }

        @Override
        public QualityLevel[] getQualityLevels() {
            return mQualityLevels;
        }

        @Override
        public Chunk[] getChunks() {
            return mChunks;
        }
    }

    /**
     * The bitrate and FourCC shared by the audio and video levels; the codec data is empty and the
     * NAL unit length field is 4.
     */
    private static class Level implements QualityLevel {
        private final int mBitrate;
        private final String mFourCC;

        Level(final int bitrate, final String fourCC) {
            mBitrate = bitrate;
            mFourCC = fourCC;
        }

        @Override
        public int getBitrate() {
            return mBitrate;
        }

        @Override
        public String getFourCC() {
            return mFourCC;
        }

        @Override
        public String getCodecData() {
            return "";
        }

        @Override
        public int getNalUnitlengthField() {
            return 4;
        }
    }

    /**
     * The width and height become the level's max width and max height, which the resolution cap
     * compares.
     */
    private static final class Video extends Level implements VideoQualityLevel {
        private final int mWidth;
        private final int mHeight;

        Video(final int bitrate, final int width, final int height) {
            super(bitrate, "H264");
            mWidth = width;
            mHeight = height;
        }

        @Override
        public int getMaxWidth() {
            return mWidth;
        }

        @Override
        public int getMaxHeight() {
            return mHeight;
        }
    }

    /**
     * Reports stereo at 48 kHz with 16 bits per sample and audio tag 255, and is never Atmos.
     */
    private static final class Audio extends Level implements AudioQualityLevel {
        Audio(final int bitrate) {
            super(bitrate, "AACL");
        }

        @Override
        public int getAudioTag() {
            return 255;
        }

        @Override
        public int getBitsPerSample() {
            return 16;
        }

        @Override
        public int getNumChannels() {
            return 2;
        }

        @Override
        public int getSampleRate() {
            return 48_000;
        }

        @Override
        public boolean isAtmos() {
            return false;
        }
    }
}
