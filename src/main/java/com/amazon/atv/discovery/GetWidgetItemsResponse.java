/*
 * Holds the response of the GetWidgetItems API, whose one required field is an ItemsBase plus the
 * debug attributes kept by BaseResponse, and turns JSON into that object. The Parser offers two
 * routes: a streaming route over a JsonParser and a tree route over a JsonNode, each wrapped in a
 * trace that ends even when parsing throws. Both routes fill a mutable Builder field by field,
 * hand nested values to sub-parsers, report a field that fails to parse and keep going, check that
 * items is present, and only then build the immutable response.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Response to the GetWidgetItems API.
 */
public class GetWidgetItemsResponse extends BaseResponse {
    /**
     * @return
     *     Items data.
     */
    @Nonnull
    public final ItemsBase items;


    /**
     * super(builder) fills the base fields first; items must be set, otherwise construction throws
     * NullPointerException with the field name in its message.
     */
    private GetWidgetItemsResponse(@Nonnull final GetWidgetItemsResponse.Builder builder) {
        super(builder);
        this.items = Preconditions.checkNotNull(builder.items, "Unexpected null field: items");
    }

    /**
     * Two responses are equal when the base fields and items are equal, the same parts that
     * hashCode combines, so equal objects always hash alike.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            // same instance must have same state, avoid calling down the reference tree
            return true;
        }

        if (!(obj instanceof GetWidgetItemsResponse)) {
            return false;
        }

        GetWidgetItemsResponse other = (GetWidgetItemsResponse) obj;
        return super.equals(obj)
            && Objects.equal(this.items, other.items)
        ;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.items
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("items", this.items
            )
            .toString();
    }

    /**
     * Builder class for {@link GetWidgetItemsResponse}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends BaseResponse.Builder {
        /**
         * @see GetWidgetItemsResponse#items
         */
        public ItemsBase items;

        /**
         * Each call creates a new response from the builder's current fields, so a builder can be
         * reused, but it throws when items is still null.
         */
        public GetWidgetItemsResponse build() {
            return new GetWidgetItemsResponse(this);
        }
    }

    /**
     * Parser of GetWidgetItemsResponse objects.
     */
    public static class Parser extends JacksonJsonParserBase<GetWidgetItemsResponse> {
        /**
         * Reads a JSON object whose keys become DebugType enum values and whose values are arrays
         * of DebugAttribute objects.
         */
        private final MapParser<DebugType, ImmutableList<DebugAttribute>>
            mDebugAttributesParser;

        private final ItemsBase.Parser mItemsBaseParser;

        /**
         * The sub-parsers are made once here, share the given mapper, and are reused by every
         * later parse call.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mDebugAttributesParser = MapParser.newParser(
                    EnumParser.newParser(DebugType.class),
                    ListParser.newParser(new DebugAttribute.Parser(mapper)));
            mItemsBaseParser = new ItemsBase.Parser(mapper);
        }

        /**
         * Streaming route: reads one JSON object token by token, copying known fields into the
         * builder.
         */
        @Nonnull
        private GetWidgetItemsResponse parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
    
            final GetWidgetItemsResponse.Builder builder = new GetWidgetItemsResponse.Builder();
            final JsonParser p = parser;
                
            // Precondition: the caller must already have moved the parser onto the object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), parser);
            // Sub-parsers or skipChildren consume each nested value, so this loop sees only this
            // object's own field names and stops once the token leaves the object.
            for (JsonToken token = p.nextToken(); JsonValidator.isInsideObject(token); token = p.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String name = p.getCurrentName();
                    // Moves from the field name onto its value, so type is the value's first
                    // token, such as START_OBJECT or VALUE_NULL.
                    token = p.nextToken();
                    final JsonToken type = p.getCurrentToken();
                
                    try {
                        switch (name) {
                            
                        case "items":
                            // A JSON null leaves items null rather than failing. If a key appears
                            // twice, the later value overwrites the earlier one. For example,
                            // {"items": null} reaches the end-of-object check with items still
                            // null.
                            builder.items = (type == JsonToken.VALUE_NULL
                                    ? null
                                    : mItemsBaseParser.parse(p));
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (type == JsonToken.VALUE_NULL
                                    ? null
                                    : mDebugAttributesParser.parse(p));
                            break;
                        
                            // Unknown field names are ignored; skipChildren does nothing on a
                            // scalar value and jumps past a whole object or array.
                            default:
                                p.skipChildren();  // If this is an object (unexpected), skip it
                        }
                    } catch (final JsonContractException jsonContractException) {
                        // A field that fails does not stop the parse. If the parser still sits on
                        // the value's opening object or array token, this skips it, and the loop
                        // goes on to the next field.
                        p.skipChildren();
                        // Report the failed field and keep parsing the rest.
                        ServiceTypesProxy.getInstance().exception(jsonContractException,
                                name + " failed to parse when parsing GetWidgetItemsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

    	
            /**
             * Ensure required parameters are present at end-of-object.
             * This is to provide better error messaging.
             */
            JsonParsingUtils.checkNotNull(builder.items, this, "items");

    
            // Reached only after the required-field check, so a missing items is reported by field
            // name before the constructor's own null check could fail.
            return builder.build();
        }

        /**
         * Tree route: the JSON is already a JsonNode, so there is no token position to keep track
         * of, and unknown field names simply match no case.
         */
        @Nonnull
        private GetWidgetItemsResponse parseInternal(@Nonnull final JsonNode json)
            throws IOException, JsonContractException {
            // Rejects any node that is not an object, such as an array or a string, naming
            // GetWidgetItemsResponse in the error.
            JsonParsingUtils.throwIfNotObject(json, "GetWidgetItemsResponse");
            final GetWidgetItemsResponse.Builder builder = new GetWidgetItemsResponse.Builder();
    
                    // iterate through the fields and process each value / field
                    for (final Iterator<String> properties = json.fieldNames(); properties.hasNext();) {
                        final String name = properties.next();
                        // element is never Java null here because name comes from the node's own
                        // field names. A JSON null arrives as a node that isNull detects.
                        final JsonNode element = json.get(name);
                        try {
                        switch (name) {
                            
            			case "items":
                builder.items = (element.isNull()
                        ? null
                        : mItemsBaseParser.parse(element));
                break;
            			case "debugAttributes":
                builder.debugAttributes = (element.isNull()
                        ? null
                        : mDebugAttributesParser.parse(element));
                break;
                        }
                        } catch (final JsonContractException jsonContractException) {
                        		// Report the failed field and keep parsing the rest.
            	        		ServiceTypesProxy.getInstance().exception(jsonContractException,
                                    name + " failed to parse when parsing GetWidgetItemsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
            		
                    /**
                     * Ensure required parameters are present at end-of-object.
                     * This is to provide better error messaging.
                     */
                    JsonParsingUtils.checkNotNull(builder.items, this, "items");

    
            return builder.build();
        }

        /**
         * Streaming entry point; the finally block ends the trace whether parsing returns or
         * throws.
         */
        @Override
        @Nonnull
        public GetWidgetItemsResponse parse(@Nonnull JsonParser p) throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypesProxy.beginTrace("GetWidgetItemsResponse:Parse");

            try {
                return parseInternal(p);
            }
            finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public GetWidgetItemsResponse parse(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses a separate trace label so the tree route can be told apart from the streaming
            // route.
            final Object trace = serviceTypesProxy.beginTrace("GetWidgetItemsResponse:ParseTree");

            try {
                return parseInternal(json);
            }
            finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }
}
