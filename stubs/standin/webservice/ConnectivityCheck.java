// Part of the stand-in for the video web service (VideoServiceStandIn): the page that the app's limited-connectivity
// detector pings (server configuration limitedDetectionPingUrl) to learn whether the network reaches the service.
package standin.webservice;

import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Answers the connectivity check at {@code /connectivity/ping}: 200 and a page holding the ping response of the device
 * configuration that the service hands out ({@code limitedDetectionPingResponse}), the text the detector looks for.
 */
final class ConnectivityCheck {
    private final Catalog mCatalog;

    ConnectivityCheck(@Nonnull final Catalog catalog) {
        mCatalog = Preconditions.checkNotNull(catalog, "catalog");
    }

    @Nonnull
    VideoServiceStandIn.Reply ping(@Nonnull final VideoServiceStandIn.Call call) {
        final String pingResponse = mCatalog.section("deviceConfig").path("limitedDetectionPingResponse").asText();
        return new VideoServiceStandIn.Reply(200, "text/html; charset=utf-8",
                ("<html><body>" + pingResponse + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
