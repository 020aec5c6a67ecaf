/*
 * Represents a get-presets request as optional customerId and marketplaceId strings and parses it
 * from JSON, either by streaming through a JsonParser or by walking a JsonNode. Each public parse
 * method traces its call through ServiceTypesProxy and delegates to a matching parseInternal. That
 * method fills a Builder key by key and finally calls build to produce the immutable result. Keys
 * other than the two known ones are ignored. A value that fails its contract check is reported and
 * left unset, so the rest of the object still parses.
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

public class GetPresetsInput {
    /**
     * Absent when customerId was omitted, given as JSON null, or failed to parse.
     */
    public final Optional<String> customerId;

    public final Optional<String> marketplaceId;

    /**
     * Reads both builder fields once, turning each null into Optional.absent(); later builder
     * changes do not reach this object.
     */
    private GetPresetsInput(Builder builder) {
        customerId = Optional.fromNullable(builder.customerId);
        marketplaceId = Optional.fromNullable(builder.marketplaceId);
    }

    @Override
    public boolean equals(Object obj) {
        // Value equality over both Optionals: an input with customerId "A" and no marketplaceId
        // differs from one with neither field.
        return obj == this || ((obj instanceof GetPresetsInput)
                && Objects.equal(customerId, ((GetPresetsInput) obj).customerId)
                && Objects.equal(marketplaceId, ((GetPresetsInput) obj).marketplaceId));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(customerId, marketplaceId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("customerId", customerId)
            .add("marketplaceId", marketplaceId)
            .toString();
    }

    /**
     * Mutable holder the parsers write into directly; either field may stay null, and build may be
     * called more than once.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String customerId;

        public String marketplaceId;

        public GetPresetsInput build(){
            return new GetPresetsInput(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetPresetsInput>{
        /**
         * Both fields refer to the same StringParser.INSTANCE, so the two keys are parsed
         * identically and kept as strings.
         */
        private final SimpleParsers.StringParser mcustomerIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper){
            super(mapper);
        }

        @Nonnull
        private GetPresetsInput parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {

            Builder builder = new Builder();

            // Precondition: the parser must be on the object's START_OBJECT token; the loop begins
            // at the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT,
                             jsonParser.getCurrentToken(),
                             jsonParser);
    
            for(JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()){
                // Tokens other than field names at this level are passed over, so only keys
                // trigger a read.
                if(token != JsonToken.FIELD_NAME){
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Moves onto the value so the null check and the value parser see the value, not
                // the key.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try{
                    switch(fieldName){
                        case "customerId":
                            // JSON null leaves the field null, which build turns into absent; a
                            // repeated key overwrites the earlier value.
                            builder.customerId = (currentToken == JsonToken.VALUE_NULL) ? null : mcustomerIdParser.parse(jsonParser);
                            break;
                        case "marketplaceId":
                            builder.marketplaceId = (currentToken == JsonToken.VALUE_NULL) ? null : mmarketplaceIdParser.parse(jsonParser);
                            break;
                        default:
                            // Unknown keys are skipped; skipChildren steps over a whole nested
                            // object or array, and a scalar is passed by the next loop step.
                            jsonParser.skipChildren();
                    }
                }
                catch(JsonContractException e){
                    // Skips whatever structure the failed value opened so the loop resumes at the
                    // next key; the error is reported and parsing continues.
                    jsonParser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetPresetsInput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
    
            return builder.build();
        }

        @Nonnull
        private GetPresetsInput parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // The node must be an object; the type name is passed for the check's message.
            JsonParsingUtils.throwIfNotObject(node, "GetPresetsInput");

            Builder builder = new Builder();
            final Iterator<String> nodeFieldIterator = node.fieldNames();
            while(nodeFieldIterator.hasNext()){
                final String fieldName = nodeFieldIterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try{
                    // No default branch is needed here, because the tree is already built and
                    // unknown keys need no skipping.
                    switch(fieldName){
                        case "customerId":
                            builder.customerId = fieldNode.isNull() ? null : mcustomerIdParser.parse(fieldNode);
                            break;
                        case "marketplaceId":
                            builder.marketplaceId = fieldNode.isNull() ? null : mmarketplaceIdParser.parse(fieldNode);
                            break;
                    }
                }
                catch(JsonContractException e){
                    // In tree mode nothing needs skipping; the failure is reported and that field
                    // stays unset.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetPresetsInput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }
        
        @Nonnull
        @Override
        public GetPresetsInput parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException{
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes even when parseInternal throws.
            final Object trace = serviceTypesProxy.beginTrace("GetPresetsInput:Parse");
            try{
                return parseInternal(jsonParser);
            }
            finally{
                serviceTypesProxy.endTrace(trace);
            }
        }
        
        @Nonnull
        @Override
        public GetPresetsInput parse(@Nonnull final JsonNode node) throws IOException, JsonContractException{
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The ParseTree label separates tree parses from streaming ones under the same tracing
            // pattern.
            final Object trace = serviceTypesProxy.beginTrace("GetPresetsInput:ParseTree");
            try{
                return parseInternal(node);
            }
            finally{
                serviceTypesProxy.endTrace(trace);
            }
        }
    }
}
