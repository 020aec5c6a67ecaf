package com.amazon.avod.drm.playready;

import android.util.Base64;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A license challenge that the PlayReady framework generated, to be sent to the license service.
 */
public class PlayReadyLicenseChallenge {
    private final byte[] mChallenge;

    public PlayReadyLicenseChallenge(@Nonnull final byte[] challenge) {
        mChallenge = Preconditions.checkNotNull(challenge, "challenge").clone();
    }

    /**
     * @return the challenge base64 encoded, as the license service takes it.
     */
    @Nonnull
    public String asBase64() {
        return Base64.encodeToString(mChallenge, Base64.NO_WRAP);
    }
}
