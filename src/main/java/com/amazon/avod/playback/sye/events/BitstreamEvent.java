/*
 * Turns each JSON statistics sample from the player into a BitstreamEvent holding one Asset and
 * one Update. The sample's counters are running totals, so Factory keeps the previous sample's
 * totals and reports each counter as the change since its last call. Bitrate and roundtrip are
 * passed through as read. The CDN URL is parsed, and its host is resolved to fill the Server
 * record. Because the saved totals carry over between calls, a Factory instance should see the
 * samples of one stream only, and in order.
 */
package com.amazon.avod.playback.sye.events;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.sye.resources.SyeCdn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Pairs what was streamed (Asset) with how it arrived (Update); getMediaEventType reports
 * Bitstream for every instance.
 */
public class BitstreamEvent implements MediaEvent {
    private final Update mUpdate;
    private final Asset mAsset;

    public BitstreamEvent(@Nonnull final Asset asset, @Nonnull final Update update) {
        mAsset = Preconditions.checkNotNull(asset, "asset");
        mUpdate = Preconditions.checkNotNull(update, "update");
    }

    @Nonnull
    public Asset getAsset() {
        return mAsset;
    }

    @Override
    @Nonnull
    public MediaEventType getMediaEventType() {
        return MediaEventType.Bitstream;
    }

    @Nonnull
    public Update getUpdate() {
        return mUpdate;
    }

    /**
     * Stores the given list reference as is; Factory passes a fixed-size list from Arrays.asList,
     * so add or remove on the result of getTypes throws UnsupportedOperationException.
     */
    static class Asset {
        private final List<Type> mTypes;
        private final String mConsumptionId;

        public Asset(@Nonnull final List<Type> types, @Nonnull final String consumptionId) {
            mTypes = Preconditions.checkNotNull(types, "types");
            mConsumptionId = Preconditions.checkNotNull(consumptionId, "consumptionId");
        }

        @Nonnull
        public String getConsumptionId() {
            return mConsumptionId;
        }

        @Nonnull
        public List<Type> getTypes() {
            return mTypes;
        }

        enum Type {
            Video,
            Audio,
            TimedText,
            DRMLicense
        }
    }

    /**
     * When built by Factory, the Bytes, Packets and Frames counts are deltas since the previous
     * sample, while bitrate and roundtrip are the sample's current values.
     */
    static class Update {
        private final Integer mBitrate;
        private final Bytes mBytes;
        private final Frames mFrames;
        private final Packets mPackets;
        private final Integer mRoundtrip;
        private final Server mServer;
        private final String mUrl;

        Update(@Nonnull final String url, @Nonnull final Server server,
                @Nonnull final Integer bitrate, @Nonnull final Integer roundtrip,
                @Nonnull final Bytes bytes, @Nonnull final Packets packets, @Nonnull final Frames frames) {
            mUrl = Preconditions.checkNotNull(url, "url");
            mServer = Preconditions.checkNotNull(server, "server");
            mBitrate = Preconditions.checkNotNull(bitrate, "bitrate");
            mRoundtrip = Preconditions.checkNotNull(roundtrip, "roundtrip");
            mBytes = Preconditions.checkNotNull(bytes, "bytes");
            mPackets = Preconditions.checkNotNull(packets, "packets");
            mFrames = Preconditions.checkNotNull(frames, "frames");
        }

        @Nonnull
        public Integer getBitrate() {
            return mBitrate;
        }

        @Nonnull
        public Bytes getBytes() {
            return mBytes;
        }

        @Nonnull
        public Frames getFrames() {
            return mFrames;
        }

        @Nonnull
        public Packets getPackets() {
            return mPackets;
        }

        @Nonnull
        public Integer getRoundtrip() {
            return mRoundtrip;
        }

        @Nonnull
        public Server getServer() {
            return mServer;
        }

        @Nonnull
        public String getUrl() {
            return mUrl;
        }

        static class Bytes {
            private final Long mReceived;

            Bytes(@Nonnull final Long received) {
                mReceived = Preconditions.checkNotNull(received, "received");
            }

            public Long getReceived() {
                return mReceived;
            }
        }

        static class Frames {
            private final Integer mDamagedAudio;
            private final Integer mDamagedVideo;
            private final Integer mDecrypted;
            private final Integer mReceived;

            /**
             * The argument order (received, damaged video, damaged audio, decrypted) differs from
             * the field order, so callers must match this signature and not the getters.
             */
            Frames(@Nonnull final Integer received, @Nonnull final Integer damagedVideo,
                    @Nonnull final Integer damagedAudio, @Nonnull final Integer decrypted) {
                mReceived = Preconditions.checkNotNull(received, "received");
                mDamagedVideo = Preconditions.checkNotNull(damagedVideo, "damagedVideo");
                mDamagedAudio = Preconditions.checkNotNull(damagedAudio, "damagedAudio");
                mDecrypted = Preconditions.checkNotNull(decrypted, "decrypted");
            }

            @Nonnull
            public Integer getDamagedAudio() {
                return mDamagedAudio;
            }

            @Nonnull
            public Integer getDamagedVideo() {
                return mDamagedVideo;
            }

            @Nonnull
            public Integer getDecrypted() {
                return mDecrypted;
            }

            @Nonnull
            public Integer getReceived() {
                return mReceived;
            }
        }

        static class Packets {
            private final Integer mLost;
            private final Integer mReceived;
            private final Integer mRetransmitted;

            Packets(@Nonnull final Integer received, @Nonnull final Integer lost, @Nonnull final Integer retransmitted) {
                mReceived = Preconditions.checkNotNull(received, "received");
                mLost = Preconditions.checkNotNull(lost, "lost");
                mRetransmitted = Preconditions.checkNotNull(retransmitted, "retransmitted");
            }

