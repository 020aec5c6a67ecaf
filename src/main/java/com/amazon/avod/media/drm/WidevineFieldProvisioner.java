package com.amazon.avod.media.drm;

import android.media.DeniedByServerException;
import android.media.MediaDrm;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Handles the process to provision a Widevine License by interacting with the provisioning server named by MediaDrm.
 */
public class WidevineFieldProvisioner {

    /**
     * Executes a post http request to provisioning url returned from the MediaDrm and returns the
     * provisioning response data
     *
     * @param url the http endpoint
     * @throws IOException for any http request related issues.
     * @return byte[] provisioning response data.
     */
    private static byte[] executePost(@Nonnull final String url) throws IOException {
        Preconditions.checkNotNull(url, "url");
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            final URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            // The POST carries no body; the signed request travels in the URL query instead.
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            is = connection.getInputStream();
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int bytesRead;
            // Reads until end of stream, so the whole response is held in memory.
            while ((bytesRead = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            return outputStream.toByteArray();
        } finally {
            // The stream is closed before disconnecting. An IOException from close() also
            // propagates.
            if (is != null) {
                is.close();
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Called when MediaDrm for Widevine scheme throws NotProvisionedException during open session
     *
     * @param mediaDrm MediaDrm instance thrown the exception
     * @throws DrmLicensingException if there is any failure to execute provisioning request to provisioning endpoint.
     */
    public static void handleNotProvisionedException(MediaDrm mediaDrm) throws DrmLicensingException {
        Preconditions.checkNotNull(mediaDrm, "mediaDrm");

        // If the provisioning is not enabled on this device, we will just throw the exception.
        if (!MediaDefaultConfiguration.getInstance().isWidevineFieldProvisioningEnabled()) {
            DLog.warnf("Device is not provisioned for Widevine and field provisioning is disabled!");
            throw new DrmLicensingException(LicenseError.FIELD_PROVISIONING_FAILURE,
                "Device is not provisioned for Widevine and field provisioning is disabled!");
        }

        DLog.warnf("Device Widevine DRM is not provisioned, attempting field provisioning!");
        final MediaDrm.ProvisionRequest provisionRequest = mediaDrm.getProvisionRequest();
        // We need to append signedRequest as query parameter to the url.
        final String provisioningUrl = provisionRequest.getDefaultUrl() + "&signedRequest=" + new String(provisionRequest.getData());

        try {
            DLog.logf("Executing provision request to Url: %s", provisioningUrl);
            final byte[] response = executePost(provisioningUrl);
            DLog.logf("Providing provision response to MediaDrm : %s bytes", response.length);
            // MediaDrm throws DeniedByServerException if it rejects the response. Unchecked
            // exceptions are not caught here and propagate to the caller.
            mediaDrm.provideProvisionResponse(response);
            DLog.logf("Successfully provisioned device");
        } catch (final IOException e) {
            throw new DrmLicensingException(LicenseError.FIELD_PROVISIONING_FAILURE,
                "Failed to execute provisioning request", e, DrmScheme.WIDEVINE);
        } catch (final DeniedByServerException e) {
            throw new DrmLicensingException(LicenseError.FIELD_PROVISIONING_FAILURE,
                "Provisioning response rejected by MediaDrm", e, DrmScheme.WIDEVINE);
        }
    }
}
