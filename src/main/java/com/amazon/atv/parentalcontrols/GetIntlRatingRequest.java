/*
 * Models a rating request for one entity identifier in a customer's country of residence, both of
 * them required strings. The Builder collects the two values, and the private constructor rejects
 * either null with a NullPointerException, so every built request holds both. The Parser fills a
 * Builder from a streaming JsonParser or a JsonNode tree using a shared string parser. It
 * tolerates per-field JsonContractException failures and unknown fields, then checks both required
 * fields before building. Each public parse call runs inside a trace that a finally block ends.
 */
package com.amazon.atv.parentalcontrols;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Request for the rating of an entity, given the customer's country of residence.
 */
public class GetIntlRatingRequest {

    /**
     * Country of residence of the customer associated with the request.
     */
    public final String countryOfResidence
            ;

    /**
     * Identifier of the entity to get rating information for.
     */
    public final String identifier
            ;

    private GetIntlRatingRequest(final Builder builder) {
        // Guava's checkNotNull throws NullPointerException with the given message, so a Builder
        // missing either field cannot produce a request. countryOfResidence is checked first, so
        // when both are missing the message names it.
        this.countryOfResidence = Preconditions.checkNotNull(builder.countryOfResidence, "Unexpected null field: countryOfResidence");
        this.identifier = Preconditions.checkNotNull(builder.identifier, "Unexpected null field: identifier");
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof GetIntlRatingRequest)) {
            return false;
        }
        final GetIntlRatingRequest thatRequest = (GetIntlRatingRequest) that;
        // Both strings are non-null after construction, so they are compared by value; hashCode
        // uses the same pair.
        return Objects.equal(this.countryOfResidence, thatRequest.countryOfResidence)
                && Objects.equal(this.identifier, thatRequest.identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.countryOfResidence, this.identifier);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("countryOfResidence", this.countryOfResidence)
                .add("identifier", this.identifier)
                .toString();
    }

    /**
     * Constructs {@link GetIntlRatingRequest} instances.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Both Builder fields start null and must be set before build, or the constructor throws.
         */
        public String countryOfResidence;
        public String identifier;

        /**
         * @return a new instance of {@link GetIntlRatingRequest} configured by this Builder.
         */
        public GetIntlRatingRequest build() {
            return new GetIntlRatingRequest(this);
        }
    }

    /** Parser for {@link GetIntlRatingRequest} instances. */
    public static class Parser extends JacksonJsonParserBase<GetIntlRatingRequest> {
        /**
         * Both fields hold the same StringParser singleton instance.
         */
        private final SimpleParsers.StringParser mcountryOfResidenceParser;

        private final SimpleParsers.StringParser midentifierParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mcountryOfResidenceParser = SimpleParsers.StringParser.INSTANCE;
            midentifierParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private GetIntlRatingRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final GetIntlRatingRequest.Builder builder = new GetIntlRatingRequest.Builder();
            // Parsing must start on START_OBJECT; otherwise the check fails before any field is
            // read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the field's value, so the string parser or skipChildren acts on
                    // the value rather than the name.
                    parser.nextToken();
                    final JsonToken subToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "countryOfResidence":
                                // A JSON null leaves the field null, which then fails the required
                                // check after the loop rather than here.
                                builder.countryOfResidence = subToken == JsonToken.VALUE_NULL ? null : mcountryOfResidenceParser.parse(parser);
                                break;
                            case "identifier":
                                builder.identifier = subToken == JsonToken.VALUE_NULL ? null : midentifierParser.parse(parser);
                                break;
                            default:
                                // Need to consume unparsed field anyways for further parsing
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // After a failed field the parser is on or inside that value. skipChildren
                        // only moves it when it is still on an object or array start. The field
                        // keeps its earlier value, usually null.
                        parser.skipChildren();
                        // allow for failures on this child level, these failing
                        // children will be treated as not present
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetIntlRatingRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Required fields are checked here, with this parser passed in, before build runs the
            // constructor's own null checks. For input {"identifier":"x"}, this countryOfResidence
            // check is the first to see a null.
            JsonParsingUtils.checkNotNull(builder.countryOfResidence, this, "countryOfResidence");
            JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");
            return builder.build();
        }

        @Nonnull
        private GetIntlRatingRequest parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "GetIntlRatingRequest");
            final GetIntlRatingRequest.Builder builder = new GetIntlRatingRequest.Builder();
            // Each field name in the node is visited once; only countryOfResidence and identifier
            // are read, and the rest fall to the default branch.
            for (Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                // for each of the fields in the object, we try to parse them and set fields
                // in builder
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "countryOfResidence":
                            // A null node leaves the field null, so the required check after the
                            // loop decides the outcome.
                            builder.countryOfResidence = fieldValueNode.isNull() ? null : mcountryOfResidenceParser.parse(fieldValueNode);
                            break;
                        case "identifier":
                            builder.identifier = fieldValueNode.isNull() ? null : midentifierParser.parse(fieldValueNode);
                            break;
                        default:
                            // Unknown fields are ignored
                    }
                } catch (final JsonContractException e) {
                    // allow for failures on this child level, these failing children will be
                    // treated as not present
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetIntlRatingRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The tree path applies the same required checks as the streaming path after its loop.
            JsonParsingUtils.checkNotNull(builder.countryOfResidence, this, "countryOfResidence");
            JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");
            return builder.build();
        }

        @Override
        @Nonnull
        public GetIntlRatingRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            // The trace is named "Parse" for streaming input; the finally block ends it even when
            // a required-field check throws.
            final Object trace = serviceTypes.beginTrace("GetIntlRatingRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypes.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public GetIntlRatingRequest parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            // The tree path records under "ParseTree", and the finally block ends the trace
            // whether parsing succeeds or throws.
            final Object trace = serviceTypes.beginTrace("GetIntlRatingRequest:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                serviceTypes.endTrace(trace);
            }
        }

    }
}
