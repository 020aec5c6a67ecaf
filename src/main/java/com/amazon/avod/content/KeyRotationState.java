package com.amazon.avod.content;

import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.drm.widevine.WidevineHeader;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.Base64;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class manages state and detection logic that allows detecting key rotation.
 */
public class KeyRotationState {

    /* Used as volatile not to add further locking penalties for this information
     * to be shared among the different threads accessing these vars. */
    private volatile String mVideoPsshIdentifier;
    private volatile String mAudioPsshIdentifier;
    /**
     * Written last in initialize, so a thread that reads true from this volatile field also sees
     * both identifiers.
     */
    private volatile boolean mIsInitialized = false;

    /**
     * Two lowercase hex digits per byte; negative bytes format unsigned, so {0x0A, (byte) 0xFF}
     * gives "0aff".
     */
    private String bytesToHexString(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for (final byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Checks if the key ID has rotated
     *
     * @param protectionHeader The protection header to compare against
     * @param isVideoTrackExpected True if do video track key check, else audio
     * @return True if the key has rotated
     */
    public boolean checkKeyRotated(@Nullable final ProtectionHeader protectionHeader, final boolean isVideoTrackExpected) throws IOException {
        if (mIsInitialized) {
            // Before initialize this always returns false. A null header never counts as rotated.
            // With no stored id, any non-null header counts as rotated. Otherwise rotation means
            // the ids differ.
            final String trackKeyId = isVideoTrackExpected ? mVideoPsshIdentifier : mAudioPsshIdentifier;
            return trackKeyId == null ? protectionHeader != null : protectionHeader != null && !trackKeyId.equals(getIdentifierFromPSSH(protectionHeader));
        }

        return false;
    }

    @VisibleForTesting
    String extractPlayReadyKeyId(@Nonnull final ProtectionHeader protectionHeader) {
        try {
            // The data is decoded as UTF-16LE text, and the value between the first <KID> and
            // </KID> is used. When either tag is missing, the whole base64 string is used as the
            // identifier instead.
            final String keyIdSource = new String(BaseEncoding.base64().decode(protectionHeader.getBase64EncodedData()), "UTF-16LE");
            final String[] kidTokens = keyIdSource.split("<KID>");
            return kidTokens[1].split("</KID>")[0];

        } catch (final IllegalStateException | IllegalArgumentException | UnsupportedEncodingException | IndexOutOfBoundsException e) {
            // continue on error parsing pssh box
            return protectionHeader.getBase64EncodedData();
        }
    }

    /**
     * Parses the key ID from the pssh box of the manifest
     *
     * @param pssh The PSSH box to extract the key ID from
     * @return The key identifier
     * @throws IOException
     */
    @VisibleForTesting
    String getIdentifierFromPSSH(@Nonnull final ProtectionHeader pssh) throws IOException {
        Preconditions.checkNotNull(pssh, "pssh");
        final DrmScheme widevine = pssh.getDrmScheme();
        // Only Widevine and PlayReady are accepted; any other scheme throws
        // IllegalArgumentException.
        Preconditions.checkArgument(widevine == DrmScheme.WIDEVINE || widevine == DrmScheme.PLAYREADY, String.format("Unrecognized DrmScheme:%s", widevine));

        if (widevine == DrmScheme.PLAYREADY) {
            return extractPlayReadyKeyId(pssh);
        }

        final WidevineHeader.WidevineCencHeader widevineCencHeader = WidevineHeader.WidevineCencHeader.parseFrom(Base64.decode(pssh.getBase64EncodedData()));
        // Only the first key ID in the Widevine header is compared.
        return bytesToHexString(widevineCencHeader.getKeyId(0).toByteArray());
    }

    /**
     * Initializes the key rotation state with parameters from the initialization phase of ContentSession.
     *
     * Note that this method can only ever be called once. The proper usage is verified at runtime with
     * an exception.
     *
     * @param videoProtectionHeader The protection header for the video manifest
     * @param audioProtectionHeader The protection header for the audio manifest
     * @throws IOException
     */
    public void initialize(@Nullable final ProtectionHeader videoProtectionHeader, @Nullable final ProtectionHeader audioProtectionHeader) throws IOException {
        // A second call throws IllegalStateException.
        Preconditions.checkState(!mIsInitialized, "initialize has already been invoked previously.");
        // If either parse throws, mIsInitialized stays false and rotation checks keep returning
        // false.
        mVideoPsshIdentifier = videoProtectionHeader == null ? null : getIdentifierFromPSSH(videoProtectionHeader);
        mAudioPsshIdentifier = audioProtectionHeader == null ? null : getIdentifierFromPSSH(audioProtectionHeader);
        mIsInitialized = true;
    }
}
