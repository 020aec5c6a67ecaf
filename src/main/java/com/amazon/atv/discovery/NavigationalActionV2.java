package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Navigation action read from JSON. Each optional field is held as a non-null Optional. linkType
 * is the only field this constructor refuses to leave empty.
 */
public class NavigationalActionV2 extends NavigationalActionBase {

    /**
     * {@code parameters} is an optional string to string map of parameters.
     */
    @Nonnull
    public final Optional<ImmutableMap<String, String>> parameters;

    /**
     * {@code cacheKey} is an optional field that provides an identifier for which
     * to cache a result.
     */
    @Nonnull
    public final Optional<String> cacheKey;

    /**
     * {@code nonSupportedText} is an optional field that supplies a string to be
     * displayed when the requested navigation is not supported.
     */
    @Nonnull
    public final Optional<String> nonSupportedText;

    /**
     * {@code api} is an optional field that supplies the name of the api to hit.
     */
    @Nonnull
    public final Optional<String> api;

    /**
     * {@code linkType} is a required field that defines how this link needs to be treated.
     */
    @Nonnull
    public final LinkType linkType;

    /**
     * {@code prefetchPolicy} is an optional field describing how to prefetch this navigation.
     */
    @Nonnull
    public final Optional<PrefetchPolicy> prefetchPolicy;

