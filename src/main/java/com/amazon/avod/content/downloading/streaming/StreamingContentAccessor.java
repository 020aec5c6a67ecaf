package com.amazon.avod.content.downloading.streaming;

import com.amazon.avod.content.downloading.ContentAccessorBase;
import com.amazon.avod.content.downloading.DownloadAvailabilityController;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;

import javax.annotation.Nonnull;

/**
 * The content accessor of streaming and live cache sessions. Whether secondary downloads may run
 * beside the session's own is decided by the given controller, from the buffer; the base class
 * turns them off while the session starts.
 */
public class StreamingContentAccessor extends ContentAccessorBase {
    public StreamingContentAccessor(@Nonnull final DownloadAvailabilityController downloadAvailabilityController,
            final ContentManagementEventBus eventDispatcher,
            final DownloadTaskFactory downloadTaskFactory,
            final DownloadService downloadService,
            @Nonnull final ContentUrlSelector contentUrlSelector) {
        super(downloadAvailabilityController, eventDispatcher, downloadTaskFactory, downloadService, contentUrlSelector);
    }
}
