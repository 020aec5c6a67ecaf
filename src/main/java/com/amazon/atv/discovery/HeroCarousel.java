/*
 * Models a carousel collection that adds no state of its own to Collection. A nested Parser reads
 * it from JSON either by streaming over a JsonParser or by walking a JsonNode tree. Each route
 * fills a fresh HeroCarousel.Builder from matching keys and reports a field that fails to parse
 * through ServiceTypesProxy, then continues. It checks the required fields after the whole object
 * is read and builds. Here type is read into the CollectionType enum, and both zoom links share
 * one NavigationalAction parser.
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A carousel view
 */
public class HeroCarousel extends Collection {
	/**
	 * Reached only from Builder.build; Collection holds every field, so the builder goes straight
	 * to the superclass.
	 */
	private HeroCarousel(@Nonnull final HeroCarousel.Builder builder) {
		super(builder);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// After the type check, the comparison is left entirely to Collection, since HeroCarousel
		// declares nothing further to compare.
		if (!(obj instanceof HeroCarousel)) {
			return false;
		}
		final HeroCarousel that = (HeroCarousel) obj;
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Guava's varargs hash over the single superclass hash keeps this consistent with equals;
		// a super hash of 0 becomes 31 * 1 + 0 = 31.
		return Objects.hashCode(super.hashCode());
	}

	@Override
	public String toString() {
		// The helper gets no fields, so the result is only HeroCarousel{}.
		return MoreObjects.toStringHelper(this)
				.toString();
	}

	/**
	 * Inherits every field from Collection.Builder; the parser assigns them directly and build
	 * hands the builder to the private constructor.
	 */
	@VisibleForTesting
	@NotThreadSafe
	public static class Builder extends Collection.Builder {
		@Nonnull
		public HeroCarousel build() {
			return new HeroCarousel(this);
		}
	}

	/**
	 * Sub-parsers are created once per Parser from the shared ObjectMapper, while each parse call
	 * works on its own new builder.
	 */
	public static class Parser extends JacksonJsonParserBase<HeroCarousel> {


		private final TimeToLive.Parser mTimeToLiveParser;
		private final EnumParser<CollectionType> mCollectionTypeParser;
		/**
		 * Used for both zoomInLink and zoomOutLink, since both hold a NavigationalAction.
		 */
		private final NavigationalAction.Parser mNavigationalActionParser;
		private final Items.Parser mItemsParser;
		/**
		 * Reads a JSON array of Action objects for collectionActionList.
		 */
		private final ListParser<Action> mActionListParser;
		private final ListParser<ActionConsequence> mActionConsequencesParser;
		private final Analytics.Parser mAnalyticsParser;
		private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
		private final PresentationData.Parser mPresentationDataParser;
		private final SimpleParsers.StringParser mStringParser;

