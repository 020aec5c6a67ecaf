/*
 * Models an invalid-arguments error as an optional error code and an optional message, built from
 * a mutable Builder or from JSON. build() hands the Builder to a private constructor, which wraps
 * each field in a Guava Optional. The nested Parser reads either a token stream or a parsed
 * JsonNode. Each public parse wraps its work in a ServiceTypesProxy trace that a finally block
 * ends. Parsing is lenient: unknown keys are ignored, and a value that fails the string parser is
 * reported and dropped while the rest of the object is still read.
 */
package com.amazon.atv.discovery;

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

/**
 * A value type that does not extend Throwable; because the constructor is private, Builder.build()
 * is the only way to create one.
 */
public class InvalidArgumentsException  {

    // FIELDS 
    public final Optional<String> errorCode;

    public final Optional<String> message;


    // CTOR
    private InvalidArgumentsException(final Builder builder) {
        // Builder nulls turn into Optional.absent(), so readers check isPresent() rather than
        // null.
        this.errorCode = (Optional.fromNullable(builder.errorCode));
        this.message = (Optional.fromNullable(builder.message));
    }

    // EQUALITY

    @Override
    public boolean equals(Object rhs) {
        // A reference to itself is equal at once; null or any other type falls to the instanceof
        // check and yields false.
        if (rhs == this) {
            return true;
        } else if (!(rhs instanceof InvalidArgumentsException)) {
            return false;
        }

        InvalidArgumentsException that = (InvalidArgumentsException)rhs;
        // Equality covers exactly the two Optionals, matching the fields hashCode combines below;
        // for example, two instances with errorCode "E1" and no message are equal.
        return Objects.equal(this.errorCode, that.errorCode)
                && Objects.equal(this.message, that.message);
    }

    @Override
    public int hashCode () {
        return Objects.hashCode(errorCode, message);
    }

    @Override
    public String toString() {

        
        // Each field is printed through its Optional, so an unset field shows as
        // Optional.absent().
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
            .add("errorCode",  errorCode)
            .add("message",  message);
        return helper.toString();
    }

    // BUILDER

    @VisibleForTesting @NotThreadSafe
    public static class Builder {
        // CSOFF: MemberName
        /**
         * The error code.
         */
        public String errorCode;
 /**
         * A descriptive error message that describes what happened.
         */
        public String message;
        
        public Builder() {}

        /**
         * Copies the current field values into a new instance without clearing them, so further
         * edits affect only later builds.
         */
        public InvalidArgumentsException build() {
            return new InvalidArgumentsException(this);
        }
    }

    /**
     * Stateless apart from the shared StringParser instance, so one Parser can serve many parse
     * calls in turn.
     */
    public static class Parser extends JacksonJsonParserBase<InvalidArgumentsException> {

        /** StringParser used to parse String Model instances. */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        @Nonnull
        public InvalidArgumentsException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Ending the trace in finally pairs every beginTrace with an endTrace, even when
            // parsing throws.
            final Object trace = serviceTypesProxy.beginTrace("InvalidArgumentsException:Parse");
        
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            } 
        }

        @Override
        @Nonnull
        public InvalidArgumentsException parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Tree input gets its own trace name but follows the same begin and end pairing.
            final Object trace = serviceTypesProxy.beginTrace("InvalidArgumentsException:ParseTree");

            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        /*
         * actual parse implementation
         */
        @Nonnull
        private InvalidArgumentsException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
        
        
            final Builder builder = new InvalidArgumentsException.Builder();
        
            // The current token must be START_OBJECT, so jp has to be positioned on the opening
            // brace before parse is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Advances one token per iteration and stops once isInsideObject reports the object is
            // finished; only FIELD_NAME tokens are acted on.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Advances past the key so the current token is the value itself, which the
                    // null test and the string parser then read.
                    jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                               
                            case "errorCode": 
                                // A JSON null sets null, which becomes absent at build(); a
                                // duplicated key is simply reassigned, so the last occurrence
                                // wins.
                                builder.errorCode = (value == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                                break;
            
                            case "message": 
                                builder.message = (value == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                                break;
                        
                            default:
                                // For an unrecognized key, skipChildren jumps over a whole nested
                                // object or array value and leaves a scalar value where it is,
                                // keeping the loop at field level.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // A value that breaks the contract is skipped to keep the stream
                        // positioned at the next field, then reported; the builder field keeps its
                        // earlier value, or null.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName +" failed to parse when parsing InvalidArgumentsException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                    
                }
            }
        
            // Missing keys are never set, so their Optionals are absent; an input of {} gives both
            // fields absent.
            return builder.build();
        }

        /*
         * actual parse Tree implementation
         */
        @Nonnull
        private InvalidArgumentsException parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Throws unless the node is a JSON object; otherwise keys are read in the node's
            // iteration order.
            JsonParsingUtils.throwIfNotObject(node, "InvalidArgumentsException");
            final Builder builder = new InvalidArgumentsException.Builder();
        
            final Iterator<String> keys = node.fieldNames();
            while (keys.hasNext()) {
                final String fieldName = keys.next();
                final JsonNode value = node.get(fieldName);
                try {
                    // Keys other than the two known ones match no case and are ignored; a tree
                    // needs no skipping.
                    switch (fieldName) {
                            
                        case "errorCode": 
                            builder.errorCode = value.isNull() ? null : mStringParser.parse(value);
                            break;
            
                        case "message": 
                            builder.message = value.isNull() ? null : mStringParser.parse(value);
                            break;
                            
                    }
                } catch (JsonContractException e) {
                    // The failure is reported and that field stays unset while the loop moves on
                    // to the next key.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +" failed to parse when parsing InvalidArgumentsException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        
            return builder.build();
        }

    }
}
