package com.amazon.atv.title.v1.fragment.computed.v1;

import com.amazon.atv.title.v1.ComputedFragment;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * The Fragment supports getting simple boolean functions applied to the title.
 */
public class ComputedFragmentV1
    extends ComputedFragment
{

    /**
     * The results of evaluating the requested simple functions applied to the title.
     */
    public final Optional<ImmutableMap<String, Boolean>> simple;

    /**
     * Copies the builder's state. A simple map left null ends up as Optional.absent(), so a
     * missing key and a JSON null look the same to callers.
     */
    private ComputedFragmentV1(final Builder paramBuilder)
    {
        super(paramBuilder);
        // fromNullable means simple is never null itself. Check isPresent() rather than comparing
        // with null.
        simple = Optional.fromNullable(paramBuilder.simple);
    }

    @Override
    public boolean equals(final Object param)
    {
        if (param == this)
        {
            return true;
        }
        if (!(param instanceof ComputedFragmentV1))
        {
            return false;
        }
        final ComputedFragmentV1 obj = (ComputedFragmentV1) param;
        // Both the inherited fragment state and simple must match. Keep hashCode combining the
        // same parts so equal instances hash alike.
        return super.equals(param) &&
            Objects.equal(simple, obj.simple);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(super.hashCode(), simple);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("simple", simple)
            .toString();
    }

    /**
     * Public mutable fields filled directly by the parser. Each build() call makes a new instance
     * from whatever the fields hold at that moment.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder
        extends ComputedFragment.Builder
    {

        /**
         * Leave null for "not returned". The built fragment exposes it as absent.
         */
        public ImmutableMap<String, Boolean> simple;

        /**
         * Builds an instance of ComputedFragmentV1
         */
        @Override
        public ComputedFragmentV1 build()
        {
            return new ComputedFragmentV1(this);
        }
    }

    public static class Parser
        extends JacksonJsonParserBase<ComputedFragmentV1>
    {
        /**
         * Built once per Parser and reused for every parse. Both string parsers are the same
         * shared INSTANCE; the two fields only name the role each value plays.
         */
        private final MapParser<String, Boolean> mSimpleResultsParser =
            MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                                SimpleParsers.BooleanParser.INSTANCE);
        private final SimpleParsers.StringParser mFragmentVersionParser =
            SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mValidUntilTimestampParser =
            SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper paramObjectMapper)
        {
            super(paramObjectMapper);
        }

        /**
         * @param paramJsonParser used for parsing
         * @return an instance of the object this parser parses into
         * @throws IOException           If the parser encounters an error during JSON Parsing
         * @throws JsonParseException    If the JSON Body is not valid JSON
         * @throws JsonContractException If the JSON is not valid for JSON Contract
         */
        @Nonnull
        private ComputedFragmentV1 parseInternal(@Nonnull final JsonParser paramJsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Precondition: the caller has already advanced onto the opening brace of this
            // fragment. This check sits outside the try, so a mismatch is not swallowed by the
            // per-field recovery below.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, paramJsonParser.getCurrentToken(),
                                     paramJsonParser);

            // Walks this object's own keys until the token no longer counts as inside the object.
            // Tokens that are not field names fall through without any action.
            for (JsonToken token = paramJsonParser.nextToken();
                 JsonValidator.isInsideObject(token);
                 token = paramJsonParser.nextToken())
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String fieldName = paramJsonParser.getCurrentName();
                    // Moves onto the value. Every branch must consume the whole value so that the
                    // next nextToken() lands on the following key or the closing brace.
                    paramJsonParser.nextToken();
                    final JsonToken fieldValue = paramJsonParser.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                            case "version":
                                // An explicit JSON null stores null here. For version, that later
                                // fails the required-field check.
                                builder.version = fieldValue == JsonToken.VALUE_NULL ?
                                    null :
                                    mFragmentVersionParser.parse(paramJsonParser);
                                break;

                            case "simple":
                                builder.simple = fieldValue == JsonToken.VALUE_NULL ?
                                    null :
                                    mSimpleResultsParser.parse(paramJsonParser);
                                break;

                            case "validUntil":
                                builder.validUntil = fieldValue == JsonToken.VALUE_NULL ?
                                    null :
                                    mValidUntilTimestampParser.parse(paramJsonParser);
                                break;

                            default:
                                // We ignore the rest of the fields.
                                paramJsonParser.skipChildren();
                                break;
                        }
                    }
                    // Try to recover as much of the response as possible by ignoring a field that
                    // failed parsing.
                    catch (JsonContractException ex)
                    {
                        paramJsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName +
                            " failed to parse when parsing ComputedFragmentV1 so we may drop this from the response "
                            +
                            "(if field was required). Will try to continue parsing.");
                    }
                }
            }

            // version is required. It is checked after the loop, so a version that was null or
            // failed to parse is logged above first and then rejected here, outside the per-field
            // try.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }

        /**
         * @param paramJsonNode used for parsing
         * @return an instance of the object this parser parses into
         * @throws IOException           If the parser encounters an error during JSON Parsing
         * @throws JsonContractException If the JSON is not valid for JSON Contract
         */
        @Nonnull
        private ComputedFragmentV1 parseInternal(@Nonnull final JsonNode paramJsonNode)
            throws IOException, JsonContractException
        {
            // Tree variant. The node must already be an object. Values are read by key, so unknown
            // keys need no skipping.
            JsonParsingUtils.throwIfNotObject(paramJsonNode, "ComputedFragmentV1");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameIterator = paramJsonNode.fieldNames();

            while (fieldNameIterator.hasNext())
            {
                final String fieldName = fieldNameIterator.next();
                // A key with a null value yields a NullNode, not Java null, which is why isNull()
                // is safe to call here.
                final JsonNode fieldValue = paramJsonNode.get(fieldName);
                try
                {
                    switch (fieldName)
                    {
                        case "version":
                            builder.version = fieldValue.isNull() ?
                                null :
                                mFragmentVersionParser.parse(fieldValue);
                            break;

                        case "simple":
                            builder.simple = fieldValue.isNull() ?
                                null :
                                mSimpleResultsParser.parse(fieldValue);
                            break;

                        case "validUntil":
                            builder.validUntil = fieldValue.isNull() ?
                                null :
                                mValidUntilTimestampParser.parse(fieldValue);
                            break;

                        default:
                            // We ignore the rest of the fields.
                            break;
                    }
                }
                // Try to recover as much of the response as possible by ignoring a field that
                // failed parsing.
                catch (JsonContractException ex)
                {
                    ServiceTypesProxy.getInstance().exception(ex, fieldName +
                        " failed to parse when parsing ComputedFragmentV1 so we may drop this from the response "
                        +
                        "(if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }

        /**
         * @param paramJsonParser used for parsing
         * @return an instance of the object this parser parses into
         * @throws IOException           If the parser encounters an error during JSON Parsing
         * @throws JsonParseException    If the JSON Body is not valid JSON
         * @throws JsonContractException If the JSON is not valid for JSON Contract
         */
        @Override
        @Nonnull
        public ComputedFragmentV1 parse(@Nonnull final JsonParser paramJsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            // The two entry points use different trace names, ":Parse" for streaming and
            // ":ParseTree" for tree input, so the paths can be told apart in traces.
            Object traceObject = serviceTypesProxy.beginTrace("ComputedFragmentV1:Parse");
            try
            {
                return parseInternal(paramJsonParser);
            }
            finally
            {
                // Runs on both success and failure, so every begun trace is ended even when
                // parseInternal throws.
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        /**
         * @param paramJsonNode used for parsing
         * @return an instance of the object this parser parses into
         * @throws IOException           If the parser encounters an error during JSON Parsing
         * @throws JsonContractException If the JSON is not valid for JSON Contract
         */
        @Override
        @Nonnull
        public ComputedFragmentV1 parse(@Nonnull final JsonNode paramJsonNode)
            throws IOException, JsonContractException
        {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            Object traceObject = serviceTypesProxy.beginTrace("ComputedFragmentV1:ParseTree");
            try
            {
                return parseInternal(paramJsonNode);
            }
            finally
            {
                serviceTypesProxy.endTrace(traceObject);
            }
        }
    }
}
