/*
 * Holds the message of a failure reported by a dependency, as a plain value object rather than a
 * Throwable. It is parsed from JSON either by streaming a JsonParser or by walking a JsonNode
 * tree. Both paths set the builder's message and build an immutable value in which a null message
 * becomes Optional.absent. A message that fails to parse is logged and left absent, and each parse
 * call runs inside a trace that always ends.
 */
package com.amazon.av.clientdownloadservice;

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
import javax.annotation.concurrent.NotThreadSafe;

/** Exceptions thrown by the clients dependent service */
public class DependencyFailureException {

    public final Optional<String> message;

    private DependencyFailureException(final Builder builder) {
        // Absent when the JSON had no message key, had "message": null, or failed to parse it.
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) return true;
        if (!(other instanceof DependencyFailureException)) return false;
        DependencyFailureException otherVal = (DependencyFailureException) other;
        // Equality and hashing depend only on the message, so two failures with the same text, or
        // both without one, are equal.
        return Objects.equal(message, otherVal.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("message", message)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    @SuppressWarnings("unchecked")
    public static class Builder {
        public String message;

        public DependencyFailureException build() {
            return new DependencyFailureException(this);
        }
    }

    /** A parser for JSON formatted DependencyFailureException. */
    public static class Parser extends JacksonJsonParserBase<DependencyFailureException> {

        private final SimpleParsers.StringParser mstringTypeParser;

        {
            mstringTypeParser = SimpleParsers.StringParser.INSTANCE;
        }

        public Parser(@Nonnull final ObjectMapper jsonParser) {
             super(jsonParser);
        }


        @Nonnull
        private DependencyFailureException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The stream must already be on the object's opening token, because this check does
            // not advance the parser.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Runs field by field until the token stream leaves the object. Tokens other than
            // field names are passed over by the if below.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (JsonToken.FIELD_NAME == token) {
                    final String field = jp.getCurrentName();
                    // Moves onto the value so that the null check and the string parser read the
                    // value and not the key.
                    jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (field) {
                            case "message":
                                // For {"message":null,"code":5}, message stays null and becomes
                                // absent, and code reaches the default branch.
                                builder.message = value == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(jp);
                                break;
                            default:
                                // skipChildren moves past an unknown object or array value, so the
                                // loop next sees the following key. For a scalar it does nothing.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Skips the rest of a failed structured value to keep the token position
                        // in step, then logs and goes on. The message keeps its earlier value,
                        // normally null.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance()
                                .exception(e, field + " failed to parse when parsing DependencyFailureException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        @Nonnull
        private DependencyFailureException parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The tree path checks the node type first, because fieldNames only makes sense on an
            // object node.
            JsonParsingUtils.throwIfNotObject(node, "DependencyFailureException");

            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = node.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String field = fieldNamesIterator.next();
                // If a key repeats, the tree holds a single value for it, so only one message is
                // read here.
                final JsonNode value = node.get(field);
                try {
                    switch (field) { 
                        case "message":
                                builder.message = value.isNull() ? null : mstringTypeParser.parse(value);
                                break;
                        // Unknown keys are ignored with nothing to skip, since the tree is already
                        // fully read.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance()
                        .exception(e, field + " failed to parse when parsing DependencyFailureException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /** parse method from JsonParser */
        @Nonnull
        @Override
        public DependencyFailureException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // The finally block ends the trace even when the parse throws, so a begun trace always
            // has a matching end.
            Object trace = instance.beginTrace("DependencyFailureException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                instance.endTrace(trace);
            }
        }

        /** parse method from JsonNode */
        @Nonnull
        @Override
        public DependencyFailureException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            Object trace = instance.beginTrace("DependencyFailureException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                instance.endTrace(trace);
            }
        }
    }

}
