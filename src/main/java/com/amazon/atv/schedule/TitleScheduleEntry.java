/*
 * Reads one schedule entry from JSON into an immutable TitleScheduleEntry with an optional
 * ScheduleTime, Channel and channel id string. Its Parser is what TitleSchedule's list parser
 * applies to each array element, and it in turn hands the time and channel objects to
 * ScheduleTime.Parser and Channel.Parser. Both the streaming JsonParser path and the JsonNode tree
 * path fill a Builder and build it, mapping JSON nulls and missing fields alike to
 * Optional.absent(). A JsonContractException is caught per field and reported through
 * ServiceTypesProxy, so one bad field drops only that field from the entry.
 */
package com.amazon.atv.schedule;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A single entry in the schedule, with the time and channel it shall be aired on.
 * All fields are optional unless otherwise specified.
 */
public class TitleScheduleEntry {
    /**
     * The scheduled time and duration of the title.
     */
    public final Optional<ScheduleTime> time;

    /**
     * The scheduled channel the title will air on.
     */
    public final Optional<Channel> channel;

    /**
     * The id of the channel the title airs on.
     */
    public final Optional<String> channelId;


    /**
     * Create an instance of this class using the accompanying builder.
     */
    private TitleScheduleEntry(final @Nonnull Builder builder) {
        // time, channel and channelId each come out absent when missing, null, or failed during
        // parsing.
        this.time = Optional.fromNullable(builder.time);
        this.channel = Optional.fromNullable(builder.channel);
        this.channelId = Optional.fromNullable(builder.channelId);
    }

    /**
     * Covers all three Optionals, so entries with the same time and channel but a different
     * channelId are not equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof TitleScheduleEntry) {
            final TitleScheduleEntry casted = (TitleScheduleEntry) obj;
            return Objects.equal(time, casted.time)
                && Objects.equal(channel, casted.channel)
                && Objects.equal(channelId, casted.channelId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(time, channel, channelId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("time", time)
            .add("channel", channel)
            .add("channelId", channelId)
            .toString();
    }

    /**
     * Fields start null; a field name repeated in the JSON overwrites the value set by its earlier
     * occurrence.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ScheduleTime time;
        public Channel channel;
        public String channelId;

        @Nonnull
        public TitleScheduleEntry build() {
            return new TitleScheduleEntry(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TitleScheduleEntry> {
        private final ScheduleTime.Parser mScheduleTimeParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Channel.Parser mChannelParser;

        /**
         * The sub-parsers are created once here and reused for every entry this parser reads.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mScheduleTimeParser = new ScheduleTime.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mChannelParser = new Channel.Parser(objectMapper);
        }

        /**
         * The caller must position the parser on START_OBJECT. For {"channelId":"c1","time":null}
         * this sets channelId to "c1", leaves time null and returns an entry with only channelId
         * present. When the loop ends, the parser sits on the last token read, the one
         * isInsideObject rejected.
         */
        @Nonnull
        private TitleScheduleEntry parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            JsonToken currentToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Advances past the field name; fieldValue is then the value's first token,
                    // such as START_OBJECT for time or channel.
                    jsonParser.nextToken();
                    final JsonToken fieldValue = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "time":
                                // ScheduleTime.Parser is called with the parser on the value's
                                // first token; a JSON null bypasses it and leaves time null.
                                builder.time = (fieldValue == JsonToken.VALUE_NULL) ? null : mScheduleTimeParser.parse(jsonParser);
                                break;
                            case "channel":
                                builder.channel = (fieldValue == JsonToken.VALUE_NULL) ? null : mChannelParser.parse(jsonParser);
                                break;
                            case "channelId":
                                builder.channelId = (fieldValue == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);
                                break;
                            default:
                                // Skips the whole value of an unrecognised field so its inner
                                // field names are not read as fields of this entry.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Without this skip, tokens left inside a failed nested object could be
                        // read as fields of this entry; the failure is then reported and the loop
                        // goes on.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e,
                            fieldName +
                            " failed to parse when parsing TitleScheduleEntry so we may drop this from the" +
                            " response (if field was required). Will try to continue parsing.");
                    }
                }
                // Reads the token after the value: the next FIELD_NAME, or the token that stops
                // the loop.
                currentToken = jsonParser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private TitleScheduleEntry parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "TitleScheduleEntry");
            final Builder builder = new Builder();

            for (Iterator<String> it = jsonNode.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                // The name comes from fieldNames, so get returns a node here; an explicit JSON
                // null arrives as a node that isNull matches.
                final JsonNode node = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "time":
                            builder.time = (node.isNull()) ? null : mScheduleTimeParser.parse(node);
                            break;
                        case "channel":
                            builder.channel = (node.isNull()) ? null : mChannelParser.parse(node);
                            break;
                        case "channelId":
                            builder.channelId = (node.isNull()) ? null : mStringParser.parse(node);
                            break;
                        // Unknown fields are left alone; unlike the streaming path, nothing in a
                        // tree needs skipping.
                        default:
                            // ignore
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e,
                        fieldName +
                        " failed to parse when parsing TitleScheduleEntry so we may drop this from the" +
                        " response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public TitleScheduleEntry parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace ends in finally, so an exception from parseInternal still closes it before
            // propagating.
            final Object trace = serviceTypesProxy.beginTrace("TitleScheduleEntry:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public TitleScheduleEntry parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypesProxy.beginTrace("TitleScheduleEntry:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }
}
