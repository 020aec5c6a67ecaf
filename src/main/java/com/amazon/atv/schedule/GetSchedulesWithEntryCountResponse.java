/*
 * Holds the response to a schedules-with-entry-count request: one optional list of ChannelSchedule
 * entries and nothing else. A Builder collects the list, and build wraps it in Optional. Parser
 * reads it from either a streaming JsonParser or a JsonNode tree, looking only at the result key
 * and ignoring every other key. A result that breaks its contract is reported through
 * ServiceTypesProxy and left absent instead of failing the parse. Each public parse call is
 * bracketed by a begin/end trace.
 */
package com.amazon.atv.schedule;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
 * Response for GetSchedulesWithEntryCount.
 */
public class GetSchedulesWithEntryCountResponse {

    /**
     * The actual result data (optional).
     */
    public final Optional<ImmutableList<ChannelSchedule>> result;

    /**
     * A null builder result, whether never set or read from a JSON null, becomes
     * Optional.absent().
     */
    private GetSchedulesWithEntryCountResponse(final Builder builder) {
        this.result = Optional.fromNullable(builder.result);
    }

    /**
     * Equal only when the other object is a GetSchedulesWithEntryCountResponse with a matching
     * result Optional; two absent results count as equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof GetSchedulesWithEntryCountResponse)) {
            return false;
        }

        // obj is not only an instance of GetSchedulesWithEntryCountResponse but also non-null.
        final GetSchedulesWithEntryCountResponse other = (GetSchedulesWithEntryCountResponse) obj;

        return Objects.equal(this.result, other.result);
    }

    /**
     * Hashes the single field equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(result);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("result", result)
                .toString();
    }

    /**
     * Builder for {@link GetSchedulesWithEntryCountResponse}.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        /**
         * The actual result data (optional).
         */
        public ImmutableList<ChannelSchedule> result;

        /**
         * Each call makes a new response from the builder's current result, so the builder can be
         * reused.
         */
        public GetSchedulesWithEntryCountResponse build() {
            return new GetSchedulesWithEntryCountResponse(this);
        }
    }

    /**
     * {@link Parser} for parsing {@link GetSchedulesWithEntryCountResponse} JSON objects.
     */
    public static class Parser extends JacksonJsonParserBase<GetSchedulesWithEntryCountResponse> {

        private final ListParser<ChannelSchedule> mChannelScheduleListParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The list parser turns a JSON array into ChannelSchedule elements and shares the
            // ObjectMapper with the element parser.
            this.mChannelScheduleListParser = ListParser.newParser(new ChannelSchedule.Parser(objectMapper));
        }

        @Nonnull
        private GetSchedulesWithEntryCountResponse parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must already be on the object's START_OBJECT token before any field is
            // read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Reads tokens until the object ends. Each value is consumed inside the iteration, so
            // the next nextToken lands on the following key.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String jsonField = parser.getCurrentName();
                    // Steps onto the value token, which both the null test and the list parser
                    // read.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        switch(jsonField) {
                            case "result":
                                // A JSON null stores null, which becomes an absent result. If the
                                // key repeats, the later array overwrites the earlier one.
                                builder.result = (valueToken == JsonToken.VALUE_NULL ? null : this.mChannelScheduleListParser.parse(parser));
                                break;
                            default:
                                // Any other key is skipped. skipChildren passes over an object or
                                // array value and leaves a scalar as it is, so the loop resumes at
                                // the next key.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // After a failed result the value is skipped, and result keeps whatever it
                        // held before, which is null unless an earlier key set it.
                        parser.skipChildren();
                        // The failure is reported with the field and type name, and parsing
                        // continues instead of rethrowing.
                        ServiceTypesProxy.getInstance().exception(e, jsonField + " failed to parse when parsing " + "GetSchedulesWithEntryCountResponse"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private GetSchedulesWithEntryCountResponse parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Tree parsing requires an object node. The whole tree is in memory, so no skipping is
            // needed for unknown keys.
            JsonParsingUtils.throwIfNotObject(node, "GetSchedulesWithEntryCountResponse");
            final Builder builder = new Builder();

            // Visits field names in the node's order and fetches each value by name.
            final Iterator<String> fields = node.fieldNames();
            while (fields.hasNext()) {
                final String jsonField = fields.next();
                final JsonNode nextNode = node.get(jsonField);

                try {
                    switch(jsonField) {
                        case "result":
                            // A JSON null node yields null; anything else goes through the list
                            // parser.
                            builder.result = nextNode.isNull() ? null : this.mChannelScheduleListParser.parse(nextNode);
                            break;
                        // Every key other than result is ignored.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A failing result is reported and left unset, so the response comes back with
                    // an absent result.
                    ServiceTypesProxy.getInstance().exception(e, jsonField + " failed to parse when parsing " + "GetSchedulesWithEntryCountResponse"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // There are no required-field checks here, so a JSON object without a result key still
            // builds a response with an absent result.
            return builder.build();
        }

        /**
         * Traces the streaming parse under ":Parse", and endTrace in finally closes the trace even
         * when parsing throws.
         */
        @Override
        @Nonnull
        public GetSchedulesWithEntryCountResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object timerToken = proxy.beginTrace("GetSchedulesWithEntryCountResponse" + ":Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(timerToken);
            }
        }

        /**
         * Traces the tree parse under ":ParseTree", and finally ends the trace whether parsing
         * succeeds or throws.
         */
        @Override
        @Nonnull
        public GetSchedulesWithEntryCountResponse parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object timerToken = proxy.beginTrace("GetSchedulesWithEntryCountResponse" + ":ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(timerToken);
            }
        }

    }
}
