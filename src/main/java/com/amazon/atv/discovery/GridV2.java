/*
 * Models a grid collection that adds no state of its own to CollectionV2. A nested Parser reads it
 * from JSON by two routes: a streaming one over a JsonParser and a tree one over a JsonNode. Both
 * routes fill a fresh GridV2.Builder field by field and report a failing field through
 * ServiceTypesProxy instead of aborting. They then run the required-field checks once the whole
 * object is read and call build, which hands the builder to the private constructor. Each public
 * parse is wrapped in a begin/end trace pair from the same proxy.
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
 * A grid view
 *
 */
public class GridV2 extends CollectionV2
{
	/**
	 * Only Builder.build calls this, and all state lives in CollectionV2, so the builder is passed
	 * straight up.
	 */
	private GridV2(@Nonnull final GridV2.Builder builder) {super(builder);}

	@Override
	public boolean equals(Object obj)
	{
		if ( obj == this )
		{
			return true;
		}
		// Once the other object is known to be a GridV2, equality is decided wholly by
		// CollectionV2, since this class has no fields of its own to compare.
		if ( !(obj instanceof GridV2) )
		{
			return false;
		}
		final GridV2 that = (GridV2) obj;
		return super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		// Wraps the superclass hash in Guava's varargs hash, which stays consistent with equals
		// because both defer to CollectionV2; a super hash of 5 gives 31 * 1 + 5 = 36.
		return Objects.hashCode(super.hashCode());
	}

	@Override
	public String toString()
	{
		// No fields are added to the helper, so the text is only the class name with empty braces,
		// GridV2{}.
		return MoreObjects.toStringHelper(this)
		                  .toString();
	}

	/**
	 * Declares no fields; the parser writes the inherited CollectionV2.Builder fields directly,
	 * and build turns them into a GridV2.
	 */
	@VisibleForTesting
	@NotThreadSafe
	public static class Builder extends CollectionV2.Builder
	{
		@Nonnull
		@Override
		public GridV2 build()
		{
			return new GridV2(this);
		}
	}

	/**
	 * Holds one sub-parser per structured field type, all built from the same ObjectMapper in the
	 * constructor; each parse call starts a new builder, so values read in one call do not carry
	 * into the next.
	 */
	public static class Parser extends JacksonJsonParserBase<GridV2> {

		private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
		private final MapParser<CollectionActionType, Action> mCollectionActionMapParser;
		private final Analytics.Parser mAnalyticsParser;
		private final SimpleParsers.StringParser mStringParser;
		private final Blueprint.Parser mBlueprintParser;
		private final ItemsBase.Parser mItemsBaseParser;