    /**
     * Builder nulls become Optional.absent(), so a JSON null and a missing key give the same
     * result.
     */
    private NavigationalActionV2(@Nonnull final NavigationalActionV2.Builder builder) {
        super(builder);
        // The map is stored as given. It is an ImmutableMap, so reassigning the builder's field
        // afterwards does not change this object.
        this.parameters = Optional.fromNullable(builder.parameters);
        this.cacheKey = Optional.fromNullable(builder.cacheKey);
        this.nonSupportedText = Optional.fromNullable(builder.nonSupportedText);
        this.api = Optional.fromNullable(builder.api);
        // linkType has no Optional wrapper. Building without it throws NullPointerException here,
        // and this also applies to builders filled in directly rather than by the parser.
        this.linkType = Preconditions.checkNotNull(builder.linkType, "Unexpected null field: linkType");
        this.prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NavigationalActionV2)) {
            return false;
        }
        final NavigationalActionV2 other = (NavigationalActionV2)obj;

        // super.equals takes part first, so state held by the base class counts too. hashCode
        // mixes in super.hashCode() the same way, so equal objects get equal hashes.
        return super.equals(obj)
            && Objects.equal(parameters, other.parameters)
            && Objects.equal(cacheKey, other.cacheKey)
            && Objects.equal(nonSupportedText, other.nonSupportedText)
            && Objects.equal(api, other.api)
            && Objects.equal(linkType, other.linkType)
            && Objects.equal(prefetchPolicy, other.prefetchPolicy)
        ;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            parameters,
            cacheKey,
            nonSupportedText,
            api,
            linkType,
            prefetchPolicy
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MoreObjects
            .toStringHelper(this)
            .add("parameters", parameters)
            .add("cacheKey", cacheKey)
            .add("nonSupportedText", nonSupportedText)
            .add("api", api)
            .add("linkType", linkType)
            .add("prefetchPolicy", prefetchPolicy)
            .toString()
        ;
    }

    /**
     * Builder for {@link NavigationalActionV2}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends NavigationalActionBase.Builder {

        /**
         * Builder fields are public and mutable, and null means not set. build() only reads them,
         * so one builder can produce several equal instances.
         */
        public String nonSupportedText;

        public ImmutableMap<String, String> parameters;

        public String cacheKey;

        public String api;

        public LinkType linkType;

        public PrefetchPolicy prefetchPolicy;

        @Nonnull
        public NavigationalActionV2 build() {
            return new NavigationalActionV2(this);
        }
    }

    /**
     * Parser for {@link NavigationalActionV2}.
     */
    public static class Parser extends JacksonJsonParserBase<NavigationalActionV2> {
    
        /**
         * Default parser for {@link ActionType}.
         */
        private final EnumParser<ActionType> mActionTypeParser;
    
        /**
         * Default parser for Map&lt;String,String&gt;.
         */
        private final MapParser<String, String> mStringMapParser;
    
        /**
         * Parser for {@link Analytics}.
         */
        private final Analytics.Parser mAnalyticsParser;
    
        /**
         * Parser for {@link PrefetchPolicy}.
         */
        private final PrefetchPolicy.Parser mPrefetchPolicyParser;
    
        /**
         * Default parser for String.
         */
        private final SimpleParsers.StringParser mCacheKeyStringParser;
    
        /**
         * Default parser for String.
         */
        private final SimpleParsers.StringParser mStringParser;
    
        /**
         * Default parser for {@link LinkType}.
         */
        private final EnumParser<LinkType> mLinkTypeParser;
    
        /**
         * Constructs a parser for {@link NavigationalActionV2}.
         * 
         * @param mapper ObjectMapper to use when instantiating a new parser.
         */
        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            mActionTypeParser = EnumParser.newParser(ActionType.class);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(mapper);
            mPrefetchPolicyParser = new PrefetchPolicy.Parser(mapper);
            // Both string parser fields point at the same shared INSTANCE.
            mCacheKeyStringParser = SimpleParsers.StringParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mLinkTypeParser = EnumParser.newParser(LinkType.class);
        }
    
        /**
         * Parses JSON for a {@link NavigationalActionV2}.
         *
         * @param parser JsonParser positioned at the beginning of the object.
         *               it must be at position {@link JsonToken#START_OBJECT}.
         * @return The {@link NavigationalActionV2} for the object.
         * @throws JsonParseException When the JSON cannot be parsed.
         * @throws IOException When an IO level error occurs.
         * @throws JsonContractException When the JSON does not conform to the
         *         ATV JSON contract and therefore cannot be parsed.
         */
        @Nonnull
        private NavigationalActionV2 parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // A fresh builder per call keeps per-parse state out of the Parser, so one Parser can
            // be reused for many parses.
            NavigationalActionV2.Builder builder = new NavigationalActionV2.Builder();
            // The parser must be on the object's START_OBJECT. Sub-parsers below are handed the
            // parser the same way, positioned on the first token of their own value.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass begins on the token after the previous value. Tokens other than field
            // names are passed over, so only a key starts a field.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
        
                // Move to next token for parsing.
                parser.nextToken();
        
                // This is read after the advance, so it is the value's first token. VALUE_NULL
                // here means an explicit JSON null.
                final JsonToken fieldValueToken = parser.getCurrentToken();
        
                try {
                    final int fieldId;
                    // Names are mapped to ids first, and the second switch dispatches on the id.
                    // -1 marks any unrecognised key. Matching is case-sensitive, so "LinkType"
                    // counts as unknown.
                    switch (fieldName) {
                        case "parameters":
                            fieldId = 0; break;
                        case "cacheKey":
                            fieldId = 1; break;
                        case "nonSupportedText":
                            fieldId = 2; break;
                        case "text":
                            fieldId = 3; break;
                        case "analytics":
                            fieldId = 4; break;
                        case "type":
                            fieldId = 5; break;
                        case "api":
                            fieldId = 6; break;
                        case "linkType":
                            fieldId = 7; break;
                        case "prefetchPolicy":
                            fieldId = 8; break;
                        case "version":
                            fieldId = 9; break;
                        default:
                            fieldId = -1; break;
                    }
                    switch (fieldId) {
                     case 0:
                         // An explicit null clears the field. With a repeated key the last
                         // occurrence wins, even when it is null.
                         builder.parameters = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringMapParser.parse(parser);
                         break;
                     case 1:
                         builder.cacheKey = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mCacheKeyStringParser.parse(parser);
                         break;
                     case 2:
                         builder.nonSupportedText = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                         break;
                     case 3:
                         builder.text = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                         break;
                     case 4:
                         builder.analytics = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(parser);
                         break;
                     case 5:
                         builder.type = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mActionTypeParser.parse(parser);
                         break;
                     case 6:
                         builder.api = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                         break;
                     case 7:
                         builder.linkType = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mLinkTypeParser.parse(parser);
                         break;
                     case 8:
                         builder.prefetchPolicy = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mPrefetchPolicyParser.parse(parser);
                         break;
                     case 9:
                         // version may not be null. The exception is caught below and reported,
                         // and version stays unset unless an earlier occurrence set it.
                         if (fieldValueToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                         }
                         builder.version = SimpleParsers.parsePrimitiveInt(parser);
                         break;
                    // The value of an unknown key has to be consumed, so the next nextToken()
                    // lands on the following key rather than inside a nested object or array. For
                    // a scalar value skipChildren() does nothing.
                    default:
                        // Skip the children of the current token by skipping all children and
                        // then advancing by one.
                        parser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    parser.skipChildren();
                    // A contract failure in one field is reported, and parsing moves on to the
                    // next key. That field keeps whatever it held before, and a required field
                    // left empty is caught by the checks after the loop.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse "
                            + "when parsing NavigationalActionV2 so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
        
                }
            }
            // These checks sit outside the per-field catch, so whatever they raise reaches the
            // caller. type and version are checked only here, while linkType is checked again by
            // the constructor.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.linkType, this, "linkType");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }
    
        /**
         * Parses JSON for a {@link NavigationalActionV2}.
         *
         * @param tree The JSON node tree representing a {@link NavigationalActionV2} object.
         * @return The {@link NavigationalActionV2} for the object.
         * @throws JsonContractException When the JSON does not conform to the
         *         ATV JSON contract and therefore cannot be parsed.
         * @throws IOException When an IO level error occurs.
         */
        @Nonnull
        private NavigationalActionV2 parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Tree mode needs no token bookkeeping because the whole object is already in memory.
            JsonParsingUtils.throwIfNotObject(tree, "NavigationalActionV2");
            NavigationalActionV2.Builder builder = new NavigationalActionV2.Builder();
        
            // fieldNames() gives each key once. A missing key never reaches the switch, so the
            // isNull() branches see only explicit nulls.
            final Iterator<String> children = tree.fieldNames();
            while (children.hasNext()) {
                final String fieldName = children.next();
                final JsonNode fieldValueNode = tree.get(fieldName);
        
                try {
                    final int fieldId;
                    switch (fieldName) {
                        case "parameters":
                            fieldId = 0; break;
                        case "cacheKey":
                            fieldId = 1; break;
                        case "nonSupportedText":
                            fieldId = 2; break;
                        case "text":
                            fieldId = 3; break;
                        case "analytics":
                            fieldId = 4; break;
                        case "type":
                            fieldId = 5; break;
                        case "api":
                            fieldId = 6; break;
                        case "linkType":
                            fieldId = 7; break;
                        case "prefetchPolicy":
                            fieldId = 8; break;
                        case "version":
                            fieldId = 9; break;
                        default:
                            fieldId = -1; break;
                    }
                    // No default branch is needed, because an unknown key's subtree is simply
                    // never read.
                    switch (fieldId) {
                     case 0:
                         builder.parameters = fieldValueNode.isNull() ? null : mStringMapParser.parse(fieldValueNode);
                         break;
                     case 1:
                         builder.cacheKey = fieldValueNode.isNull() ? null : mCacheKeyStringParser.parse(fieldValueNode);
                         break;
                     case 2:
                         builder.nonSupportedText = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                         break;
                     case 3:
                         builder.text = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                         break;
                     case 4:
                         builder.analytics = fieldValueNode.isNull() ? null : mAnalyticsParser.parse(fieldValueNode);
                         break;
                     case 5:
                         builder.type = fieldValueNode.isNull() ? null : mActionTypeParser.parse(fieldValueNode);
                         break;
                     case 6:
                         builder.api = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                         break;
                     case 7:
                         builder.linkType = fieldValueNode.isNull() ? null : mLinkTypeParser.parse(fieldValueNode);
                         break;
                     case 8:
                         builder.prefetchPolicy = fieldValueNode.isNull() ? null : mPrefetchPolicyParser.parse(fieldValueNode);
                         break;
                     case 9:
                         // This mirrors streaming mode: the exception is caught and reported, and
                         // version stays unset.
                         if (fieldValueNode.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                         }
                         builder.version = SimpleParsers.parsePrimitiveInt(fieldValueNode);
                         break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse "
                                + "when parsing NavigationalActionV2 so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
        
                }
            }
        
            // These sit outside the catch, so a missing type, linkType or version reaches the
            // caller.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.linkType, this, "linkType");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }
    
        /**
         * Parses JSON for a {@link NavigationalActionV2}.
         *
         * @param parser JsonParser positioned at the beginning of the object.
         *               it must be at position {@link JsonToken#START_OBJECT}.
         * @return The {@link NavigationalActionV2} for the object.
         * @throws JsonParseException When the JSON cannot be parsed.
         * @throws IOException When an IO level error occurs.
         * @throws JsonContractException When the JSON does not conform to the
         *         ATV JSON contract and therefore cannot be parsed.
         */
        @Override
        @Nonnull
        public NavigationalActionV2 parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            // The span ends in finally so it is closed even when parsing throws. Streaming and
            // tree parses use distinct trace names.
            final Object parseSpan = serviceTypes.beginTrace("NavigationalActionV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypes.endTrace(parseSpan);
            }
        }
    
        /** 
         * Parses JSON for a {@link NavigationalActionV2}.
         *
         * @param tree The JSON node tree representing a {@link NavigationalActionV2} object.
         * @return The {@link NavigationalActionV2} for the object.
         * @throws IOException When an IO level error occurs.
         * @throws JsonContractException When the JSON does not conform to the
         *         ATV JSON contract and therefore cannot be parsed.
         */
        @Override
        @Nonnull
        public NavigationalActionV2 parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            final Object parseSpan = serviceTypes.beginTrace("NavigationalActionV2:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypes.endTrace(parseSpan);
            }
        }
    }

}
