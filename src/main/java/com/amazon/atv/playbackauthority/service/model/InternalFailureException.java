/*
 * Defines a concrete service exception with no fields of its own: it reuses ServiceException's
 * builder and state, and message is the only value read from JSON. The nested Parser fills a
 * Builder from either a streaming JsonParser or a JsonNode tree. It skips every other key, logs
 * per-field failures and builds the exception without requiring any field. equals and hashCode
 * defer to the superclass.
 */
package com.amazon.atv.playbackauthority.service.model;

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
import javax.annotation.concurrent.NotThreadSafe;

public class InternalFailureException extends ServiceException {

    /**
     * Private, so instances come only from Builder.build().
     */
    private InternalFailureException(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        // equals on this class returns false for any object that is not an
        // InternalFailureException, even one that ServiceException.equals would accept.
        if (!(o instanceof InternalFailureException)) {
            return false;
        }

        final InternalFailureException other = (InternalFailureException)o;

        if (!super.equals(o)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // With one argument, Objects.hashCode hashes a one-element array, giving 31 +
        // super.hashCode(); a superclass hash of 5 yields 36. Equal instances share equal super
        // hashes, so this stays consistent with equals.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // Adds no fields, so the output is just the simple class name with empty braces,
        // InternalFailureException{}.
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * Inherits every field, including message, from ServiceException.Builder and only overrides
     * build() to return this subtype.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends ServiceException.Builder {

        @Override
        public InternalFailureException build() {
            return new InternalFailureException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<InternalFailureException> {

        private final SimpleParsers.StringParser mexceptionMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private InternalFailureException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final InternalFailureException.Builder builder = new InternalFailureException.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken t = jp.nextToken();
            while (JsonValidator.isInsideObject(t)) {
                if (t == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch(fieldName) {

                            case "message":
                                // A JSON null sets message to null without calling the string
                                // parser.
                                builder.message = (valueToken == JsonToken.VALUE_NULL) ? null : mexceptionMessageParser.parse(jp);
                                break;

                            default:
                                // Skips a nested object or array under an unknown key, so the next
                                // nextToken reaches the following key.
                                jp.skipChildren();
                        }
                    }
                    catch (final JsonContractException e) {
                        // Keeps the stream aligned after a failed message value, then logs and
                        // continues.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing InternalFailureException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                t = jp.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private InternalFailureException parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jn, "InternalFailureException");

            final InternalFailureException.Builder builder = new InternalFailureException.Builder();

            final Iterator<String> fieldNameIterator = jn.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode valueNode = jn.get(fieldName);
                try {
                    switch(fieldName) {

                        case "message":
                            builder.message = (valueNode.isNull()) ? null : mexceptionMessageParser.parse(valueNode);
                            break;


                        default:
                            break;
                            }
                }
                catch (final JsonContractException e) {
                    // A failed message leaves the builder's value unchanged and the remaining
                    // names are still read.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing InternalFailureException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public InternalFailureException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Traces the streaming parse; the finally block ends the trace even when parseInternal
            // throws.
            final Object traceId = proxy.beginTrace("InternalFailureException:Parse");
            try {
                return parseInternal(jp);
            } finally { 
                proxy.endTrace(traceId);
            }
        }

        @Nonnull
        @Override
        public InternalFailureException parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same tracing for tree input, under a name ending in ParseTree.
            final Object traceId = proxy.beginTrace("InternalFailureException:ParseTree");
            try {
                return parseInternal(jn);
            } finally { 
                proxy.endTrace(traceId);
            }
        }
    }
}
