package com.amazon.avod.download;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Told by the download and deletion tasks of a {@link DownloadExecutor} how the work on an item
 * goes.
 *
 * @param <E> the type of item worked on
 */
public interface DownloadListenerInternal<E extends Downloadable> {
    /**
     * A download or deletion task has started on the item.
     */
    void onJobStarted(@Nonnull E downloadable);

    /**
     * A task has finished with the given state, and the error that ended it, if any.
     */
    void updateState(@Nonnull E downloadable, @Nonnull Downloadable.DownloadableState state,
            @Nonnull Optional<MediaErrorCode> mediaErrorCode);

    void updateDeletionProgress(@Nonnull E downloadable, @Nonnegative int newProgress);

    void updateAudioTrackMetadataList(@Nonnull E downloadable,
            @Nonnull ImmutableList<AudioTrackMetadata> audioTrackMetadataList);

    void updateFileSize(E downloadable, long fileSizeBytes);

    void updateDrmAssetId(@Nonnull E downloadable, @Nonnull String drmAssetId);

    /**
     * Downloaded so far of the given sample type, out of the total.
     */
    void updateProgress(@Nonnull E downloadable, @Nonnull SampleType type, @Nonnull ContentSession contentSession,
            long downloaded, long total);
}
