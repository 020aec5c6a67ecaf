/*
 * Holds a parsed response made of two optional parts: debInfo, which maps string keys to lists of
 * DebStep, and getAllAssetsResponseList, a list of GetAssetsResponseOrException entries. The
 * constructor composes reusable sub-parsers for them once: a ListParser over
 * GetAssetsResponseOrException.Parser, and a MapParser with string keys whose values go through a
 * ListParser over DebStep.Parser. Reading works either token by token from a JsonParser or from a
 * JsonNode tree. Both paths fill a Builder and build once, and a part that is missing, null or
 * throws JsonContractException is left absent, with the failure logged through ServiceTypesProxy.
 * The public parse methods add a trace around that work.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetAllAssetsResponse {
    /**
     * Absent when the key was missing, held JSON null, or the map parser threw
     * JsonContractException; such a throw loses the whole map, not one entry.
     */
    @Nonnull
    public final Optional<ImmutableMap<String, ImmutableList<DebStep>>> debInfo;
    
    /**
     * Absent under the same rules as debInfo; a JsonContractException escaping the list parser
     * drops the whole list.
     */
    @Nonnull
    public final Optional<ImmutableList<GetAssetsResponseOrException>> getAllAssetsResponseList;
    
    
    /**
     * Each part is wrapped with fromNullable; the Immutable collections from the builder are
     * stored by reference.
     */
    private GetAllAssetsResponse(final Builder builder) {
        this.debInfo = Optional.fromNullable(builder.debInfo);
        this.getAllAssetsResponseList = Optional.fromNullable(builder.getAllAssetsResponseList);
    }
    
    
    @Override
    public boolean equals(final Object o) {
        // Returns true for the same instance; otherwise both Optionals must match by content, so
        // two absent parts count as equal.
        if (o != this) {
            if (!(o instanceof GetAllAssetsResponse)) { return false; }
            final GetAllAssetsResponse other = (GetAllAssetsResponse) o;
            return Objects.equal(this.debInfo, other.debInfo)
                && Objects.equal(this.getAllAssetsResponseList, other.getAllAssetsResponseList);
        }
        return true;
    }
    
    
    @Override
    public int hashCode() {
        // Hashes the same two parts equals compares, keeping equal objects at equal hash codes.
        return Objects.hashCode(
            this.debInfo,
            this.getAllAssetsResponseList);
    }
    
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("debInfo", this.debInfo)
            .add("getAllAssetsResponseList", this.getAllAssetsResponseList)
            .toString();
    }
    
    
    /**
     * Parser-filled staging object; null in either field means absent after build, and each build
     * call gives a new response from the current values.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        //CHECKSTYLE:OFF
        public ImmutableMap<String, ImmutableList<DebStep>> debInfo;
        public ImmutableList<GetAssetsResponseOrException> getAllAssetsResponseList;
        //CHECKSTYLE:ON
        
        public GetAllAssetsResponse build() {
            return new GetAllAssetsResponse(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<GetAllAssetsResponse> {
        
        /**
         * Each element is read by GetAssetsResponseOrException.Parser; built once here and reused
         * for every parse.
         */
        private final ListParser<GetAssetsResponseOrException> mGetAssetsResponseListParser;
        /**
         * Keys go through the string parser, and each value is read as a list of DebStep, so
         * debInfo holds one DebStep list per key.
         */
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;
        
        public Parser(@Nonnull final ObjectMapper jsonMapper) {
            super(jsonMapper);
            this.mGetAssetsResponseListParser = ListParser.newParser(
                new GetAssetsResponseOrException.Parser(jsonMapper));
            this.mDebInfoMapParser = MapParser.newParser(
                SimpleParsers.StringParser.INSTANCE,
                ListParser.newParser(new DebStep.Parser(jsonMapper)));
        }
        
        @Nonnull
        private GetAllAssetsResponse parseInternal(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser stands on the response object's START_OBJECT token before
            // any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    token = parser.nextToken();
                    // This is the value's first token, for example START_OBJECT for debInfo or
                    // START_ARRAY for the list; a VALUE_NULL here skips the sub-parser and leaves
                    // the part null.
                    final JsonToken valueToken = parser.getCurrentToken();
                    switch (fieldName) {
                        case "debInfo":
                            try {
                                // The map parser reads the whole debInfo object, including every
                                // DebStep list, from the stream in one call.
                                builder.debInfo = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : this.mDebInfoMapParser.parse(parser);
                            } catch (final JsonContractException e) {
                                // After a failure the error is logged, not thrown, and the field
                                // keeps its earlier value, which is null unless a repeated key set
                                // it. skipChildren jumps over the rest of the value only if the
                                // parser still sits on its start token.
                                parser.skipChildren();
                                ServiceTypesProxy.getInstance().exception(e, fieldName
                                    + " failed to parse when parsing GetAllAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                            break;
                        case "getAllAssetsResponseList":
                            try {
                                builder.getAllAssetsResponseList = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : this.mGetAssetsResponseListParser.parse(parser);
                            } catch (final JsonContractException e) {
                                // Same recovery as debInfo: log the error, skip what remains if
                                // the parser is still on the array's start, and leave the list
                                // absent.
                                parser.skipChildren();
                                ServiceTypesProxy.getInstance().exception(e, fieldName
                                    + " failed to parse when parsing GetAllAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                            break;
                        default:
                            // Unknown keys and their nested values are skipped whole, so inner
                            // field names cannot be taken for debInfo or getAllAssetsResponseList.
                            parser.skipChildren();
                            break;
                    }
                }
                // Steps past the value just handled; IOException and JsonParseException are not
                // caught and end the whole parse.
                token = parser.nextToken();
            }
            return builder.build();
        }
        
        @Nonnull
        private GetAllAssetsResponse parseInternal(@Nonnull final JsonNode rootNode)
        throws IOException, JsonContractException {
            // Tree form: the root must be a JSON object, checked before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "GetAllAssetsResponse");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = rootNode.fieldNames();
            
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // Non-null, since the name came from this node's own field list; isNull below
                // tests for JSON null.
                final JsonNode valueNode = rootNode.get(fieldName);
                
                switch (fieldName) {
                    case "debInfo":
                        try {
                            builder.debInfo = valueNode.isNull()
                                ? null
                                : this.mDebInfoMapParser.parse(valueNode);
                        } catch (final JsonContractException e) {
                            // Logged and skipped; no repositioning is needed because the next
                            // value is looked up by name.
                            ServiceTypesProxy.getInstance().exception(e, fieldName
                                + " failed to parse when parsing GetAllAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    case "getAllAssetsResponseList":
                        try {
                            builder.getAllAssetsResponseList = valueNode.isNull()
                                ? null
                                : this.mGetAssetsResponseListParser.parse(valueNode);
                        } catch (final JsonContractException e) {
                            ServiceTypesProxy.getInstance().exception(e, fieldName
                                + " failed to parse when parsing GetAllAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    default:
                        // Unknown names are ignored, matching the streaming path.
                        break;
                }
            }
            return builder.build();
        }
        
        @Override
        @Nonnull
        public GetAllAssetsResponse parse(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
            // The trace ends in finally, so it closes even when parsing throws; this one is named
            // "Parse" for the streaming path.
            final Object token = tracer.beginTrace("GetAllAssetsResponse:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                tracer.endTrace(token);
            }
        }
        
        @Override
        @Nonnull
        public GetAllAssetsResponse parse(@Nonnull final JsonNode node)
        throws IOException, JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
            // "ParseTree" distinguishes the tree path from the streaming one in the trace.
            final Object token = tracer.beginTrace("GetAllAssetsResponse:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                tracer.endTrace(token);
            }
        }
        
    }
}
