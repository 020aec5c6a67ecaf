/*
 * Holds the result of a collections-preview call: a required Collections value plus an optional
 * map from DebugType to lists of DebugAttribute. The nested Parser reads either a streaming
 * JsonParser or a JsonNode tree and fills a Builder field by field. It then calls build, whose
 * constructor insists on collections and wraps debugAttributes in Optional. Both public parse
 * methods run inside a ServiceTypesProxy trace that is ended even when parsing throws. A field
 * that fails with JsonContractException is reported and left unset, and parsing carries on with
 * the next field.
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

public class GetCollectionsPreviewResponse {

    public final Collections collections;

    /**
     * Absent when the JSON omitted debugAttributes, gave it as null, or its parse failed and was
     * reported.
     */
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;


    private GetCollectionsPreviewResponse(Builder builder) {

        // Throws NullPointerException rather than build a response without collections; the
        // parsers call JsonParsingUtils.checkNotNull on it before build, so this is the last
        // guard.
        collections = Preconditions.checkNotNull(builder.collections, "Unexpected null field: collections");

        debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    @Override
    public boolean equals(Object obj){
        if (obj == this) return true;
        // instanceof is false for null, so equals(null) returns false without a null check.
        if (!(obj instanceof GetCollectionsPreviewResponse)) return false;
        GetCollectionsPreviewResponse other = (GetCollectionsPreviewResponse) obj;
        // Optional compares by content: two absent values are equal, and two present maps are
        // equal when their entries match.
        return Objects.equal(collections, other.collections)
                && Objects.equal(debugAttributes, other.debugAttributes);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal responses share a hash code.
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


        public GetCollectionsPreviewResponse build() {
            return new GetCollectionsPreviewResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetCollectionsPreviewResponse> {

        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;
        private final Collections.Parser mCollectionsParser;

        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);

            // Keys are read as DebugType enum constants and each value as a list of
            // DebugAttribute; every parser here is built from the same mapper.
            mDebugAttributesParser = MapParser.newParser(EnumParser.newParser(DebugType.class),
                        ListParser.newParser(new DebugAttribute.Parser(mapper)));
            mCollectionsParser = new Collections.Parser(mapper);
        }

        @Nonnull
        private GetCollectionsPreviewResponse parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            // Precondition: the parser must already stand on the object's opening brace, so
            // callers advance to it before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken currentToken=jp.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {

                if (currentToken == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Steps from the field name onto its value, so the value parsers start on the
                    // value's first token.
                    jp.nextToken();

                    currentToken = jp.getCurrentToken();

                    try {
                        switch (fieldName) {
                        case "collections":
                            // An explicit JSON null leaves collections null, which the check after
                            // the loop then rejects.
                            builder.collections = (currentToken == JsonToken.VALUE_NULL) ? null : mCollectionsParser.parse(jp);
                            break;
                        case "debugAttributes":
                            // A null here turns into Optional.absent() in the constructor.
                            builder.debugAttributes = (currentToken == JsonToken.VALUE_NULL) ? null : mDebugAttributesParser.parse(jp);
                            break;
                        default:
                            // skipChildren passes over a whole object or array value, so field
                            // names nested inside an unknown field are not read as fields of this
                            // object; for a scalar value it does nothing.
                            jp.skipChildren();
                            break;
                        }
                    } catch(JsonContractException e){
                        // If the parser still stands on the start of a container, the rest of it
                        // is skipped. The failed field keeps whatever value the builder held
                        // before, which is null unless an earlier duplicate key set it.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetCollectionsPreviewResponse " +
                                "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Advances to the next field name or to the token that ends the loop; a repeated
                // key simply overwrites the builder field.
                currentToken=jp.nextToken();
            }

            // Required-field check: a missing, null or failed collections field does not yield a
            // response.
            JsonParsingUtils.checkNotNull(builder.collections, this, "collections");


            return builder.build();
        }

        @Nonnull
        private GetCollectionsPreviewResponse parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // Tree form: names come from the node's field iterator, so no token skipping is
            // needed, and unknown names fall to the default case and are ignored.
            JsonParsingUtils.throwIfNotObject(root, "GetCollectionsPreviewResponse");

            Builder builder = new Builder();

            Iterator<String> keysIter = root.fieldNames();
            while (keysIter.hasNext()) {
                String fieldName = keysIter.next();
                JsonNode fieldNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                    case "collections":
                        // Same null rule as the streaming path: a JSON null leaves collections
                        // unset, and the check below rejects it.
                        builder.collections = fieldNode.isNull() ? null : mCollectionsParser.parse(fieldNode);
                        break;
                    case "debugAttributes":
                        builder.debugAttributes = fieldNode.isNull() ? null : mDebugAttributesParser.parse(fieldNode);
                        break;
                    default:
                        break;
                    }
                } catch(JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetCollectionsPreviewResponse " +
                            "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.collections, this, "collections");

            return builder.build();
        }

        @Override
        @Nonnull
        public GetCollectionsPreviewResponse parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The label tells streaming parses apart from the tree parses traced below.
            Object token = proxy.beginTrace("GetCollectionsPreviewResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Runs in finally, so the trace is closed whether parseInternal returns or throws.
                proxy.endTrace(token);
            }
        }


        @Override
        @Nonnull
        public GetCollectionsPreviewResponse parse(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object token = proxy.beginTrace("GetCollectionsPreviewResponse:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(token);
            }
        }


    }
}
