package com.amazon.avod.download;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import java.io.File;

import javax.annotation.Nullable;

/**
 * An item whose content can be downloaded to, and deleted from, local storage.
 */
public interface Downloadable {
    /**
     * The life cycle of a downloadable item.
     */
    enum DownloadableState {
        /** Waiting to be downloaded. */
        QUEUED,
        /** The content has been downloaded in full. */
        COMPLETED,
        /** The last attempt failed; the item may be tried again. */
        ERRORED,
        /** The content can't be downloaded. */
        NOT_DOWNLOADABLE,
        /** Marked for deletion; its content is deleted later. */
        TOMBSTONED,
        /** Its content is to be deleted right away. */
        DELETE_IMMEDIATELY,
        /** Its content has been deleted. */
        DELETED
    }

    /**
     * @return true if the other item stands for the same content as this one.
     */
    boolean isEquivalent(Downloadable other);

    /**
     * @return true if a licence is acquired for the content once it is downloaded.
     */
    boolean isLicensable();

    DownloadableState getDownloadableState();

    User getUser();

    /**
     * @return the URLs to download from, or null if they are to be fetched.
     */
    @Nullable
    AudioVideoUrls getAudioVideoUrls();

    File getStoragePath();

    ContentSessionType getSessionType();

    DownloadStoreType getDownloadStoreType();

    VideoSpecification getSpecification();

    /**
     * @return the DRM scheme, or null for the renderer's current one.
     */
    @Nullable
    DrmScheme getDrmScheme();

    @Nullable
    String getOfflineKeyId();

    /**
     * @return the renderer scheme, or null for the default one.
     */
    @Nullable
    RendererSchemeType getRendererSchemeType();

    @Nullable
    String getQosNote();
}
