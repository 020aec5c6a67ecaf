/*
 * Models a page made of a required map of sections keyed by SectionType, plus optional
 * navigations, filters and sorts, on top of the fields it inherits through PageBase, and builds it
 * from JSON. Parser owns one sub-parser per nested type, all created from the same ObjectMapper.
 * It offers a streaming entry point and a tree entry point that apply the same field rules. Each
 * field is decoded into a Builder, a field that breaks its contract is reported and dropped, and
 * sections and cache must both be set once the whole object has been read.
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

public class PageV2 extends PageBase {

    /**
     * Adds PageV2's own fields to the inherited ones that the parsers also set here (analytics,
     * text, subtext, version, cache).
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PageBase.Builder {
        public NavigationsBase navigations;
        public ImmutableMap<SectionType, SectionBase> sections;
        public FiltersBase filters;
        public SortsBase sorts;

        public PageV2 build() {
            return new PageV2(this);
        }
    }

    public final Optional<NavigationsBase> navigations;
    public final ImmutableMap<SectionType, SectionBase> sections;
    public final Optional<FiltersBase> filters;
    public final Optional<SortsBase> sorts;

    /**
     * super(builder) takes the inherited fields first. sections is the only field declared here
     * that must be non-null, and it throws NullPointerException otherwise. A null navigations,
     * filters or sorts becomes Optional.absent().
     */
    private PageV2(@Nonnull final Builder builder) {
        super(builder);
        navigations = Optional.fromNullable(builder.navigations);
        sections = Preconditions.checkNotNull(builder.sections, "Unexpected null field: sections");
        filters = Optional.fromNullable(builder.filters);
        sorts = Optional.fromNullable(builder.sorts);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PageV2)) {
            return false;
        }
        final PageV2 that = (PageV2)obj;

        // super.equals receives the same object, so the inherited fields must match as well.
        // sections compares as a map, so its entry order does not matter.
        return super.equals(obj)
            && Objects.equal(navigations, that.navigations)
            && Objects.equal(sections, that.sections)
            && Objects.equal(filters, that.filters)
            && Objects.equal(sorts, that.sorts)
            ;
    }

    @Override
    public int hashCode() {
        // Folds super.hashCode() in as one element, which keeps hashCode consistent with equals
        // since equals also checks the inherited fields.
        return Objects.hashCode(
            super.hashCode(),
            navigations,
            sections,
            filters,
            sorts
        );
    }

    @Override
    public String toString() {
        // Prints only the four fields declared in this class; inherited values do not appear.
        return MoreObjects.toStringHelper(this)
            .add("navigations", navigations)
            .add("sections", sections)
            .add("filters", filters)
            .add("sorts", sorts)
            .toString();
    }

    /**
     * Defines the logic used to parse {@link PageV2} instances
     * encoded as JSON strings representing JSON objects into {@link PageV2} objects.
     */
    public static class Parser extends JacksonJsonParserBase<PageV2> {
        // Internal component parsers
        private final SortsBase.Parser mSortsBaseParser;
        private final CacheControlPolicy.Parser mCacheControlPolicyParser;
        private final NavigationsBase.Parser mNavigationsBaseParser;
        /**
         * Keys are decoded by an EnumParser over SectionType and values by SectionBase.Parser,
         * giving the ImmutableMap stored in sections.
         */
        private final MapParser<SectionType, SectionBase> mSectionMapBaseParser;
        private final Analytics.Parser mAnalyticsParser;
        private final FiltersBase.Parser mFiltersBaseParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mSortsBaseParser = new SortsBase.Parser(objectMapper);
            mCacheControlPolicyParser = new CacheControlPolicy.Parser(objectMapper);
            mNavigationsBaseParser = new NavigationsBase.Parser(objectMapper);
            mSectionMapBaseParser = MapParser.newParser(EnumParser.newParser(SectionType.class), new SectionBase.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mFiltersBaseParser = new FiltersBase.Parser(objectMapper);
            // Shared INSTANCE rather than a new object per Parser.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private PageV2 parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The stream must already sit on START_OBJECT. The following nextToken gives the first
            // field name, or the closing token when the object is empty.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();

            // One field per pass. The name is read, the stream moves to its value, and the
            // nextToken at the bottom steps past that value. The loop runs while
            // JsonValidator.isInsideObject accepts the token.
            while(JsonValidator.isInsideObject(currentToken)) {
                if(currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Positions the stream on the value so VALUE_NULL can be tested and
                    // sub-parsers begin at the value's first token.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();

                    try {
                        switch(fieldName) {
                            case "analytics": {
                                builder.analytics = currentToken == JsonToken.VALUE_NULL ? null :  mAnalyticsParser.parse(parser);
                                break;
                            }
                            case "navigations": {
                                builder.navigations = currentToken == JsonToken.VALUE_NULL ? null :  mNavigationsBaseParser.parse(parser);
                                break;
                            }
                            case "text": {
                                builder.text = currentToken == JsonToken.VALUE_NULL ? null :  mStringParser.parse(parser);
                                break;
                            }
                            case "version": {
                                // version is a primitive int, so a JSON null cannot be stored. The
                                // exception thrown here is caught below and reported, and
                                // builder.version keeps whatever it held before, rather than the
                                // whole page failing.
                                if(currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            }
                            case "sections": {
                                // An explicit null leaves sections null, which the check after the
                                // loop rejects just as if the field were absent. A repeated name
                                // overwrites the earlier value.
                                builder.sections = currentToken == JsonToken.VALUE_NULL ? null :  mSectionMapBaseParser.parse(parser);
                                break;
                            }
                            case "subtext": {
                                builder.subtext = currentToken == JsonToken.VALUE_NULL ? null :  mStringParser.parse(parser);
                                break;
                            }
                            case "cache": {
                                builder.cache = currentToken == JsonToken.VALUE_NULL ? null :  mCacheControlPolicyParser.parse(parser);
                                break;
                            }
                            case "filters": {
                                builder.filters = currentToken == JsonToken.VALUE_NULL ? null :  mFiltersBaseParser.parse(parser);
                                break;
                            }
                            case "sorts": {
                                builder.sorts = currentToken == JsonToken.VALUE_NULL ? null :  mSortsBaseParser.parse(parser);
                                break;
                            }
                            default: {
                                // Unknown fields are skipped. skipChildren moves to the closing
                                // token of an object or array value and does nothing for a scalar,
                                // so the next read lands on the following field.
                                parser.skipChildren();
                            }
                        }
                    } catch (final JsonContractException jce) {
                        // The rest of the failed value is skipped and the failure is reported
                        // instead of thrown. The matching Builder field stays unassigned, so a
                        // failed sections or cache is caught by the checks below.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PageV2 so we may drop " +
                                "this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                currentToken = parser.nextToken();
            }

            // Only sections and cache are enforced; analytics, text, subtext, navigations, filters
            // and sorts may all be missing. The checks come after the loop because fields can
            // arrive in any order.
            JsonParsingUtils.checkNotNull(builder.sections, this, "sections");
            JsonParsingUtils.checkNotNull(builder.cache, this, "cache");

            return builder.build();
        }

        @Nonnull
        private PageV2 parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Tree form of the same rules; anything other than a JSON object is rejected before
            // the Builder is created.
            JsonParsingUtils.throwIfNotObject(node, "PageV2");

            final Builder builder = new Builder();
            final Iterator<String> fieldNameIterator = node.fieldNames();

            while(fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode childNode = node.get(fieldName);

                try {
                    switch(fieldName) {
                        case "analytics": {
                            builder.analytics = childNode.isNull() ? null :  mAnalyticsParser.parse(childNode);
                            break;
                        }
                        case "navigations": {
                            builder.navigations = childNode.isNull() ? null :  mNavigationsBaseParser.parse(childNode);
                            break;
                        }
                        case "text": {
                            builder.text = childNode.isNull() ? null :  mStringParser.parse(childNode);
                            break;
                        }
                        case "version": {
                            // Same rule as the streaming path: a null version is reported and
                            // skipped, leaving builder.version as it was.
                            if(childNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(childNode);
                            break;
                        }
                        case "sections": {
                            // As in the streaming path, an explicit null leaves sections unset for
                            // the check after the loop.
                            builder.sections = childNode.isNull() ? null :  mSectionMapBaseParser.parse(childNode);
                            break;
                        }
                        case "subtext": {
                            builder.subtext = childNode.isNull() ? null :  mStringParser.parse(childNode);
                            break;
                        }
                        case "cache": {
                            builder.cache = childNode.isNull() ? null :  mCacheControlPolicyParser.parse(childNode);
                            break;
                        }
                        case "filters": {
                            builder.filters = childNode.isNull() ? null :  mFiltersBaseParser.parse(childNode);
                            break;
                        }
                        case "sorts": {
                            builder.sorts = childNode.isNull() ? null :  mSortsBaseParser.parse(childNode);
                            break;
                        }
                        // Unknown names land here and are ignored. Each child is a separate node,
                        // so nothing needs skipping.
                        default: {
                        }
                    }
                } catch (JsonContractException jce) {
                    // No skipChildren is needed for a tree. After reporting, the loop continues
                    // with the next name.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PageV2 so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The same required pair is enforced as in the streaming path, so both entry points
            // accept and reject the same objects.
            JsonParsingUtils.checkNotNull(builder.sections, this, "sections");
            JsonParsingUtils.checkNotNull(builder.cache, this, "cache");

            return builder.build();
        }


        @Nonnull
        @Override
        public PageV2 parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace ends in finally, so the timer closes even when parseInternal throws.
            // "Parse" labels the streaming path and "ParseTree" labels the tree overload.
            final Object serviceTimerAround = serviceTypesProxy.beginTrace("PageV2:Parse");

            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(serviceTimerAround);
            }
        }


        @Nonnull
        @Override
        public PageV2 parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object serviceTimerAround = serviceTypesProxy.beginTrace("PageV2:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(serviceTimerAround);
            }
        }

    }
}
