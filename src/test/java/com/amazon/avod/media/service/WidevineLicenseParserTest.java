/*
 * Feeds raw response text to WidevineLicenseParser.parseResponse and checks what comes back. When
 * nothing went wrong it returns the inner widevine2License object. When the body holds a top-level
 * error or an errorsByResource entry for Widevine2License, it throws GetPlaybackResourcesException
 * carrying the service's errorCode and type.
 */
package com.amazon.avod.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.amazon.avod.service.GetPlaybackResourcesException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A playback resources license response gives its license, or raises the error it carries. */
@RunWith(RobolectricTestRunner.class)
public class WidevineLicenseParserTest {
    private final WidevineLicenseParser mParser = new WidevineLicenseParser();

    @Test
    public void theLicenseObjectIsReturned() throws Exception {
        // The result is the widevine2License object itself, so its license and metadata are read
        // without any further unwrapping.
        final JSONObject license = mParser.parseResponse(
                "{\"widevine2License\":{\"license\":\"AAEC\",\"metadata\":{\"keyId\":\"k1\"}}}");

        assertEquals("AAEC", license.getString("license"));
        assertEquals("k1", license.getJSONObject("metadata").getString("keyId"));
    }

    @Test
    public void anErrorForTheLicenseResourceIsRaisedWithItsCode() {
        try {
            // The license is present as well, yet the errorsByResource entry still decides the
            // outcome.
            mParser.parseResponse("{\"widevine2License\":{\"license\":\"AAEC\"},"
                    + "\"errorsByResource\":{\"Widevine2License\":{\"errorCode\":\"PRS.NoRights.NotOwned\","
                    + "\"type\":\"PRSOwnershipException\",\"message\":\"not owned\"}}}");
            fail("An errorsByResource entry must fail the license");
        } catch (final GetPlaybackResourcesException e) {
            assertEquals("PRS.NoRights.NotOwned", e.getErrorCode());
            assertEquals("PRSOwnershipException", e.getType());
        }
    }

    @Test
    public void aTopLevelErrorIsRaisedBeforeTheBodyIsRead() {
        try {
            // There is no widevine2License key at all, so the raised error can only come from the
            // top-level error object.
            mParser.parseResponse("{\"error\":{\"errorCode\":\"PRS.Throttled\",\"type\":\"ThrottlingException\"}}");
            fail("A top-level error must fail the response");
        } catch (final GetPlaybackResourcesException e) {
            assertEquals("PRS.Throttled", e.getErrorCode());
        }
    }
}
