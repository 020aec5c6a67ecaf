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
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Legacy Metadata
 */
public class LegacyMetadata {

    /**
     * Optional Text Title: String representation of the legacy metadata
     */
    public final Optional<String> textTitle;

    /**
     * textTitle is absent when the JSON lacked it, held null, or failed to parse.
     */
    private LegacyMetadata(@Nonnull final Builder builder) {
        this.textTitle = Optional.fromNullable(builder.textTitle);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LegacyMetadata)) {
            return false;
        }
        final LegacyMetadata other = (LegacyMetadata) obj;

        // Compares the Optionals, so two instances whose titles are both absent are equal.
        return Objects.equal(textTitle, other.textTitle);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal instances hash alike.
        return Objects.hashCode(
                textTitle);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("textTitle", textTitle)
                .toString();
    }

    /** Builder for instances of {@link LegacyMetadata}. */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Public and mutable; build() copies the current value, so later changes do not reach an
         * instance already built.
         */
        public String textTitle;

        public LegacyMetadata build() {
            return new LegacyMetadata(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<LegacyMetadata> {
        /** Sub-parsers for each property */
        private final SimpleParsers.StringParser mstringTargetParser;

        /**
         * Constructor taking only {@link ObjectMapper}
         * @param objectMapper The object mapper, must not be null
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The shared StringParser instance is used rather than a new parser per Parser.
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Internal method to parse {@link JsonParser} representing a {@link LegacyMetadata}
         */
        @Nonnull
        private LegacyMetadata parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // current token should be START_OBJECT (otherwise we are in trouble)
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            //process object until we encounter END_OBJECT or end-of-input
            JsonToken token = parser.nextToken();
            // Tokens other than FIELD_NAME at this level are passed over by the nextToken() at the
            // end of the loop.
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value so the null check and the string parser both see its
                    // first token.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();

                    // a field that fails to parse is reported and skipped
                    try {
                        // A repeated textTitle key is assigned each time and the last good value
                        // wins. A failing occurrence keeps the earlier one.
                        switch (fieldName) {
                            case "textTitle":
                                builder.textTitle = (fieldToken == JsonToken.VALUE_NULL) ? null :
                                        mstringTargetParser.parse(parser);
                                break;

                            default:
                                // This field is unknown, skip it (if we have START_OBJECT/START_ARRAY representing something, then skip to it's matching end)
                                // the current token should point at the START of the unknown value (if any), AFTER this we'll
                                // have advanced current token to point at the END of the skipped value (if any)
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch (final JsonContractException jce) {
                        parser.skipChildren();
                        // Trigger signal for field not being parsed properly
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing LegacyMetadata " +
                                "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Moves from the end of the value just handled to the next field name or the
                // closing END_OBJECT.
                token = parser.nextToken();
            }

            // A title that failed to parse is reported above and left null, so the result still
            // builds.
            return builder.build();
        }

        /**
         * Internal method to parse {@link JsonNode} representing a {@link LegacyMetadata}
         */
        @Nonnull
        private LegacyMetadata parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {

            // fieldNames() on a non-object node is empty, so without this check a scalar or array
            // would silently yield an instance with no title.
            JsonParsingUtils.throwIfNotObject(node, "LegacyMetadata");

            final Builder builder = new Builder();

            // each known field is parsed by its sub-parser and set onto the builder (or null if JSON null)

            // Iterate over all fields of the node
            final Iterator<String> fieldNameItr = node.fieldNames();
            while (fieldNameItr.hasNext()) {
                // get the name
                final String fieldName = fieldNameItr.next();
                // Cannot be null, because the name comes from this node's own iterator.
                final JsonNode childNode = node.get(fieldName);

                // ensure we continue parsing other features if one field has unexpected data exception
                try {
                    switch (fieldName) {
                        case "textTitle":
                            builder.textTitle = (childNode.isNull()) ? null :
                                    mstringTargetParser.parse(childNode);
                            break;

                        default:
                            // Unknown fields in a tree need no skipping and are ignored.
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // Emit a json exception if a feature failed to parse so we aren't silent when we encounter exceptions
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing LegacyMetadata " +
                            "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public LegacyMetadata parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Trace our progress - first get ServiceTypesProxy instance then trace to "LegacyMetadata:Parse"
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace sits in finally so the trace closes even when parsing throws.
            final Object trace = proxy.beginTrace("LegacyMetadata:Parse");
            try {
                // parse the LegacyMetadata (which throws an exception if we can't parse)
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public LegacyMetadata parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Trace our progress - first get ServiceTypesProxy instance then trace to "LegacyMetadata:ParseTree"
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("LegacyMetadata:ParseTree");
            try {
                // Parse the LegacyMetadata (which throws an exception if we can't parse)
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
