/*
 * PauseTokenVendor hands out a new token on each request, even for a cause that is already paused.
 * hasAnyVendedTokens stays true while any token is unreleased, and getVendedTokenCauses reports
 * the distinct causes of the tokens still out.
 */
package com.amazon.avod.userdownload.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Downloads stay paused while any pause token is out; each pause is its own token.
 */
@RunWith(RobolectricTestRunner.class)
public class PauseTokenVendorTest {
    @Test
    public void downloadsStayPausedUntilEveryTokenIsReleased() {
        final PauseTokenVendor vendor = new PauseTokenVendor();
        assertFalse(vendor.hasAnyVendedTokens());

        final PauseToken playback = vendor.requestToken(PauseCause.PLAYBACK_STARTED_PAUSE);
        final PauseToken wifi = vendor.requestToken(PauseCause.WIFI_DISCONNECTED_PAUSE);
        final PauseToken secondPlayback = vendor.requestToken(PauseCause.PLAYBACK_STARTED_PAUSE);
        assertTrue(vendor.hasAnyVendedTokens());
        // There are three tokens but only two causes, because the set holds each cause once.
        assertEquals(ImmutableSet.of(PauseCause.PLAYBACK_STARTED_PAUSE, PauseCause.WIFI_DISCONNECTED_PAUSE),
                vendor.getVendedTokenCauses());

        vendor.releaseToken(playback);
        // Releasing the same token again must not release the other pause with the same cause.
        vendor.releaseToken(playback);
        // After playback is released, secondPlayback still keeps the playback cause listed.
        assertTrue(vendor.hasAnyVendedTokens());
        assertEquals(ImmutableSet.of(PauseCause.PLAYBACK_STARTED_PAUSE, PauseCause.WIFI_DISCONNECTED_PAUSE),
                vendor.getVendedTokenCauses());

        // Releasing the last token of a cause drops that cause from the set.
        vendor.releaseToken(secondPlayback);
        assertEquals(ImmutableSet.of(PauseCause.WIFI_DISCONNECTED_PAUSE), vendor.getVendedTokenCauses());

        vendor.releaseToken(wifi);
        // With every token released, both views are empty again, which is the state a new vendor
        // starts in.
        assertFalse(vendor.hasAnyVendedTokens());
        assertTrue(vendor.getVendedTokenCauses().isEmpty());
    }
}
