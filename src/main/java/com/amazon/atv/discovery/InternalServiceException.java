/*
 * Holds an error payload made of an optional message and an optional error code, and builds it
 * from JSON. Callers set the public fields of the mutable Builder, then build() copies each one
 * into a Guava Optional, which is absent where the field was left null. The nested Parser accepts
 * either a streaming JsonParser or a JsonNode tree. Each public parse opens a trace, runs the
 * matching parseInternal and closes the trace in a finally block. Both readers fill one Builder
 * field by field, and a field that fails to parse is reported through ServiceTypesProxy.exception
 * instead of being thrown.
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
 * A plain value type rather than a Throwable: it extends nothing, and its instances are made
 * through the protected constructor from a Builder.
 */
public class InternalServiceException  {

    // FIELDS 
    public final Optional<String> message;

    public final Optional<String> errorCode;


    // CTOR
    protected InternalServiceException(final Builder builder) {
        // A null builder field becomes Optional.absent(), so message and errorCode are never null
        // themselves, and later changes to the builder do not reach this object.
        this.message = (Optional.fromNullable(builder.message));
        this.errorCode = (Optional.fromNullable(builder.errorCode));
    }

    // EQUALITY

    @Override
    public boolean equals(Object rhs) {
        // The same reference is equal at once; a null or foreign rhs fails the instanceof test
        // below and returns false.
        if (rhs == this) {
            return true;
        } else if (!(rhs instanceof InternalServiceException)) {
            return false;
        }

        InternalServiceException that = (InternalServiceException)rhs;
        // Two instances are equal when both Optionals match, for example absent message and
        // errorCode "E1" on each side; hashCode below uses the same two fields, so the two methods
        // stay consistent.
        return Objects.equal(this.message, that.message)
                && Objects.equal(this.errorCode, that.errorCode);
    }

    @Override
    public int hashCode () {
        return Objects.hashCode(message, errorCode);
    }

    @Override
    public String toString() {

        
        // Guava's Optional prints absent fields as Optional.absent() and present ones as
        // Optional.of(value).
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
            .add("message",  message)
            .add("errorCode",  errorCode);
        return helper.toString();
    }

    // BUILDER

    @VisibleForTesting @NotThreadSafe
    public static class Builder {
        // CSOFF: MemberName
        /**
         * A descriptive error message that describes what happened.
         */
        public String message;
 /**
         * The error code.
         */
        public String errorCode;
        
        public Builder() {}

        /**
         * Each call reads the builder's current fields into a new instance, so one Builder can be
         * reused or changed after building.
         */
        public InternalServiceException build() {
            return new InternalServiceException(this);
        }
    }

    /**
     * Keeps no per-parse state, only the string parser singleton, so both overloads can be called
     * repeatedly on one Parser.
     */
    public static class Parser extends JacksonJsonParserBase<InternalServiceException> {

        /** StringParser used to parse String Model instances. */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        @Nonnull
        public InternalServiceException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is begun before parsing and ended in finally, so it closes whether
            // parseInternal returns or throws.
            final Object trace = serviceTypesProxy.beginTrace("InternalServiceException:Parse");
        
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            } 
        }

        @Override
        @Nonnull
        public InternalServiceException parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // This uses the same trace pattern as the streaming overload, under its own trace
            // name.
            final Object trace = serviceTypesProxy.beginTrace("InternalServiceException:ParseTree");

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
        private InternalServiceException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
        
        
            final Builder builder = new InternalServiceException.Builder();
        
            // Precondition: the caller must already have advanced jp to the object's START_OBJECT
            // token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Walks tokens until isInsideObject reports the object has ended; tokens at this level
            // other than FIELD_NAME are passed over.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the name to its value so the switch sees the value token; for an
                    // object or array value, that is its opening token.
                    jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                               
                            case "message": 
                                // A JSON null leaves the field null, which build() turns into
                                // absent; other values go to the string parser. A repeated key
                                // overwrites the earlier value, so the last one wins.
                                builder.message = (value == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                                break;
            
                            case "errorCode": 
                                builder.errorCode = (value == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                                break;
                        
                            default:
                                // Unknown keys are ignored; skipChildren moves past a nested
                                // object or array so the loop resumes at the next field, and does
                                // nothing on a scalar.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // On a bad value, skip what remains of it so the token stream stays
                        // aligned, report the failure and keep going; the field keeps what it held
                        // before, null if never set.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName +" failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                    
                }
            }
        
            // Keys never seen stay null and come out absent, so an empty object {} yields an
            // instance with both fields absent.
            return builder.build();
        }

        /*
         * actual parse Tree implementation
         */
        @Nonnull
        private InternalServiceException parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A non-object node is rejected before any field is read; after that, fields are
            // visited in the node's own order.
            JsonParsingUtils.throwIfNotObject(node, "InternalServiceException");
            final Builder builder = new InternalServiceException.Builder();
        
            final Iterator<String> keys = node.fieldNames();
            while (keys.hasNext()) {
                final String fieldName = keys.next();
                final JsonNode value = node.get(fieldName);
                try {
                    // There is no default branch: a tree node needs no skipping, so unknown keys
                    // simply fall through the switch.
                    switch (fieldName) {
                            
                        case "message": 
                            builder.message = value.isNull() ? null : mStringParser.parse(value);
                            break;
            
                        case "errorCode": 
                            builder.errorCode = value.isNull() ? null : mStringParser.parse(value);
                            break;
                            
                    }
                } catch (JsonContractException e) {
                    // A failing field is reported and left unset, and the remaining keys are still
                    // read.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +" failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        
            return builder.build();
        }

    }
}
