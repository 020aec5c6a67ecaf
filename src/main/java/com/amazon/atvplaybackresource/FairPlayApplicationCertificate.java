/*
 * Holds an optional binary certificate and builds it from JSON by two routes: a streaming parser
 * and a tree parser. Both routes fill a mutable Builder and then call build to turn it into an
 * immutable value. The public parse methods wrap the private parseInternal methods in a trace that
 * is closed even when parsing fails. An explicit JSON null and a missing
 * "encodedApplicationCertificate" both end as an absent Optional. Unknown fields are ignored, and
 * a value that breaks the contract is reported and dropped while the rest of the object is still
 * read.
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
 * FairPlayApplicationCertificate is an object that contains a FairPlay Application Certificate.
 * </p>
 * */
public class FairPlayApplicationCertificate {
    /**
     * FairPlay Application cert
     * */
    @Nonnull
    public final Optional<ByteBuffer> encodedApplicationCertificate ;

    /**
     * Only the Builder can call this constructor. A null field becomes Optional.absent(), and a
     * non-null buffer is wrapped by reference rather than copied, so later changes to that buffer
     * show through this object.
     */
    private FairPlayApplicationCertificate(@Nonnull final Builder builder) {
        this.encodedApplicationCertificate = Optional.fromNullable(builder.encodedApplicationCertificate);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } 
        if (!(obj instanceof FairPlayApplicationCertificate)) {
            return false; 
        }
        final FairPlayApplicationCertificate other = (FairPlayApplicationCertificate) obj;
        // Objects.equal is null-safe, and Optional equality compares the wrapped buffers.
        // ByteBuffer equality looks only at the bytes between position and limit, so two
        // certificates are equal when their remaining bytes match, even if their capacities
        // differ.
        return Objects.equal(this.encodedApplicationCertificate, other.encodedApplicationCertificate);
    }

    @Override
    public int hashCode() {
        // Hashes the one field that equals compares, which keeps the two methods consistent.
        // Because a ByteBuffer's hash depends on its remaining content, moving the buffer's
        // position changes this hash.
        return Objects.hashCode(encodedApplicationCertificate);
    }

    @Nonnull
    @Override
    public String toString() {
        // ByteBuffer.toString prints position, limit and capacity, so this output shows the
        // buffer's size and not its bytes.
        return MoreObjects.toStringHelper(this)
                .add("encodedApplicationCertificate", encodedApplicationCertificate)
                .toString();
    }

    /**
     * Builder for {@code FairPlayApplicationCertificate}
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        public ByteBuffer encodedApplicationCertificate;

        /**
         * @return A new instance of {@code FairPlayApplicationCertificate} built from the current state of this builder
         * */
        @Nonnull
        public FairPlayApplicationCertificate build() {
            return new FairPlayApplicationCertificate(this);
        }
    }

    /**
     * Jackson parser producing a {@link FairPlayApplicationCertificate}
     * */
    public static class Parser extends JacksonJsonParserBase<FairPlayApplicationCertificate> {
        private final SimpleParsers.BlobParser mbyteBufferApplicationCertificateParser = SimpleParsers.BlobParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streaming route. The caller must already have moved the parser onto the object's
         * START_OBJECT token, and on return the parser sits on the first token the validator
         * treats as outside the object.
         */
        @Nonnull
        private FairPlayApplicationCertificate parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final FairPlayApplicationCertificate.Builder builder = new FairPlayApplicationCertificate.Builder();
            // Throws before any field is read if the current token is not START_OBJECT, for
            // example when the caller has not yet advanced the parser to its first token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();
            // Each pass handles one token and only FIELD_NAME tokens start work. The single
            // nextToken at the bottom means every branch must leave the parser on the last token
            // of the value it consumed.
            while (JsonValidator.isInsideObject(currentToken)) {
                // Start of a field
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the name onto the value, so that the null test and the blob
                    // parser both see the value token.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "encodedApplicationCertificate":
                                // Example: {"encodedApplicationCertificate": null} stores null,
                                // which build turns into an absent Optional, the same result as
                                // leaving the field out. If the key appears twice, the later value
                                // overwrites the earlier one.
                                builder.encodedApplicationCertificate = (valueToken == JsonToken.VALUE_NULL)
                                        ? null
                                        : this.mbyteBufferApplicationCertificateParser.parse(parser);
                                break;
                            default:
                                // For an object or array value this jumps to the matching closing
                                // token. For a scalar it does nothing, and the nextToken below
                                // steps past it.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Skips the rest of a container value if the parser is still on its start
                        // token, so the loop can resume at the next field. The builder field keeps
                        // its earlier value, or null if it was never set.
                        parser.skipChildren();
                        // Only JsonContractException is caught, so IOException and
                        // JsonParseException still end the whole parse.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing FairPlayApplicationCertificate so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                currentToken = parser.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private FairPlayApplicationCertificate parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            JsonNode node;
            String fieldName;
            JsonParsingUtils.throwIfNotObject(root, "FairPlayApplicationCertificate");
            final FairPlayApplicationCertificate.Builder builder = new FairPlayApplicationCertificate.Builder();
            for (Iterator<String> it = root.fieldNames(); it.hasNext();) {
                fieldName = it.next();
                // The name comes from the node's own iterator, so this lookup never returns null;
                // a JSON null arrives as a node whose isNull() is true.
                node = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "encodedApplicationCertificate":
                            builder.encodedApplicationCertificate = (node.isNull())
                                    ? null
                                    : this.mbyteBufferApplicationCertificateParser.parse(node);
                            break;
                        default:
                            // unknown properties are ignored
                            break;
                    }
                } catch (final JsonContractException e) {
                    // No skipChildren call is needed here, because each field is a separate node
                    // and there is no parser position to repair.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing FairPlayApplicationCertificate so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }


        @Override
        @Nonnull
        public FairPlayApplicationCertificate parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object pmiToken = proxy.beginTrace("FairPlayApplicationCertificate:Parse");

            try {
                return parseInternal(parser);

            } finally {
                // Runs in finally, so the trace opened above is closed on a normal return and on
                // any exception from parseInternal.
                proxy.endTrace(pmiToken);
            }
        }

        @Override
        @Nonnull
        public FairPlayApplicationCertificate parse(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object pmiToken = proxy.beginTrace("FairPlayApplicationCertificate:ParseTree");

            try {
                return parseInternal(root);

            } finally {
                proxy.endTrace(pmiToken);
            }
        }
    }
}
