/*
 * Defines the exception raised for an invalid request and reads it from JSON, as a Jackson token
 * stream or as a parsed JsonNode tree. Its only state is a message, set on the builder's message
 * field inherited from ServiceException.Builder; build() hands the builder to the superclass
 * constructor. Both Parser.parse overloads open a ServiceTypesProxy trace, delegate to a matching
 * parseInternal, and close the trace in a finally block. Unknown keys are ignored, and a field
 * that breaks its value contract is reported and left unset while parsing goes on.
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

/**
 * Adds no fields of its own; the private constructor means instances come only from
 * Builder.build().
 */
public class InvalidRequestException extends ServiceException {

    private InvalidRequestException(@Nonnull final InvalidRequestException.Builder builder) {
        super(builder);
    }


    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof InvalidRequestException)) {
            return false;
        } else {
            final InvalidRequestException that = (InvalidRequestException) o;
            return super.equals(that);
        }
    }

    @Override
    public int hashCode() {
        // Guava hashes the one-element array, giving 31 + super.hashCode(); for example, a
        // superclass hash of 7 yields 38, so equal objects still agree.
        return Objects.hashCode(
            super.hashCode()
        );
    }

    @Override
    public String toString() {
        // With no add() calls this renders only the simple class name and empty braces, e.g.
        // "InvalidRequestException{}".
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * Builder class for {@link InvalidRequestException}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends com.amazon.atv.playbackauthority.service.model.ServiceException.Builder {

        /**
         * Constructs a new instance of the ModelClass ({@link InvalidRequestException})
         * class using this builder.
         * @return ModelClass ({@link InvalidRequestException})
         */
        public InvalidRequestException build() {
            return new InvalidRequestException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<InvalidRequestException> {

        /**
         * A shared stateless singleton, so one parser may be reused across calls.
         */
        private final SimpleParsers.StringParser messageParser = SimpleParsers.StringParser.INSTANCE;


        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private InvalidRequestException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final InvalidRequestException.Builder builder = new InvalidRequestException.Builder();

            // Precondition: the caller must leave jp positioned on the object's opening brace, not
            // before it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken jsonToken = jp.nextToken();
            while (JsonValidator.isInsideObject(jsonToken)) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves off the field name so that fieldValueToken and the value parsers see
                    // the value itself.
                    jp.nextToken();
                    final JsonToken fieldValueToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "message": {
                            // An explicit JSON null clears the message instead of being parsed; if
                            // "message" repeats, the last occurrence wins.
                            builder.message = (fieldValueToken == JsonToken.VALUE_NULL) ? null : messageParser.parse(jp);
                            break;
                        }
                        default: {
                            // For an object or array value this jumps to its closing token; for a
                            // scalar it does nothing, and the loop's nextToken steps past it.
                            jp.skipChildren();
                            break;
                        }
                        }
                    }
                    catch (JsonContractException e) {
                        // If the failed value began a container, its remaining tokens are skipped
                        // so that the loop resumes at the next key.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing InvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Advances to the next field name, or to the token that ends the loop.
                jsonToken = jp.nextToken();
            }

            // nullable fields, no need to check

            return builder.build();
        }

        @Nonnull
        private InvalidRequestException parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // Tree input needs no token skipping, because each field is looked up by name from an
            // already built node.
            JsonParsingUtils.throwIfNotObject(json, "InvalidRequestException");
            final InvalidRequestException.Builder builder = new InvalidRequestException.Builder();
            final Iterator<String> fieldNames = json.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode field = json.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message": {
                            builder.message = (field.isNull()) ? null : messageParser.parse(field);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                catch (JsonContractException e) {
                // The failure is reported only; message stays as it was, and the other keys are
                // still read.
                ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing InvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public InvalidRequestException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally, so it ends even when parsing throws.
            final Object parseInternalTrace = serviceTypesProxy.beginTrace("InvalidRequestException:Parse");
            try {
                return parseInternal(jp);
            }
            finally {
                serviceTypesProxy.endTrace(parseInternalTrace);
            }
        }

        @Override
        @Nonnull
        public InvalidRequestException parse(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The separate "ParseTree" label tells tree parses apart from stream parses in the
            // trace.
            final Object parseInternalTrace = serviceTypesProxy.beginTrace("InvalidRequestException:ParseTree");
            try {
                return parseInternal(json);
            }
            finally {
                serviceTypesProxy.endTrace(parseInternalTrace);
            }
        }

    }

}
