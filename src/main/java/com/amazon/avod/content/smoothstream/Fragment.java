package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;

import java.nio.ByteBuffer;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A parsed MP4 fragment: its samples with their sizes, durations and encryption, its presentation
 * time, protection header and event messages. It holds native memory until released.
 */
public interface Fragment {
    @Nullable
    String getCodecPrivateData();

    @Nullable
    DirectBuffer getDirectBuffer();

    SampleEncryptionInfo getEncryptionInfo(int sampleIndex);

    @Nonnull
    Collection<EventMessage> getEventMessages();

    long getFragmentPresentationTime();

    long getPresentationTime(int sampleIndex);

    @Nullable
    ProtectionHeader getPssh(boolean isPlayready);

    int getSampleCount();

    ByteBuffer getSampleData(int sampleIndex);

    long getSampleDuration(int sampleIndex);

    long getSampleSize(int sampleIndex);

    void release(@Nullable SurgingResourcePool<DirectBuffer> directBufferPool);
}
