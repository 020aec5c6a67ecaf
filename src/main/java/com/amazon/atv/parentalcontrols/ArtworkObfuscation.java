/*
 * Holds artwork settings read from a JSON object: an optional rating, two boolean flags, optional
 * string tags and an optional url. Parser reads the JSON either as a token stream or as a tree
 * node and writes each known field into a mutable Builder. build then turns the Builder into the
 * immutable result, wrapping each nullable reference in a Guava Optional. Nested values go to a
 * Rating parser, a string list parser and a string parser, all created once in the Parser
 * constructor and reused for every call. Per-field contract errors are logged through
 * ServiceTypesProxy, so one bad field keeps its default while the rest still parse.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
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
import javax.annotation.concurrent.NotThreadSafe;

public class ArtworkObfuscation
{
    
    /**
     * Absent when the field was missing, was JSON null, or failed to parse. These three cases
     * cannot be told apart afterwards.
     */
    public final Optional<Rating> certificateBadgeRating;
        
    /**
     * A primitive, so it is false when the field is missing or rejected.
     */
    public final boolean hideArtwork;
        
    public final boolean applyLock;
        
    /**
     * Present only when the JSON held a non-null tags value that parsed without a contract error.
     */
    public final Optional<ImmutableList<String>> tags;
        
    public final Optional<String> url;
                
    /**
     * Optional.fromNullable turns each null builder reference into absent, so these fields never
     * hold a Java null.
     */
    private ArtworkObfuscation(@Nonnull Builder builder)
    {
        certificateBadgeRating = Optional.fromNullable(builder.certificateBadgeRating);
        hideArtwork = builder.hideArtwork;
        applyLock = builder.applyLock;
        tags = Optional.fromNullable(builder.tags);
        url = Optional.fromNullable(builder.url);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        else if (!(obj instanceof ArtworkObfuscation)) return false;

        ArtworkObfuscation other = (ArtworkObfuscation) obj;
        // Compares all five fields. Optional equality compares the wrapped values, so two absent
        // urls count as equal.
        return Objects.equal(this.certificateBadgeRating, other.certificateBadgeRating)
			&& Objects.equal(this.hideArtwork, other.hideArtwork)
			&& Objects.equal(this.applyLock, other.applyLock)
			&& Objects.equal(this.tags, other.tags)
			&& Objects.equal(this.url, other.url);
    }
    
    @Override
    public int hashCode()
    {
        // Hashes the same five fields that equals compares, which keeps the two methods
        // consistent.
        return Objects.hashCode(this.certificateBadgeRating, this.hideArtwork, this.applyLock, this.tags, this.url);
    }
    
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("certificateBadgeRating", this.certificateBadgeRating)
				.add("hideArtwork", this.hideArtwork)
				.add("applyLock", this.applyLock)
				.add("tags", this.tags)
				.add("url", this.url)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        /**
         * Builder fields are public and stay null or false until a parse or a test sets them.
         * build accepts any combination, including all defaults.
         */
        public Rating certificateBadgeRating;
        public boolean hideArtwork;
        public boolean applyLock;
        public ImmutableList<String> tags;
        public String url;
        
        @Nonnull
        public ArtworkObfuscation build()
        {
            return new ArtworkObfuscation(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<ArtworkObfuscation>
    {
        private final Rating.Parser mRatingParser;
        private final ListParser<String> mStringListParser;
        private final SimpleParsers.StringParser murlParser;

        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            // Created once per Parser and reused for every certificateBadgeRating value.
            mRatingParser = new Rating.Parser(mapper);
            // Wraps the shared string parser in a list parser, so each element of the tags array
            // is read as a string.
            mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            murlParser = SimpleParsers.StringParser.INSTANCE;
        }
                
        @Nonnull
        private ArtworkObfuscation parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // The caller must first place the parser on the object's opening brace. Any other
            // token fails this check, and the catch below does not handle it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken())
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String field = parser.getCurrentName();
                    // After this step the parser sits on the value, where the nested parsers start
                    // reading, e.g. START_ARRAY for "tags": ["a","b"].
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try
                    {
                        switch (field)
                        {
                        case "certificateBadgeRating" :
                            // JSON null is stored as null without calling the rating parser. If
                            // that parser throws a contract error, the assignment never happens
                            // and the previous value stays.
                            builder.certificateBadgeRating = fieldToken == JsonToken.VALUE_NULL ? null : mRatingParser.parse(parser);
                            break;
                        case "hideArtwork" :
                            // Unlike the reference fields, a null cannot be stored here. It is
                            // reported as a contract error, and hideArtwork stays false.
                            if (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field hideArtwork can't be null");
                            }
                            builder.hideArtwork = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "applyLock" :
                            if (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field applyLock can't be null");
                            }
                            builder.applyLock = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "tags" :
                            // For "tags": ["a","b"], the list parser reads both strings and
                            // builder.tags becomes a two-element list. For "tags": null,
                            // builder.tags stays null.
                            builder.tags = fieldToken == JsonToken.VALUE_NULL ? null : mStringListParser.parse(parser);
                            break;
                        case "url" :
                            builder.url = fieldToken == JsonToken.VALUE_NULL ? null : murlParser.parse(parser);
                            break;

                        default:
                            // Skips the nested object or array of an unknown field in full, so its
                            // inner field names are not taken as fields of this object. A scalar
                            // value is left as is.
                            parser.skipChildren();
                        }
                    }
                    catch (JsonContractException e)
                    {
                        // If the error leaves the parser on an opening token, this consumes the
                        // rest of that value before logging, and the loop continues at the next
                        // field. A repeated field name simply overwrites the earlier value.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, field
								+ " failed to parse when parsing ArtworkObfuscation so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            return builder.build();
        }
        
        @Nonnull
        private ArtworkObfuscation parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException
        {
            // A non-object node is rejected up front, and that exception reaches the caller.
            JsonParsingUtils.throwIfNotObject(node, "ArtworkObfuscation");
            final Builder builder = new Builder();
            for (Iterator<String> fieldNameIter = node.fieldNames(); fieldNameIter.hasNext();)
            {
                final String field = fieldNameIter.next();
                // The name comes from this node's own field list, so fieldNode is a node even for
                // JSON null, which arrives as a null node and is checked with isNull.
                final JsonNode fieldNode = node.get(field);
                try
                {
                    switch (field)
                    {
                    case "certificateBadgeRating" :
                        builder.certificateBadgeRating = fieldNode.isNull() ? null : mRatingParser.parse(fieldNode);
                        break;
                    case "hideArtwork" :
                        if (fieldNode.isNull())
                        {
                            throw new JsonContractException("primitive field hideArtwork can't be null");
                        }
                        builder.hideArtwork = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                        break;
                    case "applyLock" :
                        if (fieldNode.isNull())
                        {
                            throw new JsonContractException("primitive field applyLock can't be null");
                        }
                        builder.applyLock = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                        break;
                    case "tags" :
                        builder.tags = fieldNode.isNull() ? null : mStringListParser.parse(fieldNode);
                        break;
                    case "url" :
                        builder.url = fieldNode.isNull() ? null : murlParser.parse(fieldNode);
                        break;

                    // Unknown fields are ignored, since a tree has no cursor to advance.
                    default: // do nothing
                    }
                }
                catch (JsonContractException e)
                {
                    // No skip is needed, because each field is a separate node and the loop moves
                    // straight to the next name.
                    ServiceTypesProxy.getInstance().exception(e, field
							+ " failed to parse when parsing ArtworkObfuscation so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return builder.build();
        }

        @Nonnull
        @Override
        public ArtworkObfuscation parse(@Nonnull JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The token from beginTrace is ended in the finally block, so the trace closes both on
            // success and when an exception is thrown.
            Object token = proxy.beginTrace("ArtworkObfuscation:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                proxy.endTrace(token);
            }
        }

        @Nonnull
        @Override
        public ArtworkObfuscation parse(@Nonnull JsonNode node)
                throws IOException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same pattern, under a separate trace label for tree parsing.
            Object token = proxy.beginTrace("ArtworkObfuscation:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                proxy.endTrace(token);
            }
        }
    }
}
