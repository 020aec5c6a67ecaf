// Part of the stand-in for the video web service (VideoServiceStandIn): the usage reports the app sends (events,
// clickstream, insights, content consumption), which the service takes in.
package standin.webservice;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import javax.annotation.Nonnull;

/**
 * Takes in the reports posted to {@code /cdp/usage/ReportEvent}, {@code /cdp/usage/Clickstream},
 * {@code /cdp/insights/reportEvent/v1/...} and {@code /cdp/licensing/ConsumeContent}, answering each with an empty
 * JSON object, which the app's parsers ignore. A report that is not posted is refused (405): the service takes
 * reports only by POST.
 */
final class UsageService {
    @Nonnull
    VideoServiceStandIn.Reply report(@Nonnull final VideoServiceStandIn.Call call) {
        if (!"POST".equals(call.mMethod)) {
            return VideoServiceStandIn.Reply.json(405, VideoServiceStandIn.error("InvalidRequestException",
                    "MethodNotAllowed", "Reports are taken by POST"));
        }
        return VideoServiceStandIn.Reply.json(200, JsonNodeFactory.instance.objectNode());
    }
}
