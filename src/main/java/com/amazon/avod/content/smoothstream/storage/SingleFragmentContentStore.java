package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * SingleFragmentContentStore is a contentStore which keeps a single quality of a fragment.
 * After a new fragment is stored, the best quality copy that was available before is deleted,
 * provided it has a different bitrate and the new fragment lies beyond the consumption head
 * plus the configured padding.
 */
public class SingleFragmentContentStore extends AbstractDecoratingContentStore {
    private final SmoothStreamingContentStore mDelegate;

    /**
     * Creates a new {@code SingleFragmentContentStore}, which will delegate to the given
     * {@code delegate} for all operations.
     *
     * @param delegate The content store to which all operations will be delegated.
     */
    public SingleFragmentContentStore(final SmoothStreamingContentStore delegate) {
        mDelegate = delegate;
    }

    private void deleteFragment(final ContentSessionContext context,
                               final SmoothStreamingURI recievedSsURI,
                               final SmoothStreamingURI itemToBeRemoved) {
        // With padding 2 and a consumption head of 10 on this stream, chunk 13 deletes the old
        // copy but chunk 12 keeps it, because the comparison is strict.
        int singleFragmentContentStoreConsumptionHeadPadding
                = context.getConfig().getSingleFragmentContentStoreConsumptionHeadPadding();

        // a fragment of the same quality has just been overwritten, so there is nothing to delete
        if (recievedSsURI.getQualityLevel().getBitrate() != itemToBeRemoved.getQualityLevel().getBitrate() ) {
            // only delete when the fragment lies further ahead than the consumption head plus padding,
            // so that a fragment which may currently be in use for playback is not removed
            if (singleFragmentContentStoreConsumptionHeadPadding
                    + context.getState().getConsumptionHead(recievedSsURI.getStream().getIndex())
                    < recievedSsURI.getChunkIndex()) {
                // Any failure is logged and swallowed. The new fragment is already stored at this
                // point, so a failed cleanup must not fail the store.
                try {
                    super.deleteFragmentAtQuality(context.getSessionType(),
                            context.getStoragePath(),
                            context.getContent(),
                            context.getAudioVideoUrls().getEncodeId(),
                            itemToBeRemoved.getQualityLevel().getBitrate(), itemToBeRemoved);
                } catch (final Exception e) {
                    DLog.exceptionf(e, "deleting the fragment of a specific quality failed");
                }
            }
        }
        else {
            DLog.warnf("Deletion of a previous fragment is skipped as incoming fragment is of same quality");
        }

    }

    /**
     * Returns null when no copy of this fragment is stored yet or the lookup throws. Null means
     * nothing is deleted after the store.
     */
    private SmoothStreamingURI getUriToBeRemoved(final ContentSessionContext context, final SmoothStreamingURI recievedSsURI) {
        SmoothStreamingURI itemToBeRemoved = null;
        //it's possible that no fragment was downloaded yet
        if (isAnyFragmentAvailable(context, recievedSsURI)) {
            try {
                itemToBeRemoved = super.getBestQualityAvailable(context, recievedSsURI);
            } catch (final ContentException e) {
                DLog.exceptionf(e, "not able to find an existing fragment");
            }
        }
        return itemToBeRemoved;
    }

    @Override
    protected SmoothStreamingContentStore getDelegate(final ContentSessionType playbackType) {
        // Every session type shares the single delegate.
        return mDelegate;
    }

    @Override
    public void storeFragment(@Nonnull final ContentSessionContext context,
                              @Nonnull final SmoothStreamingURI recievedSsURI,
                              @Nonnull final InputStream data, final int dataLength,
                              @Nullable final String customFragmentPath)
            throws ContentException {

        Preconditions.checkNotNull(context, "context is null");
        Preconditions.checkNotNull(recievedSsURI, "ssu is null");
        Preconditions.checkNotNull(data, "data is null");

        // Looked up before storing, because once the new fragment is written it may itself be the
        // best quality available and would be picked for deletion.
        SmoothStreamingURI itemToBeRemoved = getUriToBeRemoved(context, recievedSsURI);

        // If storing throws, the method exits here and the older copy is kept.
        super.storeFragment(context, recievedSsURI, data, dataLength, customFragmentPath);

        if (itemToBeRemoved != null) {
            deleteFragment(context, recievedSsURI, itemToBeRemoved);
        }

    }

    @Override
    public void validateAndStoreFragment(final ContentSessionContext context,
                                         final SmoothStreamingURI recievedSsURI,
                                         final InputStream data,
                                         final int dataLength,
                                         @Nonnull final FragmentValidator validator, @Nullable final String customFragmentPath)
            throws ContentException {

        Preconditions.checkNotNull(context, "context is null");
        Preconditions.checkNotNull(recievedSsURI, "ssu is null");
        Preconditions.checkNotNull(data, "data is null");
        Preconditions.checkNotNull(validator, "validator is null");

        // Same order as storeFragment: pick the old copy first, and delete it only after the
        // validated store succeeds.
        final SmoothStreamingURI itemToBeRemoved = getUriToBeRemoved(context, recievedSsURI);

        super.validateAndStoreFragment(context, recievedSsURI, data, dataLength, validator, customFragmentPath);

        if (itemToBeRemoved != null) {
            deleteFragment(context, recievedSsURI, itemToBeRemoved);
        }
    }
}
