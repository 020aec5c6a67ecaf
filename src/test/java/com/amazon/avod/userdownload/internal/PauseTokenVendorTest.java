package com.amazon.avod.userdownload.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

/**
 * Downloads stay paused while any pause token is out, whatever the causes.
 */
public class PauseTokenVendorTest {

    private final PauseTokenVendor mVendor = new PauseTokenVendor();

    @Test
    public void downloadsStayPausedUntilEveryTokenIsReleased() {
        final PauseToken wifi = mVendor.requestToken(PauseCause.WIFI_DISCONNECTED_PAUSE);
        final PauseToken playback = mVendor.requestToken(PauseCause.PLAYBACK_STARTED_PAUSE);

        assertTrue(mVendor.hasAnyVendedTokens());
        assertEquals(ImmutableSet.of(PauseCause.WIFI_DISCONNECTED_PAUSE, PauseCause.PLAYBACK_STARTED_PAUSE),
                mVendor.getVendedTokenCauses());

        mVendor.releaseToken(wifi);
        assertTrue(mVendor.hasAnyVendedTokens());
        assertEquals(ImmutableSet.of(PauseCause.PLAYBACK_STARTED_PAUSE), mVendor.getVendedTokenCauses());

        mVendor.releaseToken(playback);
        assertFalse(mVendor.hasAnyVendedTokens());
    }

    @Test
    public void twoPausesForTheSameCauseAreTwoTokens() {
        final PauseToken first = mVendor.requestToken(PauseCause.WAN_CONNECTED_PAUSE);
        final PauseToken second = mVendor.requestToken(PauseCause.WAN_CONNECTED_PAUSE);
        assertNotSame(first.getRawToken(), second.getRawToken());

        mVendor.releaseToken(first);
        mVendor.releaseToken(first);

        assertTrue(mVendor.hasAnyVendedTokens());
        mVendor.releaseToken(second);
        assertFalse(mVendor.hasAnyVendedTokens());
    }
}
