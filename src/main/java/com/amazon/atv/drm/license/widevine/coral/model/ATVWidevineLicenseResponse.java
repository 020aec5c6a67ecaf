/*
 * Models a license response that carries exactly one required WidevineLicenseResource, and builds
 * it from a Jackson tree or a streaming parser. Both paths read fields into a Builder, hand the
 * resource value to a nested WidevineLicenseResource.Parser, and log a field that fails its
 * contract instead of stopping. They then call build(), whose constructor rejects a null resource.
 * Each public parse runs inside a ServiceTypesProxy trace that is closed in a finally block.
 */
package com.amazon.atv.drm.license.widevine.coral.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
 * Created only through Builder.build(), and its single field is final.
 */
public class ATVWidevineLicenseResponse {
    /**
     * Never null in a built instance, because the constructor checks it.
     */
    public final WidevineLicenseResource resource;

    /**
     * Guava's checkNotNull throws NullPointerException with the given message when the builder's
     * resource is null.
     */
    private ATVWidevineLicenseResponse(Builder builder) {
        this.resource = Preconditions.checkNotNull(builder.resource, "Unexpected null field: resource");
    }

    /**
     * Equality and hashing both rest on the resource field alone, which keeps them consistent with
     * each other.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ATVWidevineLicenseResponse)) {
            return false;
        }
        final ATVWidevineLicenseResponse casted = (ATVWidevineLicenseResponse)obj;
        return Objects.equal(resource, casted.resource);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(resource);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("resource", resource).toString();
    }

    /**
     * Mutable, with a public field. Each parse fills its own fresh instance, and the instance is
     * not meant for use across threads.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public WidevineLicenseResource resource;

        /**
         * Each call creates a new response from the current resource value.
         */
        public ATVWidevineLicenseResponse build() {
            return new ATVWidevineLicenseResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<ATVWidevineLicenseResponse> {
        private final WidevineLicenseResource.Parser mWidevineLicenseResourceParser;
        /**
         * The nested resource parser is built once with the same mapper and reused for every
         * parse.
         */
        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            mWidevineLicenseResourceParser = new WidevineLicenseResource.Parser(mapper);
        }

        /** Equivalent to {@link #parse(com.fasterxml.jackson.core.JsonParser)}, but reads from a tree.
         *
         * @throws JsonContractException if the tree is not an object, or the required field isn't present
         */
        @Nonnull
        @Override
        public ATVWidevineLicenseResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace handle returned here is passed back to endTrace, which runs in finally
            // even when parsing throws.
            final Object uuid = serviceTypesProxy.beginTrace("ATVWidevineLicenseResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(uuid);
            }
        }

        @Nonnull
        private ATVWidevineLicenseResponse parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Fails before reading anything if the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(node, "ATVWidevineLicenseResponse");
            final Builder builder = new Builder();
            // Only the key "resource" is acted on. Any other key matches no case and is ignored,
            // because this switch has no default.
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String currFieldName = fieldNames.next();
                final JsonNode currField = node.get(currFieldName);
                try {
                    switch(currFieldName) {
                        case "resource":
                            {
                                // A JSON null leaves resource null, and build() would then throw
                                // NullPointerException.
                                builder.resource = currField.isNull()
                                    ? null
                                    : mWidevineLicenseResourceParser.parse(currField);
                                break;
                            }
                    }
                } catch (final JsonContractException e) {
                    // Logs the failed field and continues with the remaining keys, so a bad value
                    // does not end the loop by itself.
                    ServiceTypesProxy.getInstance().exception(e, currFieldName + " failed to parse when parsing ATVWidevineLicenseResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // This check runs only after every key in the node has been visited.
            JsonParsingUtils.checkNotNull(builder.resource, this, "resource");
            return builder.build();
        }

        /** Parses the response of {@link ATVWidevineLicenseResponse} appropriately
         *
         * Assumes the parser is already placed on the first token. For example, if you were to parse
         * an array of limits, then your parser would first have to consume the START_ARRAY value. For the
         * following JSON:
         *
         *  [
         *    {
         *   A   "someKey":"someValue"
         *    },
         *    {
         *   B   "someKey":"someValue"
         *    }
         *  ]
         *
         * You would use {@link #parse(com.fasterxml.jackson.core.JsonParser)} to parse A, then invoke
         * {@link com.fasterxml.jackson.core.JsonParser#nextToken()} again to parse B
         *
         * After invocation, the parser will be at the END_OBJECT of the parsed object.
         *
         * @throws JsonContractException if the contract of the parsed JSON is not what we expect
         * @throws JsonParseException
         */
        @Nonnull
        @Override
        public ATVWidevineLicenseResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The streaming path uses its own trace name so it can be told apart from the tree
            // parse.
            final Object uuid = serviceTypesProxy.beginTrace("ATVWidevineLicenseResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(uuid);
            }
        }

        @Nonnull
        private ATVWidevineLicenseResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // this should be the START_OBJECT
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Moves to the first token inside the object. With {} this is already the end of the
            // object, so resource stays null.
            JsonToken currToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currToken)) {
                // Only field names start a field. Each value is consumed by its case or skipped
                // before the loop advances again.
                if (currToken == JsonToken.FIELD_NAME) {
                    final String currFieldName = parser.getCurrentName();
                    // Positions the parser on the value, which the nested resource parser expects
                    // as its starting token.
                    parser.nextToken();
                    final JsonToken currFieldValueToken = parser.getCurrentToken();
                    try {
                        switch(currFieldName) {
                            case "resource":
                                {
                                    // A VALUE_NULL token short-circuits to null, so the nested
                                    // parser is never called on a null.
                                    builder.resource = currFieldValueToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mWidevineLicenseResourceParser.parse(parser);
                                    break;
                                }
                            // With Jackson's skipChildren, a nested object or array under an
                            // unknown key is passed over whole, and a scalar needs no skipping.
                            default:
                                // unknown fields are skipped
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // If the failing value is an object or array still on its opening token,
                        // skipping it keeps the following keys aligned.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currFieldName + " failed to parse when parsing ATVWidevineLicenseResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances to the next field name or to the token that closes this object.
                currToken = parser.nextToken();
            }
            JsonParsingUtils.checkNotNull(builder.resource, this, "resource");

            // Throws NullPointerException from the constructor if no usable resource was read.
            return builder.build();
        }
    }
}
