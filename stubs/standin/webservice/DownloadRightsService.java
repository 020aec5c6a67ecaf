// Part of the stand-in for the video web service (VideoServiceStandIn): the download rights calls (record, release,
// sync of the titles downloaded on the device).
package standin.webservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Answers {@code /cdp/mobile/downloads/record/v1}, {@code release/v1} and {@code sync/v1}. Download rights are a
 * license, and the license service here refuses them: each title asked to be recorded gets FAILURE. A release
 * succeeds (there is nothing to give back). A sync succeeds with no actions (no title holds rights to act on) and
 * the minutes to the next sync.
 */
final class DownloadRightsService {
    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int MINUTES_TO_NEXT_SYNC = 60;

    @Nonnull
    VideoServiceStandIn.Reply handle(@Nonnull final VideoServiceStandIn.Call call) throws IOException {
        if (call.mAccount == null) {
            return VideoServiceStandIn.Reply.json(401, VideoServiceStandIn.error("UnauthorizedException",
                    "NotSignedIn", "Download rights need a customer"));
        }
        final JsonNode input = call.mBody.length == 0 ? JSON.objectNode() : MAPPER.readTree(call.mBody);
        final ObjectNode output = JSON.objectNode();
        if (call.mPath.endsWith("/sync/v1")) {
            output.putObject("responseStatus").put("status", "SUCCESS");
            output.put("minutesToNextSync", MINUTES_TO_NEXT_SYNC);
            output.putArray("results");
            return VideoServiceStandIn.Reply.json(200, output);
        }
        final boolean record = call.mPath.endsWith("/record/v1");
        final ObjectNode results = output.putObject("results");
        for (final JsonNode title : input.path("titles")) {
            final ObjectNode status = results.putObject(title.path("titleId").asText());
            if (record) {
                status.put("status", "FAILURE").put("errorCode", "DEFAULT")
                        .put("notification", "The license service refuses download rights");
            } else {
                status.put("status", "SUCCESS");
            }
        }
        return VideoServiceStandIn.Reply.json(200, output);
    }
}
