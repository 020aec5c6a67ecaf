/*
 * Holds ad settings read from JSON: a dynamic-ad flag and an optional map of string parameters.
 * Parser reads them either from a streaming JsonParser positioned on an object's start or from an
 * already-built JsonNode tree, filling a mutable Builder field by field and then calling build to
 * produce the immutable value. A field whose value breaks the contract is reported through
 * ServiceTypesProxy and left at its Builder value, and parsing goes on with the remaining fields.
 * Both parse entry points wrap the work in a named trace that is closed in a finally block.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Config related to ads
 */
public class AdConfiguration {

    /**
     * Boolean flag for determining whether to show dynamic ad or not.
     */

    public final boolean showDynamicAd;
    /**
     * Absent when the JSON value was null or the key was missing, because the constructor wraps
     * the Builder's map with fromNullable; when present it holds the parsed entries.
     */
    public final Optional<ImmutableMap<String, String>> parameters;


    /**
     * Copies the Builder's fields at construction, so later writes to the same Builder do not
     * change this object.
     */
    private AdConfiguration(@Nonnull final Builder builder) {
        showDynamicAd = builder.showDynamicAd;
        parameters = Optional.fromNullable(builder.parameters);
    }

    @Override
    public boolean equals(final Object obj) {

        boolean response = false;

        if (obj == this) {
            response = true;
        } else if (!(obj instanceof AdConfiguration)) {
            response = false;
        } else {

            AdConfiguration other = (AdConfiguration) obj;

            // Compares both fields; two instances with the same flag are still unequal if one has
            // absent parameters and the other an empty map, since Optional.absent() never equals
            // Optional.of(emptyMap).
            response = Objects.equal(this.showDynamicAd, other.showDynamicAd)
                    && Objects.equal(parameters, other.parameters);
        }

        return response;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(showDynamicAd, parameters);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("showDynamicAd", showDynamicAd)
                .add("parameters", parameters)
                .toString();
    }


    public static class Parser extends JacksonJsonParserBase<AdConfiguration> {

        /**
         * Parses the parameters object as a map with string keys and string values; one instance
         * serves both parse paths.
         */
        private final MapParser<String, String> mAdParametersParser =
                MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);

        /**
         * Creates a Parser for the object
         * @param mapper ObjectMapper to use to parse from JSON
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private AdConfiguration parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Fails fast unless the parser already sits on START_OBJECT, so callers must advance
            // to the object before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    // Put each field in a try catch block.
                    // Concrete generated parsers will be liberal when validating field presence.
                    try {
                        switch (fieldName) {
                            case "showDynamicAd":
                                // A null flag is rejected, not coerced: the exception is caught
                                // below and logged, and showDynamicAd keeps its Builder value,
                                // false by default.
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field showDynamicAd can't be null");
                                }
                                builder.showDynamicAd = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "parameters":
                                // Checking for VALUE_NULL first keeps a JSON null away from the
                                // map parser; the field then stays null.
                                builder.parameters = valueToken == JsonToken.VALUE_NULL ?
                                        null : mAdParametersParser.parse(parser);
                                break;
                            default:
                                // Unknown fields are skipped; skipChildren passes over a nested
                                // object or array so the next nextToken lands on the following
                                // field name rather than inside the skipped value.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jce) {
                        // Skips any unconsumed nested value of the failed field so parsing resumes
                        // at the next field; for example {"showDynamicAd": null, "parameters":
                        // {"k": "v"}} reports the null flag, keeps it false, and still parses
                        // parameters.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing " +
                                "AdConfiguration so we may drop this from the response (if field was required). Will " +
                                "try to continue parsing.");
                    }
                }
                // Moves to the next field name or to the object's closing token, which
                // JsonValidator.isInsideObject checks to decide whether to continue.
                token = parser.nextToken();
            }

            // Fail if any required field is missing
            JsonParsingUtils.checkNotNull(builder.showDynamicAd, this, "showDynamicAd");

            // Builds from whatever was set; fields that failed or were absent keep their Builder
            // defaults.
            return builder.build();
        }

        @Nonnull
        private AdConfiguration parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {

            // Tree variant of the same mapping: rejects a non-object node up front, then reads
            // each field by name from the node.
            JsonParsingUtils.throwIfNotObject(jsonNode, "AdConfiguration");
            final Builder builder = new Builder();

            // Field names other than showDynamicAd and parameters match no case and are ignored;
            // no token skipping is needed because the tree is already fully read.
            for (final Iterator<String> fieldNameIter = jsonNode.fieldNames(); fieldNameIter.hasNext();) {
                String fieldName = fieldNameIter.next();
                JsonNode valueNode = jsonNode.get(fieldName);
                // Put each field in a try catch block.
                // Concrete generated parsers will be liberal when validating field presence.
                try {
                    switch (fieldName) {
                        case "showDynamicAd":
                            if (valueNode.isNull()) {
                                throw new JsonContractException("primitive field showDynamicAd can't be null");
                            }
                            builder.showDynamicAd = SimpleParsers.parsePrimitiveBoolean(valueNode);
                            break;
                        case "parameters":
                            builder.parameters = valueNode.isNull() ?
                                    null : mAdParametersParser.parse(valueNode);
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // Unlike the streaming path there is no parser position to repair, so the
                    // failure is only reported before moving to the next field name.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing " +
                            "AdConfiguration so we may drop this from the response (if field was required). Will " +
                            "try to continue parsing.");
                }
            }

            // Fail if any required field is missing
            JsonParsingUtils.checkNotNull(builder.showDynamicAd, this, "showDynamicAd");

            return builder.build();
        }

        @Nonnull
        @Override
        public AdConfiguration parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The label tells streaming parses apart from tree parses (ParseTree below); endTrace
            // runs in finally, so the trace closes even when parseInternal throws.
            Object traceHandle = proxy.beginTrace("AdConfiguration:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        @Nonnull
        @Override
        public AdConfiguration parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object traceHandle = proxy.beginTrace("AdConfiguration:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
    }

    /**
     * Builder for {@see AdConfiguration}
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Boolean flag for determining whether to show dynamic ad or not.
         */
        public boolean showDynamicAd;
        /**
         * Left null when the JSON had no parameters or a null value; the constructor turns null
         * into an absent Optional.
         */
        public ImmutableMap<String, String> parameters;

        /**
         * Builder for {@see AdConfiguration}
         */
        @VisibleForTesting
        public Builder() {
        }

        /**
         * Build the object. Once built, it will be immutable.
         */
        @VisibleForTesting
        public AdConfiguration build() {
            // Each call creates a new instance from the current field values, so one Builder can
            // produce several objects.
            return new AdConfiguration(this);
        }
    }
}
