package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The DRM system of a renderer scheme: it makes license challenges, stores the licenses that
 * come back, and tells what rights they give.
 */
public interface DrmFramework {
    /**
     * Prepares the framework for use.
     */
    void initialize();

    /**
     * @return whether calls into the DRM client are allowed
     */
    boolean areDrmClientCallsEnabled();

    /**
     * Stops calls into the DRM client, for example while its store is being reset.
     */
    void disableDrmClientCalls() throws DrmLicensingException;

    void enableDrmClientCalls();

    /**
     * @param header the DRM header of the content
     * @param drmScheme the scheme to make the challenge for
     * @param offline whether the license is for offline playback (or, for some schemes, whether
     *        this is a challenge replay)
     * @return the license challenge
     */
    @Nonnull
    byte[] generateLicenseChallenge(@Nonnull String header, @Nonnull DrmScheme drmScheme, boolean offline)
            throws DrmLicensingException;

    /**
     * Stores the license in a license response.
     *
     * @return the id under which the license was stored, if the scheme gives one
     */
    @Nullable
    String processLicenseResponse(@Nonnull String response, @Nonnull DrmScheme drmScheme, boolean offline)
            throws DrmLicensingException;

    /**
     * @param uri the DRM header or key id uri of the content
     * @param keyId the id of the stored license, if known
     * @param drmScheme the scheme of the license
     * @param offline whether the offline license is asked about
     * @return the rights of the stored license, or null if there is none
     */
    @Nullable
    Map<String, Object> getRights(@Nonnull String uri, @Nullable String keyId, @Nonnull DrmScheme drmScheme,
            boolean offline) throws DrmLicensingException;

    /**
     * Removes the stored license of the content.
     */
    void removeRights(@Nonnull String uri, @Nullable String keyId, @Nonnull DrmScheme drmScheme)
            throws DrmLicensingException;

    /**
     * Removes every stored license whose id is given.
     */
    void removeAllRights(@Nonnull Set<String> keyIds) throws DrmLicensingException;

    /**
     * @return whether a license challenge may be sent again for the same license
     */
    boolean supportsChallengeReplay();

    @Nonnull
    DrmScheme getCurrentDrmScheme();

    @Nonnull
    List<DrmScheme> getSupportedDrmSchemes();

    @Nonnull
    DrmSecurityLevel getDrmSecurityLevel();

    /**
     * Ends the DRM session.
     *
     * @return whether a session was ended
     */
    boolean shutdownSession();
}
