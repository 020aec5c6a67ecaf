/*
 * Holds one boolean, applyLock, read from a JSON object either as a token stream or as an already
 * built tree node. Parser fills a mutable Builder field by field, and build copies the value into
 * an immutable ArtworkDecoration. Each public parse method wraps the matching parseInternal in a
 * trace, and a finally block ends that trace. A bad applyLock value is reported through
 * ServiceTypesProxy rather than thrown, so parsing goes on and the flag keeps its default of
 * false.
 */
package com.amazon.atv.parentalcontrols;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class ArtworkDecoration
{
    
    /**
     * Set once from the builder. It is false when the JSON had no applyLock, had null for it, or
     * had a value that failed to parse.
     */
    public final boolean applyLock;
                
    /**
     * The builder's value is read at construction time, so later changes to that builder do not
     * affect this instance.
     */
    private ArtworkDecoration(@Nonnull Builder builder)
    {
        applyLock = builder.applyLock;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        else if (!(obj instanceof ArtworkDecoration)) return false;

        ArtworkDecoration other = (ArtworkDecoration) obj;
        // Objects.equal autoboxes both flags, so two instances are equal exactly when their
        // applyLock values match.
        return Objects.equal(this.applyLock, other.applyLock);
    }
    
    @Override
    public int hashCode()
    {
        return Objects.hashCode(this.applyLock);
    }
    
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("applyLock", this.applyLock)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        /**
         * Starts as false, and build uses that value when nothing set the field.
         */
        public boolean applyLock;
        
        @Nonnull
        public ArtworkDecoration build()
        {
            // Each call makes a new instance, so one builder can produce several results with
            // different flags.
            return new ArtworkDecoration(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<ArtworkDecoration>
    {

        /**
         * The mapper goes to JacksonJsonParserBase, and this class keeps no other fields of its
         * own.
         */
        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
        }
                
        @Nonnull
        private ArtworkDecoration parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Precondition: the caller has already moved the parser onto the object's opening
            // brace. A wrong token fails here, outside the per-field catch below.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass reads one token, and the loop ends once JsonValidator.isInsideObject
            // rejects the token just read.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken())
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String field = parser.getCurrentName();
                    // Moves from the field name to its value, so the switch sees the value token,
                    // e.g. VALUE_TRUE for {"applyLock": true}.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try
                    {
                        switch (field)
                        {
                        case "applyLock" :
                            // A JSON null cannot go into the primitive boolean, so it becomes a
                            // contract error and the flag stays false.
                            if (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field applyLock can't be null");
                            }
                            // If applyLock appears twice, the later value overwrites the earlier
                            // one.
                            builder.applyLock = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;

                        default:
                            // An unknown field may hold a nested object or array. skipChildren
                            // jumps to its matching end, so the next loop step reads the next
                            // field name. On a scalar value it does nothing.
                            parser.skipChildren();
                        }
                    }
                    catch (JsonContractException e)
                    {
                        // If the parser is still on a value's opening token, this skips the rest
                        // of that value. The error is then logged, and the loop carries on with
                        // the next field.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, field
								+ " failed to parse when parsing ArtworkDecoration so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            return builder.build();
        }
        
        @Nonnull
        private ArtworkDecoration parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException
        {
            // A non-object node is rejected up front. Unlike per-field errors, this exception is
            // not caught here and reaches the caller.
            JsonParsingUtils.throwIfNotObject(node, "ArtworkDecoration");
            final Builder builder = new Builder();
            // The tree is already built, so unknown fields need no skipping and fall through the
            // empty default case.
            for (Iterator<String> fieldNameIter = node.fieldNames(); fieldNameIter.hasNext();)
            {
                final String field = fieldNameIter.next();
                final JsonNode fieldNode = node.get(field);
                try
                {
                    switch (field)
                    {
                    case "applyLock" :
                        if (fieldNode.isNull())
                        {
                            throw new JsonContractException("primitive field applyLock can't be null");
                        }
                        builder.applyLock = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                        break;

                    default: // do nothing
                    }
                }
                catch (JsonContractException e)
                {
                    // Only JsonContractException is caught here, so an IOException from a field
                    // still ends the whole parse.
                    ServiceTypesProxy.getInstance().exception(e, field
							+ " failed to parse when parsing ArtworkDecoration so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return builder.build();
        }

        @Nonnull
        @Override
        public ArtworkDecoration parse(@Nonnull JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The returned token must be passed to endTrace. The finally block does this even when
            // parsing throws.
            Object token = proxy.beginTrace("ArtworkDecoration:Parse");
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
        public ArtworkDecoration parse(@Nonnull JsonNode node)
                throws IOException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Gives tree parsing its own trace label, distinct from the streaming one above.
            Object token = proxy.beginTrace("ArtworkDecoration:ParseTree");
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
