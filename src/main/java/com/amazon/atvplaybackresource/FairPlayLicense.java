/*
 * Wraps an optional encoded license response as an immutable value that is filled from JSON
 * through a throwaway Builder. The Parser reads either a token stream or an already built tree; in
 * both cases the "encodedLicenseResponse" field is decoded by a shared blob parser and every other
 * field is ignored. A failed field is reported through the proxy and left unset instead of
 * aborting, so a malformed value yields an object whose Optional is absent. Each public parse call
 * opens a named trace and always closes it.
 */
package com.amazon.atvplaybackresource;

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
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * <p>
 * FairPlayLicense is an object that contains an encoded FairPlay license response.
 * </p>
 * */
public class FairPlayLicense {
    /**
     * FairPlay License response 
     * */
    @Nonnull
    public final Optional<ByteBuffer> encodedLicenseResponse ;

    /**
     * The Builder's null means "no license", which becomes Optional.absent(), so readers can test
     * isPresent() instead of checking for null.
     */
    private FairPlayLicense(@Nonnull final Builder builder) {
        this.encodedLicenseResponse = Optional.fromNullable(builder.encodedLicenseResponse);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } 
        // The instanceof test also rejects null, so equals(null) returns false without a separate
        // check.
        if (!(obj instanceof FairPlayLicense)) {
            return false; 
        }
        final FairPlayLicense other = (FairPlayLicense) obj;
        return Objects.equal(this.encodedLicenseResponse, other.encodedLicenseResponse);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(encodedLicenseResponse);
    }

    @Nonnull
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("encodedLicenseResponse", encodedLicenseResponse)
                .toString();
    }

    /**
     * Builder for {@code FairPlayLicense}
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        public ByteBuffer encodedLicenseResponse;

        /**
         * @return A new instance of {@code FairPlayLicense} built from the current state of this builder
         * */
        @Nonnull
        public FairPlayLicense build() {
            // Each call reads the builder field as it stands and returns a new object, so a
            // builder that is changed after build does not alter instances it already produced.
            return new FairPlayLicense(this);
        }
    }

    /**
     * Jackson parser producing a {@link FairPlayLicense}
     * */
    public static class Parser extends JacksonJsonParserBase<FairPlayLicense> {
        /**
         * The singleton blob parser is shared by both routes, so a stream and a tree decode the
         * same JSON value the same way.
         */
        private final SimpleParsers.BlobParser mbyteBufferLicenseResponseParser = SimpleParsers.BlobParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private FairPlayLicense parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final FairPlayLicense.Builder builder = new FairPlayLicense.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Moves past START_OBJECT to the first field name, or to END_OBJECT for an empty
            // object {}, which yields an object with an absent license.
            JsonToken currentToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                // Start of a field
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "encodedLicenseResponse":
                                // Example: {"encodedLicenseResponse": null, "other": [1,2]} stores
                                // null here and then skips the array in the default branch, so
                                // build returns an object with an absent response.
                                builder.encodedLicenseResponse = (valueToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : this.mbyteBufferLicenseResponseParser.parse(parser);
                                break;
                            default:
                                // Without this call, the tokens inside a nested object or array
                                // would be read as if they were fields of this object.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Realigns the stream after a failed decode if the parser is still on a
                        // container's start token. Any scalar value is passed by the nextToken
                        // that follows.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing FairPlayLicense so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances to the next field name or to the end of the object. This is the only
                // advance per iteration besides the one onto the value.
                currentToken = parser.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private FairPlayLicense parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            JsonNode node;
            String fieldName;
            // Rejects a root that is not a JSON object, such as an array, a scalar or null, before
            // a builder is created.
            JsonParsingUtils.throwIfNotObject(root, "FairPlayLicense");
            final FairPlayLicense.Builder builder = new FairPlayLicense.Builder();
            for (Iterator<String> it = root.fieldNames(); it.hasNext();) {
                fieldName = it.next();
                node = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "encodedLicenseResponse":
                            // An explicit null gives the same absent result as a missing key, so
                            // the two cannot be told apart after parsing.
                            builder.encodedLicenseResponse = (node.isNull())
                                    ? null
                                    : this.mbyteBufferLicenseResponseParser.parse(node);
                            break;
                        default:
                            // unknown properties are ignored
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Logs the field name through the proxy and keeps iterating. The builder field
                    // stays null, so the license comes out absent.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing FairPlayLicense so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }


        @Override
        @Nonnull
        public FairPlayLicense parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object pmiToken = proxy.beginTrace("FairPlayLicense:Parse");

            try {
                return parseInternal(parser);

            } finally {
                // Closing the trace in finally keeps begin and end calls paired even when a
                // contract or I/O exception leaves parseInternal.
                proxy.endTrace(pmiToken);
            }
        }

        @Override
        @Nonnull
        public FairPlayLicense parse(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The name ends in ":ParseTree", which separates tree parses from streaming parses,
            // whose trace ends in ":Parse".
            final Object pmiToken = proxy.beginTrace("FairPlayLicense:ParseTree");

            try {
                return parseInternal(root);

            } finally {
                proxy.endTrace(pmiToken);
            }
        }
    }
}
