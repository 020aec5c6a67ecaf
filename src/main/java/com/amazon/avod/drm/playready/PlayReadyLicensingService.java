package com.amazon.avod.drm.playready;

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
 * Requests PlayReady licenses from the license service. It is told when the DRM state is reset.
 */
public interface PlayReadyLicensingService extends ResetObserver {
    /**
     * Generates a license challenge for the content with the given framework and sends it to the
     * license service.
     *
     * @return the service's response, whose error map holds the titles it refused.
     * @throws DrmLicensingException if no challenge can be generated or the service cannot be
     *         reached or answers malformed.
     */
    @Nonnull
    PlayReadyLicenseResponse getLicenseResponse(@Nonnull DrmFramework framework,
            @Nonnull PlayReadyContentIdentifier contentIdentifier,
            @Nonnull ConsumptionType consumptionType,
            @Nonnull ContentType playbackContentType,
            boolean hasTimeCodeLicense,
            @Nullable String dID,
            boolean isPreload,
            @Nullable BoltHttpCaller.ResponseListener<JSONObject> responseListener,
            @Nonnull RendererSchemeType rendererSchemeType,
            boolean isTemporary,
            @Nullable String transactionId) throws DrmLicensingException;

    /**
     * Drops the state kept between requests, such as a cached challenge.
     */
    void resetState();
}
