/*
 * Defines a TTSException subtype carrying an optional message, and parses it from a streaming
 * JsonParser or a JsonNode tree. Both parse paths read only the "message" field into the inherited
 * builder slot and call build, which hands the builder to the TTSException constructor. Equality
 * and hashing are delegated to TTSException after a type check, so the subtype adds no state of
 * its own. A message that fails with JsonContractException is reported via ServiceTypesProxy and
 * left unset while parsing continues.
 */
package com.amazon.atvtransitiontimecodeservice;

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

public class TTSDependencyException extends TTSException {

    /**
     * All state is set by the TTSException constructor from the builder.
     */
    private TTSDependencyException(TTSDependencyException.Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof TTSDependencyException)) {
            return false;
        }

        TTSDependencyException other = (TTSDependencyException) obj;
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Wraps the parent hash in a one-element Guava hash, so a parent hash h becomes 31 + h;
        // for example 5 becomes 36, with int overflow wrapping as usual.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // With no fields added, the helper yields only the simple class name and empty braces,
        // TTSDependencyException{}.
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<TTSDependencyException> {
        /**
         * The single string parser for "message", shared across all parse calls.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE; 

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private TTSDependencyException parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // Parsing must start on START_OBJECT; any other current token is rejected.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken nextToken = parser.nextToken();
            while (JsonValidator.isInsideObject(nextToken)) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    // Steps from the field name onto its value before dispatching on the name.
                    nextToken = parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "message":
                                // Assigns the message field inherited from TTSException.Builder,
                                // and a JSON null leaves it null. Example: {"message": "timeout",
                                // "code": 7} sets the message and skips "code".
                                builder.message = currentToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(parser);
                                break;
                            default:
                                // Skips an unknown object or array so the next nextToken reaches
                                // the following field.
                                parser.skipChildren();
                                // Unknown element, forward compatible
                        }
                    } catch (final JsonContractException ex) {
                        // Here the failure is reported before skipChildren runs; the message stays
                        // at its earlier value.
                        ServiceTypesProxy.getInstance().exception(ex, currentName + " failed to parse when parsing TTSDependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                        parser.skipChildren();
                    }
                }
                nextToken = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private TTSDependencyException parseInternal(@Nonnull final JsonNode elementRoot)
                throws IOException, JsonContractException {

            // Rejects a non-object root before any field is read.
            JsonParsingUtils.throwIfNotObject(elementRoot, "TTSDependencyException");

            final Builder builder = new Builder();

            // Iterates the parsed tree's names, so unknown names are ignored without skipping.
            for (Iterator<String> elements = elementRoot.fieldNames(); elements.hasNext();) {
                final String currentName = elements.next();
                final JsonNode currentElement = elementRoot.get(currentName);
                try {
                    switch (currentName) {
                        case "message":
                            builder.message = currentElement.isNull() ? null : merrorMessageParser.parse(currentElement);
                            break;
                        default:
                            // Unknown element, forward compatible
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, currentName + " failed to parse when parsing TTSDependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public TTSDependencyException parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The span is ended in finally even if parsing throws.
            final Object span = serviceTypesProxy.beginTrace("TTSDependencyException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(span);
            }
        }
        @Nonnull
        @Override
        public TTSDependencyException parse(@Nonnull final JsonNode elementRoot)
                throws IOException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object span = serviceTypesProxy.beginTrace("TTSDependencyException:ParseTree");
            try {
                return parseInternal(elementRoot);
            } finally {
                serviceTypesProxy.endTrace(span);
            }
        }
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends TTSException.Builder {

        /**
         * Covariant override so callers of build get the subtype, whose private constructor
         * accepts only this Builder.
         */
        @Override
        public TTSDependencyException build() {
            return new TTSDependencyException(this);
        }
    }
}
