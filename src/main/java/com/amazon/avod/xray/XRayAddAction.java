/*
 * Defines an add action: the shared action fields of XRayBaseAction (parentTargetId, type,
 * targetId, version) plus a required target and an int index. Its Builder extends the base
 * Builder, so the Parser fills inherited and own fields on one builder, and the constructor runs
 * the base null checks before checking target. Parsing follows two paths, streaming from a
 * JsonParser or reading a JsonNode tree. Each path fills the builder field by field, reports a
 * failing field through ServiceTypesProxy and continues, checks the required fields, then builds.
 * The public parse methods wrap this in a named trace.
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

public class XRayAddAction extends XRayBaseAction
{
    public final XRayActionTargetBase target;
    /**
     * Primitive and not among the required checks, so when the JSON omits index it is 0.
     */
    public final int index;

    private XRayAddAction(final Builder builder)
    {
        // super(builder) runs first and throws NullPointerException for a null parentTargetId,
        // type or targetId before target is checked here.
        super(builder);
        this.target = Preconditions.checkNotNull(builder.target, "Unexpected null field: target");
        this.index = builder.index;
    }

    @Override
    public boolean equals(final Object other)
    {
        if (other == this) return true;
        if (!(other instanceof XRayAddAction)) return false;
        // Base fields are compared through XRayBaseAction.equals, then target and index here.
        if (!super.equals(other)) return false;
        final XRayAddAction rhs = (XRayAddAction) other;
        return Objects.equal(this.target, rhs.target) &&
               Objects.equal(this.index, rhs.index);
    }

    @Override
    public int hashCode()
    {
        // Folds the base hash in as one value, so the hash covers the same fields that equals
        // compares.
        return Objects.hashCode(super.hashCode(), target, index);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("target", target)
            .add("index", index)
            .toString();
    }
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends XRayBaseAction.Builder
    {
        /**
         * Declared with the base target type, so any value XRayActionTargetBase.Parser returns can
         * be stored.
         */
        public XRayActionTargetBase target;
        public int index;

        public XRayAddAction build()
        {
            return new XRayAddAction(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<XRayAddAction>
    {
        /**
         * Parses the nested target value, using the same ObjectMapper this parser was given.
         */
        private final XRayActionTargetBase.Parser mXRayActionTargetBaseParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mXRayActionTargetBaseParser = new XRayActionTargetBase.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private XRayAddAction parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final XRayAddAction.Builder builder = new XRayAddAction.Builder();
            // Parsing starts at the add action's START_OBJECT token, which the caller must already
            // have reached.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken firstToken = parser.nextToken(); JsonValidator.isInsideObject(firstToken); firstToken = parser.nextToken())
            {
                if (firstToken != JsonToken.FIELD_NAME) continue;
                final String fieldName = parser.getCurrentName();
                // Steps from the field name to its value before the switch reads it.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try
                {
                    switch (fieldName)
                    {
                    // Inherited builder fields are set directly here, since XRayAddAction.Builder
                    // extends XRayBaseAction.Builder.
                    case "parentTargetId":
                        builder.parentTargetId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                        break;
                    case "type":
                        builder.type = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                        break;
                    case "target":
                        builder.target = currentToken == JsonToken.VALUE_NULL ? null : mXRayActionTargetBaseParser.parse(parser);
                        break;
                    case "targetId":
                        builder.targetId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                        break;
                    case "index":
                        // index and version are primitives, so a JSON null is raised as a contract
                        // failure, logged below, and the field keeps 0.
                        if (currentToken == JsonToken.VALUE_NULL)
                        {
                            throw new JsonContractException("primitive field index can't be null");
                        }
                        builder.index = SimpleParsers.parsePrimitiveInt(parser);
                        break;
                    case "version":
                        if (currentToken == JsonToken.VALUE_NULL)
                        {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(parser);
                        break;
                    default:
                        // Skips an unknown field's nested value whole, so its inner field names
                        // are not read as this object's fields.
                        parser.skipChildren();
                        break;
                    }
                }
                catch (final JsonContractException parsingException)
                {
                    // Moves past what is left of the failed value before logging, so the next
                    // token read is the next field. Example: {"index":null,...}, with all strings
                    // and target present, logs one failure and builds with index 0.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(parsingException, fieldName + " failed to parse when parsing XRayAddAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run after the loop; index is not among them, so it is optional.
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.target, this, "target");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Nonnull
        private XRayAddAction parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException
        {
            // Stops on input that is not a JSON object, before a builder is filled.
            JsonParsingUtils.throwIfNotObject(tree, "XRayAddAction");
            final XRayAddAction.Builder builder = new XRayAddAction.Builder();
            final Iterator<String> fieldNameIterator = tree.fieldNames();
            while (fieldNameIterator.hasNext())
            {
                final String fieldName = fieldNameIterator.next();
                final JsonNode childNode = tree.get(fieldName);
                try
                {
                    // No default case: in a tree, unknown fields are ignored by not matching, with
                    // nothing to skip.
                    switch (fieldName)
                    {
                    case "parentTargetId":
                        builder.parentTargetId = childNode.isNull() ? null : mStringParser.parse(childNode);
                        break;
                    case "type":
                        builder.type = childNode.isNull() ? null : mStringParser.parse(childNode);
                        break;
                    case "target":
                        builder.target = childNode.isNull() ? null : mXRayActionTargetBaseParser.parse(childNode);
                        break;
                    case "targetId":
                        builder.targetId = childNode.isNull() ? null : mStringParser.parse(childNode);
                        break;
                    case "index":
                        if (childNode.isNull())
                        {
                            throw new JsonContractException("primitive field index can't be null");
                        }
                        builder.index = SimpleParsers.parsePrimitiveInt(childNode);
                        break;
                    case "version":
                        if (childNode.isNull())
                        {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(childNode);
                    }
                }
                catch (final JsonContractException parsingException)
                {
                    // Unlike the stream path there is no skipChildren, because each child node was
                    // read in full before the switch.
                    ServiceTypesProxy.getInstance().exception(parsingException, fieldName + " failed to parse when parsing XRayAddAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.target, this, "target");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }


        @Nonnull
        @Override
        public XRayAddAction parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is named Parse here and ParseTree in the tree path; the finally block
            // closes it even when parsing throws.
            final Object context = proxy.beginTrace("XRayAddAction:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                proxy.endTrace(context);
            }
        }

        @Nonnull
        @Override
        public XRayAddAction parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object context = proxy.beginTrace("XRayAddAction:ParseTree");
            try
            {
                return parseInternal(tree);
            }
            finally
            {
                proxy.endTrace(context);
            }
        }
    }
}
