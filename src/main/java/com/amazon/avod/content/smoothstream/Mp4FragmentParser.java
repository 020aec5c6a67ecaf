package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.framework.memory.DirectBuffer;

import java.nio.ByteBuffer;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Parses and validates MP4 fragments (moof/mdat) into {@link Fragment}s, and tells its listeners
 * about the event messages (emsg boxes) found in them.
 */
public interface Mp4FragmentParser {
    /**
     * Listener of the event messages found in parsed fragments.
     */
    interface EventMessageListener {
        void onEventMessage(@Nonnull Collection<EventMessage> mp4Events);
    }

    void addEventMessageListener(@Nonnull EventMessageListener eventMessageHandler);

    @Nonnull
    Fragment parse(ByteBuffer byteBuffer, boolean fillErrorTables) throws ContentException;

    @Nonnull
    Fragment parse(@Nonnull byte[] data, int offset, int length, boolean fillErrorTable,
            @Nonnull DirectBuffer directBuffer) throws ContentException;

    void release();

    void removeEventMessageListener(@Nonnull EventMessageListener eventMessageHandler);

    boolean validate(ByteBuffer byteBuffer, boolean discoverErrorTables) throws ContentException;

    boolean validate(@Nonnull byte[] data, int offset, int length, boolean requiresEncryption,
            boolean discoverErrorTables, @Nonnull DirectBuffer directBuffer) throws ContentException;
}
