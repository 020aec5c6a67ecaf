/*
 * Checks when SmoothStreamingContentUrlSwitchingPolicy asks to move to another content URL after a
 * failure: by the attempt count of one fragment, by CDN errors gathered within a time window, and
 * subject to a cap on switches per window. Each test builds its own policy, since the policy
 * counts errors and switches across calls. The last test shows which URL a selector starts from.
 */
package com.amazon.avod.content.urlvending;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.media.TimeSpan;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * When a session switches to another content URL (CDN) after download errors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SmoothStreamingContentUrlSwitchingPolicyTest {
    /**
     * Span over which CDN errors are counted toward the per-type threshold in the error map.
     */
    private static final TimeSpan ERROR_WINDOW = TimeSpan.fromSeconds(30);
    /**
     * Span over which switches are counted against maxSwitchesPerWindow.
     */
    private static final TimeSpan SWITCH_WINDOW = TimeSpan.fromSeconds(60);

    /**
     * Only the switch cap varies between tests: 5 never binds in these calls, while 1 lets a
     * single switch through.
     */
    private static SmoothStreamingContentUrlSwitchingPolicy newPolicy(final int maxSwitchesPerWindow) {
        // Three failures of one fragment, or more than two CDN errors within the window, switch.
        return new SmoothStreamingContentUrlSwitchingPolicy(3,
                ImmutableMap.of(ContentError.CDN_ERROR, 2), ERROR_WINDOW, maxSwitchesPerWindow, SWITCH_WINDOW);
    }

    @Test
    public void switchesAfterTheThirdFailureOfOneFragment() {
        final SmoothStreamingContentUrlSwitchingPolicy policy = newPolicy(5);
        final ContentException networkError = new ContentException(ContentError.NETWORK_ERROR, "timeout");
        final TimeSpan now = TimeSpan.now();

        // NETWORK_ERROR has no threshold in the error map, so only the attempt count given first
        // decides; 1 and 2 are below the limit of 3.
        assertFalse(policy.shouldSwitchContentUrlOnFailure(1, networkError, now));
        assertFalse(policy.shouldSwitchContentUrlOnFailure(2, networkError, now));
        assertTrue(policy.shouldSwitchContentUrlOnFailure(3, networkError, now));
    }

    @Test
    public void switchesWhenCdnErrorsOfDifferentFragmentsExceedTheWindowThreshold() {
        final SmoothStreamingContentUrlSwitchingPolicy policy = newPolicy(5);
        final ContentException cdnError = new ContentException(ContentError.CDN_ERROR, "503");

        // Each fragment failed once only, so only the error window can ask for a switch.
        assertFalse(policy.shouldSwitchContentUrlOnFailure(1, cdnError, TimeSpan.now()));
        assertFalse(policy.shouldSwitchContentUrlOnFailure(1, cdnError, TimeSpan.now()));
        // This is the third CDN error inside 30 s, and 3 exceeds the threshold of 2.
        assertTrue(policy.shouldSwitchContentUrlOnFailure(1, cdnError, TimeSpan.now()));
    }

    @Test
    public void aNewContentUrlStartsWithAnEmptyErrorWindow() {
        final SmoothStreamingContentUrlSwitchingPolicy policy = newPolicy(5);
        final ContentException cdnError = new ContentException(ContentError.CDN_ERROR, "503");

        assertFalse(policy.shouldSwitchContentUrlOnFailure(1, cdnError, TimeSpan.now()));
        assertFalse(policy.shouldSwitchContentUrlOnFailure(1, cdnError, TimeSpan.now()));
        // Moving to a new URL clears the error count, so the next CDN error is the first of the
        // new window rather than the third.
        policy.onSwitchContentUrl();
        assertFalse(policy.shouldSwitchContentUrlOnFailure(1, cdnError, TimeSpan.now()));
    }

    @Test
    public void stopsSwitchingOnceTheSwitchesOfTheWindowAreUsedUp() {
        final SmoothStreamingContentUrlSwitchingPolicy policy = newPolicy(1);
        final ContentException networkError = new ContentException(ContentError.NETWORK_ERROR, "timeout");

        // This overload takes no time argument; an attempt count of 3 reaches the limit and the
        // switch is granted.
        assertTrue(policy.shouldSwitchContentUrlOnFailure(3, networkError));
        // The one switch of the window was used, so a fragment failing three more times stays put.
        assertFalse(policy.shouldSwitchContentUrlOnFailure(6, networkError));
    }

    @Test
    public void aSessionStartsAtTheFirstContentUrlWhenNoneCarriesTheLastSessionId() {
        final ContentUrl first = new ContentUrl("http://cdn-a.example/title.ism/manifest", "session-a");
        // The last session id "session-c" matches neither URL's session id, so there is no URL to
        // resume on.
        final AudioVideoUrlsBasedContentUrlSelector selector = new AudioVideoUrlsBasedContentUrlSelector(
                ImmutableList.of(first, new ContentUrl("http://cdn-b.example/title.ism/manifest", "session-b")),
                newPolicy(5), new ContentManagementEventBus(), SmoothStreamingPlaybackConfig.INSTANCE, false, "session-c");

        // assertSame: the selector hands back the very instance that was listed first.
        assertSame(first, selector.getCurrentContentUrl());
    }
}
