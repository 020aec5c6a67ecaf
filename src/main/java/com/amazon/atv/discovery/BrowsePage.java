/*
 * Defines the browse-page record and turns server JSON into it, adding optional refinements and
 * sorts to the page data inherited from Page. Parser builds its nested parsers once and offers two
 * entry points, a streaming JsonParser reader and a JsonNode tree reader, which share one
 * field-by-field mapping onto a Builder. When one field fails its contract, the failure is
 * reported through ServiceTypesProxy and parsing carries on with the remaining fields. After the
 * loop, cache and sections are checked. Each parse runs inside a begin/end trace pair.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * toString prints only the two fields declared here, while equals and hashCode also take in the
 * inherited state through the super calls.
 */
public class BrowsePage extends com.amazon.atv.discovery.Page {

	public final Optional<ImmutableList<com.amazon.atv.discovery.BrowseNode>> refinements;

	public final Optional<com.amazon.atv.discovery.Sorts> sorts;

	private BrowsePage(com.amazon.atv.discovery.BrowsePage.Builder builder) {
		super(builder);
		// A null builder field becomes an absent Optional. That happens when the JSON value was
		// null, the key was missing, or its parse failed and was reported.
		this.refinements = Optional.fromNullable(builder.refinements);
		this.sorts = Optional.fromNullable(builder.sorts);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof BrowsePage)) {
			return false;
		}
		final BrowsePage other = (BrowsePage)obj;
		// Inherited fields are compared first through Page.equals, so two pages with equal
		// refinements and sorts but a different id are still unequal.
		return super.equals(other) &&
		Objects.equal(refinements, other.refinements) &&
		Objects.equal(sorts, other.sorts);
	}

	@Override
	public int hashCode() {
		// The super hash is folded in, so the hash uses the same fields as equals.
		return Objects.hashCode(super.hashCode(), refinements, sorts);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		.add("refinements", refinements)
		.add("sorts", sorts)
		.toString();
	}

	/**
	 * Builder for BrowsePage.
	 */
	@VisibleForTesting
	@NotThreadSafe
	public static class Builder extends com.amazon.atv.discovery.Page.Builder {

		/**
		 * The parser assigns the Builder fields directly. Leaving one null yields an absent
		 * Optional in the built page.
		 */
		public ImmutableList<com.amazon.atv.discovery.BrowseNode> refinements;

		public com.amazon.atv.discovery.Sorts sorts;

		@Override
		public BrowsePage build() {
			// Inherited fields such as cache and sections are handed to the Page constructor
			// through super(builder).
			return new BrowsePage(this);
		}
	}

	/**
	 * A parser for {@link com.amazon.atv.discovery.BrowsePage} values.
	 */
	public static class Parser extends JacksonJsonParserBase<com.amazon.atv.discovery.BrowsePage> {

		private final com.amazon.atv.discovery.Filters.Parser mFiltersParser;

		private final com.amazon.atv.discovery.CacheControlPolicy.Parser mCacheControlPolicyParser;

		private final com.amazon.avod.util.json.ListParser<com.amazon.atv.discovery.BrowseNode> mBrowseNodeListParser;

		private final com.amazon.atv.discovery.PagePresentationData.Parser mPagePresentationDataParser;

		private final com.amazon.avod.util.json.ListParser<com.amazon.atv.discovery.Item> mItemListParser;

		private final com.amazon.avod.util.json.ListParser<com.amazon.atv.discovery.ContentTrait> mContentTraitsParser;

		private final com.amazon.avod.util.json.MapParser<com.amazon.atv.discovery.SectionType, com.amazon.atv.discovery.Section> mSectionMapParser;

		private final com.amazon.atv.discovery.Analytics.Parser mAnalyticsParser;

		private final com.amazon.atv.discovery.Sorts.Parser mSortsParser;

		private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;

		/**
		 * The nested parsers are created once per Parser and reused on every parse call. They all
		 * share the same ObjectMapper.
		 */
		public Parser(@Nonnull ObjectMapper objectMapper) {
			super(objectMapper);
			mFiltersParser = new com.amazon.atv.discovery.Filters.Parser(objectMapper);
			mCacheControlPolicyParser = new com.amazon.atv.discovery.CacheControlPolicy.Parser(objectMapper);
			mBrowseNodeListParser = ListParser.newParser(new com.amazon.atv.discovery.BrowseNode.Parser(objectMapper));
			mPagePresentationDataParser = new com.amazon.atv.discovery.PagePresentationData.Parser(objectMapper);
			mItemListParser = ListParser.newParser(new com.amazon.atv.discovery.Item.Parser(objectMapper));
			// Each content trait is read as a ContentTrait enum constant.
			mContentTraitsParser = ListParser.newParser(EnumParser.newParser(com.amazon.atv.discovery.ContentTrait.class));
			// Section map keys are parsed as SectionType enum constants, and their values go
			// through the Section parser.
			mSectionMapParser = MapParser.newParser(EnumParser.newParser(com.amazon.atv.discovery.SectionType.class), new com.amazon.atv.discovery.Section.Parser(objectMapper));
			mAnalyticsParser = new com.amazon.atv.discovery.Analytics.Parser(objectMapper);
			mSortsParser = new com.amazon.atv.discovery.Sorts.Parser(objectMapper);
			mStringParser = SimpleParsers.StringParser.INSTANCE;
		}

		/**
		 * Parses a BrowsePage object from the {@code jsonParser}; fields that fail to parse are
		 * reported and skipped, while "cache" and "sections" must be present.
		 */
		@Override
		@Nonnull
		public com.amazon.atv.discovery.BrowsePage parse(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
			ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
			final Object token = serviceTypes.beginTrace("BrowsePage:Parse");
			try {
				final Builder recordBuilder = new Builder();
				JsonToken nextToken;
				// The caller must leave the parser positioned on the object's START_OBJECT token
				// before calling.
				JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
				nextToken = jsonParser.nextToken();
				// The loop advances one token at a time while the token is still inside this
				// object. Because each field's value is fully consumed inside the loop body, the
				// next token read is either another FIELD_NAME or the end of the object.
				for(; JsonValidator.isInsideObject(nextToken); nextToken = jsonParser.nextToken()) {
					if (nextToken == JsonToken.FIELD_NAME) {
						final String fieldName = jsonParser.getCurrentName();
						// Moves from the field name to its value, so the null check and the nested
						// parser both start on the value token.
						jsonParser.nextToken();
						final JsonToken fieldToken = jsonParser.getCurrentToken();
						try {
							switch (fieldName) {
								case "presentationData":
									recordBuilder.presentationData = fieldToken == JsonToken.VALUE_NULL? null : mPagePresentationDataParser.parse(jsonParser);
									break;
								case "version":
									// version is read as a primitive int, which cannot hold null.
									// A JSON null is therefore turned into a contract failure,
									// caught below, and the builder keeps its prior version.
									if (fieldToken == JsonToken.VALUE_NULL) {
										throw new JsonContractException("primitive field version can't be null");
									}
									recordBuilder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
									break;
								case "navigations":
									recordBuilder.navigations = fieldToken == JsonToken.VALUE_NULL? null : mItemListParser.parse(jsonParser);
									break;
								case "cache":
									recordBuilder.cache = fieldToken == JsonToken.VALUE_NULL? null : mCacheControlPolicyParser.parse(jsonParser);
									break;
								case "sorts":
									recordBuilder.sorts = fieldToken == JsonToken.VALUE_NULL? null : mSortsParser.parse(jsonParser);
									break;
								case "sections":
									recordBuilder.sections = fieldToken == JsonToken.VALUE_NULL? null : mSectionMapParser.parse(jsonParser);
									break;
								case "referenceId":
									recordBuilder.referenceId = fieldToken == JsonToken.VALUE_NULL? null : mStringParser.parse(jsonParser);
									break;
								case "analytics":
									recordBuilder.analytics = fieldToken == JsonToken.VALUE_NULL? null : mAnalyticsParser.parse(jsonParser);
									break;
								case "refinements":
									recordBuilder.refinements = fieldToken == JsonToken.VALUE_NULL? null : mBrowseNodeListParser.parse(jsonParser);
									break;
								case "id":
									recordBuilder.id = fieldToken == JsonToken.VALUE_NULL? null : mStringParser.parse(jsonParser);
									break;
								case "text":
									recordBuilder.text = fieldToken == JsonToken.VALUE_NULL? null : mStringParser.parse(jsonParser);
									break;
								case "subtext":
									recordBuilder.subtext = fieldToken == JsonToken.VALUE_NULL? null : mStringParser.parse(jsonParser);
									break;
								case "pageContentTraits":
									recordBuilder.pageContentTraits = fieldToken == JsonToken.VALUE_NULL? null : mContentTraitsParser.parse(jsonParser);
									break;
								case "filters":
									recordBuilder.filters = fieldToken == JsonToken.VALUE_NULL? null : mFiltersParser.parse(jsonParser);
									break;
								default:
									// For unknown keys, skipChildren steps over a nested object or
									// array whole. A scalar value is left for the loop's next
									// nextToken call to pass.
									jsonParser.skipChildren();
								}
							} catch(JsonContractException jsonContractException) {
									// This skips the rest of the failed value when the parser
									// still sits on its opening token, so the loop resumes at the
									// next field name. Because the assignment never completes, an
									// earlier value for a repeated key is kept.
									jsonParser.skipChildren();
									// The failure is reported and not rethrown, so one bad
									// optional field does not discard the whole page. For example,
									// a malformed "sorts" object is logged and leaves sorts
									// absent.
									ServiceTypesProxy.getInstance().exception(jsonContractException, 
									fieldName +
									 " failed to parse when parsing BrowsePage so we may drop this from the response (if field was required). Will try to continue parsing."
								);
							}
						}
				}
				// The required fields are checked here, outside the per-field catch, so anything
				// this check throws propagates to the caller. A missing key, a null value and a
				// failed parse of cache or sections all end up here with the field still null.
				JsonParsingUtils.checkNotNull(recordBuilder.cache, this, "cache");
				JsonParsingUtils.checkNotNull(recordBuilder.sections, this, "sections");
				return recordBuilder.build();
			} finally {
				// The trace is closed in finally, so it ends even when parsing throws.
				serviceTypes.endTrace(token);
		
			}
		}

		/**
		 * Parses a BrowsePage object from the {@code jsonNode} tree; fields that fail to parse are
		 * reported and skipped, while "cache" and "sections" must be present.
		 */
		@Override
		@Nonnull
		public com.amazon.atv.discovery.BrowsePage parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
			ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
			final Object token = serviceTypes.beginTrace("BrowsePage:ParseTree");
			try {
				// The tree entry point takes any JsonNode, so it rejects a non-object node before
				// reading fields.
				JsonParsingUtils.throwIfNotObject(jsonNode, "BrowsePage");
				final Builder recordBuilder = new Builder();
				Iterator<String> fieldNameIter;
				String fieldName;
				// Unknown keys simply match no case and are ignored. The tree is already
				// materialised, so there is nothing to skip.
				for(fieldNameIter = jsonNode.fieldNames(); fieldNameIter.hasNext();) {
					fieldName = fieldNameIter.next();
					final JsonNode fieldsToken = jsonNode.get(fieldName);
					try {
						switch (fieldName) {
							case "presentationData":
								recordBuilder.presentationData = fieldsToken.isNull()? null : mPagePresentationDataParser.parse(fieldsToken);
								break;
							case "version":
								if (fieldsToken.isNull()) {
									throw new JsonContractException("primitive field version can't be null");
								}
								recordBuilder.version = SimpleParsers.parsePrimitiveInt(fieldsToken);
								break;
							case "navigations":
								recordBuilder.navigations = fieldsToken.isNull()? null : mItemListParser.parse(fieldsToken);
								break;
							case "cache":
								recordBuilder.cache = fieldsToken.isNull()? null : mCacheControlPolicyParser.parse(fieldsToken);
								break;
							case "sorts":
								recordBuilder.sorts = fieldsToken.isNull()? null : mSortsParser.parse(fieldsToken);
								break;
							case "sections":
								recordBuilder.sections = fieldsToken.isNull()? null : mSectionMapParser.parse(fieldsToken);
								break;
							case "referenceId":
								recordBuilder.referenceId = fieldsToken.isNull()? null : mStringParser.parse(fieldsToken);
								break;
							case "analytics":
								recordBuilder.analytics = fieldsToken.isNull()? null : mAnalyticsParser.parse(fieldsToken);
								break;
							case "refinements":
								recordBuilder.refinements = fieldsToken.isNull()? null : mBrowseNodeListParser.parse(fieldsToken);
								break;
							case "id":
								recordBuilder.id = fieldsToken.isNull()? null : mStringParser.parse(fieldsToken);
								break;
							case "text":
								recordBuilder.text = fieldsToken.isNull()? null : mStringParser.parse(fieldsToken);
								break;
							case "subtext":
								recordBuilder.subtext = fieldsToken.isNull()? null : mStringParser.parse(fieldsToken);
								break;
							case "pageContentTraits":
								recordBuilder.pageContentTraits = fieldsToken.isNull()? null : mContentTraitsParser.parse(fieldsToken);
								break;
							case "filters":
								recordBuilder.filters = fieldsToken.isNull()? null : mFiltersParser.parse(fieldsToken);
								break;}
					} catch(JsonContractException jsonContractException) {
						ServiceTypesProxy.getInstance().exception(jsonContractException, 
						fieldName +
						 " failed to parse when parsing BrowsePage so we may drop this from the response (if field was required). Will try to continue parsing."
						);}
					}
				// This is the same required-field check as in the streaming path. A page lacking
				// cache or sections does not reach build().
				JsonParsingUtils.checkNotNull(recordBuilder.cache, this, "cache");
				JsonParsingUtils.checkNotNull(recordBuilder.sections, this, "sections");
				return  recordBuilder.build();
			} finally {
				serviceTypes.endTrace(token);}
		}
	}

}
