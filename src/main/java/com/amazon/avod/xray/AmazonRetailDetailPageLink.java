/*
 * Models a link made of a url and an exit-warning flag, and parses it from JSON either by
 * streaming tokens or from an already parsed tree. Both parse paths fill a mutable Builder field
 * by field, and they log and skip values that break the field contract. They then require url
 * before build() creates the immutable link. Each public parse call is wrapped in a begin/end
 * trace pair from ServiceTypesProxy.
 */
package com.amazon.avod.xray;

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

public class AmazonRetailDetailPageLink {
    /** The url to redirect to */
    public final String url;
    /** Redirect with warning */
    public final boolean shouldShowExitWarning;

    /**
     * This is reached only through Builder.build(). A null url fails here with
     * NullPointerException, while the flag needs no check because a primitive defaults to false.
     */
    private AmazonRetailDetailPageLink(@Nonnull final AmazonRetailDetailPageLink.Builder builder) {
        this.url = Preconditions.checkNotNull(builder.url, "Unexpected null field: url");
        this.shouldShowExitWarning = builder.shouldShowExitWarning;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) { return true; }
        if (!(o instanceof AmazonRetailDetailPageLink)) { return false; }

        final AmazonRetailDetailPageLink rhs = (AmazonRetailDetailPageLink) o;
        // Both fields take part, matching hashCode below, so equal links hash alike. The boolean
        // is boxed for Objects.equal.
        return Objects.equal(this.url, rhs.url)
                && Objects.equal(this.shouldShowExitWarning, rhs.shouldShowExitWarning);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.url, this.shouldShowExitWarning);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("url", this.url)
            .add("shouldShowExitWarning", this.shouldShowExitWarning)
            .toString();
    }

    /**
     * Mutable, unsynchronized staging object filled by the parsers. shouldShowExitWarning starts
     * false and stays false when the field is absent or rejected.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String url;
        public boolean shouldShowExitWarning;

        public AmazonRetailDetailPageLink build() {
            return new AmazonRetailDetailPageLink(this);
        }
    }

    /**
     * Initializes all internal parsers once and reuses them upon each parse action.
     */
    public static class Parser extends JacksonJsonParserBase<AmazonRetailDetailPageLink> {
        /**
         * One shared string parser instance is reused across every parse call.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Expects the parser to be positioned on the object's START_OBJECT token already. It then
         * reads field name and value pairs while JsonValidator reports the token is still inside
         * the object, so a repeated field overwrites the earlier value.
         */
        @Nonnull
        private AmazonRetailDetailPageLink parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final AmazonRetailDetailPageLink.Builder builder = new AmazonRetailDetailPageLink.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken token = parser.nextToken();
                    JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value, so the switch below reads the
                    // value token rather than the name.
                    parser.nextToken();
                    final JsonToken innerToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "url":
                                builder.url = innerToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "shouldShowExitWarning":
                                if (innerToken == JsonToken.VALUE_NULL) {
                                    // This throw is caught just below, so a null flag is logged
                                    // and the field is left false instead of failing the whole
                                    // link.
                                    throw new JsonContractException("primitive field shouldShowExitWarning can't be null");
                                }
                                builder.shouldShowExitWarning = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            default:
                                // Unknown fields are skipped whole. skipChildren jumps past a
                                // nested object or array and does nothing on a scalar, so the loop
                                // resumes at the next field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Skips what remains of a failed value so parsing continues with the next
                        // field. The error is reported, not rethrown.
                        parser.skipChildren();
                        ServiceTypesProxy
                            .getInstance()
                            .exception(
                                e,
                                fieldName
                                    + " failed to parse when parsing AmazonRetailDetailPageLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // url is the only required field. It is checked here, after every field has been read,
            // so a missing key and an explicit null are caught alike.
            JsonParsingUtils
                .checkNotNull(builder.url, this, "url");

            return builder.build();
        }

        @Nonnull
        private AmazonRetailDetailPageLink parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // The tree must be a JSON object before its fields are walked.
            JsonParsingUtils.throwIfNotObject(node, "AmazonRetailDetailPageLink");
            final AmazonRetailDetailPageLink.Builder builder = new AmazonRetailDetailPageLink.Builder();
            // Unlike the streaming path, there is no default branch, because unknown fields in an
            // already built tree need no skipping.
            for (final Iterator<String> fieldNamesIter = node.fieldNames(); fieldNamesIter.hasNext(); ) {
                final String fieldName = fieldNamesIter.next();
                final JsonNode innerNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "url":
                            builder.url = innerNode.isNull() ? null : mStringParser.parse(innerNode);
                            break;
                        case "shouldShowExitWarning":
                            if (innerNode.isNull()) {
                                // As in the streaming path, this throw is caught below, logged,
                                // and leaves the flag false.
                                throw new JsonContractException("primitive field shouldShowExitWarning can't be null");
                            }
                            builder.shouldShowExitWarning = SimpleParsers.parsePrimitiveBoolean(innerNode);
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy
                        .getInstance()
                        .exception(
                            e,
                            fieldName
                                + " failed to parse when parsing AmazonRetailDetailPageLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils
                .checkNotNull(builder.url, this, "url");

            return builder.build();
        }

        @Override
        @Nonnull
        public AmazonRetailDetailPageLink parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally, so it ends even when parsing throws. The tree path
            // uses its own trace name.
            final Object t2jTrace = serviceTypesProxy.beginTrace("AmazonRetailDetailPageLink:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(t2jTrace);
            }
        }

        @Override
        @Nonnull
        public AmazonRetailDetailPageLink parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object t2jTrace = serviceTypesProxy.beginTrace("AmazonRetailDetailPageLink:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(t2jTrace);
            }
        }
    }
}
