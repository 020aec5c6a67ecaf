/*
 * Carries an optional error message and reads it from a JSON object, either from a streaming
 * JsonParser or from a JsonNode tree. Both paths collect the "message" string into a mutable
 * Builder through the shared string parser and then call build(), which turns a missing or null
 * message into an absent Optional. A message value that raises a contract exception is reported
 * through ServiceTypesProxy and dropped while parsing continues, and every other key is ignored.
 * The public parse methods open a trace span around the private worker and close it in a finally
 * block.
 */
package com.amazon.atv.parentalcontrols;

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
 * A plain value holder with no superclass of its own; the single message field is final and never
 * null, with absence held as Optional.absent().
 */
public class DependencyException {
    @Nonnull
    public final Optional<String> message;

    /**
     * Mutable staging object filled by the parsers; each build() call produces a new instance from
     * whatever message is set at that moment.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        @Nullable
        public String message;

        public DependencyException build() {
            return new DependencyException(this);
        }
    }

    /**
     * Optional.fromNullable keeps the field non-null by mapping a null message to
     * Optional.absent().
     */
    private DependencyException(@Nonnull final Builder builder) {
        this.message = Optional.fromNullable(builder.message);
    }

    /**
     * Equality and hashCode both rest only on message, so two instances with the same text, or
     * both absent, are equal and hash alike; instanceof lets subclass instances compare equal too.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DependencyException)) {
            return false;
        }
        final DependencyException o = (DependencyException)obj;
        return Objects.equal(this.message, o.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.message);
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("message", this.message);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<DependencyException> {
        /**
         * Uses the shared StringParser singleton, so the mapper passed to the constructor only
         * reaches the base class.
         */
        private final SimpleParsers.StringParser merrorMessageParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.merrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private DependencyException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The stream must already be on this object's START_OBJECT token; any other position
            // is rejected before any key is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    token = parser.nextToken(); // go to the value
                    // The value token decides whether the string parser runs; {"message": null}
                    // leaves the field unset and yields an absent Optional.
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "message":
                                // For {"message":"timeout","code":5} this sets message to
                                // "timeout" and the default branch skips "code"; a repeated
                                // "message" key overwrites the earlier value.
                                builder.message = (valueToken == JsonToken.VALUE_NULL) ? null : merrorMessageParser.parse(parser);
                                break;
                            default:
                                // skipChildren jumps past an unknown object or array value and is
                                // a no-op for scalars, keeping the stream aligned on the next
                                // field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jce) {
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = parser.nextToken();
            }

            final DependencyException result = builder.build();
            return result;
        }

        @Nonnull
        private DependencyException parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // The tree path only requires an object node; no token position applies.
            JsonParsingUtils.throwIfNotObject(jsonNode, /*targetType*/"DependencyException");
            final Builder builder = new Builder();
            final Iterator<String> fieldIterator = jsonNode.fieldNames();
            while (fieldIterator.hasNext()) {
                String fieldName = fieldIterator.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = fieldNode.isNull() ? null : merrorMessageParser.parse(fieldNode);
                            break;
                        // Unknown keys are ignored; nothing needs skipping because the tree is
                        // fully in memory.
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            final DependencyException result = builder.build();
            return result;
        }

        @Override
        @Nonnull
        public DependencyException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The finally block guarantees endTrace runs even when parseInternal throws.
            final Object traceToken = serviceTypesProxy.beginTrace("DependencyException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public DependencyException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // A separate trace name marks tree-based parses apart from streaming ones.
            final Object traceToken = serviceTypesProxy.beginTrace("DependencyException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