		public Parser(@Nonnull final ObjectMapper aObjectMapper) {
			super(aObjectMapper);
			// Keys are read as strings and each value as a list of Action objects.
			mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(aObjectMapper)));
			// Keys go through an enum parser over CollectionActionType, and each value is a single
			// Action.
			mCollectionActionMapParser = MapParser.newParser(EnumParser.newParser(CollectionActionType.class), new Action.Parser(aObjectMapper));
			mAnalyticsParser = new Analytics.Parser(aObjectMapper);
			mStringParser = SimpleParsers.StringParser.INSTANCE;
			mBlueprintParser = new Blueprint.Parser(aObjectMapper);
			mItemsBaseParser = new ItemsBase.Parser(aObjectMapper);
		}

		@Override
		@Nonnull
		public GridV2 parse(@Nonnull final JsonParser aJsonParser) throws IOException, JsonParseException, JsonContractException {
			// The trace is always ended, even if parsing throws.
			ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
			Object beginToken = serviceTypesProxy.beginTrace("GridV2:Parse");
			try {
				return parseInternal(aJsonParser);
			} finally {
				serviceTypesProxy.endTrace(beginToken);
			}
		}

		@Nonnull
		private GridV2 parseInternal(@Nonnull final JsonParser aJsonParser) throws IOException, JsonParseException, JsonContractException {
			final GridV2.Builder builder = new GridV2.Builder();

			// The caller must leave the parser on the object's opening brace, because the loop
			// begins by reading the token after it.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, aJsonParser.getCurrentToken(), aJsonParser);

			// Walks tokens until the object ends and acts only on field names. A key that appears
			// twice is assigned twice, so the last value wins.
			for (JsonToken token = aJsonParser.nextToken(); JsonValidator.isInsideObject(token); token = aJsonParser.nextToken()) {
				if (token != JsonToken.FIELD_NAME) {
					continue;
				}
				final String fieldName = aJsonParser.getCurrentName();
				// Steps onto the value so that the null check sees the value rather than the name,
				// and so that each sub-parser starts on the value's first token.
				aJsonParser.nextToken();
				final JsonToken currentToken = aJsonParser.getCurrentToken();
				try {
					switch (fieldName) {
						case "itemTypeToActionMap":
							// A JSON null clears the field without reaching the sub-parser; every
							// reference field below follows this rule.
							builder.itemTypeToActionMap = currentToken == JsonToken.VALUE_NULL ? null : mItemTypeToActionMapParser.parse(aJsonParser);
							break;
						case "analytics":
							builder.analytics = currentToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(aJsonParser);
							break;
						case "text":
							builder.text = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(aJsonParser);
							break;
						case "subtext":
							builder.subtext = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(aJsonParser);
							break;
						case "version":
							// version is a primitive int and cannot hold null, so a null is raised
							// as a contract failure; the catch below reports it and version keeps
							// its prior builder value.
							if (currentToken == JsonToken.VALUE_NULL) {
								throw new JsonContractException("primitive field version can't be null");
							}
							builder.version = SimpleParsers.parsePrimitiveInt(aJsonParser);
							break;
						case "blueprint":
							builder.blueprint = currentToken == JsonToken.VALUE_NULL ? null : mBlueprintParser.parse(aJsonParser);
							break;
						case "debugAttributes":
							builder.debugAttributes = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(aJsonParser);
							break;
						case "id":
							builder.id = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(aJsonParser);
							break;
						case "items":
							builder.items = currentToken == JsonToken.VALUE_NULL ? null : mItemsBaseParser.parse(aJsonParser);
							break;
						case "collectionActions":
							builder.collectionActions = currentToken == JsonToken.VALUE_NULL ? null : mCollectionActionMapParser.parse(aJsonParser);
							break;
						case "type":
							builder.type = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(aJsonParser);
							break;
						default:
							// Passes over the nested object or array of an unknown key, so the
							// next nextToken lands on the following field name; for a scalar value
							// it does nothing. For example,
							// {"type":"g","extra":{"a":1},"version":2} sets type and version and
							// skips the whole extra object.
							aJsonParser.skipChildren();
					}
				} catch (JsonContractException ex) {
					// If the parser still sits on the failed value's opening token, this moves
					// past it so one bad field does not derail the rest of the object; the failure
					// is only logged.
					aJsonParser.skipChildren();
					ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing GridV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// Required-field checks run only after the loop because fields may arrive in any
			// order.
			JsonParsingUtils.checkNotNull(Integer.valueOf(builder.version), this, "version");
			JsonParsingUtils.checkNotNull(builder.type, this, "type");

			return builder.build();
		}

		@Override
		@Nonnull
		public GridV2 parse(@Nonnull final JsonNode aJsonNode) throws IOException, JsonContractException {
			// The trace is always ended, even if parsing throws.
			ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
			Object beginToken = serviceTypesProxy.beginTrace("GridV2:ParseTree");
			try {
				return parseInternal(aJsonNode);
			} finally {
				serviceTypesProxy.endTrace(beginToken);
			}
		}

		@Nonnull
		private GridV2 parseInternal(@Nonnull final JsonNode aJsonNode) throws IOException, JsonContractException {
			// The tree route shares no cursor, so a failing field needs no skipping here and the
			// catch only reports it.
			JsonParsingUtils.throwIfNotObject(aJsonNode, "GridV2");
			final GridV2.Builder builder = new GridV2.Builder();

			final Iterator<String> fieldNameIterator = aJsonNode.fieldNames();

			while (fieldNameIterator.hasNext()) {
				final String fieldName = fieldNameIterator.next();
				// Values are looked up by name from the already-built tree, so the order of keys
				// does not affect the outcome.
				final JsonNode fieldJsonValue = aJsonNode.get(fieldName);

				try {
					switch (fieldName) {
						case "itemTypeToActionMap":
							builder.itemTypeToActionMap = fieldJsonValue.isNull() ? null : mItemTypeToActionMapParser.parse(fieldJsonValue);
							break;
						case "analytics":
							builder.analytics = fieldJsonValue.isNull() ? null : mAnalyticsParser.parse(fieldJsonValue);
							break;
						case "text":
							builder.text = fieldJsonValue.isNull() ? null : mStringParser.parse(fieldJsonValue);
							break;
						case "subtext":
							builder.subtext = fieldJsonValue.isNull() ? null : mStringParser.parse(fieldJsonValue);
							break;
						case "version":
							// As in the streaming route, a null version is reported as a contract
							// failure rather than stored.
							if (fieldJsonValue.isNull()) {
								throw new JsonContractException("primitive field version can't be null");
							}
							builder.version = SimpleParsers.parsePrimitiveInt(fieldJsonValue);
							break;
						case "blueprint":
							builder.blueprint = fieldJsonValue.isNull() ? null : mBlueprintParser.parse(fieldJsonValue);
							break;
						case "debugAttributes":
							builder.debugAttributes = fieldJsonValue.isNull() ? null : mStringParser.parse(fieldJsonValue);
							break;
						case "id":
							builder.id = fieldJsonValue.isNull() ? null : mStringParser.parse(fieldJsonValue);
							break;
						case "items":
							builder.items = fieldJsonValue.isNull() ? null : mItemsBaseParser.parse(fieldJsonValue);
							break;
						case "collectionActions":
							builder.collectionActions = fieldJsonValue.isNull() ? null : mCollectionActionMapParser.parse(fieldJsonValue);
							break;
						case "type":
							builder.type = fieldJsonValue.isNull() ? null : mStringParser.parse(fieldJsonValue);
							break;
						default:
							// Unknown fields are ignored
							break;
					}
				} catch (JsonContractException ex) {
					ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing GridV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			JsonParsingUtils.checkNotNull(Integer.valueOf(builder.version), this, "version");
			JsonParsingUtils.checkNotNull(builder.type, this, "type");

			return builder.build();
		}
	}
}
