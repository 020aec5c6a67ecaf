/*
 * Holds a schedule-for-channel response: an optional list of ChannelSchedule entries on top of
 * whatever ScheduleResponse carries. Callers or Parser fill a mutable Builder, and build produces
 * the response from it. Parser reads from either a streaming JsonParser or a JsonNode tree. Both
 * paths map the JSON keys result, expiry and now onto one Builder, where expiry and now are fields
 * inherited from ScheduleResponse.Builder, and call build once at the end. A field that breaks its
 * contract is reported through ServiceTypesProxy and left unset instead of failing the parse. Each
 * public parse call is wrapped in a begin/end trace pair.
 */
package com.amazon.atv.schedule;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Response for GetScheduleForChannel.
 */
public class GetScheduleForChannelResponse extends ScheduleResponse {

    /**
     * The actual result data (optional).
     */
    public final Optional<ImmutableList<ChannelSchedule>> result;

    /**
     * Passes the same builder to the superclass, so the inherited fields come from the Builder
     * instance the parser filled.
     */
    private GetScheduleForChannelResponse(final Builder builder) {
        super(builder);
        // A result that is still null becomes Optional.absent(), whether it was never set or was
        // read from a JSON null, so readers never see a null field.
        this.result = Optional.fromNullable(builder.result);
    }

    /**
     * Equal only when the other object is a GetScheduleForChannelResponse, super.equals accepts it
     * for the inherited state, and the result Optionals match; two absent results count as equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof GetScheduleForChannelResponse)) {
            return false;
        }

        // obj is not only an instance of GetScheduleForChannelResponse but also non-null.
        final GetScheduleForChannelResponse other = (GetScheduleForChannelResponse) obj;
        if (!super.equals(obj)) {
            return false;
        }

        return Objects.equal(this.result, other.result);
    }

    /**
     * Mixes the superclass hash with result, matching the fields equals compares, so equal
     * responses hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), result);
    }

    /**
     * Only result is listed; inherited fields do not appear in this string.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("result", result)
                .toString();
    }

    /**
     * Builder for {@link GetScheduleForChannelResponse}.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends ScheduleResponse.Builder {

        /**
         * The actual result data (optional).
         */
        public ImmutableList<ChannelSchedule> result;

        /**
         * Each call makes a new response from the builder's current values, so the builder can be
         * changed and built again.
         */
        @Override
        public GetScheduleForChannelResponse build() {
            return new GetScheduleForChannelResponse(this);
        }
    }

    /**
     * {@link Parser} for parsing {@link GetScheduleForChannelResponse} JSON objects.
     */
    public static class Parser extends JacksonJsonParserBase<GetScheduleForChannelResponse> {

        private final ListParser<ChannelSchedule> mChannelScheduleListParser;
        private final SimpleParsers.DateParser mTimestampParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // ListParser wraps the element parser so that a JSON array becomes a list of
            // ChannelSchedule; the element parser gets the same ObjectMapper.
            this.mChannelScheduleListParser = ListParser.newParser(new ChannelSchedule.Parser(objectMapper));
            this.mTimestampParser = SimpleParsers.DateParser.INSTANCE;
        }

        @Nonnull
        private GetScheduleForChannelResponse parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must already have moved the parser onto the object's START_OBJECT token;
            // this is verified before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Reads tokens until JsonValidator.isInsideObject says the object is over. Only
            // FIELD_NAME tokens start work, and each value is fully consumed inside the iteration,
            // so the next nextToken lands on the following field name or on the end.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String jsonField = parser.getCurrentName();
                    // Steps from the field name onto its value token, which both the null test and
                    // the chosen sub-parser then read.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        switch(jsonField) {
                            case "result":
                                // A JSON null stores null, which later shows up as an absent
                                // result; otherwise the list parser consumes the whole array. If
                                // the result key appears twice, the later value overwrites the
                                // earlier one.
                                builder.result = (valueToken == JsonToken.VALUE_NULL ? null : this.mChannelScheduleListParser.parse(parser));
                                break;
                            case "expiry":
                                // expiry and now both go through the shared date parser, and a
                                // JSON null gives null; these builder fields belong to the
                                // superclass builder.
                                builder.expiry = (valueToken == JsonToken.VALUE_NULL ? null : this.mTimestampParser.parse(parser));
                                break;
                            case "now":
                                builder.now = (valueToken == JsonToken.VALUE_NULL ? null : this.mTimestampParser.parse(parser));
                                break;
                            default:
                                // Unknown keys are ignored. skipChildren jumps past a nested
                                // object or array value and does nothing for a scalar, so in both
                                // cases the loop resumes at the next field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // On a contract failure the value is skipped the same way, and the field
                        // keeps whatever the builder already held. Parsing then moves on to the
                        // next field, so one bad value does not lose the whole response.
                        parser.skipChildren();
                        // The failure is only reported, with a message naming the field and this
                        // type; nothing is rethrown.
                        ServiceTypesProxy.getInstance().exception(e, jsonField + " failed to parse when parsing " + "GetScheduleForChannelResponse"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private GetScheduleForChannelResponse parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Tree parsing requires an object node. The whole tree is already in memory, so no
            // token positioning or skipping is needed below.
            JsonParsingUtils.throwIfNotObject(node, "GetScheduleForChannelResponse");
            final Builder builder = new Builder();

            // Visits the object's field names in the node's order and looks up each value by name.
            // Names not matched in the switch fall through to the empty default and are ignored.
            final Iterator<String> fields = node.fieldNames();
            while (fields.hasNext()) {
                final String jsonField = fields.next();
                final JsonNode nextNode = node.get(jsonField);

                try {
                    switch(jsonField) {
                        case "result":
                            // Uses the same mapping as the streaming path: a JSON null node yields
                            // null, and anything else goes to the list parser.
                            builder.result = nextNode.isNull() ? null : this.mChannelScheduleListParser.parse(nextNode);
                            break;
                        case "expiry":
                            builder.expiry = nextNode.isNull() ? null : this.mTimestampParser.parse(nextNode);
                            break;
                        case "now":
                            builder.now = nextNode.isNull() ? null : this.mTimestampParser.parse(nextNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A failing field is reported and left unset, and the loop goes on with the
                    // next name.
                    ServiceTypesProxy.getInstance().exception(e, jsonField + " failed to parse when parsing " + "GetScheduleForChannelResponse"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * Traces the streaming parse under the ":Parse" suffix. endTrace sits in finally, so the
         * trace is closed even when parseInternal throws.
         */
        @Override
        @Nonnull
        public GetScheduleForChannelResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object timerToken = proxy.beginTrace("GetScheduleForChannelResponse" + ":Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(timerToken);
            }
        }

        /**
         * Tree counterpart of the streaming parse, traced under ":ParseTree" so that the two paths
         * can be told apart. The finally block again ends the trace on both success and failure.
         */
        @Override
        @Nonnull
        public GetScheduleForChannelResponse parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object timerToken = proxy.beginTrace("GetScheduleForChannelResponse" + ":ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(timerToken);
            }
        }

    }
}
