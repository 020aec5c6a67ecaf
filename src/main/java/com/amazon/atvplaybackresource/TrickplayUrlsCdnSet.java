/*
 * Decodes one JSON object holding a CDN weights rank string, a Cdn enum value and a list of
 * TrickplayUrlInfo entries into an immutable value whose three fields are Guava Optionals. Parser
 * accepts either a streaming JsonParser positioned on START_OBJECT or an already built JsonNode
 * tree. Both paths fill a mutable Builder field by field and then call build, which wraps each
 * field with Optional.fromNullable. A field that breaks its contract is reported through
 * ServiceTypesProxy and left unset instead of aborting the whole object, so callers must treat
 * every field as possibly absent.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackresource.types.Cdn;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
 *  Representation of a map entry of UrlSets object -> CDN ->
 * TrickplayUrlInfo[]
 */
public class TrickplayUrlsCdnSet {
    
    /**
     * The CDN weights rank of the stream.
     * This will be empty if it not available.
     */
    public final Optional<String> cdnWeightsRank;
    
    /**
     * The CDN of this set.
     * This will be empty if it was not available 
     */
    public final Optional<Cdn> cdn;
    
    /**
     * List of trickplay url info for the cdn.
     * This will be empty if it was not available.
     */
    public final Optional<ImmutableList<TrickplayUrlInfo>> trickplayUrlInfoList;
    
    /**
     * Each builder field is wrapped as it is at this moment, so a null builder field becomes
     * Optional.absent(), whether the JSON key was missing, held null or failed to parse.
     */
    private TrickplayUrlsCdnSet(
            @Nonnull Builder builder) {
        this.cdnWeightsRank = Optional.fromNullable(builder.cdnWeightsRank);
        this.cdn = Optional.fromNullable(builder.cdn);
        this.trickplayUrlInfoList = Optional.fromNullable(builder.trickplayUrlInfoList);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if(!(obj instanceof TrickplayUrlsCdnSet)) {
            return false;
        }
        final TrickplayUrlsCdnSet temp = (TrickplayUrlsCdnSet)obj;
        // Optionals compare by their contents, so two sets parsed from the same JSON are equal,
        // and two absent fields also match each other.
        if (Objects.equal(this.cdnWeightsRank, temp.cdnWeightsRank) &&
            Objects.equal(this.cdn, temp.cdn) &&
            Objects.equal(this.trickplayUrlInfoList, temp.trickplayUrlInfoList)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Objects.hashCode(
            this.cdnWeightsRank,
            this.cdn,
            this.trickplayUrlInfoList
           );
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
     * Holds one sub-parser per field, built once in the constructor and reused for every object;
     * the list parser wraps a TrickplayUrlInfo parser created from the same ObjectMapper.
     */
    public static class Parser extends JacksonJsonParserBase<TrickplayUrlsCdnSet> {
        private final SimpleParsers.StringParser mcdnWeightsRankParser;
        private final EnumParser<Cdn> mcdnParser;
        private final ListParser<TrickplayUrlInfo> mTrickplayUrlInfoListParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mTrickplayUrlInfoListParser = ListParser.newParser(new TrickplayUrlInfo.Parser(mapper));
            this.mcdnParser = EnumParser.newParser(Cdn.class);
            this.mcdnWeightsRankParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Precondition: the parser must already sit on START_OBJECT, or checkEqual rejects it;
         * fields are read until isInsideObject stops accepting a token.
         */
        @Nonnull
        private TrickplayUrlsCdnSet parseInternal(@Nonnull final JsonParser parser) 
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (JsonToken.FIELD_NAME == token) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the FIELD_NAME onto the value, so the null test and the
                    // sub-parsers start at the value's first token.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
                    try {
                        // Each matched case ends in continue, which resumes the for loop and so
                        // skips the skipChildren below; only unknown names fall through to it. For
                        // a repeated key, the later value overwrites the earlier one in the
                        // builder.
                        switch(fieldName)
                        {
                            // A JSON null is stored as null rather than passed to the string
                            // parser, so it ends up as an absent Optional, just like a missing
                            // key.
                            case "cdnWeightsRank":
                                builder.cdnWeightsRank =
                                        currentToken == JsonToken.VALUE_NULL
                                            ? null
                                            : this.mcdnWeightsRankParser.parse(parser);
                                continue;
                                
                            case "cdn":
                                builder.cdn =
                                        currentToken == JsonToken.VALUE_NULL
	                                    ? null
	                                    : this.mcdnParser.parse(parser);
                                continue;
                                
                            case "trickplayUrlInfoList":
                                	builder.trickplayUrlInfoList =
                                			currentToken == JsonToken.VALUE_NULL
    	                                	? null
    	                                	: this.mTrickplayUrlInfoListParser.parse(parser);
                                	continue;
                        }

                        // Unknown fields land here: for {"extra":{"a":1}}, skipChildren jumps from
                        // the START_OBJECT to its matching END_OBJECT, so the next nextToken
                        // yields the following field; on a scalar value it changes nothing.
                        parser.skipChildren();
                    } catch (final JsonContractException e) {
                        // A value that breaks its contract is skipped and reported with its field
                        // name, that builder field keeps its earlier value (null if never set),
                        // and parsing carries on with the next field.
                        parser.skipChildren();
                        final String message = fieldName + " failed to parse when parsing TrickplayUrlsCdnSet so we may drop this from the response (if field was required). Will try to continue parsing.";
                        ServiceTypesProxy.getInstance().exception(e, message);
                    }
                }
            }
            
            return builder.build();
        }

