/*
 * Holds the optional message from a DependencyException JSON object as a plain immutable value (it
 * does not extend Throwable) and reads it from either a streaming JsonParser or a JsonNode tree.
 * Each Parser entry point opens a ServiceTypesProxy trace, delegates to the matching parseInternal
 * to fill a Builder, and closes the trace in finally. Only the message key is read; other keys are
 * skipped. A message that fails its contract check is reported and left unset instead of failing
 * the whole object.
 */
package com.amazon.atvsubtitlepresets;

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

public class DependencyException {
    /**
     * Absent when message was missing, given as JSON null, or failed to parse.
     */
    public final Optional<String> message;

    /**
     * Copies the builder's current message once, so later changes to the Builder do not affect
     * this instance.
     */
    private DependencyException(Builder builder) {
        message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when their message Optionals match, including when both are
        // absent.
        return obj == this || ((obj instanceof DependencyException)
                && Objects.equal(message, ((DependencyException) obj).message));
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

    /**
     * Mutable holder filled by the parsers; message may stay null, which build turns into an
     * absent Optional.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String message;

        public DependencyException build(){
            return new DependencyException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<DependencyException>{
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper){
            super(mapper);
        }

        @Nonnull
        private DependencyException parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {

            Builder builder = new Builder();

            // Precondition: the parser must sit on the object's START_OBJECT token; reading starts
            // from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT,
                             jsonParser.getCurrentToken(),
                             jsonParser);
    
            for(JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()){
                if(token != JsonToken.FIELD_NAME){
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Moves from the key to its value, so that the null check and the string parser
                // both see the value token.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try{
                    switch(fieldName){
                        case "message":
                            // A JSON null leaves message null and therefore absent; if the key
                            // repeats, the last value wins.
                            builder.message = (currentToken == JsonToken.VALUE_NULL) ? null : merrorMessageParser.parse(jsonParser);
                            break;
                        default:
                            // Any other key is skipped; a nested object or array is stepped over
                            // whole, so the loop stays at this object's level.
                            jsonParser.skipChildren();
                    }
                }
                catch(JsonContractException e){
                    // After a failed value, any structure it opened is skipped so parsing resumes
                    // at the next field; the failure is then reported, not rethrown.
                    jsonParser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
    
            return builder.build();
        }

        @Nonnull
        private DependencyException parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // The tree form must be an object node before its field names are walked.
            JsonParsingUtils.throwIfNotObject(node, "DependencyException");

            Builder builder = new Builder();
            final Iterator<String> nodeFieldIterator = node.fieldNames();
            while(nodeFieldIterator.hasNext()){
                final String fieldName = nodeFieldIterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try{
                    // No default branch is needed here, because unknown keys in an already-built
                    // tree need no skipping.
                    switch(fieldName){
                        case "message":
                            builder.message = fieldNode.isNull() ? null : merrorMessageParser.parse(fieldNode);
                            break;
                    }
                }
                catch(JsonContractException e){
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }
        
        @Nonnull
        @Override
        public DependencyException parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException{
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally, so a thrown parse error still ends it.
            final Object trace = serviceTypesProxy.beginTrace("DependencyException:Parse");
            try{
                return parseInternal(jsonParser);
            }
            finally{
                serviceTypesProxy.endTrace(trace);
            }
        }
        
        @Nonnull
        @Override
        public DependencyException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException{
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypesProxy.beginTrace("DependencyException:ParseTree");
            try{
                return parseInternal(node);
            }
            finally{
                serviceTypesProxy.endTrace(trace);
            }
        }
    }
}
