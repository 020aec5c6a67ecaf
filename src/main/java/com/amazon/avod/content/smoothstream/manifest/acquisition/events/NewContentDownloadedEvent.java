package com.amazon.avod.content.smoothstream.manifest.acquisition.events;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentEventBase;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.playback.ContentType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Event that will be published when new content has been downloaded.
 * This class is mostly a wrapper for download statistics and url sent by the downloader.
 */
public class NewContentDownloadedEvent extends ContentEventBase {

    /**
     * The constructor checks all three fields for null, so the getters never return null.
     */
    @Nonnull
    private final ContentUrl mContentUrl;
    @Nonnull
    private final DownloadStatistics mDownloadStatistics;
    @Nonnull
    private final ContentType mContentType;

    /**
     * {@link NewContentDownloadedEvent} constructor.
     * @param contentIdentifier to identify which content this Event is about.
     * @param currentSessionType current {@link com.amazon.avod.content.ContentSessionType}
     * @param contentUrl {@link ContentUrl} Url of the content
     * @param downloadStatistics {@link DownloadStatistics} download statistics returned by the downloader
     * @param contentType {@link ContentType} type of the downloaded content
     */
	public NewContentDownloadedEvent(@Nonnull final PlayableContent contentIdentifier,
            @Nonnull final ContentSessionType currentSessionType,
            @Nonnull final ContentUrl contentUrl,
            @Nonnull final DownloadStatistics downloadStatistics,
            @Nonnull final ContentType contentType) {
        super(contentIdentifier, currentSessionType);
        // Any null argument throws NullPointerException here, so the event is never built. Only
        // contentType's failure carries a message.
        mContentUrl = Preconditions.checkNotNull(contentUrl);
        mDownloadStatistics = Preconditions.checkNotNull(downloadStatistics);
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
    }
    
    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }

    /**
     * @return the url of the downloaded content
     */
    public ContentUrl getContentUrl() {
        return mContentUrl;
    }

    /**
     * Returns the statistics exactly as they were passed in by the downloader at construction.
     */
    public DownloadStatistics getDownloadStatistics() {
        return mDownloadStatistics;
    }
}
