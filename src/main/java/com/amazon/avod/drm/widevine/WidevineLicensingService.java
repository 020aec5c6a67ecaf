package com.amazon.avod.drm.widevine;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.service.BoltHttpCaller;

import org.json.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Requests Widevine licenses from the license service. It is told when the DRM state is reset.
 */
public interface WidevineLicensingService extends ResetObserver {
    /**
     * Generates a license challenge for the content with the given framework and sends it to the
     * license service.
     *
     * @return the service's response holding the license.
     * @throws DrmLicensingException if no challenge can be generated, or the service refuses,
     *         cannot be reached or answers malformed.
     */
    @Nonnull
    WidevineLicenseResponse getLicenseResponse(@Nonnull DrmFramework drmFramework,
            @Nonnull String titleId,
            @Nonnull String contentId,
            @Nonnull ConsumptionType consumptionType,
            @Nonnull ContentType contentType,
            boolean isPersistent,
            @Nullable String userWatchSessionId,
            @Nullable BoltHttpCaller.ResponseListener<JSONObject> responseListener,
            @Nonnull RendererSchemeType rendererSchemeType,
            boolean isPersistentChallenge,
            @Nullable String playbackToken) throws DrmLicensingException;

    /**
     * Drops the state kept between requests.
     */
    void resetState();
}
