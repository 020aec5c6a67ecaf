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
 * Value type for a parsed asset. A field is absent when its key was missing, when it was JSON
 * null, or when it failed to parse, and callers cannot tell these cases apart.
 */
public class Asset {
    public final Optional<String> gti;
    public final Optional<String> vcid;

    /**
     * Values are wrapped here, so later changes to the Builder do not reach an Asset that is
     * already built.
     */
    private Asset(Builder builder) {
        this.gti = Optional.fromNullable(builder.gti);
        this.vcid = Optional.fromNullable(builder.vcid);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Asset)) {
            return false;
        }

        // Compares Optionals, so two absent fields count as equal. An Asset with nothing set
        // equals any other empty Asset.
        final Asset rhs = (Asset)obj;
        return Objects.equal(gti, rhs.gti)
            && Objects.equal(vcid, rhs.vcid)
            ;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal Assets hash alike. Keep both lists in step when
        // adding a field.
        return Objects.hashCode(
            gti,
            vcid
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("gti", gti)
            .add("vcid", vcid)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String gti;
        public String vcid;

        public Asset build() {
            return new Asset(this);
        }
    }

    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<Asset>
    {
        /**
         * Field parsers.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Same instance as mStringParser, so gti and vcid are parsed identically.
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
        private Asset parseInternal(@Nonnull final com.fasterxml.jackson.core.JsonParser jsonParser)
            throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the parser must already be on this object's START_OBJECT token, not
            // before it.
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT,
                jsonParser.getCurrentToken(), jsonParser);
            com.fasterxml.jackson.core.JsonToken token = jsonParser.nextToken();
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(token)) {
                if (token == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Step from the field name to its value, so the null check, the field parsers
                    // and skipChildren all see the value token.
                    jsonParser.nextToken();
                    final com.fasterxml.jackson.core.JsonToken valueToken = jsonParser.getCurrentToken();
                    // Only JsonContractException is contained per field. IOException and
                    // JsonParseException still abort the whole parse.
                    try {
                        switch (fieldName) {
                        case "gti":
                            // Explicit JSON null is stored as null and never reaches the string
                            // parser. A repeated key overwrites the earlier value.
                            builder.gti = valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;
                        case "vcid":
                            builder.vcid = valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mnonEmptyStringParser.parse(jsonParser);
                            break;
                        default:
                            // Moves past the nested object or array of an unknown field. In
                            // {"x":{"gti":"a"},"gti":"b"} this keeps the inner "gti" from being
                            // read as this Asset's gti. For a scalar value Jackson does nothing
                            // here.
                            jsonParser.skipChildren();
                            break;
                        }
                    } catch (final com.amazon.avod.util.json.JsonContractException e) {
                        jsonParser.skipChildren();
                        // Report the failed field and keep parsing the rest of the object.
                        com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(e, String.format("%s failed to parse "
                                + "when parsing Asset so we may drop this from the response (if field was required). Will try to continue parsing.",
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
        private Asset parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects non-object nodes before any field is read.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(jsonNode, "Asset");
            final Builder builder = new Builder();
            // The tree is already built, so unknown fields need no skipping and are simply
            // ignored.
            for (Iterator<String> fieldNameIterator = jsonNode.fieldNames(); fieldNameIterator.hasNext();) {
                final String fieldName = fieldNameIterator.next();
                // Never null here, because the name comes from this node's own field iterator.
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                    case "gti":
                        // JSON null maps to absent, matching the streaming path.
                        builder.gti = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    case "vcid":
                        builder.vcid = fieldNode.isNull() ? null : mnonEmptyStringParser.parse(fieldNode);
                        break;
                    default:
                        break;
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException e) {
                    // Report the failed field and keep parsing the rest of the object.
                    com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(e,
                        String.format("%s failed to parse when parsing Asset so we may drop this from the response (if field was required). Will try to continue parsing.", fieldName));
                }
            }
            return builder.build();
        }

        /**
         * Parse a JSON stream conforming to the Asset definition and create a populated response object.
         *
         * @param jsonParser JSON parser providing the input stream.
         * @return The newly created and populated Asset response object.
         * @throws java.io.IOException Thrown on errors reading from the stream.
         * @throws com.fasterxml.jackson.core.JsonParseException Thrown on JSON parsing errors.
         * @throws com.amazon.avod.util.json.JsonContractException Thrown if parsed JSON does not adhere to the expected input specification.
         */
        @Override
        @Nonnull
        public Asset parse(@Nonnull final JsonParser jsonParser)
            throws IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("Asset:Parse");
            // The finally block ends the trace even when parsing throws.
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Parse a JSON tree object conforming to the Asset definition and create a populated response object.
         *
         * @param jsonNode The JSON tree object providing the input for parsing.
         * @return The newly created and populated Asset response object.
         * @throws java.io.IOException Thrown on errors reading from the stream.
         * @throws com.amazon.avod.util.json.JsonContractException Thrown if parsed JSON does not adhere to the expected input specification.
         */
        @Override
        @Nonnull
        public Asset parse(@Nonnull final JsonNode jsonNode) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance();
            // A separate trace name keeps tree parses apart from streaming parses.
            final Object traceToken = proxy.beginTrace("Asset:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
