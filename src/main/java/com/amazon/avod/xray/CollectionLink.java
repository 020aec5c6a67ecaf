/*
 * Holds an immutable reference to a collection by widget id and collection index, and parses it
 * from a JSON token stream or a JsonNode tree. Both parse paths copy recognised fields into a
 * mutable Builder, report any field that fails through ServiceTypesProxy and continue, then check
 * required fields and call build. The private constructor enforces that widgetId is non-null, so a
 * parse that never sets it cannot produce an instance. Each public parse method brackets its work
 * with a trace that is ended in a finally block.
 */
package com.amazon.avod.xray;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Class representing a link to a collection in an X-Ray widget.
 */
public class CollectionLink {

    /**
     * @param widgetId Id of the linked widget.
     */
    @Nonnull
    public final String widgetId;

    /**
     * @param collectionIndex Index of the linked collection.
     */
    public final int collectionIndex;

    /**
     * Private constructor that only a Builder can use.
     */
    private CollectionLink(@Nonnull final Builder builder) {
        // The only constructor-level check: a Builder with a null widgetId makes build throw a
        // NullPointerException with this message, while collectionIndex has no such guard and
        // defaults to 0.
        this.widgetId = Preconditions.checkNotNull(builder.widgetId, "Unexpected null field: widgetId");
        this.collectionIndex = builder.collectionIndex;
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CollectionLink)) {
            return false;
        }
        CollectionLink other = (CollectionLink) obj;
        // Equality and hashCode use the same two fields, so equal links share a hash.
        return Objects.equal(this.widgetId, other.widgetId)
                && Objects.equal(this.collectionIndex, other.collectionIndex);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.widgetId,
                this.collectionIndex);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("widgetId", this.widgetId)
                .add("collectionIndex", this.collectionIndex)
                .toString();
    }

    /**
     * Used by CollectionLink objects that can be built for unit tests.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String widgetId;
        /**
         * A primitive, so an absent or unparseable index yields 0, which is also a valid-looking
         * index.
         */
        public int collectionIndex;

        /**
         * Build the CollectionLink using our stored Builder.
         * @return CollectionLink without nulls for required values.
         */
        @Nonnull
        public CollectionLink build() {
            return new CollectionLink(this);
        }
    }
    
    /**
     * The stream and tree paths apply the same field rules; keep them in step when fields are
     * added.
     */
    public static class Parser extends JacksonJsonParserBase<CollectionLink> {

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
    
        public Parser(@Nonnull final ObjectMapper pMapper) {
            super(pMapper);
        }
    
        /**
         * Parses the given stream into a CollectionLink.
         */
        @Nonnull
        private CollectionLink parseInternal(@Nonnull final JsonParser pParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Requires the parser to sit on the object's opening token; the loop then reads tokens
            // up to the object's end.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, pParser.getCurrentToken(), pParser);
            for (JsonToken token = pParser.nextToken(); JsonValidator.isInsideObject(token); token = pParser.nextToken()) {
                if (JsonToken.FIELD_NAME == token) {
                    final String fieldName = pParser.getCurrentName();
                    pParser.nextToken();
                    final JsonToken valueToken = pParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "widgetId":
                                // A JSON null leaves widgetId null, which the required-field
                                // checks after the loop and the constructor then act on.
                                builder.widgetId = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(pParser);
                                break;
                            case "collectionIndex":
                                // A null index is turned into a contract error that the catch
                                // reports; for {"widgetId":"w","collectionIndex":null} parsing
                                // continues and the index stays 0.
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field collectionIndex can't be null");
                                }
                                builder.collectionIndex = SimpleParsers.parsePrimitiveInt(pParser);
                                break;
                            default:
                                // Skips unknown fields, including nested objects or arrays, so the
                                // token stream stays aligned on field names.
                                pParser.skipChildren();
                        }
                    } catch (final JsonContractException jce) {
                        // Skips the rest of a value whose parse failed, so leftover nested tokens
                        // are not read as fields of this object.
                        pParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce,
                                fieldName +
                                        " failed to parse when parsing CollectionLink so we may drop this from the response (if field was required). Will try " +
                                        "to continue parsing.");
                    }
                }
            }

            // Runs after the whole object is read, so reporting for every bad field happens before
            // any required-field failure.
            JsonParsingUtils.checkNotNull(builder.widgetId, this, "widgetId");
            JsonParsingUtils.checkNotNull(builder.collectionIndex, this, "collectionIndex");

            return builder.build();
        }
    
        /**
         * Parses the given JsonNode into a CollectionLink.
         */
        @Nonnull
        private CollectionLink parseInternal(@Nonnull JsonNode pNode) throws IOException, JsonContractException {
            // Non-object nodes are handed to throwIfNotObject before any builder work starts.
            JsonParsingUtils.throwIfNotObject(pNode, "CollectionLink");
    
            final Builder builder = new Builder();
            // Reads each field by name from the tree, so field order and unread children do not
            // affect alignment.
            for (Iterator<String> iter = pNode.fieldNames(); iter.hasNext();) {
                String fieldName = iter.next();
                JsonNode child = pNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "widgetId":
                            builder.widgetId = child.isNull() ? null : mStringParser.parse(child);
                            break;
                        case "collectionIndex":
                            if (child.isNull()) {
                                throw new JsonContractException("primitive field collectionIndex can't be null");
                            }
                            builder.collectionIndex = SimpleParsers.parsePrimitiveInt(child);
                            break;
                        // Unknown fields are ignored without any skipping, since tree access is by
                        // name.
                        default:
                            // Ignore unexpected fields
                    }
                } catch (final JsonContractException jce) {
                    // The failure is reported and the field keeps its Builder default, so one bad
                    // field does not abort the whole link.
                    ServiceTypesProxy.getInstance().exception(jce,
                            fieldName +
                                    " failed to parse when parsing CollectionLink so we may drop this from the response (if field was required). Will try " +
                                    "to continue parsing.");
                }
            }
    
            JsonParsingUtils.checkNotNull(builder.widgetId, this, "widgetId");
            JsonParsingUtils.checkNotNull(builder.collectionIndex, this, "collectionIndex");
    
            return builder.build();
        }
    
        /**
         * Parses the given stream to create a new CollectionLink.
         */
        @Override
        @Nonnull
        public CollectionLink parse(@Nonnull final JsonParser pParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Separate trace names for stream and tree parsing; the finally block ends the trace
            // even when parsing throws.
            final Object traceToken = proxy.beginTrace("CollectionLink:Parse");
            try {
                return parseInternal(pParser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public CollectionLink parse(@Nonnull JsonNode pNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("CollectionLink:ParseTree");
            try {
                return parseInternal(pNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