		public Parser(@Nonnull final ObjectMapper aObjectMapper) {
			super(aObjectMapper);
			mTimeToLiveParser = new TimeToLive.Parser(aObjectMapper);
			// Turns the type value into a CollectionType constant, so type is an enum here and not
			// a raw string.
			mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
			mNavigationalActionParser = new NavigationalAction.Parser(aObjectMapper);
			mItemsParser = new Items.Parser(aObjectMapper);
			mActionListParser = ListParser.newParser(new Action.Parser(aObjectMapper));
			mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(aObjectMapper));
			mAnalyticsParser = new Analytics.Parser(aObjectMapper);
			// Keys are read as strings and each value as a list of Action objects.
			mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(aObjectMapper)));
			mPresentationDataParser = new PresentationData.Parser(aObjectMapper);
			mStringParser = SimpleParsers.StringParser.INSTANCE;
		}

		@Override
		@Nonnull
		public HeroCarousel parse(@Nonnull final JsonParser aJsonParser) throws IOException, JsonParseException, JsonContractException {
			// The trace is always ended, even if parsing throws.
			ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
			Object beginToken = serviceTypesProxy.beginTrace("HeroCarousel:Parse");
			try {
				return parseInternal(aJsonParser);
			} finally {
				serviceTypesProxy.endTrace(beginToken);
			}
		}

		@Nonnull
		private HeroCarousel parseInternal(@Nonnull final JsonParser aJsonParser)
				throws IOException, JsonParseException, JsonContractException {
			final HeroCarousel.Builder builder = new HeroCarousel.Builder();

			// The parser must already be on the opening brace; the first nextToken in the loop
			// then moves to the first key.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, aJsonParser.getCurrentToken(), aJsonParser);

			// Loops until the closing brace of this object, reacting only to field names; if a key
			// repeats, its later value overwrites the earlier one.
			for (JsonToken token = aJsonParser.nextToken(); JsonValidator.isInsideObject(token); token = aJsonParser.nextToken()) {
				if (token != JsonToken.FIELD_NAME) {
					continue;
				}
				final String fieldName = aJsonParser.getCurrentName();
				// Advances from the key to its value, so the null test and the sub-parser both see
				// the value token.
				aJsonParser.nextToken();
				final JsonToken currentToken = aJsonParser.getCurrentToken();
				try {
					switch (fieldName) {
						case "collectionActionList":
							// A JSON null leaves the field null without calling the sub-parser,
							// and every reference field below does the same.
							builder.collectionActionList = currentToken == JsonToken.VALUE_NULL ? null : mActionListParser.parse(aJsonParser);
							break;
						case "analytics":
							builder.analytics = currentToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(aJsonParser);
							break;
						case "itemTypeToActionMap":
							builder.itemTypeToActionMap = currentToken == JsonToken.VALUE_NULL ? null : mItemTypeToActionMapParser.parse(aJsonParser);
							break;
						case "actionConsequences":
							builder.actionConsequences = currentToken == JsonToken.VALUE_NULL ? null : mActionConsequencesParser.parse(aJsonParser);
							break;
						case "debugAttributes":
							builder.debugAttributes = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(aJsonParser);
							break;
						case "zoomInLink":
							builder.zoomInLink = currentToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(aJsonParser);
							break;
						case "presentationData":
							builder.presentationData = currentToken == JsonToken.VALUE_NULL ? null : mPresentationDataParser.parse(aJsonParser);
							break;
						case "collectionId":
							builder.collectionId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(aJsonParser);
							break;
						case "timeToLive":
							builder.timeToLive = currentToken == JsonToken.VALUE_NULL ? null : mTimeToLiveParser.parse(aJsonParser);
							break;
						case "zoomOutLink":
							builder.zoomOutLink = currentToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(aJsonParser);
							break;
						case "text":
							builder.text = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(aJsonParser);
							break;
						case "version":
							// A primitive int has no null, so a null version becomes a contract
							// failure that the catch logs, leaving version at its earlier builder
							// value.
							if (currentToken == JsonToken.VALUE_NULL) {
								throw new JsonContractException("primitive field version can't be null");
							}
							builder.version = SimpleParsers.parsePrimitiveInt(aJsonParser);
							break;
						case "items":
							builder.items = currentToken == JsonToken.VALUE_NULL ? null : mItemsParser.parse(aJsonParser);
							break;
						case "type":
							// A type value that the enum parser rejects fails only this field, and
							// the catch below logs it.
							builder.type = currentToken == JsonToken.VALUE_NULL ? null : mCollectionTypeParser.parse(aJsonParser);
							break;
						case "subtext":
							builder.subtext = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(aJsonParser);
							break;
						default:
							// Skips the whole nested value of an unknown key, or does nothing for
							// a scalar, so the loop resumes at the next key. For example,
							// {"version":1,"misc":[1,2],"type":"X"} reads version and type and
							// passes over the array.
							aJsonParser.skipChildren();
					}
				} catch (JsonContractException ex) {
					// When the failure left the parser on the value's opening token, this jumps
					// past that value so the remaining keys can still be read; parsing then
					// continues after logging.
					aJsonParser.skipChildren();
					ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing HeroCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// These checks wait until every key is read, because version and type may appear
			// anywhere in the object.
			JsonParsingUtils.checkNotNull(Integer.valueOf(builder.version), this, "version");
			JsonParsingUtils.checkNotNull(builder.type, this, "type");

			return builder.build();
		}

		@Override
		@Nonnull
		public HeroCarousel parse(@Nonnull final JsonNode aJsonNode)
				throws IOException, JsonContractException {
			// The trace is always ended, even if parsing throws.
			ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
			Object beginToken = serviceTypesProxy.beginTrace("HeroCarousel:ParseTree");
			try {
				return parseInternal(aJsonNode);
			} finally {
				serviceTypesProxy.endTrace(beginToken);
			}
		}

		@Nonnull
		private HeroCarousel parseInternal(@Nonnull final JsonNode aJsonNode)
				throws IOException, JsonContractException {
			// Rejects a non-object node before any builder work is done.
			JsonParsingUtils.throwIfNotObject(aJsonNode, "HeroCarousel");
			final HeroCarousel.Builder builder = new HeroCarousel.Builder();

			// Iterates the tree's field names; since no stream cursor is involved, a failing field
			// needs no skip step.
			final Iterator<String> fieldNameIterator = aJsonNode.fieldNames();

			while (fieldNameIterator.hasNext()) {
				final String fieldName = fieldNameIterator.next();
				// Each value is fetched by its name from the tree, so key order does not change
				// the result.
				final JsonNode fieldJsonValue = aJsonNode.get(fieldName);

				try {
					switch (fieldName) {
						case "collectionActionList":
							builder.collectionActionList = fieldJsonValue.isNull() ? null : mActionListParser.parse(fieldJsonValue);
							break;
						case "analytics":
							builder.analytics = fieldJsonValue.isNull() ? null : mAnalyticsParser.parse(fieldJsonValue);
							break;
						case "itemTypeToActionMap":
							builder.itemTypeToActionMap = fieldJsonValue.isNull() ? null : mItemTypeToActionMapParser.parse(fieldJsonValue);
							break;
						case "actionConsequences":
							builder.actionConsequences = fieldJsonValue.isNull() ? null : mActionConsequencesParser.parse(fieldJsonValue);
							break;
						case "debugAttributes":
							builder.debugAttributes = fieldJsonValue.isNull() ? null : mStringParser.parse(fieldJsonValue);
							break;
						case "zoomInLink":
							builder.zoomInLink = fieldJsonValue.isNull() ? null : mNavigationalActionParser.parse(fieldJsonValue);
							break;
						case "presentationData":
							builder.presentationData = fieldJsonValue.isNull() ? null : mPresentationDataParser.parse(fieldJsonValue);
							break;
						case "collectionId":
							builder.collectionId = fieldJsonValue.isNull() ? null : mStringParser.parse(fieldJsonValue);
							break;
						case "timeToLive":
							builder.timeToLive = fieldJsonValue.isNull() ? null : mTimeToLiveParser.parse(fieldJsonValue);
							break;
						case "zoomOutLink":
							builder.zoomOutLink = fieldJsonValue.isNull() ? null : mNavigationalActionParser.parse(fieldJsonValue);
							break;
						case "text":
							builder.text = fieldJsonValue.isNull() ? null : mStringParser.parse(fieldJsonValue);
							break;
						case "version":
							// As on the streaming route, a null version is logged as a contract
							// failure and not stored.
							if (fieldJsonValue.isNull()) {
								throw new JsonContractException("primitive field version can't be null");
							}
							builder.version = SimpleParsers.parsePrimitiveInt(fieldJsonValue);
							break;
						case "items":
							builder.items = fieldJsonValue.isNull() ? null : mItemsParser.parse(fieldJsonValue);
							break;
						case "type":
							builder.type = fieldJsonValue.isNull() ? null : mCollectionTypeParser.parse(fieldJsonValue);
							break;
						case "subtext":
							builder.subtext = fieldJsonValue.isNull() ? null : mStringParser.parse(fieldJsonValue);
							break;
						default:
							// Unknown fields are ignored
							break;
					}
				} catch (JsonContractException ex) {
					// Only logs the failure; parsing moves on to the next field name.
					ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing HeroCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			// Runs once after all keys, matching the streaming route's order of checks.
			JsonParsingUtils.checkNotNull(Integer.valueOf(builder.version), this, "version");
			JsonParsingUtils.checkNotNull(builder.type, this, "type");

			return builder.build();
		}
	}
}
