package com.amazon.syeurlvendingservice.type;

import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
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
 * Value type for a parsed CDN entry. Each of the five fields is absent when its key was missing,
 * JSON null, or failed to parse.
 */
public class Cdn {
    public final Optional<String> token;

    public final Optional<String> frontendUrl;

    /**
     * Name of the CDN.
     */
    public final Optional<String> cdnName;

    public final Optional<String> urlSetId;

    public final Optional<String> channelId;

    /**
     * All fields are wrapped once here, so a built Cdn does not change if its Builder is modified
     * or reused.
     */
    private Cdn(Builder builder) {
        this.token = Optional.fromNullable(builder.token);

        this.frontendUrl = Optional.fromNullable(builder.frontendUrl);

        this.cdnName = Optional.fromNullable(builder.cdnName);

        this.urlSetId = Optional.fromNullable(builder.urlSetId);

        this.channelId = Optional.fromNullable(builder.channelId);

    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Cdn)) {
            return false;
        }

        final Cdn rhs = (Cdn)obj;
        // Equality covers all five Optionals, and absent equals absent. Adding a field means
        // updating equals, hashCode and toString together.
        return Objects.equal(token, rhs.token)
            && Objects.equal(frontendUrl, rhs.frontendUrl)
            && Objects.equal(cdnName, rhs.cdnName)
            && Objects.equal(urlSetId, rhs.urlSetId)
            && Objects.equal(channelId, rhs.channelId)
            ;
    }

    @Override
    public int hashCode() {
        // Must list the same fields as equals, or equal Cdns could hash differently.
        return Objects.hashCode(
            token,
            frontendUrl,
            cdnName,
            urlSetId,
            channelId
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("token", token)
            .add("frontendUrl", frontendUrl)
            .add("cdnName", cdnName)
            .add("urlSetId", urlSetId)
            .add("channelId", channelId)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String token;
        public String frontendUrl;
        public String cdnName;
        public String urlSetId;
        public String channelId;

        public Cdn build() {
            return new Cdn(this);
        }
    }

    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<Cdn>
    {
        /**
         * Field parsers.
         */
        private final SimpleParsers.StringParser mnonEmptyStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Construct the parser with the relevant object mapper.
         * @param objectMapper Object mapper used by the parser.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Internal implementation of the parse method used for streaming JSON.
         * @param jsonParser The input stream containing the JSON.
         * @return The JSON response object.
         * @throws com.fasterxml.jackson.core.JsonParseException When JSON parsing fails.
         * @throws com.amazon.avod.util.json.JsonContractException When parsed JSON does not adhere to the expected input specification.
         */
        @Nonnull
        private Cdn parseInternal(@Nonnull final com.fasterxml.jackson.core.JsonParser jsonParser)
            throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the current token must be START_OBJECT. A caller that has not advanced
            // onto the object fails this check.
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT,
                jsonParser.getCurrentToken(), jsonParser);
            com.fasterxml.jackson.core.JsonToken token = jsonParser.nextToken();
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(token)) {
                if (token == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Advance to the value, so valueToken and the parsers below look at the value
                    // rather than the field name.
                    jsonParser.nextToken();
                    final com.fasterxml.jackson.core.JsonToken valueToken = jsonParser.getCurrentToken();
                    // Contract failures are caught per field, so one bad field leaves that field
                    // unset and the rest are still read. I/O and JSON syntax errors propagate and
                    // abort the parse.
                    try {
                        switch (fieldName) {
                        case "token":
                            // Every field shares one parser and one rule: JSON null stores null
                            // and skips the parser. If a key repeats, the last occurrence wins.
                            builder.token = valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mnonEmptyStringParser.parse(jsonParser);
                            break;
                        case "frontendUrl":
                            builder.frontendUrl = valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mnonEmptyStringParser.parse(jsonParser);
                            break;
                        case "cdnName":
                            builder.cdnName = valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mnonEmptyStringParser.parse(jsonParser);
                            break;
                        case "urlSetId":
                            builder.urlSetId = valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mnonEmptyStringParser.parse(jsonParser);
                            break;
                        case "channelId":
                            builder.channelId = valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mnonEmptyStringParser.parse(jsonParser);
                            break;
                        default:
                            // Skips the whole subtree of an unrecognised field. Without it, in
                            // {"meta":{"cdnName":"x"}} the nested "cdnName" would be taken as this
                            // Cdn's name.
                            jsonParser.skipChildren();
                            break;
                        }
                    } catch (final com.amazon.avod.util.json.JsonContractException e) {
                        jsonParser.skipChildren();
                        // Report the failed field and keep parsing the rest of the object.
                        com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(e, String.format("%s failed to parse "
                                + "when parsing Cdn so we may drop this from the response (if field was required). Will try to continue parsing.",
                                            fieldName));
                    }
                }
                token = jsonParser.nextToken();
            }
            return builder.build();
        }

        /**
         * Internal implementation of the parse method used for tree format JSON.
         * @param jsonNode The JSON node for parsing.
         * @return The JSON response object.
         * @throws com.amazon.avod.util.json.JsonContractException When parsed JSON does not adhere to the expected input specification.
         */
        @Nonnull
        private Cdn parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Non-object input fails here, before a Builder is created.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(jsonNode, "Cdn");
            final Builder builder = new Builder();
            // Unknown names fall to the empty default. Nothing needs skipping in a prebuilt tree.
            for (Iterator<String> fieldNameIterator = jsonNode.fieldNames(); fieldNameIterator.hasNext();) {
                final String fieldName = fieldNameIterator.next();
                // The lookup cannot miss, because fieldName comes from this node's own iterator.
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                    case "token":
                        // isNull() matches JSON null only. A missing key never reaches this
                        // switch, and both cases leave the field absent.
                        builder.token = fieldNode.isNull() ? null : mnonEmptyStringParser.parse(fieldNode);
                        break;
                    case "frontendUrl":
                        builder.frontendUrl = fieldNode.isNull() ? null : mnonEmptyStringParser.parse(fieldNode);
                        break;
                    case "cdnName":
                        builder.cdnName = fieldNode.isNull() ? null : mnonEmptyStringParser.parse(fieldNode);
                        break;
                    case "urlSetId":
                        builder.urlSetId = fieldNode.isNull() ? null : mnonEmptyStringParser.parse(fieldNode);
                        break;
                    case "channelId":
                        builder.channelId = fieldNode.isNull() ? null : mnonEmptyStringParser.parse(fieldNode);
                        break;
                    default:
                        break;
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException e) {
                    // Report the failed field and keep parsing the rest of the object.
                    com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(e,
                        String.format("%s failed to parse when parsing Cdn so we may drop this from the response (if field was required). Will try to continue parsing.", fieldName));
                }
            }
            return builder.build();
        }

        /**
         * Parse a JSON stream conforming to the Cdn definition and create a populated response object.
         *
         * @param jsonParser JSON parser providing the input stream.
         * @return The newly created and populated Cdn response object.
         * @throws java.io.IOException Thrown on errors reading from the stream.
         * @throws com.fasterxml.jackson.core.JsonParseException Thrown on JSON parsing errors.
         * @throws com.amazon.avod.util.json.JsonContractException Thrown if parsed JSON does not adhere to the expected input specification.
         */
        @Override
        @Nonnull
        public Cdn parse(@Nonnull final JsonParser jsonParser)
            throws IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("Cdn:Parse");
            // The trace is closed in finally, so an exception from parsing does not leave it open.
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Parse a JSON tree object conforming to the Cdn definition and create a populated response object.
         *
         * @param jsonNode The JSON tree object providing the input for parsing.
         * @return The newly created and populated Cdn response object.
         * @throws java.io.IOException Thrown on errors reading from the stream.
         * @throws com.amazon.avod.util.json.JsonContractException Thrown if parsed JSON does not adhere to the expected input specification.
         */
        @Override
        @Nonnull
        public Cdn parse(@Nonnull final JsonNode jsonNode) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance();
            // "ParseTree" distinguishes this path from the streaming "Cdn:Parse" trace.
            final Object traceToken = proxy.beginTrace("Cdn:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
