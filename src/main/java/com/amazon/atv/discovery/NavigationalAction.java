/*
 * Models a navigational action read from JSON as an immutable value. It carries a required link
 * type plus an optional unsupported-text message, cache key, prefetch policy and string parameter
 * map, on top of the inherited action fields. The mutable Builder collects values, and build()
 * hands the builder to the private constructor, which rejects a null link type and wraps each
 * other nullable field in Optional. Parser fills a Builder from either a streaming JsonParser or a
 * JsonNode tree. Both routes dispatch on field name, report and pass over a field whose value
 * breaks its contract, then require linkType, type and version before building; each public parse
 * call is bracketed by a begin/end trace on the ServiceTypesProxy instance.
 */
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

public class NavigationalAction extends NavigationalActionBase {

    /**
     * Required: the constructor throws NullPointerException when the builder left it null, so code
     * that builds by hand must set it.
     */
    public final LinkType linkType;

    /**
     * Absent rather than null whenever the builder field was null; equals and hashCode compare the
     * Optional wrappers, so two absent values count as equal.
     */
    public final Optional<String> nonSupportedText;
    public final Optional<String> cacheKey;
    public final Optional<PrefetchPolicy> prefetchPolicy;
    public final Optional<ImmutableMap<String, String>> parameters;

    /**
     * super(builder) runs first so inherited fields come from the same builder; each builder field
     * is read once here, so later changes to the builder do not reach this object.
     */
    private NavigationalAction(final Builder builder) {
        super(builder);

        linkType = Preconditions.checkNotNull(builder.linkType, "Unexpected null field: linkType");
        nonSupportedText = Optional.fromNullable(builder.nonSupportedText);
        cacheKey = Optional.fromNullable(builder.cacheKey);
        prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
        parameters = Optional.fromNullable(builder.parameters);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof NavigationalAction)) {
            return false;
        }

        final NavigationalAction o = (NavigationalAction) other;
        // Compares inherited state through super.equals first, then this class's five fields.
        return super.equals(o)
                && Objects.equal(linkType, o.linkType)
                && Objects.equal(nonSupportedText, o.nonSupportedText)
                && Objects.equal(cacheKey, o.cacheKey)
                && Objects.equal(prefetchPolicy, o.prefetchPolicy)
                && Objects.equal(parameters, o.parameters);
    }

    @Override
    public int hashCode() {
        // Mixes the inherited hash with the same fields equals compares, which keeps hashing
        // consistent with equality.
        return Objects.hashCode(
            super.hashCode(),
            linkType,
            nonSupportedText,
            cacheKey,
            prefetchPolicy,
            parameters
        );
    }

    @Override
    public String toString() {
        // Lists only the fields declared in this class; inherited fields such as type and text do
        // not appear in the output.
        return MoreObjects.toStringHelper(this)
                .add("linkType", linkType)
                .add("nonSupportedText", nonSupportedText)
                .add("cacheKey", cacheKey)
                .add("prefetchPolicy", prefetchPolicy)
                .add("parameters", parameters)
                .toString();
    }

    /**
     * Public mutable fields are assigned directly by Parser; analytics, text, type and version are
     * inherited from the base builders rather than declared here. Not thread safe, so one builder
     * should be filled on one thread.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends NavigationalActionBase.Builder {
        public LinkType linkType;
        public String nonSupportedText;
        public String cacheKey;
        public PrefetchPolicy prefetchPolicy;
        public ImmutableMap<String, String> parameters;

        /**
         * Each call creates a new instance, so one builder can produce several actions; it throws
         * if linkType is still null.
         */
        public NavigationalAction build() {
            return new NavigationalAction(this);
        }
    }

    /**
     * Holds one value parser per field type; the enum and map parsers are created per Parser
     * instance, while both string parser fields hold the shared StringParser singleton.
     */
    public static class Parser extends JacksonJsonParserBase<NavigationalAction> {
        private final PrefetchPolicy.Parser mPrefetchPolicyParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final SimpleParsers.StringParser mCacheKeyStringParser;
        private final EnumParser<LinkType> mLinkTypeParser = EnumParser.newParser(LinkType.class);
        private final EnumParser<ActionType> mActionTypeParser = EnumParser.newParser(ActionType.class);
        private final MapParser<String, String> mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mPrefetchPolicyParser = new PrefetchPolicy.Parser(objectMapper);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mCacheKeyStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Brackets parseInternal with a trace for the streaming path; the finally block ends the
         * trace even when parsing throws.
         */
        @Override
        @Nonnull
        public NavigationalAction parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = serviceTypesProxy.beginTrace("NavigationalAction:Parse");
            try {
                return this.parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }

        @Nonnull
        private NavigationalAction parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must leave the parser on the object's opening brace; any other token
            // fails here before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Reads one name/value pair per pass until isInsideObject reports the end; the loop's
            // nextToken reaches the next field name only if the value handling ended on that
            // value's last token.
            for (JsonToken currentToken = jsonParser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = jsonParser
                    .nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Advance token to value
                    jsonParser.nextToken();
                    
                    // currentToken now holds the value token, which decides below whether an
                    // explicit JSON null sets the field to null without calling a value parser.
                    currentToken = jsonParser.getCurrentToken();

                    try {
                        // A repeated field name overwrites the earlier value, e.g.
                        // {"text":"A","text":"B"} leaves text as "B".
                        switch (fieldName) {
                            case "analytics":
                                builder.analytics = currentToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jsonParser);
                                break;
                            case "cacheKey":
                                builder.cacheKey = currentToken == JsonToken.VALUE_NULL ? null : mCacheKeyStringParser.parse(jsonParser);
                                break;
                            case "linkType":
                                builder.linkType = currentToken == JsonToken.VALUE_NULL ? null : mLinkTypeParser.parse(jsonParser);
                                break;
                            case "nonSupportedText":
                                builder.nonSupportedText = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            case "parameters":
                                builder.parameters = currentToken == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(jsonParser);
                                break;
                            case "prefetchPolicy":
                                builder.prefetchPolicy = currentToken == JsonToken.VALUE_NULL ? null : mPrefetchPolicyParser.parse(jsonParser);
                                break;
                            case "text":
                                builder.text = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                                break;
                            case "type":
                                builder.type = currentToken == JsonToken.VALUE_NULL ? null : mActionTypeParser.parse(jsonParser);
                                break;
                            case "version":
                                // A null version is refused, and the throw is caught by the
                                // handler below, so version stays unset and the required check
                                // after the loop decides the outcome.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                                break;
                            default:
                                // Unknown fields are passed over: for an object or array this
                                // moves to its closing token, and for a scalar it stays put so the
                                // next nextToken moves past it.
                                jsonParser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // On a contract failure the field keeps its previous value (null if not
                        // yet seen), the rest of the value is skipped, and the error is reported
                        // instead of aborting the whole object.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing NavigationalAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // A missing field, an explicit null or a failed parse all leave these builder fields
            // unset, so these checks are where such input is finally rejected; e.g. an object with
            // type and version but no linkType fails at the first check.
            JsonParsingUtils.checkNotNull(builder.linkType, this, "linkType");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }

        /**
         * Tree variant of parse with its own trace name, closed in the same finally-based way.
         */
        @Override
        @Nonnull
        public NavigationalAction parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = serviceTypesProxy.beginTrace("NavigationalAction:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }

        @Nonnull
        private NavigationalAction parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "NavigationalAction");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // get cannot return Java null here because the name came from this node; a JSON
                // null arrives as a null node and is tested with isNull.
                final JsonNode value = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "analytics":
                            builder.analytics = value.isNull() ? null : mAnalyticsParser.parse(value);
                            break;
                        case "cacheKey":
                            builder.cacheKey = value.isNull() ? null : mCacheKeyStringParser.parse(value);
                            break;
                        case "linkType":
                            builder.linkType = value.isNull() ? null : mLinkTypeParser.parse(value);
                            break;
                        case "nonSupportedText":
                            builder.nonSupportedText = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "parameters":
                            builder.parameters = value.isNull() ? null : mStringMapParser.parse(value);
                            break;
                        case "prefetchPolicy":
                            builder.prefetchPolicy = value.isNull() ? null : mPrefetchPolicyParser.parse(value);
                            break;
                        case "text":
                            builder.text = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "type":
                            builder.type = value.isNull() ? null : mActionTypeParser.parse(value);
                            break;
                        case "version":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        default:
                            // Intentionally Blank
                    }
                } catch (final JsonContractException e) {
                    // A tree has no token position to repair, so a failed field is only reported
                    // and keeps its previous value.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing NavigationalAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the streaming path.
            JsonParsingUtils.checkNotNull(builder.linkType, this, "linkType");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }
    }
}
