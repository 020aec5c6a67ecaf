/*
 * Models one CDN set made of two optional strings and an optional list of URL info entries, and
 * builds it from either a streaming JsonParser or a JsonNode tree. The public parse methods wrap a
 * private parseInternal in a ServiceTypesProxy trace that is closed on every exit. Each
 * parseInternal sends string fields to a shared string parser and the list to a ListParser over
 * TrickplayUrlInfo.Parser, writing results into a Builder. The private constructor wraps each
 * builder field in an Optional, so only fields that were present, non-null and parsed without
 * error come out present.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Class representing TrickplayUrlsCdnSet
 */
public class TrickplayUrlsCdnSet {

    /**
     * Kept as the raw string from the JSON; it is not converted to a number here.
     */
    public final Optional<String> cdnWeightsRank;
    public final Optional<String> cdn;
    /**
     * Absent when the key was missing, null or failed to parse; otherwise the immutable list built
     * by the ListParser.
     */
    public final Optional< ImmutableList<TrickplayUrlInfo> > trickplayUrlInfoList;

    public static class Parser extends JacksonJsonParserBase<TrickplayUrlsCdnSet> {
        
        private final ListParser<TrickplayUrlInfo> mTrickplayUrlInfoListParser;
        /**
         * This field and mCdnParser hold the same shared StringParser.INSTANCE, so cdnWeightsRank
         * and cdn are parsed the same way.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final SimpleParsers.StringParser mCdnParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Built once per Parser from the same ObjectMapper and reused for every
            // trickplayUrlInfoList value on both paths.
            mTrickplayUrlInfoListParser = ListParser.newParser(new TrickplayUrlInfo.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mCdnParser = SimpleParsers.StringParser.INSTANCE;
            
        }

        @Nonnull
        private TrickplayUrlsCdnSet parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            TrickplayUrlsCdnSet.Builder builder = new TrickplayUrlsCdnSet.Builder();
            // Precondition: the parser must be positioned on this object's START_OBJECT, for
            // example by the enclosing ListParser, before parse is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Tokens other than FIELD_NAME are passed over; each value is consumed by a field
            // parser or by skipChildren, so an unknown nested object cannot leak its inner field
            // names into this switch.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps onto the value so that fieldToken can be tested for VALUE_NULL before
                    // any parser runs.
                    jp.nextToken();
                    JsonToken fieldToken = jp.getCurrentToken();
                    try {
                            switch (fieldName) {
                                case "cdnWeightsRank":
                                    // Example: {"cdnWeightsRank":null,"cdn":"a"} leaves
                                    // cdnWeightsRank null, so it becomes absent, while cdn becomes
                                    // Optional.of("a"); a repeated key keeps the last value.
                                    builder.cdnWeightsRank = (fieldToken == JsonToken.VALUE_NULL)? null : mStringParser.parse(jp);
                                    break;
                                case "cdn":
                                    builder.cdn = (fieldToken == JsonToken.VALUE_NULL)? null : mCdnParser.parse(jp);
                                    break;
                                case "trickplayUrlInfoList":
                                    builder.trickplayUrlInfoList = (fieldToken == JsonToken.VALUE_NULL)? null : mTrickplayUrlInfoListParser.parse(jp);
                                    break;
                                default:
                                    // For an object or array value, skipChildren jumps to its
                                    // matching end token; for a scalar it leaves the parser where
                                    // it is.
                                    jp.skipChildren();
                            }
                    } catch (final JsonContractException e) {
                        // skipChildren runs on the current token so the loop can go on to the next
                        // field. The exception is then reported, not rethrown, so one bad field
                        // leaves only its own slot unset.
                        jp.skipChildren();
                        // This means an individual attribute wasn't parseable. Log this and continue parsing
                        // the remaining fields.
                        ServiceTypesProxy.getInstance().exception(
                                e,
                                fieldName + " failed to parse when parsing TrickplayUrlsCdnSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }
        
        @Nonnull
        private TrickplayUrlsCdnSet parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            
            // The node must be a JSON object; this check runs before the Builder is created.
            JsonParsingUtils.throwIfNotObject(node, "TrickplayUrlsCdnSet");
            final TrickplayUrlsCdnSet.Builder builder = new TrickplayUrlsCdnSet.Builder();
            final Iterator<String> nodeFieldsIterator = node.fieldNames();
        
            while (nodeFieldsIterator.hasNext()) {
                final String fieldName = nodeFieldsIterator.next();
                // Field values here are already complete subtrees, so unknown keys need no
                // skipping and simply fall to the default case.
                final JsonNode fieldNode = node.get(fieldName);
            
                try {
                    switch (fieldName) {
                        case "cdnWeightsRank":
                            builder.cdnWeightsRank = (fieldNode.isNull())? null : mStringParser.parse(fieldNode);
                            break;
                        case "cdn":
                            builder.cdn = (fieldNode.isNull())? null : mCdnParser.parse(fieldNode);
                            break;
                        case "trickplayUrlInfoList":
                            // The list parser receives the whole array node; a JSON null bypasses
                            // it and leaves the field absent.
                            builder.trickplayUrlInfoList = (fieldNode.isNull())? null : mTrickplayUrlInfoListParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // This means an individual attribute wasn't parseable. Log this and continue parsing
                    // the remaining fields.
                    ServiceTypesProxy.getInstance().exception(
                        e,
                        fieldName + " failed to parse when parsing TrickplayUrlsCdnSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
            }
            return builder.build();            
        }                

        @Override
        @Nonnull
        public TrickplayUrlsCdnSet parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The finally block ends this trace with the same token even when parseInternal
            // throws.
            final Object traceToken = stp.beginTrace("TrickplayUrlsCdnSet:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stp.endTrace(traceToken);
            }
        }        
        
        @Override
        @Nonnull
        public TrickplayUrlsCdnSet parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // A separate trace name marks tree parsing so it can be told apart from streaming
            // parsing.
            final Object traceToken = stp.beginTrace("TrickplayUrlsCdnSet:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                stp.endTrace(traceToken);
            }
        }

    }
 
    private TrickplayUrlsCdnSet(@Nonnull final TrickplayUrlsCdnSet.Builder builder) {
        // Each nullable builder field is read once and wrapped here; changing the builder
        // afterwards does not alter this instance.
        cdnWeightsRank = Optional.fromNullable(builder.cdnWeightsRank);
        cdn = Optional.fromNullable(builder.cdn);
        trickplayUrlInfoList = Optional.fromNullable(builder.trickplayUrlInfoList);
    }
       
    @Override
    public boolean equals(@Nullable final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TrickplayUrlsCdnSet)) {
            return false;
        }
    
        final TrickplayUrlsCdnSet that = (TrickplayUrlsCdnSet) other;

            // All three Optionals must match, and the list is compared element by element;
            // hashCode below uses the same three fields in the same order, so it agrees with
            // equals.
            return Objects.equal(this.cdnWeightsRank, that.cdnWeightsRank)
                    && Objects.equal(this.cdn, that.cdn)
                    && Objects.equal(this.trickplayUrlInfoList, that.trickplayUrlInfoList);
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(cdnWeightsRank, cdn, trickplayUrlInfoList);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("cdnWeightsRank", this.cdnWeightsRank)
                .add("cdn", this.cdn)
                .add("trickplayUrlInfoList", this.trickplayUrlInfoList)
                .toString();
    }
    
    /**
     * Public mutable fields are set directly by the parser or by tests; each build call returns a
     * new instance from the current values.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String cdnWeightsRank;
        public String cdn;
        public ImmutableList<TrickplayUrlInfo> trickplayUrlInfoList;

        public Builder() {
        
        }

        public TrickplayUrlsCdnSet build() {
            return new TrickplayUrlsCdnSet(this);
        }
    }
}