        /**
         * Tree variant: the node must be an object or throwIfNotObject fails. Fields are visited
         * in the node's own order, and no skipping is needed because each value is already a
         * complete subtree, so unknown names simply match no case.
         */
        @Nonnull
        private TrickplayUrlsCdnSet parseInternal(@Nonnull final JsonNode node) 
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "TrickplayUrlsCdnSet");
            final Builder builder = new Builder();

            for (final Iterator<String> iter = node.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                final JsonNode fieldValue = node.get(fieldName);

                try {
                    switch(fieldName)
                    {
                        case "cdnWeightsRank":
                            builder.cdnWeightsRank =
                                    fieldValue.isNull()
                                        ? null
                                        : this.mcdnWeightsRankParser.parse(fieldValue);
                            continue;
                        case "cdn":
                            builder.cdn =
                                    fieldValue.isNull()
	                                    ? null
	                                    : this.mcdnParser.parse(fieldValue);
                            continue;
                        case "trickplayUrlInfoList":
                        	builder.trickplayUrlInfoList =
                        			fieldValue.isNull()
		                   			? null
		                   			: this.mTrickplayUrlInfoListParser.parse(fieldValue);
                        	
                            continue;
                    }
                } catch (final JsonContractException e) {
                    // Same recovery as the streaming path, but without skipChildren: the failing
                    // field stays unset and the loop moves on to the next name.
                    final String message = fieldName + " failed to parse when parsing TrickplayUrlsCdnSet so we may drop this from the response (if field was required). Will try to continue parsing.";
                    ServiceTypesProxy.getInstance().exception(e, message);
                }
            }

            return builder.build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public TrickplayUrlsCdnSet parse(@Nonnull final JsonParser parser) 
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // beginTrace and endTrace bracket the streaming parse, and the finally block ends the
            // trace even when parseInternal throws.
            final Object traceContext = proxy.beginTrace("TrickplayUrlsCdnSet:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(traceContext);
            }
        }


        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public TrickplayUrlsCdnSet parse(@Nonnull final JsonNode node) 
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();

            // Uses a separate trace name, so tree parses can be told apart from streaming ones.
            final Object traceContext = proxy.beginTrace("TrickplayUrlsCdnSet:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(traceContext);
            }
        }
    }

    /**
     * A builder for {@code TrickplayUrlsCdnSet}s.
     * This class is not thread safe.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Builder fields are public and mutable so the parsers can assign them directly; any left
         * null become absent in the built object.
         */
        public String cdnWeightsRank;
        public Cdn cdn;
        public ImmutableList<TrickplayUrlInfo> trickplayUrlInfoList;
        
        @Nonnull
        public TrickplayUrlsCdnSet build() {
            // The builder can be reused: build takes the references held now, so later assignments
            // do not change sets already built.
            return new TrickplayUrlsCdnSet(this);
        }
    }
}
