/*
 * Represents a discovery page, made of a PageBase part (analytics, text, version, subtext and a
 * required cache policy) plus its own fields. These are presentation data, an id, navigation
 * items, a required map of sections keyed by SectionType, content traits, filters and a reference
 * id. Page.Parser holds one sub-parser per nested type and fills a Page.Builder from either a
 * streaming JsonParser or a JsonNode tree, writing both its own fields and the inherited
 * PageBase.Builder fields. Optional fields become Guava Optional values in the constructor, while
 * cache and sections must be present: the parser checks them after reading all fields, and the
 * constructors reject null again. A field that fails to parse is logged and left unset rather than
 * aborting the page.
 */
package com.amazon.atv.discovery;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class Page extends PageBase {

    /**
     * A field that was absent or JSON null becomes Optional.absent(); only sections is stored
     * without an Optional wrapper.
     */
    public final Optional<PagePresentationData> presentationData;
    public final Optional<String> id;
    public final Optional<ImmutableList<Item>> navigations;
    @Nonnull
    public final ImmutableMap<SectionType, Section> sections;
    public final Optional<ImmutableList<ContentTrait>> pageContentTraits;
    public final Optional<Filters> filters;
    public final Optional<String> referenceId;

    protected Page(@Nonnull final Builder builder) {
        // Runs the PageBase constructor first, so a builder missing both cache and sections fails
        // on cache before sections is looked at.
        super(builder);

        presentationData = Optional.fromNullable(builder.presentationData);
        id = Optional.fromNullable(builder.id);
        navigations = Optional.fromNullable(builder.navigations);
        // Throws NullPointerException with this message when the builder has no sections, so a
        // built Page never holds a null section map.
        sections = Preconditions.checkNotNull(builder.sections, "Unexpected null field: sections");
        pageContentTraits = Optional.fromNullable(builder.pageContentTraits);
        filters = Optional.fromNullable(builder.filters);
        referenceId = Optional.fromNullable(builder.referenceId);
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        if (other == Page.this) {
            // They are the same instance
            return true;
        } else if (!(other instanceof Page)) {
            // other Object is not of type Page (may be null)
            return false;
        }

        Page obj = (Page) other;
        // Compares the inherited PageBase fields through super.equals, then each Page field;
        // Optional, ImmutableList and ImmutableMap compare their contents with equals.
        return super.equals(other) &&
                Objects.equal(presentationData, obj.presentationData) &&
                Objects.equal(id, obj.id) &&
                Objects.equal(navigations, obj.navigations) &&
                Objects.equal(sections, obj.sections) &&
                Objects.equal(pageContentTraits, obj.pageContentTraits) &&
                Objects.equal(filters, obj.filters) &&
                Objects.equal(referenceId, obj.referenceId);
    }

    @Override
    public int hashCode() {
        // The superclass hash is the first element, so both levels feed the result, matching what
        // equals compares.
        return Objects.hashCode(super.hashCode(), presentationData, id, navigations, sections, pageContentTraits, filters, referenceId);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("presentationData", presentationData)
                .add("id", id)
                .add("navigations", navigations)
                .add("sections", sections)
                .add("pageContentTraits", pageContentTraits)
                .add("filters", filters)
                .add("referenceId", referenceId)
                .toString();
    }

    /**
     * Every field is public and nullable and is written directly by the parser, including those
     * inherited from PageBase.Builder. build() can be called on a partly filled builder, but it
     * throws NullPointerException unless both cache and sections are set.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends PageBase.Builder {


        @Nonnull
        public Page build() {
            return new Page(this);
        }

        @Nullable
        public PagePresentationData presentationData;
        @Nullable
        public String id;
        @Nullable
        public ImmutableList<Item> navigations;

        @Nullable
        public ImmutableMap<SectionType, Section> sections;
        @Nullable
        public ImmutableList<ContentTrait> pageContentTraits;
        @Nullable
        public Filters filters;

        @Nullable
        public String referenceId;
    }

    public static class Parser extends JacksonJsonParserBase<Page> {

        private final Filters.Parser mFiltersParser;
        private final CacheControlPolicy.Parser mCacheControlPolicyParser;
        private final PagePresentationData.Parser mPagePresentationDataParser;
        private final ListParser<Item> mItemListParser;
        /**
         * Reads a JSON array of ContentTrait names, each turned into the enum constant by
         * EnumParser.
         */
        private final ListParser<ContentTrait> mContentTraitsParser;
        /**
         * Reads the required sections object: each key is turned into a SectionType constant by
         * EnumParser, and each value is read by Section.Parser.
         */
        private final com.amazon.avod.util.json.MapParser<SectionType, Section> mSectionMapParser;
        private final Analytics.Parser mAnalyticsParser;

        private final SimpleParsers.StringParser mStringParser;
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mFiltersParser = new Filters.Parser(objectMapper);
            mCacheControlPolicyParser = new CacheControlPolicy.Parser(objectMapper);
            mPagePresentationDataParser = new PagePresentationData.Parser(objectMapper);
            // Reads the navigations array, using Item.Parser for each element.
            mItemListParser = ListParser.newParser(new Item.Parser(objectMapper));
            mContentTraitsParser = ListParser.newParser(com.amazon.avod.util.json.EnumParser.newParser(com.amazon.atv.discovery.ContentTrait.class));
            mSectionMapParser = MapParser.newParser(com.amazon.avod.util.json.EnumParser.newParser(com.amazon.atv.discovery.SectionType.class), new Section.Parser(objectMapper));


            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private Page parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Page.Builder mutator = new Page.Builder();
            // Precondition: the parser must already sit on the page's opening brace, or checkEqual
            // rejects the input.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
            // The loop relies on every sub-parser leaving the parser on the last token of its
            // value, so that the next nextToken() reaches the following field name or the end of
            // the object.
            for (JsonToken token = parser.nextToken(); (JsonValidator.isInsideObject(token)); token = parser.nextToken()) {
                if (token == FIELD_NAME) {
                    String name = parser.getCurrentName();
                    // Moves from the field name onto its value before the switch, so each branch
                    // sees the value token.
                    token = parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (name) {
                            case "presentationData":
                                mutator.presentationData = currentToken == VALUE_NULL ? null : mPagePresentationDataParser.parse(parser);
                                break;
                            case "analytics":
                                // Fields that belong to PageBase (analytics, text, version,
                                // subtext, cache) are written into the inherited builder fields in
                                // the same switch.
                                mutator.analytics = currentToken == VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                                break;
                            case "id":
                                mutator.id = currentToken == VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "text":
                                mutator.text = currentToken == VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "version":
                                // version is a primitive int and cannot hold null, so a JSON null
                                // is thrown as a contract error. The catch below logs it, and
                                // mutator.version stays at its default 0. For example, {"version":
                                // null} yields version 0, while {"version": 3} yields 3.
                                if (currentToken == VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }

                                mutator.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "subtext":
                                mutator.subtext = currentToken == VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "navigations":
                                mutator.navigations = currentToken == VALUE_NULL ? null : mItemListParser.parse(parser);
                                break;
                            case "cache":
                                mutator.cache = currentToken == VALUE_NULL ? null : mCacheControlPolicyParser.parse(parser);
                                break;
                            case "sections":
                                // A JSON null for sections leaves the builder field null, which
                                // the required-field check after the loop then catches.
                                mutator.sections = currentToken == VALUE_NULL ? null : mSectionMapParser.parse(parser);
                                break;
                            case "pageContentTraits":
                                mutator.pageContentTraits = currentToken == VALUE_NULL ? null : mContentTraitsParser.parse(parser);
                                break;
                            case "filters":
                                mutator.filters = currentToken == VALUE_NULL ? null : mFiltersParser.parse(parser);
                                break;
                            case "referenceId":
                                mutator.referenceId = currentToken == VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are skipped whole, including any nested objects or
                                // arrays, so the stream stays aligned.
                                parser.skipChildren();
                                break;
                        }
                    }  catch (JsonContractException ex) {
                        // After a failed field, this skips any remaining nested tokens of that
                        // value when the parser is still on its opening token; the field keeps its
                        // earlier value and parsing continues.
                        parser.skipChildren();
                        // If an exception occurs while reading a field - skip that field
                        ServiceTypesProxy.getInstance().exception(ex, name + " failed to parse when parsing Page so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // The required fields are checked only after every field has been read. A cache or
            // sections value that was missing, null or failed to parse is therefore caught here
            // through JsonParsingUtils, before build(), whose constructors would otherwise throw
            // NullPointerException for the same fields.
            JsonParsingUtils.checkNotNull(mutator.cache, this, "cache");
            JsonParsingUtils.checkNotNull(mutator.sections, this, "sections");
            return mutator.build();
        }

        @Nonnull
        private Page parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // The tree variant first makes sure the node is an object; each value is then taken
            // whole with node.get, so no token bookkeeping is needed.
            JsonParsingUtils.throwIfNotObject(node, "Page");
            final Page.Builder mutator = new Page.Builder();
            for (Iterator<String> iter = node.fieldNames(); iter.hasNext(); ) {
                String name = iter.next();
                JsonNode field = node.get(name);
                try {
                    switch (name) {
                        case "presentationData":
                            mutator.presentationData = field.isNull() ? null : mPagePresentationDataParser.parse(field);
                            break;
                        case "analytics":
                            mutator.analytics = field.isNull() ? null : mAnalyticsParser.parse(field);
                            break;
                        case "id":
                            mutator.id = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        case "text":
                            mutator.text = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        case "version":
                            // The same null rule for the primitive version applies to trees: the
                            // error is caught below and version stays 0.
                            if (field.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }

                            mutator.version = SimpleParsers.parsePrimitiveInt(field);
                            break;
                        case "subtext":
                            mutator.subtext = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        case "navigations":
                            mutator.navigations = field.isNull() ? null : mItemListParser.parse(field);
                            break;
                        case "cache":
                            mutator.cache = field.isNull() ? null : mCacheControlPolicyParser.parse(field);
                            break;
                        case "sections":
                            mutator.sections = field.isNull() ? null : mSectionMapParser.parse(field);
                            break;
                        case "pageContentTraits":
                            mutator.pageContentTraits = field.isNull() ? null : mContentTraitsParser.parse(field);
                            break;
                        case "filters":
                            mutator.filters = field.isNull() ? null : mFiltersParser.parse(field);
                            break;
                        case "referenceId":
                            mutator.referenceId = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        default:
                            // Unknown keys are ignored in the tree form; nothing needs skipping.
                            break;
                    }
                } catch (JsonContractException ex) {
                    // If an exception occurs while reading a field - skip that field
                    ServiceTypesProxy.getInstance().exception(ex, name + " failed to parse when parsing Page so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The same required-field checks as the streaming path, applied after all fields have
            // been read.
            JsonParsingUtils.checkNotNull(mutator.cache, this, "cache");
            JsonParsingUtils.checkNotNull(mutator.sections, this, "sections");
            return mutator.build();
        }

        @Override
        @Nonnull
        public Page parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Opens a trace for streaming parses; endTrace in finally closes it even when
            // parseInternal throws.
            final Object trace = proxy.beginTrace("Page:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Page parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A separate trace label marks tree parses; it is closed in finally as well.
            final Object trace = proxy.beginTrace("Page:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
