/*
 * Models a PlayReady rights window as an immutable pair of optional start and end time strings,
 * and reads it from JSON. Parser has two entry points. The streaming one walks a JsonParser that
 * sits on the object's opening brace, and the tree one walks a JsonNode's fields. Each entry point
 * wraps its work in a ServiceTypesProxy trace and fills a Builder, whose build call produces the
 * result. A field that is missing, JSON null, or fails its contract check is left unset instead of
 * aborting the parse.
 */
package com.amazon.atvplaybackresource.playready;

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

public class PlayReadyRightsWindow {
    /**
     * Absent when endTime was omitted, given as JSON null, or failed to parse; otherwise it holds
     * the string as read.
     */
    public final Optional<String> endTime;

    public final Optional<String> startTime;

    /**
     * Reads the builder's fields once, so later changes to that Builder never alter this instance;
     * a null builder field becomes Optional.absent().
     */
    private PlayReadyRightsWindow(Builder builder) {
        endTime = Optional.fromNullable(builder.endTime);
        startTime = Optional.fromNullable(builder.startTime);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares both Optionals by value, so two windows with the same endTime string
        // and no startTime are equal; hashCode uses the same two fields to stay consistent with
        // it.
        return obj == this || ((obj instanceof PlayReadyRightsWindow)
                && Objects.equal(endTime, ((PlayReadyRightsWindow) obj).endTime)
                && Objects.equal(startTime, ((PlayReadyRightsWindow) obj).startTime));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(endTime, startTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("endTime", endTime)
            .add("startTime", startTime)
            .toString();
    }

    /**
     * Mutable holder that the parsers fill one field at a time; its fields may stay null, and
     * build can be called repeatedly to get independent instances.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String endTime;

        public String startTime;

        public PlayReadyRightsWindow build(){
            return new PlayReadyRightsWindow(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PlayReadyRightsWindow>{
        /**
         * Both timestamps go through this one StringParser and are kept as strings, so this class
         * does no date parsing and no start-before-end check.
         */
        private final SimpleParsers.StringParser mIso8601TimestampParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper){
            super(mapper);
        }

        @Nonnull
        private PlayReadyRightsWindow parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {

            Builder builder = new Builder();

            // Precondition: the caller must leave the parser on the object's START_OBJECT token,
            // because reading starts from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT,
                             jsonParser.getCurrentToken(),
                             jsonParser);
    
            for(JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()){
                // Only field names drive the loop; any other token reached at this level is passed
                // over.
                if(token != JsonToken.FIELD_NAME){
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Moves from the key to its value, so that the null check and the value parser
                // both see the value token.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try{
                    switch(fieldName){
                        case "endTime":
                            // A JSON null is stored as null and so becomes absent; if the key
                            // appears twice, the last occurrence wins.
                            builder.endTime = (currentToken == JsonToken.VALUE_NULL) ? null : mIso8601TimestampParser.parse(jsonParser);
                            break;
                        case "startTime":
                            builder.startTime = (currentToken == JsonToken.VALUE_NULL) ? null : mIso8601TimestampParser.parse(jsonParser);
                            break;
                        default:
                            // Unknown keys are skipped: skipChildren steps over a nested object or
                            // array value, and leaves a scalar for the loop's next nextToken to
                            // pass.
                            jsonParser.skipChildren();
                    }
                }
                catch(JsonContractException e){
                    // Skips any structure the failed value opened so the loop resumes at this
                    // object's next field, then reports the failure and carries on with the field
                    // unchanged.
                    jsonParser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlayReadyRightsWindow so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
    
            return builder.build();
        }

        @Nonnull
        private PlayReadyRightsWindow parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Tree input must be an object node; the type name is passed for the check's message.
            JsonParsingUtils.throwIfNotObject(node, "PlayReadyRightsWindow");

            Builder builder = new Builder();
            final Iterator<String> nodeFieldIterator = node.fieldNames();
            while(nodeFieldIterator.hasNext()){
                final String fieldName = nodeFieldIterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try{
                    // No default branch is needed here, because the tree is already built and
                    // unknown keys are simply ignored.
                    switch(fieldName){
                        case "endTime":
                            builder.endTime = fieldNode.isNull() ? null : mIso8601TimestampParser.parse(fieldNode);
                            break;
                        case "startTime":
                            builder.startTime = fieldNode.isNull() ? null : mIso8601TimestampParser.parse(fieldNode);
                            break;
                    }
                }
                catch(JsonContractException e){
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlayReadyRightsWindow so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }
        
        @Nonnull
        @Override
        public PlayReadyRightsWindow parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException{
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The label tells streaming parses apart from tree parses; endTrace runs in finally,
            // so the trace closes even when parsing throws.
            final Object trace = serviceTypesProxy.beginTrace("PlayReadyRightsWindow:Parse");
            try{
                return parseInternal(jsonParser);
            }
            finally{
                serviceTypesProxy.endTrace(trace);
            }
        }
        
        @Nonnull
        @Override
        public PlayReadyRightsWindow parse(@Nonnull final JsonNode node) throws IOException, JsonContractException{
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypesProxy.beginTrace("PlayReadyRightsWindow:ParseTree");
            try{
                return parseInternal(node);
            }
            finally{
                serviceTypesProxy.endTrace(trace);
            }
        }
    }
}
