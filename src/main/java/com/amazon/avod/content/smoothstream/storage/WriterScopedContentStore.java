/*
 * Gates every write (plain and validated fragments, manifests and stat files) on one shared
 * AtomicBoolean, and forwards accepted writes through the base decorator to a single delegate.
 * begin raises the flag before starting the delegate, and end lowers it before ending the
 * delegate. setIsWritable can flip the flag directly, outside that pairing. A rejected write is
 * logged at dev level and returns normally without throwing, so callers cannot tell a dropped
 * write from a stored one.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.util.DLog;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link SmoothStreamingContentStore} decorator that scopes writes to a
 * {@link #begin(PlayableContent, ContentSessionType, ContentManagementEventBus, ContentSessionContext)} and
 * {@link #end(ContentSessionType, PlayableContent)} flow.
 *
 */
public class WriterScopedContentStore extends AbstractDecoratingContentStore {
    private final SmoothStreamingContentStore mDelegate;
    /**
     * Starts false, so any write before begin is dropped. AtomicBoolean makes a change made on one
     * thread visible to writer threads on another.
     */
    private final AtomicBoolean mIsWritable = new AtomicBoolean(false);

    /**
     * Creates a new {@code WriterScopedContentStore}, which will delegate to the given
     * {@code delegate} for all operations.
     *
     * @param delegate The content store to which all operations will be delegated.
     */
    public WriterScopedContentStore(final SmoothStreamingContentStore delegate) {
        mDelegate = delegate;
    }

    @Override
    public void begin(final PlayableContent playableContentManifest,
                      final ContentSessionType playbackType,
                      final ContentManagementEventBus eventBus,
                      @Nullable final ContentSessionContext sessionContext) throws ContentException {
        // Raised before the delegate's begin runs, so if that call throws, the flag stays true.
        mIsWritable.set(true);
        mDelegate.begin(playableContentManifest, playbackType, eventBus, sessionContext);
    }

    @Override
    public void end(@Nonnull final ContentSessionType playbackType,
                    @Nonnull final PlayableContent playableContentManifest) throws ContentException {
        // Lowered first, so writes arriving while the delegate is still ending are already
        // rejected; if end throws, the flag stays false.
        mIsWritable.set(false);
        mDelegate.end(playbackType, playableContentManifest);
    }

    @Override
    protected SmoothStreamingContentStore getDelegate(final ContentSessionType playbackType) {
        // playbackType is ignored, so every session type resolves to the same delegate.
        return mDelegate;
    }

    /**
     * Changes writability without calling begin or end on the delegate, so the flag and the
     * delegate's session state can diverge.
     */
    public void setIsWritable(final boolean isWritable) {
        mIsWritable.set(isWritable);
    }

    @Override
    public void storeFragment(final ContentSessionContext context, final SmoothStreamingURI ssURI,
                              final InputStream data, final int dataLength,
                              @Nullable final String customFragmentPath) throws ContentException {
        // When rejected, data is never read, so the stream is left untouched for the caller;
        // context must still be non-null because the log line dereferences it.
        if (!mIsWritable.get()) {
            DLog.devf("Can't store fragment %s for %s - content store not writable!",
                    ssURI, context.getContent());
            return;
        }
        super.storeFragment(context, ssURI, data, dataLength, customFragmentPath);
    }

    @Override
    public void storeManifest(final ContentSessionType playbackType,
                              final File manifestFileUri,
                              final PlayableContent playableContent,
                              final String mediaId,
                              final InputStream data,
                              final int dataLength) throws ContentException {
        // Same gate as fragments; the manifest stream is not consumed when rejected.
        if (!mIsWritable.get()) {
            DLog.devf("Can't store manifest for %s - content store not writable!", playableContent);
            return;
        }
        super.storeManifest(playbackType, manifestFileUri, playableContent, mediaId, data, dataLength);
    }

    @Override
    public void storeStatFile(final ContentSessionContext context,
                              final StreamIndex streamIndex,
                              final InputStream data,
                              final int dataLength) throws ContentException {
        if (!mIsWritable.get()) {
            // streamIndex and context are dereferenced for logging, so both must be non-null even
            // on the rejected path.
            DLog.devf("Can't store stat file %s for %s - content store not writable!",
                      streamIndex.getType(), context.getContent());
            return;
        }
        super.storeStatFile(context, streamIndex, data, dataLength);
    }

    @Override
    public void validateAndStoreFragment(final ContentSessionContext context,
                                         final SmoothStreamingURI ssURI,
                                         final InputStream data,
                                         final int dataLength,
                                         final FragmentValidator validator, @Nullable final String customFragmentPath) throws ContentException {
        // Validation is skipped as well when rejected, so the validator is never invoked on a
        // non-writable store.
        if (!mIsWritable.get()) {
            DLog.devf("Can't store fragment %s for %s - content store not writable!",
                    ssURI, context.getContent());
            return;
        }
        super.validateAndStoreFragment(context, ssURI, data, dataLength, validator, customFragmentPath);
    }
}
