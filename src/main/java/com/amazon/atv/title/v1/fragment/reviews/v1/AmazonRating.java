/*
 * Holds an immutable pair of a long count and a double value read from a JSON object, with
 * value-based equality and two Jackson parsers that fill one mutable Builder. The streaming parse
 * walks tokens starting at a START_OBJECT, while the tree parse iterates a JsonNode's field names.
 * Each reads the "count" and "value" keys into builder.count and builder.value and then calls
 * build(). A field that fails to parse is reported through ServiceTypesProxy and keeps its
 * default, so a partial object is still returned. Both public parse methods open a trace before
 * parsing and close it in a finally block.
 */
package com.amazon.atv.title.v1.fragment.reviews.v1;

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

public class AmazonRating
{
    /**
     * Taken from the "count" key; stays 0 when the key is missing, null or fails to parse, because
     * the builder field starts at the long default.
     */
    public final long count;
    /**
     * Taken from the "value" key; defaults to 0.0 in the same cases as count, so {"count": 12}
     * yields count 12 and value 0.0.
     */
    public final double value;

    /**
     * Copies the builder's two primitives once, so later changes to the same builder do not reach
     * this instance.
     */
    private AmazonRating(@Nonnull final AmazonRating.Builder builder)
    {
        this.count = builder.count;
        this.value = builder.value;
    }

//    ----------------------------------------------------------------
//        equals / hashCode / toString
//    ----------------------------------------------------------------

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof AmazonRating))
        {
            return false;
        }

        final AmazonRating that = (AmazonRating) o;
        // Objects.equal boxes both primitives, so the comparison follows Long.equals and
        // Double.equals: two NaN values count as equal, while 0.0 and -0.0 do not.
        return Objects.equal(this.count, that.count) &&
                Objects.equal(this.value, that.value);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two boxed fields that equals compares, so equal ratings always hash
        // alike.
        return Objects.hashCode(
            this.count,
            this.value
        );
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("count", this.count)
            .add("value", this.value)
            .toString();
    }

//    ----------------------------------------------------------------
//        Parser
//    ----------------------------------------------------------------
    public static class Parser extends JacksonJsonParserBase<AmazonRating>
    {
        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
        }

        @Nonnull
        private AmazonRating parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final AmazonRating.Builder builder = new AmazonRating.Builder();
            // Precondition: the parser must already sit on the object's opening brace; the loop
            // below then reads the first token inside it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Reads one token per turn until isInsideObject rejects it; only FIELD_NAME tokens are
            // acted on and any other token is passed over.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken())
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String _fieldName = jp.getCurrentName();
                    // Moves from the name to its value, so _token and the parsers below see the
                    // value itself rather than the key.
                    jp.nextToken();
                    final JsonToken _token = jp.getCurrentToken();
                    try
                    {
                        switch (_fieldName)
                        {
                            case "count":
                            {
                                // A JSON null cannot be stored in a primitive, so it is raised as
                                // a contract error and caught below; count then keeps its earlier
                                // value, which is 0 if it was not yet set.
                                if (JsonToken.VALUE_NULL == _token)
                                {
                                    throw new JsonContractException("primitive field count can't be null");
                                }
                                builder.count = SimpleParsers.parsePrimitiveLong(jp);
                                break;
                            }
                            case "value":
                            {
                                if (JsonToken.VALUE_NULL == _token)
                                {
                                    throw new JsonContractException("primitive field value can't be null");
                                }
                                builder.value = SimpleParsers.parsePrimitiveDouble(jp);
                                break;
                            }
                            default:
                            {
                                // Unknown keys are dropped: skipChildren consumes a whole nested
                                // object or array and does nothing for a scalar, which the next
                                // nextToken moves past.
                                jp.skipChildren();
                            }
                        }
                    }
                    catch (final JsonContractException ex)
                    {
                        // Skips the rest of the failing value when it is an object or array, so
                        // the loop resumes at a following field instead of inside it; the error is
                        // reported, not rethrown.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex,
                                _fieldName + " failed to parse when parsing AmazonRating so we may drop this from the response (if field was required). "
                                        + "Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        @Nonnull
        private AmazonRating parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException
        {
            // The node must be an object. There is no default branch, because unknown keys in a
            // random-access tree need no skipping.
            JsonParsingUtils.throwIfNotObject(jn, "AmazonRating");
            final AmazonRating.Builder builder = new AmazonRating.Builder();
            for (final Iterator<String> iter = jn.fieldNames(); iter.hasNext(); )
            {
                final String _fieldName = iter.next();
                final JsonNode subTree = jn.get(_fieldName);
                try
                {
                    switch (_fieldName)
                    {
                        case "count":
                        {
                            if (subTree.isNull())
                            {
                                throw new JsonContractException("primitive field count can't be null");
                            }
                            builder.count = SimpleParsers.parsePrimitiveLong(subTree);
                            break;
                        }
                        case "value":
                        {
                            if (subTree.isNull())
                            {
                                throw new JsonContractException("primitive field value can't be null");
                            }
                            builder.value = SimpleParsers.parsePrimitiveDouble(subTree);
                            break;
                        }
                    }
                }
                catch (final JsonContractException ex)
                {
                    // Reports the error and moves on to the next field name; nothing needs
                    // skipping because each subtree is read independently.
                    ServiceTypesProxy.getInstance().exception(ex,
                            _fieldName + " failed to parse when parsing AmazonRating so we may drop this from the response (if field was required). "
                                    + "Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public AmazonRating parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy servicetypesProxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally so it ends even when parseInternal throws.
            final Object trace = servicetypesProxy.beginTrace("AmazonRating:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                servicetypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public AmazonRating parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException
        {
            final ServiceTypesProxy servicetypesProxy = ServiceTypesProxy.getInstance();
            // Uses the same tracing as the streaming parse, under a separate label for the tree
            // path.
            final Object trace = servicetypesProxy.beginTrace("AmazonRating:ParseTree");
            try
            {
                return parseInternal(jn);
            }
            finally
            {
                servicetypesProxy.endTrace(trace);
            }
        }
    }

//    ----------------------------------------------------------------
//        Builder
//    ----------------------------------------------------------------
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        public long count;
        public double value;

        /**
         * Fields that were never set keep Java defaults (0 and 0.0), so build() always has values
         * to copy.
         */
        public AmazonRating build()
        {
            return new AmazonRating(this);
        }
    }
}
