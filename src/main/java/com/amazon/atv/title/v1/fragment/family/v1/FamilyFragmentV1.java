package com.amazon.atv.title.v1.fragment.family.v1;

import com.amazon.atv.title.Title;
import com.amazon.atv.title.v1.FamilyFragment;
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

/**
 * The title's ancestral relationships.
 */
public class FamilyFragmentV1
    extends FamilyFragment
{

    /**
     * The parent of the title.
     */
    public final Optional<Title> tvParent;

    /**
     * The ancestors of the title.
     */
    public final Optional<ImmutableList<Title>> tvAncestors;

    /**
     * Copies builder state. Null parent or ancestor fields become Optional.absent(), so an absent
     * key and a JSON null cannot be told apart.
     */
    private FamilyFragmentV1(final Builder paramBuilder)
    {
        super(paramBuilder);
        tvParent = Optional.fromNullable(paramBuilder.tvParent);
        tvAncestors = Optional.fromNullable(paramBuilder.tvAncestors);
    }

    @Override
    public boolean equals(final Object param)
    {
        if (param == this)
        {
            return true;
        }
        if (!(param instanceof FamilyFragmentV1))
        {
            return false;
        }
        final FamilyFragmentV1 obj = (FamilyFragmentV1) param;
        // Equality needs the inherited fragment state plus both relationship fields to match.
        // hashCode must stay in step with this.
        return super.equals(param) &&
            Objects.equal(tvParent, obj.tvParent) &&
            Objects.equal(tvAncestors, obj.tvAncestors);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(super.hashCode(), tvParent, tvAncestors);
    }

    @Override
    public String toString()
    {
        // Only the two relationship fields are printed. Inherited fields such as version are left
        // out.
        return MoreObjects.toStringHelper(this)
            .add("tvParent", tvParent)
            .add("tvAncestors", tvAncestors)
            .toString();
    }

    /**
     * Mutable, unsynchronised holder that the parser fills directly. build() can run repeatedly
     * and snapshots the current fields each time.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder
        extends FamilyFragment.Builder
    {

        /**
         * Null means the parent was not returned or failed to parse.
         */
        public Title tvParent;
        /**
         * Null means no ancestor list. The built fragment exposes it as absent, not as an empty
         * list.
         */
        public ImmutableList<Title> tvAncestors;

        /**
         * Builds an instance of FamilyFragmentV1
         */
        @Override
        public FamilyFragmentV1 build()
        {
            return new FamilyFragmentV1(this);
        }
    }

    public static class Parser
        extends JacksonJsonParserBase<FamilyFragmentV1>
    {
        private final ListParser<Title> mTitleListParser;
        private final Title.Parser mTitleParser;
        private final SimpleParsers.StringParser mFragmentVersionParser;
        private final SimpleParsers.StringParser mValidUntilTimestampParser;

        public Parser(@Nonnull final ObjectMapper paramObjectMapper)
        {
            super(paramObjectMapper);
            // Built in the constructor rather than inline because Title.Parser needs the
            // ObjectMapper. The ancestor list gets its own Title.Parser, separate from the one
            // used for tvParent.
            mTitleListParser = ListParser.newParser(new Title.Parser(paramObjectMapper));
            mTitleParser = new Title.Parser(paramObjectMapper);
            mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
            mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * @param paramJsonParser used for parsing
         * @return an instance of the object this parser parses into
         * @throws IOException           If the parser encounters an error during JSON Parsing
         * @throws JsonParseException    If the JSON Body is not valid JSON
         * @throws JsonContractException If the JSON is not valid for JSON Contract
         */
        @Nonnull
        private FamilyFragmentV1 parseInternal(@Nonnull final JsonParser paramJsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Precondition: the caller has positioned the parser on this fragment's START_OBJECT.
            // A mismatch is raised outside the per-field try and ends the parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, paramJsonParser.getCurrentToken(),
                                     paramJsonParser);

            // Iterates only this object's keys. Non-FIELD_NAME tokens are ignored, and the loop
            // ends at the closing brace.
            for (JsonToken token = paramJsonParser.nextToken();
                 JsonValidator.isInsideObject(token);
                 token = paramJsonParser.nextToken())
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String fieldName = paramJsonParser.getCurrentName();
                    // Steps onto the value. Each case must fully consume it so that the loop's
                    // nextToken() reaches the next key.
                    paramJsonParser.nextToken();
                    final JsonToken fieldValue = paramJsonParser.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                            case "version":
                                builder.version = fieldValue == JsonToken.VALUE_NULL ?
                                    null :
                                    mFragmentVersionParser.parse(paramJsonParser);
                                break;

                            case "tvParent":
                                // A nested title object. If its parse throws a contract error, the
                                // assignment never happens and tvParent keeps its prior value.
                                builder.tvParent = fieldValue == JsonToken.VALUE_NULL ?
                                    null :
                                    mTitleParser.parse(paramJsonParser);
                                break;

                            case "tvAncestors":
                                // The list is assigned only if the whole parse returns. A failure
                                // leaves the previous value, normally null, and never a partially
                                // filled list from this call.
                                builder.tvAncestors = fieldValue == JsonToken.VALUE_NULL ?
                                    null :
                                    mTitleListParser.parse(paramJsonParser);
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
                            " failed to parse when parsing FamilyFragmentV1 so we may drop this from the response "
                            +
                            "(if field was required). Will try to continue parsing.");
                    }
                }
            }

            // version is mandatory. It is checked after all fields so that per-field failures are
            // logged first. This throw is not caught by the field-level handler.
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
        private FamilyFragmentV1 parseInternal(@Nonnull final JsonNode paramJsonNode)
            throws IOException, JsonContractException
        {
            // The node must be an object. Unlike the streaming path, unknown keys need no skipping
            // because values are looked up by name.
            JsonParsingUtils.throwIfNotObject(paramJsonNode, "FamilyFragmentV1");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameIterator = paramJsonNode.fieldNames();

            while (fieldNameIterator.hasNext())
            {
                final String fieldName = fieldNameIterator.next();
                // JSON null arrives as a NullNode, so calling isNull() here is safe.
                final JsonNode fieldValue = paramJsonNode.get(fieldName);
                try
                {
                    switch (fieldName)
                    {
                        case "version":
                            // An explicit null version leaves builder.version null, which the
                            // required check below then rejects.
                            builder.version = fieldValue.isNull() ?
                                null :
                                mFragmentVersionParser.parse(fieldValue);
                            break;

                        case "tvParent":
                            builder.tvParent = fieldValue.isNull() ?
                                null :
                                mTitleParser.parse(fieldValue);
                            break;

                        case "tvAncestors":
                            builder.tvAncestors = fieldValue.isNull() ?
                                null :
                                mTitleListParser.parse(fieldValue);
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
                        " failed to parse when parsing FamilyFragmentV1 so we may drop this from the response "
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
        public FamilyFragmentV1 parse(@Nonnull final JsonParser paramJsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            // Streaming and tree parses are traced under distinct names, ":Parse" and
            // ":ParseTree".
            Object traceObject = serviceTypesProxy.beginTrace("FamilyFragmentV1:Parse");
            try
            {
                return parseInternal(paramJsonParser);
            }
            finally
            {
                // Ends the trace whether parseInternal returns or throws, so traces never stay
                // open.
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
        public FamilyFragmentV1 parse(@Nonnull final JsonNode paramJsonNode)
            throws IOException, JsonContractException
        {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            Object traceObject = serviceTypesProxy.beginTrace("FamilyFragmentV1:ParseTree");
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
