package com.amazon.avod.service.downloadaction;

import com.amazon.avod.userdownload.DownloadAction;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * The download actions the service returned, by title id; a title maps to absent when the service
 * returned none for it. Empty when the response could not be read.
 */
public class DownloadActions {
    private final ImmutableMap<String, Optional<DownloadAction>> mDownloadActions;

    /**
     * No download action for any title.
     */
    public DownloadActions() {
        this(ImmutableMap.<String, Optional<DownloadAction>>of());
    }

    public DownloadActions(@Nonnull final ImmutableMap<String, Optional<DownloadAction>> downloadActions) {
        mDownloadActions = Preconditions.checkNotNull(downloadActions, "downloadActions");
    }

    @Nonnull
    public ImmutableMap<String, Optional<DownloadAction>> getDownloadActions() {
        return mDownloadActions;
    }

    @Override
    public String toString() {
        return String.format("DownloadActions%s", mDownloadActions);
    }
}
