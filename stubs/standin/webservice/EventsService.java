// Part of the stand-in for the video web service (VideoServiceStandIn): the media events service that the
// framework's event reporting calls (media.events.clientapi.BoltMediaReportClient): its bootstrap and the batches
// of media events.
package standin.webservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Answers the events service's two calls, at the schema version the catalog's {@code events} section names:
 * <ul>
 * <li>{@code GET /Bootstrap/<schemaVersion>}: the app instance id of the calling device (the query's
 * {@code deviceID}), made on its first bootstrap and kept, with the catalog's {@code batching} (period in ms,
 * depth) and {@code retry} (jitter, modifier, max);</li>
 * <li>{@code POST /Events/<schemaVersion>}: a batch ({@code appInstanceId}, {@code events}) of an app instance this
 * service gave out, kept as received; answered with an empty update, which changes no setting of the client.</li>
 * </ul>
 * Another method, another schema version, a call without a device id or a batch of an unknown app instance gets
 * the error document.
 */
public final class EventsService {
    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A batch of media events as the service received it. */
    public static final class Batch {
        private final String mAppInstanceId;
        private final ImmutableList<String> mEventTypes;

        Batch(@Nonnull final String appInstanceId, @Nonnull final ImmutableList<String> eventTypes) {
            mAppInstanceId = appInstanceId;
            mEventTypes = eventTypes;
        }

        @Nonnull
        public String getAppInstanceId() {
            return mAppInstanceId;
        }

        /** @return the type ({@code _type}) of each event, in the batch's order */
        @Nonnull
        public ImmutableList<String> getEventTypes() {
            return mEventTypes;
        }
    }

    private final JsonNode mSettings;
    /** App instance id by device id. */
    private final Map<String, String> mAppInstanceIds = new ConcurrentHashMap<>();
    private final List<Batch> mBatches = new CopyOnWriteArrayList<>();

    EventsService(@Nonnull final Catalog catalog) {
        mSettings = Preconditions.checkNotNull(catalog, "catalog").section("events");
    }

    @Nonnull
    VideoServiceStandIn.Reply bootstrap(@Nonnull final VideoServiceStandIn.Call call) {
        if (!isCall(call, "/Bootstrap/", "GET")) {
            return VideoServiceStandIn.Reply.notFound(call);
        }
        final String deviceId = call.param("deviceID");
        if (Strings.isNullOrEmpty(deviceId)) {
            return invalid("No deviceID");
        }
        final ObjectNode config = JSON.objectNode();
        config.put("appInstanceId", mAppInstanceIds.computeIfAbsent(deviceId, device -> UUID.randomUUID().toString()));
        config.set("batching", mSettings.path("batching"));
        config.set("retry", mSettings.path("retry"));
        return VideoServiceStandIn.Reply.json(200, config);
    }

    @Nonnull
    VideoServiceStandIn.Reply events(@Nonnull final VideoServiceStandIn.Call call) throws IOException {
        if (!isCall(call, "/Events/", "POST")) {
            return VideoServiceStandIn.Reply.notFound(call);
        }
        final JsonNode batch = MAPPER.readTree(call.mBody);
        final String appInstanceId = batch.path("appInstanceId").asText();
        if (!mAppInstanceIds.containsValue(appInstanceId) || !batch.path("events").isArray()) {
            return invalid("Unknown appInstanceId or no events");
        }
        final ImmutableList.Builder<String> eventTypes = ImmutableList.builder();
        for (final JsonNode event : batch.path("events")) {
            eventTypes.add(event.path("_type").asText());
        }
        mBatches.add(new Batch(appInstanceId, eventTypes.build()));
        return VideoServiceStandIn.Reply.json(200, JSON.objectNode());
    }

    /** @return the app instance id given to each device (by device id) */
    @Nonnull
    public ImmutableMap<String, String> getAppInstanceIds() {
        return ImmutableMap.copyOf(mAppInstanceIds);
    }

    /** @return the batches received, in order */
    @Nonnull
    public ImmutableList<Batch> getBatches() {
        return ImmutableList.copyOf(mBatches);
    }

    private boolean isCall(@Nonnull final VideoServiceStandIn.Call call, @Nonnull final String route,
            @Nonnull final String method) {
        return method.equals(call.mMethod) && call.mPath.equals(route + mSettings.path("schemaVersion").asText());
    }

    @Nonnull
    private static VideoServiceStandIn.Reply invalid(@Nonnull final String message) {
        return VideoServiceStandIn.Reply.json(400, VideoServiceStandIn.error("InvalidRequestException",
                "InvalidRequest", message));
    }
}
