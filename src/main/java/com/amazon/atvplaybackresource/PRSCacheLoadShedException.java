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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represents an exception generated during PRS cache load shedding
 */
public class PRSCacheLoadShedException extends PRSException {

    /**
     * All state lives in PRSException. This class adds no fields, so it differs from the base only
     * by its type.
     */
    private PRSCacheLoadShedException(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PRSCacheLoadShedException)) {
            return false;
        }
        final PRSCacheLoadShedException other = (PRSCacheLoadShedException) obj;

        // Beyond the type check above, equality rests entirely on the PRSException fields.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Wraps super.hashCode() alone, matching equals, which compares nothing of its own.
        return Objects.hashCode(
                super.hashCode());
    }

    @Override
    public String toString() {
        // Prints only the class name; none of the inherited fields appear.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /** Builder for instances of {@link PRSCacheLoadShedException}. */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PRSException.Builder {

        @Override
        public PRSCacheLoadShedException build() {
            return new PRSCacheLoadShedException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PRSCacheLoadShedException> {
        /** Sub-parsers for each property */
        private final SimpleParsers.StringParser mstringTargetParser;
        /**
         * message is read through its own parser field, though the constructor gives it the same
         * StringParser instance as the other fields.
         */
        private final SimpleParsers.StringParser merrorMessageParser;

        /**
         * Constructor taking only {@link ObjectMapper}
         * @param objectMapper The object mapper, must not be null
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            merrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Internal method to parse {@link JsonParser} representing a {@link PRSCacheLoadShedException}
         */
        @Nonnull
        private PRSCacheLoadShedException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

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
                    // Steps onto the value so the VALUE_NULL check and the string parser see its
                    // first token.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();

                    // a field that fails to parse is reported and skipped
                    try {
                        // All four fields are inherited from PRSException.Builder; this parser
                        // fills them itself. A repeated key is assigned each time, so the last
                        // occurrence that parses wins.
                        switch (fieldName) {
                            case "downstreamReason":
                                builder.downstreamReason = (fieldToken == JsonToken.VALUE_NULL) ? null :
                                        mstringTargetParser.parse(parser);
                                break;

                            case "errorCode":
                                builder.errorCode = (fieldToken == JsonToken.VALUE_NULL) ? null :
                                        mstringTargetParser.parse(parser);
                                break;

                            case "type":
                                builder.type = (fieldToken == JsonToken.VALUE_NULL) ? null :
                                        mstringTargetParser.parse(parser);
                                break;

                            // A JSON null message leaves the field null, which the base class
                            // receives as given.
                            case "message":
                                builder.message = (fieldToken == JsonToken.VALUE_NULL) ? null :
                                        merrorMessageParser.parse(parser);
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
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PRSCacheLoadShedException " +
                                "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Moves from the end of the value just handled to the next field name or the
                // closing END_OBJECT.
                token = parser.nextToken();
            }

            // Fields that failed with JsonContractException stay null, so an instance is still
            // built. IOException and JsonParseException propagate and abort the parse.
            return builder.build();
        }

        /**
         * Internal method to parse {@link JsonNode} representing a {@link PRSCacheLoadShedException}
         */
        @Nonnull
        private PRSCacheLoadShedException parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {

            // fieldNames() on a non-object node is empty, so without this check a scalar or array
            // would yield an instance with every field unset.
            JsonParsingUtils.throwIfNotObject(node, "PRSCacheLoadShedException");

            final Builder builder = new Builder();

            // each known field is parsed by its sub-parser and set onto the builder (or null if JSON null)

            // Iterate over all fields of the node
            final Iterator<String> fieldNameItr = node.fieldNames();
            while (fieldNameItr.hasNext()) {
                // get the name
                final String fieldName = fieldNameItr.next();
                // Cannot be null, because the name comes from this node's own field iterator.
                final JsonNode childNode = node.get(fieldName);

                // ensure we continue parsing other features if one field has unexpected data exception
                try {
                    switch (fieldName) {
                        case "downstreamReason":
                            builder.downstreamReason = (childNode.isNull()) ? null :
                                    mstringTargetParser.parse(childNode);
                            break;

                        case "errorCode":
                            builder.errorCode = (childNode.isNull()) ? null :
                                    mstringTargetParser.parse(childNode);
                            break;

                        case "type":
                            builder.type = (childNode.isNull()) ? null :
                                    mstringTargetParser.parse(childNode);
                            break;

                        case "message":
                            builder.message = (childNode.isNull()) ? null :
                                    merrorMessageParser.parse(childNode);
                            break;

                        default:
                            // Unknown fields in a tree need no skipping and are ignored.
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // Emit a json exception if a feature failed to parse so we aren't silent when we encounter exceptions
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PRSCacheLoadShedException " +
                            "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public PRSCacheLoadShedException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Trace our progress - first get ServiceTypesProxy instance then trace to "PRSCacheLoadShedException:Parse"
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace is in finally so the trace is closed even when parsing throws.
            final Object trace = proxy.beginTrace("PRSCacheLoadShedException:Parse");
            try {
                // parse the PRSCacheLoadShedException (which throws an exception if we can't parse)
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public PRSCacheLoadShedException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Trace our progress - first get ServiceTypesProxy instance then trace to "PRSCacheLoadShedException:ParseTree"
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The tree path traces under its own name, separate from the streaming path.
            final Object trace = proxy.beginTrace("PRSCacheLoadShedException:ParseTree");
            try {
                // Parse the PRSCacheLoadShedException (which throws an exception if we can't parse)
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
