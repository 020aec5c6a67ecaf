/*
 * Holds two optional parts of a JSON object: an AllowedContent value and a list of Rating values.
 * Parser reads either a token stream or a tree node and hands each known field to a nested parser
 * created once in its constructor. The results are collected in a mutable Builder. build then
 * produces an immutable BrowseRestrictions in which a missing, null or failed field shows up as an
 * absent Optional. A contract error in one field is logged through ServiceTypesProxy, and parsing
 * continues with the next field.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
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
import javax.annotation.concurrent.NotThreadSafe;

public class BrowseRestrictions
{
    
    /**
     * Absent unless the JSON held a non-null allowedContent object that parsed without a contract
     * error.
     */
    public final Optional<AllowedContent> allowedContent;
        
    /**
     * Absent for a missing or null allowedRatings field. Otherwise it holds the list that the
     * rating list parser produced.
     */
    public final Optional<ImmutableList<Rating>> allowedRatings;
                
    /**
     * No field is required. A builder with both fields null yields two absent Optionals, which is
     * also the result for an empty JSON object.
     */
    private BrowseRestrictions(@Nonnull Builder builder)
    {
        allowedContent = Optional.fromNullable(builder.allowedContent);
        allowedRatings = Optional.fromNullable(builder.allowedRatings);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        else if (!(obj instanceof BrowseRestrictions)) return false;

        BrowseRestrictions other = (BrowseRestrictions) obj;
        // Both Optionals must match. For example, two instances with absent allowedContent and
        // equal rating lists are equal.
        return Objects.equal(this.allowedContent, other.allowedContent)
			&& Objects.equal(this.allowedRatings, other.allowedRatings);
    }
    
    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares.
        return Objects.hashCode(this.allowedContent, this.allowedRatings);
    }
    
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("allowedContent", this.allowedContent)
				.add("allowedRatings", this.allowedRatings)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        /**
         * Both fields start null and are set only by the parser or directly by tests.
         */
        public AllowedContent allowedContent;
        public ImmutableList<Rating> allowedRatings;
        
        @Nonnull
        public BrowseRestrictions build()
        {
            return new BrowseRestrictions(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<BrowseRestrictions>
    {
        private final AllowedContent.Parser mAllowedContentParser;
        private final ListParser<Rating> mratingsListParser;

        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            // Both nested parsers use the mapper given here and are reused on every call.
            mAllowedContentParser = new AllowedContent.Parser(mapper);
            // The list parser hands each element of the allowedRatings array to the single
            // Rating.Parser built here.
            mratingsListParser = ListParser.newParser(new Rating.Parser(mapper));
        }
                
        @Nonnull
        private BrowseRestrictions parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // The caller must place the parser on the object's opening brace first. A wrong token
            // here is not caught by the handler below.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken())
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String field = parser.getCurrentName();
                    // Advances to the value so the nested parsers start on it, e.g. START_OBJECT
                    // for allowedContent or START_ARRAY for allowedRatings.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try
                    {
                        switch (field)
                        {
                        case "allowedContent" :
                            // A null value is stored as null without calling the nested parser,
                            // and it later becomes an absent Optional.
                            builder.allowedContent = fieldToken == JsonToken.VALUE_NULL ? null : mAllowedContentParser.parse(parser);
                            break;
                        case "allowedRatings" :
                            builder.allowedRatings = fieldToken == JsonToken.VALUE_NULL ? null : mratingsListParser.parse(parser);
                            break;

                        default:
                            // Objects and arrays of unknown fields are skipped in full, so their
                            // inner field names are not read as fields of this object.
                            parser.skipChildren();
                        }
                    }
                    catch (JsonContractException e)
                    {
                        // If the nested parser stopped on an opening token, this skips the rest of
                        // that value. The field keeps its earlier value, and the loop moves on.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, field
								+ " failed to parse when parsing BrowseRestrictions so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            return builder.build();
        }
        
        @Nonnull
        private BrowseRestrictions parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException
        {
            // Only this check and non-contract exceptions reach the caller. A field-level
            // JsonContractException is logged and swallowed below.
            JsonParsingUtils.throwIfNotObject(node, "BrowseRestrictions");
            final Builder builder = new Builder();
            for (Iterator<String> fieldNameIter = node.fieldNames(); fieldNameIter.hasNext();)
            {
                final String field = fieldNameIter.next();
                final JsonNode fieldNode = node.get(field);
                try
                {
                    switch (field)
                    {
                    case "allowedContent" :
                        builder.allowedContent = fieldNode.isNull() ? null : mAllowedContentParser.parse(fieldNode);
                        break;
                    case "allowedRatings" :
                        // The whole array is already in memory, so the list parser receives the
                        // array node and no cursor has to be moved.
                        builder.allowedRatings = fieldNode.isNull() ? null : mratingsListParser.parse(fieldNode);
                        break;

                    default: // do nothing
                    }
                }
                catch (JsonContractException e)
                {
                    // Nothing needs skipping on failure, because the next field comes from the
                    // name iterator rather than from a token stream.
                    ServiceTypesProxy.getInstance().exception(e, field
							+ " failed to parse when parsing BrowseRestrictions so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return builder.build();
        }

        @Nonnull
        @Override
        public BrowseRestrictions parse(@Nonnull JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace runs in the finally block, so the trace is ended even when parsing throws.
            Object token = proxy.beginTrace("BrowseRestrictions:Parse");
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
        public BrowseRestrictions parse(@Nonnull JsonNode node)
                throws IOException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The tree path uses its own trace label, separate from the streaming one.
            Object token = proxy.beginTrace("BrowseRestrictions:ParseTree");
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
