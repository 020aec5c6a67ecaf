/*
 * Parses fragments through a native Mp4FragmentJni wrapper and passes any event messages found in
 * each parsed fragment to the registered listeners. Every parse and validate path holds one
 * private lock around its native call. The byte-array variants first copy the input into a
 * caller-supplied DirectBuffer. Parser flags and the signed composition-offset setting are read
 * once from the playback config and passed to every native parse. Listeners live in a
 * copy-on-write list, so they can be added or removed from any thread without taking that lock.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.content.smoothstream.Fragment;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class CVBRSupportedFragmentParser implements Mp4FragmentParser {

    private final Mp4FragmentJni mFragmentJni;
    private final Collection<EventMessageListener> mListeners;
    private final int mDashParserFlags;
    private final boolean mShouldSupportSignedCompositionTimeOffset;
    /**
     * Guards every call into mFragmentJni, release included, so two threads never run native code
     * on this parser at the same time.
     */
    private final Object mSyncObj = new Object();

    public CVBRSupportedFragmentParser(@Nonnull final PlaybackNativeLibrariesLoader loader,
                                       @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig) {
        this(new Mp4FragmentJni(loader), smoothStreamingPlaybackConfig);
    }

    @VisibleForTesting
    CVBRSupportedFragmentParser(@Nonnull final Mp4FragmentJni mp4FragmentJni,
                                @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig) {
        mFragmentJni = Preconditions.checkNotNull(mp4FragmentJni, "mp4FragmentJni");
        // Iteration works on a snapshot, so a listener added or removed during a dispatch only
        // affects later fragments. Duplicates are allowed, so adding one listener twice notifies
        // it twice per fragment.
        mListeners = new CopyOnWriteArrayList<>();

        Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "config");
        // Both values are fixed for the parser's lifetime; a later change to the config is not
        // seen here.
        mDashParserFlags = smoothStreamingPlaybackConfig.getDashParserFlags();
        mShouldSupportSignedCompositionTimeOffset = smoothStreamingPlaybackConfig.shouldSupportSignedCompositionTimeOffset();
    }

    @Override
    public void addEventMessageListener(@Nonnull final EventMessageListener eventMessageHandler) {
        Preconditions.checkNotNull(eventMessageHandler, "listener");
        mListeners.add(eventMessageHandler);
    }

    /**
     * Listeners are called only when the fragment holds at least one event message, and each gets
     * the whole collection. The fragment is returned unchanged so parse can return it directly.
     * This runs inside the parse lock, so a slow listener delays other parses.
     */
    private Fragment handleEmsg(final Fragment fragment) {
        final Collection<EventMessage> eventMessages = fragment.getEventMessages();
        if (!eventMessages.isEmpty()) {
            for (final EventMessageListener listener : mListeners) {
                listener.onEventMessage(eventMessages);
            }
        }
        return fragment;
    }

    @Override
    @Nonnull
    public Fragment parse(final ByteBuffer byteBuffer, final boolean fillErrorTables) throws ContentException {
        synchronized (mSyncObj) {
            return handleEmsg(mFragmentJni.parse(byteBuffer, fillErrorTables, mDashParserFlags, mShouldSupportSignedCompositionTimeOffset));
        }
    }

    @Override
    @Nonnull
    public Fragment parse(@Nonnull final byte[] data,
                          final int offset,
                          final int length,
                          final boolean fillErrorTable,
                          @Nonnull final DirectBuffer directBuffer) throws ContentException {
        return parseInternal(data, offset, length, fillErrorTable, directBuffer);
    }

    private Fragment parseInternal(@Nonnull final byte[] data,
                          final int offset,
                          final int length,
                          final boolean fillErrorTable,
                          @Nonnull final DirectBuffer directBuffer) throws ContentException {
        synchronized (mSyncObj) {
            // The buffer is sized to length before the bytes from data[offset] onward are copied
            // in, all under the same lock as the native parse that reads them.
            directBuffer.ensureCapacity(length);

            final ByteBuffer buffer = directBuffer.getByteBufferForWriting();
            buffer.put(data, offset, length);

            // The native parser is handed the DirectBuffer itself, not the ByteBuffer view written
            // just above.
            return handleEmsg(mFragmentJni.parse(directBuffer, fillErrorTable, mDashParserFlags, mShouldSupportSignedCompositionTimeOffset));
        }
    }

    /**
     * Releases the native resources held by this parser.
     */
    @Override
    public void release() {
        synchronized (mSyncObj) {
            mFragmentJni.release();
        }
    }

    @Override
    public void removeEventMessageListener(@Nonnull final EventMessageListener eventMessageHandler) {
        Preconditions.checkNotNull(eventMessageHandler, "listener");
        // List.remove drops only the first matching entry, so a listener that was added twice
        // stays registered once.
        mListeners.remove(eventMessageHandler);
    }

    @Override
    public boolean validate(final ByteBuffer byteBuffer, final boolean discoverErrorTables) throws ContentException {
        synchronized (mSyncObj) {
            handleEmsg(mFragmentJni.parse(byteBuffer, discoverErrorTables, mDashParserFlags, mShouldSupportSignedCompositionTimeOffset));
        }
        // The result is true whenever parsing completes; a parse failure reaches the caller as the
        // exception from parse, not as false.
        return true;
    }

    @Override
    public boolean validate(@Nonnull final byte[] data, final int offset, final int length, final boolean requiresEncryption, final boolean discoverErrorTables, @Nonnull final DirectBuffer directBuffer) throws ContentException {
        // Validation performs the same copy and parse as parse(), so event-message listeners are
        // notified here too.
        parseInternal(data, offset, length, discoverErrorTables, directBuffer);
        return true;
    }
}
