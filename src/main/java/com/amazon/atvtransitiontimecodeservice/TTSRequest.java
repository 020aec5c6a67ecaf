package com.amazon.atvtransitiontimecodeservice;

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
 * TTSRequest object.
 */
public class TTSRequest {

    /**
     * Absent when the field was missing, sent as JSON null, or failed its contract check; these
     * three cases cannot be told apart afterwards.
     */
    public final Optional<String> encryptedMarketplaceId;

    public final Optional<String> vcid;

    /**
     * Optional.fromNullable turns every null left in the builder into Optional.absent(), so these
     * fields are never null themselves.
     */
    private TTSRequest(Builder builder) {
        this.encryptedMarketplaceId = Optional.fromNullable(builder.encryptedMarketplaceId);
        this.vcid = Optional.fromNullable(builder.vcid);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TTSRequest)) {
            return false;
        }

        TTSRequest casted = (TTSRequest)other;
        // An omitted field and an explicit JSON null both end up absent, so two requests differing
        // only in that way compare equal.
        return Objects.equal(this.encryptedMarketplaceId, casted.encryptedMarketplaceId) &&
            Objects.equal(this.vcid, casted.vcid);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.encryptedMarketplaceId,
                                this.vcid);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("encryptedMarketplaceId", encryptedMarketplaceId)
                          .add("vcid", vcid)
                          .toString();
    }

    /*
     * TTSRequest Builder
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        // @Nullable.
        public String encryptedMarketplaceId;
        // @Nullable.
        public String vcid;

        /**
         * Each call builds a new object from the builder's current values, so a builder can be
         * reused or changed after build() without affecting earlier results.
         */
        public TTSRequest build() {
            return new TTSRequest(this);
        }

    }

    /**
     * A TTSRequest object Parser.
     */
    public static class Parser extends JacksonJsonParserBase<TTSRequest> {
        /**
         * Both fields share the same singleton string parser; the separate names only keep one
         * parser per field.
         */
        private final SimpleParsers.StringParser mencryptedMarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mvcidParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Please use {@link #parse(JsonParser)}
         */
        @SuppressWarnings("PMD.CognitiveComplexity")
        @Nonnull
        private TTSRequest parseInternal(@Nonnull JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            // Validate that we are currently at the beginning of the root object, and advance to the next token before
            // handing off to the field parsing loop.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Step past START_OBJECT so the loop starts on the first field name, or on END_OBJECT
            // for an empty object, which returns an all-absent request.
            JsonToken currentToken = parser.nextToken();

            // Loop over all fields until we reach the end of the object.
            while (JsonValidator.isInsideObject(currentToken)) {
                // The loop expects to sit on a field name; any other token is passed over one
                // token at a time.
                if (currentToken != JsonToken.FIELD_NAME) {
                    // Skip tokens that are not field names.
                    currentToken = parser.nextToken();
                    continue;
                }

                // First, calling getCurrentName to retrieve the previous token name (should be a field name).
                String fieldName = parser.getCurrentName();

                // Now advancing to the value token for this field.
                currentToken = parser.nextToken();

                try {
                    switch (fieldName) {
                        case "encryptedMarketplaceId":
                            // JSON null is caught here so the string parser only ever sees a
                            // non-null value; null yields absent.
                            builder.encryptedMarketplaceId = (currentToken == JsonToken.VALUE_NULL) ?
                                null : this.mencryptedMarketplaceIdParser.parse(parser);
                            break;
                        case "vcid":
                            builder.vcid = (currentToken == JsonToken.VALUE_NULL) ?
                                null : this.mvcidParser.parse(parser);
                            break;
                        // For an object or array value, skipChildren moves to its matching end
                        // token, so the nextToken below lands on the next field and not inside the
                        // nested value; for a scalar it does nothing.
                        default:
                            // Unexpected property, try to drop it.
                            parser.skipChildren();
                    }
                } catch (JsonContractException jce) {
                    // Move past a nested object or array value that failed its contract check.
                    parser.skipChildren();
                    // Report the failed field and keep parsing the remaining fields.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName
                                                           + " failed to parse when parsing TTSRequest"
                                                           + " so we may drop this from the response"
                                                           + " (if field was required)."
                                                           + " Will try to continue parsing.");
                }

                // This relies on every case leaving the parser on the last token of its value. If
                // a key appears twice, the later value overwrites the earlier one, unless the
                // later one fails its contract check, which keeps the earlier value.
                currentToken = parser.nextToken();
            }

            return builder.build();
        }

        /**
         * Please use {@link #parse(JsonNode)}
         */
        @Nonnull
        private TTSRequest parseInternal(@Nonnull JsonNode root) throws IOException, JsonContractException {
            // A root that is not an object throws rather than giving an empty request.
            JsonParsingUtils.throwIfNotObject(root, "TTSRequest");
            Builder builder = new Builder();

            // Loop over all fields in the Json node, and update the builder with every field encountered.
            Iterator<String> fieldNameIterator = root.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                // Never null here, because the name came from this node's own field iterator.
                JsonNode fieldValue = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "encryptedMarketplaceId":
                            builder.encryptedMarketplaceId = (fieldValue.isNull()) ?
                                null : this.mencryptedMarketplaceIdParser.parse(fieldValue);
                            break;
                        case "vcid":
                            builder.vcid = (fieldValue.isNull()) ?
                                null : this.mvcidParser.parse(fieldValue);
                            break;
                        // Nothing to skip in the tree path, since iteration is over field names
                        // and not tokens.
                        default:
                            // Unexpected property, ignore it.
                    }
                } catch (JsonContractException jce) {
                    // Report the failed field and keep parsing the remaining fields.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName
                                                           + " failed to parse when parsing TTSRequest"
                                                           + " so we may drop this from the response"
                                                           + " (if field was required)."
                                                           + " Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * Parse the TTSRequest from the {@link JsonParser} provided.
         *
         * @param parser
         *      {@link JsonParser} to parse this TTSRequest from.
         * @return
         *      The instantiated {@link TTSRequest}
         * @throws IOException
         *      In case of a problem with the input data
         * @throws JsonParseException
         *      In case the data provided in the parser was invalid.
         * @throws JsonContractException
         *      In case the data does not match the expected contract.
         */
        @Override
        @Nonnull
        public TTSRequest parse(@Nonnull JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in finally, so it also ends when parsing throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("TTSRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Parse the TTSRequest from the {@link JsonNode} provided.
         *
         * @param root
         *      {@link JsonNode} to parse this TTSRequest from.
         * @return
         *      The instantiated {@link TTSRequest}
         * @throws IOException
         *      In case necessary API calls threw an IOException
         * @throws JsonContractException
         *      In case the json tree is not as expected.
         */
        @Override
        @Nonnull
        public TTSRequest parse(@Nonnull JsonNode root) throws IOException, JsonContractException {
            // Same as the streaming parse: the trace ends even when parseInternal throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("TTSRequest:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(trace);
            }
        }

    }

}