            @Nonnull
            public Integer getLost() {
                return mLost;
            }

            @Nonnull
            public Integer getReceived() {
                return mReceived;
            }

            @Nonnull
            public Integer getRetransmitted() {
                return mRetransmitted;
            }
        }

        /**
         * Factory always passes null for ipv6 and puts whatever address the host resolves to in
         * the ipv4 slot.
         */
        static class Server {
            private final String mHostname;
            private final String mIpv4;
            private final String mIpv6;

            Server(@Nonnull final String hostname, @Nonnull final String ipv4, @Nullable final String ipv6) {
                mHostname = Preconditions.checkNotNull(hostname, "hostname");
                mIpv4 = Preconditions.checkNotNull(ipv4, "ipv4");
                mIpv6 = ipv6;
            }

            @Nonnull
            public String getHostname() {
                return mHostname;
            }

            @Nonnull
            public String getIpv4() {
                return mIpv4;
            }

            @Nullable
            public String getIpv6() {
                return mIpv6;
            }

        }
    }

    /**
     * The counters hold the totals of the previous sample and start at zero, so the first call
     * reports the full totals as its deltas.
     */
    public static class Factory {
        private final ObjectMapper mObjectMapper = JacksonCache.OBJECT_MAPPER;
        private long mBytesReceived = 0;
        private int mPktReceived = 0;
        private int mPktLost = 0;
        private int mPktRetransmitted = 0;
        private int mFramesReceived = 0;
        private int mFramesDecrypted = 0;
        private int mDamagedVideo = 0;
        private int mDamagedAudio = 0;

        @Nonnull
        public BitstreamEvent fromStatistics(
                @Nonnull final String statistics,
                @Nonnull final SyeCdn cdn)
                throws IOException, URISyntaxException {
            // A key missing from the JSON makes get return null, and the following asInt or asLong
            // call then throws NullPointerException; this happens before any saved total is
            // changed.
            final JsonNode objectNode = mObjectMapper.readTree(statistics);

            final int totalBitsPerSecond = objectNode.get("totalBitsPerSecond").asInt();
            final int currentRoundtripMillis = objectNode.get("currentRoundtripMillis").asInt();

            // get the incremental values of the statistic-fields by keeping track of the last measurement
            final long lastBytesReceived = mBytesReceived;
            // Example: if the previous sample had numReceivedBytes 1000 and this one has 1500, the
            // event reports 500 bytes.
            final long numBytesReceived = objectNode.get("numReceivedBytes").asLong();
            final int lastPktReceived = mPktReceived;
            final int numPktReceived = objectNode.get("numReceivedPackets").asInt();
            final int lastPktLost = mPktLost;
            final int numPktLost = objectNode.get("numLostPackets").asInt();
            final int lastPktRetransmitted = mPktRetransmitted;
            final int numPktRetransmitted = objectNode.get("numRetransmitPackets").asInt();
            final int lastFramesReceived = mFramesReceived;
            final int numFramesReceived = objectNode.get("numReceivedFrames").asInt();
            final int lastFramesDecrypted = mFramesDecrypted;
            final int numFramesDecrypted = objectNode.get("numDecryptedFrames").asInt();
            final int lastDamagedVideo = mDamagedVideo;
            final int numDamagedVideo = objectNode.get("numDamagedVideoFrames").asInt();
            final int lastDamagedAudio = mDamagedAudio;
            final int numDamagedAudio = objectNode.get("numDamagedAudioFrames").asInt();

            // update values to keep track with regards to future data, that is now the "last"
            mBytesReceived = numBytesReceived;
            mPktReceived = numPktReceived;
            mPktLost = numPktLost;
            mPktRetransmitted = numPktRetransmitted;
            mFramesReceived = numFramesReceived;
            mFramesDecrypted = numFramesDecrypted;
            mDamagedVideo = numDamagedVideo;
            mDamagedAudio = numDamagedAudio;

            // The asset types are fixed to audio and video whatever the sample holds, and the
            // CDN's URL set id becomes the consumption id.
            final Asset asset = new Asset(Arrays.asList(Asset.Type.Audio, Asset.Type.Video), cdn.getUrlSetId());

            final URI uri = new URI(cdn.getUrl());
            // getByName does a DNS lookup that can block the caller; an unresolvable host throws
            // UnknownHostException, which reaches the caller as the declared IOException.
            final InetAddress byName = InetAddress.getByName(uri.getHost());
            final Update.Server server = new Update.Server(uri.getHost(), byName.getHostAddress(), null);

            // A total that falls between samples yields a negative delta, for example 40 lost
            // packets before and 10 now gives -30.
            final Update.Bytes bytes = new Update.Bytes(numBytesReceived - lastBytesReceived);
            final Update.Packets packets = new Update.Packets(
                    numPktReceived - lastPktReceived,
                    numPktLost - lastPktLost,
                    numPktRetransmitted - lastPktRetransmitted);
            // Damaged video comes before damaged audio here, and decrypted comes last, matching
            // the Frames constructor.
            final Update.Frames frames = new Update.Frames(
                    numFramesReceived - lastFramesReceived,
                    numDamagedVideo - lastDamagedVideo,
                    numDamagedAudio - lastDamagedAudio,
                    numFramesDecrypted - lastFramesDecrypted);

            // The full CDN URL is kept alongside the server host taken from it.
            final Update update = new Update(cdn.getUrl(), server, totalBitsPerSecond, currentRoundtripMillis, bytes, packets, frames);

            return new BitstreamEvent(asset, update);
        }
    }
}
