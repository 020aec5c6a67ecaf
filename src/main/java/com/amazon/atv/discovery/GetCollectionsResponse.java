/*
 * Models the reply to a get-collections call, pairing a required Collections value with an
 * optional map from DebugType to lists of DebugAttribute. Its Parser accepts streaming tokens or a
 * JsonNode tree, writes each recognised field into a Builder, checks that collections was set, and
 * builds the immutable response. Each public parse call is wrapped in a ServiceTypesProxy trace
 * that is ended in finally. A field that throws JsonContractException is reported through
 * ServiceTypesProxy and left unset, while the other fields are still read.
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetCollectionsResponse {

    public final Collections collections;

    /**
     * Optional.absent() covers an omitted key, an explicit null, or a value whose parse failed.
     */
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;


    private GetCollectionsResponse(Builder builder) {

        // Last guard against a response with no collections; the parsers check the same field with
        // JsonParsingUtils.checkNotNull just before build.
        collections = Preconditions.checkNotNull(builder.collections, "Unexpected null field: collections");

        debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    @Override
    public boolean equals(Object obj){
        if (obj == this) return true;
        // Also handles null: instanceof is false for it, so equals(null) returns false.
        if (!(obj instanceof GetCollectionsResponse)) return false;
        GetCollectionsResponse other = (GetCollectionsResponse) obj;
        // Optional equality is by content, so two responses with absent debugAttributes and equal
        // collections are equal.
        return Objects.equal(collections, other.collections)
                && Objects.equal(debugAttributes, other.debugAttributes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                collections,
                debugAttributes);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("collections", collections)
                .add("debugAttributes", debugAttributes)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public Collections collections;

        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;


        public GetCollectionsResponse build() {
            return new GetCollectionsResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetCollectionsResponse> {

        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;
        private final Collections.Parser mCollectionsParser;

        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);

            // Map keys parse as DebugType constants and values as lists of DebugAttribute, all
            // from the mapper passed to this constructor.
            mDebugAttributesParser = MapParser.newParser(EnumParser.newParser(DebugType.class),
                        ListParser.newParser(new DebugAttribute.Parser(mapper)));
            mCollectionsParser = new Collections.Parser(mapper);
        }

        @Nonnull
        private GetCollectionsResponse parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            // Callers must position the parser on the opening brace of the object before calling
            // parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken currentToken=jp.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {

                if (currentToken == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Moves onto the field's value so that the value parser begins at its first
                    // token.
                    jp.nextToken();

                    currentToken = jp.getCurrentToken();

                    try {
                        switch (fieldName) {
                        case "collections":
                            // A JSON null leaves the field unset, and the required check after the
                            // loop rejects it.
                            builder.collections = (currentToken == JsonToken.VALUE_NULL) ? null : mCollectionsParser.parse(jp);
                            break;
                        case "debugAttributes":
                            // A null here ends up as Optional.absent() on the built response.
                            builder.debugAttributes = (currentToken == JsonToken.VALUE_NULL) ? null : mDebugAttributesParser.parse(jp);
                            break;
                        default:
                            // For an unknown field holding an object or array, skipChildren jumps
                            // to its matching end so nested names are not taken as top-level
                            // fields; a scalar needs no skipping.
                            jp.skipChildren();
                            break;
                        }
                    } catch(JsonContractException e){
                        // Skips the remainder of a container if the parser is still on its start
                        // token, so the loop resumes at the next field; the builder field is not
                        // assigned by the failed parse.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetCollectionsResponse " +
                                "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Moves to the next field name or to the end of the object; a key seen twice
                // overwrites the earlier value.
                currentToken=jp.nextToken();
            }

            // Without collections, whether missing, null or failed, parsing does not return a
            // response.
            JsonParsingUtils.checkNotNull(builder.collections, this, "collections");


            return builder.build();
        }

        @Nonnull
        private GetCollectionsResponse parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // Tree form iterates the node's field names; unknown names hit the default case and
            // are ignored, with no skipping needed.
            JsonParsingUtils.throwIfNotObject(root, "GetCollectionsResponse");

            Builder builder = new Builder();

            Iterator<String> keysIter = root.fieldNames();
            while (keysIter.hasNext()) {
                String fieldName = keysIter.next();
                JsonNode fieldNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                    case "collections":
                        builder.collections = fieldNode.isNull() ? null : mCollectionsParser.parse(fieldNode);
                        break;
                    case "debugAttributes":
                        builder.debugAttributes = fieldNode.isNull() ? null : mDebugAttributesParser.parse(fieldNode);
                        break;
                    default:
                        break;
                    }
                } catch(JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetCollectionsResponse " +
                            "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.collections, this, "collections");

            return builder.build();
        }

        @Override
        @Nonnull
        public GetCollectionsResponse parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A label separate from the tree path's label below lets traces tell the two entry
            // points apart.
            Object token = proxy.beginTrace("GetCollectionsResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Ends the trace in finally, so it is closed on exceptions too.
                proxy.endTrace(token);
            }
        }


        @Override
        @Nonnull
        public GetCollectionsResponse parse(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object token = proxy.beginTrace("GetCollectionsResponse:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(token);
            }
        }


    }
}
