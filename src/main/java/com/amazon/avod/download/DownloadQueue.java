package com.amazon.avod.download;

import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * The source of work for a {@link DownloadExecutor}: the next item to delete and the next item to
 * download, if any.
 *
 * @param <E> the type of item queued
 */
public interface DownloadQueue<E extends Downloadable> {
    /**
     * @return the next item whose content is to be deleted, or absent if there is none.
     */
    @Nonnull
    Optional<E> getNextDeletion();

    /**
     * @return the next item to download, or absent if there is none.
     */
    @Nonnull
    Optional<E> getNextDownload();
}
