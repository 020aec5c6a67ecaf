/*
 * Defines an exception type with no fields of its own, plus a parser that fills the shared
 * PRSException builder from JSON. Parser accepts either a streaming JsonParser or a finished
 * JsonNode tree. Both paths create a fresh Builder, copy the keys type, message, errorCode and
 * downstreamReason into it, and end with Builder.build(), which calls the private constructor.
 * Each public parse call runs inside a ServiceTypesProxy trace. A value that fails to parse is
 * reported and skipped, so the rest of the object is still read.
 */
package com.amazon.atvplaybackresource;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

@SuppressWarnings({"unused", "PMD.ImplicitFunctionalInterface"})
public class PRSResourceShedException extends com.amazon.atvplaybackresource.PRSException {

    // Private, so instances come only from Builder.build(); all state lives in the PRSException
    // part filled from the builder.
    private PRSResourceShedException(@Nonnull Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object another) {
        if (another == this) {
            return true;
        }
        // Subclass instances also pass this test; with no fields added here, equality rests
        // entirely on PRSException.equals.
        if (!(another instanceof PRSResourceShedException)) {
            return false;
        }
        final PRSResourceShedException other = (PRSResourceShedException)another;
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Guava hashes a one-element array, giving 31 + super.hashCode(); a parent hash of 10
        // yields 41, so objects that are equal still hash alike.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // Nothing is added to the helper, so this prints only PRSResourceShedException{} and none
        // of the inherited fields.
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    // Adds no setters; the parsers assign the inherited fields directly, and build() narrows the
    // return type.
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends com.amazon.atvplaybackresource.PRSException.Builder {

        @Override
        public PRSResourceShedException build() {
            return new PRSResourceShedException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PRSResourceShedException> {

        /**
         * Both parser fields refer to the same shared StringParser.INSTANCE.
         */
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mstringTargetParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser merrorMessageParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public PRSResourceShedException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes even when parseInternal throws.
            final Object trace = proxy.beginTrace("PRSResourceShedException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private PRSResourceShedException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must already have moved the parser onto the object's
            // START_OBJECT token, or this check fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken t = parser.nextToken(); JsonValidator.isInsideObject(t); t = parser.nextToken()) {
                if (t == JsonToken.FIELD_NAME) {
                    final String field = parser.getCurrentName();
                    // Steps onto the value so valueToken describes it; a JSON null sets the field
                    // to null without calling the string parser.
                    t = parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (field) {
                            case "type":
                                // Plain assignment means a key repeated in the stream keeps its
                                // last successfully parsed value.
                                builder.type = valueToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;
                            case "message":
                                builder.message = valueToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(parser);
                                break;
                            case "errorCode":
                                builder.errorCode = valueToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;
                            case "downstreamReason":
                                builder.downstreamReason = valueToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;

                            default:
                                // skipChildren jumps a nested object or array to its closing token
                                // and does nothing for a scalar, so the loop's next nextToken
                                // lands on the following key.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // After a failure, any nested value is skipped the same way, the error is
                        // reported, and the field keeps what the builder held before.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, field + " failed to parse when parsing PRSResourceShedException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Absent keys are left as the new Builder had them, so an object with no recognized
            // keys still produces an instance.
            return builder.build();
        }

        @Override
        @Nonnull
        public PRSResourceShedException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("PRSResourceShedException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private PRSResourceShedException parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "PRSResourceShedException");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldIt = node.fieldNames(); fieldIt.hasNext();) {
                final String field =  fieldIt.next();
                final JsonNode valueNode = node.get(field);
                try {
                    switch (field) {
                        case "type":
                            builder.type = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                            break;
                        case "message":
                            builder.message = valueNode.isNull() ? null : merrorMessageParser.parse(valueNode);
                            break;
                        case "errorCode":
                            builder.errorCode = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                            break;
                        case "downstreamReason":
                            builder.downstreamReason = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                            break;

                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The tree is already built, so no skipping is needed; the failure is reported
                    // and the loop moves on to the next key.
                    ServiceTypesProxy.getInstance().exception(e, field + " failed to parse when parsing PRSResourceShedException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }
    }
}
