/*
 * Models a JSON object whose only content is an optional list of CDN sets, and builds it either by
 * walking a streaming JsonParser or by reading a JsonNode tree. Each public parse opens a trace
 * through ServiceTypesProxy, runs the matching private parseInternal and always closes the trace.
 * Each parseInternal fills a Builder field by field, passes the list to a ListParser over
 * TrickplayUrlsCdnSet.Parser, and ends with build. The private constructor turns the nullable
 * builder field into an Optional, so a missing key, a JSON null and a field that failed to parse
 * all come out as Optional.absent().
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Class representing TrickplayUrls
 */
public class TrickplayUrls {

    public final Optional< ImmutableList<TrickplayUrlsCdnSet> > trickplayUrlsCdnSets;

    public static class Parser extends JacksonJsonParserBase<TrickplayUrls> {
        
        /**
         * Created once per Parser and shared by both parse paths; it wraps a
         * TrickplayUrlsCdnSet.Parser made from the same ObjectMapper.
         */
        private final ListParser<TrickplayUrlsCdnSet> mTrickplayUrlsCdnSetsParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mTrickplayUrlsCdnSetsParser = ListParser.newParser(new TrickplayUrlsCdnSet.Parser(objectMapper));
        }

        @Nonnull
        private TrickplayUrls parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            TrickplayUrls.Builder builder = new TrickplayUrls.Builder();
            // Precondition: the parser must already be on the object's START_OBJECT token, so
            // callers must not advance past it before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Only FIELD_NAME tokens are acted on, and every value is consumed by a field parser
            // or by skipChildren. Example: for {"x":{"y":1},"trickplayUrlsCdnSets":[...]},
            // skipChildren moves from x's START_OBJECT to its END_OBJECT, so the inner "y" is
            // never read as a field of this object.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    JsonToken fieldToken = jp.getCurrentToken();
                    try {
                            switch (fieldName) {
                                case "trickplayUrlsCdnSets":
                                    // A JSON null is not passed to the list parser; the field
                                    // stays null and becomes absent. A repeated key overwrites the
                                    // earlier value.
                                    builder.trickplayUrlsCdnSets = (fieldToken == JsonToken.VALUE_NULL)? null : mTrickplayUrlsCdnSetsParser.parse(jp);
                                    break;
                                default:
                                    jp.skipChildren();
                            }
                    } catch (final JsonContractException e) {
                        // The failure is reported rather than rethrown, so one bad field only
                        // leaves its builder slot unset and the rest of the object is still
                        // parsed.
                        jp.skipChildren();
                        // This means an individual attribute wasn't parseable. Log this and continue parsing
                        // the remaining fields.
                        ServiceTypesProxy.getInstance().exception(
                                e,
                                fieldName + " failed to parse when parsing TrickplayUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }
        
        @Nonnull
        private TrickplayUrls parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            
            // Unlike the streaming path, nothing needs skipping here, because each field value is
            // already a complete subtree.
            JsonParsingUtils.throwIfNotObject(node, "TrickplayUrls");
            final TrickplayUrls.Builder builder = new TrickplayUrls.Builder();
            final Iterator<String> nodeFieldsIterator = node.fieldNames();
        
            while (nodeFieldsIterator.hasNext()) {
                final String fieldName = nodeFieldsIterator.next();
                final JsonNode fieldNode = node.get(fieldName);
            
                try {
                    switch (fieldName) {
                        case "trickplayUrlsCdnSets":
                            // Same null rule as the streaming path, and any other key falls to the
                            // default and is ignored.
                            builder.trickplayUrlsCdnSets = (fieldNode.isNull())? null : mTrickplayUrlsCdnSetsParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // This means an individual attribute wasn't parseable. Log this and continue parsing
                    // the remaining fields.
                    ServiceTypesProxy.getInstance().exception(
                        e,
                        fieldName + " failed to parse when parsing TrickplayUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
            }
            return builder.build();            
        }                

        @Override
        @Nonnull
        public TrickplayUrls parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace with the same token whether parseInternal returns
            // or throws.
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object traceToken = stp.beginTrace("TrickplayUrls:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stp.endTrace(traceToken);
            }
        }        
        
        @Override
        @Nonnull
        public TrickplayUrls parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // A trace name distinct from the streaming path keeps tree parsing apart from
            // streaming parsing in traces.
            final Object traceToken = stp.beginTrace("TrickplayUrls:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                stp.endTrace(traceToken);
            }
        }

    }
 
    private TrickplayUrls(@Nonnull final TrickplayUrls.Builder builder) {
        trickplayUrlsCdnSets = Optional.fromNullable(builder.trickplayUrlsCdnSets);
    }
       
    @Override
    public boolean equals(@Nullable final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TrickplayUrls)) {
            return false;
        }
    
        final TrickplayUrls that = (TrickplayUrls) other;

        // Optional equality compares the wrapped lists, and ImmutableList compares them element by
        // element, so two objects parsed from the same JSON are equal; hashCode hashes the same
        // field so it agrees with this.
        return Objects.equal(this.trickplayUrlsCdnSets, that.trickplayUrlsCdnSets);
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(trickplayUrlsCdnSets);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("trickplayUrlsCdnSets", this.trickplayUrlsCdnSets)
                .toString();
    }
    
    /**
     * Public mutable fields let parsers and tests set values directly; each build call makes a new
     * instance from the field values at that moment.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public ImmutableList<TrickplayUrlsCdnSet> trickplayUrlsCdnSets;

        public Builder() {
        
        }

        public TrickplayUrls build() {
            return new TrickplayUrls(this);
        }
    }
}
