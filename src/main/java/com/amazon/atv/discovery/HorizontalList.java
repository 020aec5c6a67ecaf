/*
 * Represents a collection shown as one horizontal row. It adds no fields of its own, so all state
 * lives in the Collection base, filled from Builder. Parser reads a row from a streaming
 * JsonParser or a JsonNode tree and hands each known key to a child parser. It logs and skips
 * fields that break their contract and requires only version and type before building. equals,
 * hashCode and toString add nothing beyond the class check and the superclass values.
 */
package com.amazon.atv.discovery;

import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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
 * A {@link Collection} of items to present on one horizontal row of the page.
 */
public class HorizontalList extends Collection {

	/**
	 * Private constructor to initialize from the builder
	 */
	private HorizontalList(@Nonnull @SuppressWarnings("checkstyle:redundantmodifier") final Builder builder) {
		// The Collection constructor copies everything; this class adds no checks of its own.
		super(builder);
	}

	/**
	 * Class to build an {@link HorizontalList}
	 */
	@NotThreadSafe
	@VisibleForTesting
	public static class Builder extends Collection.Builder {


		/**
		 * Builds a new <code>HorizontalList</code>.
		 */
		public HorizontalList build() {
			// Builder adds no fields, so the result depends only on the Collection.Builder fields
			// set before this call.
			return new HorizontalList(this);
		}

	}

	/**
	 * Parser for {@link HorizontalList}.
	 */
	public static class Parser extends JacksonJsonParserBase<HorizontalList> {

		private final TimeToLive.Parser mTimeToLiveParser;
		private final EnumParser<CollectionType> mCollectionTypeParser;
		private final NavigationalAction.Parser mNavigationalActionParser;
		private final Items.Parser mItemsParser;
		private final ListParser<Action> mActionListParser;
		private final ListParser<ActionConsequence> mActionConsequencesParser;
		private final Analytics.Parser mAnalyticsParser;
		/**
		 * Reads itemTypeToActionMap as a map from string keys to lists of actions.
		 */
		private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
		private final PresentationData.Parser mPresentationDataParser;
		private final SimpleParsers.StringParser mStringParser;



		public Parser(@Nonnull final ObjectMapper objectMapper) {
			super(objectMapper);
			mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
			mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
			// One NavigationalAction parser serves both zoomInLink and zoomOutLink.
			mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
			mItemsParser = new Items.Parser(objectMapper);
			// The action list and the map values below each get their own Action.Parser instance.
			mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
			mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
			mAnalyticsParser = new Analytics.Parser(objectMapper);
			mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
			mPresentationDataParser = new PresentationData.Parser(objectMapper);
			// One shared string parser serves every plain text field.
			mStringParser = SimpleParsers.StringParser.INSTANCE;
		}


		@Nonnull
		private HorizontalList parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			final Builder theBuilder = new Builder();

			// Parsing starts only with the parser on the object's opening brace; any other token
			// fails here.
			JsonValidator.checkEqual(START_OBJECT, jp.getCurrentToken(), jp);

			JsonToken token = jp.nextToken();
			while (JsonValidator.isInsideObject(token)) {
				if (token == JsonToken.FIELD_NAME) {
					final String jsonName = jp.getCurrentName();
					// Steps from key to value so each branch begins on the value's first token.
					jp.nextToken();
					final JsonToken currentToken = jp.getCurrentToken();

					// Each field is parsed inside its own try, so a failure drops only that field.
					try {
						//switch on field name
						switch(jsonName) {
							case "collectionActionList":
								theBuilder.collectionActionList = currentToken == VALUE_NULL ? null : mActionListParser.parse(jp);
								break;
							case "analytics":
								theBuilder.analytics = currentToken == VALUE_NULL ? null : mAnalyticsParser.parse(jp);
								break;
							case "itemTypeToActionMap":
								theBuilder.itemTypeToActionMap = currentToken == VALUE_NULL ? null : mItemTypeToActionMapParser.parse(jp);
								break;
							case "actionConsequences":
								theBuilder.actionConsequences = currentToken == VALUE_NULL ? null : mActionConsequencesParser.parse(jp);
								break;
							case "debugAttributes":
								theBuilder.debugAttributes = currentToken == VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							case "zoomInLink":
								theBuilder.zoomInLink = currentToken == VALUE_NULL ? null : mNavigationalActionParser.parse(jp);
								break;
							case "presentationData":
								theBuilder.presentationData = currentToken == VALUE_NULL ? null : mPresentationDataParser.parse(jp);
								break;
							case "collectionId":
								theBuilder.collectionId = currentToken == VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							case "timeToLive":
								theBuilder.timeToLive = currentToken == VALUE_NULL ? null : mTimeToLiveParser.parse(jp);
								break;
							case "zoomOutLink":
								theBuilder.zoomOutLink = currentToken == VALUE_NULL ? null : mNavigationalActionParser.parse(jp);
								break;
							case "text":
								theBuilder.text = currentToken == VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							case "version":
								// version is a primitive, so a null is thrown, caught below and
								// logged; the builder's version stays as it was and is checked
								// after the loop.
								if (currentToken == VALUE_NULL) { throw new JsonContractException("primitive field version can't be null"); }
								theBuilder.version = SimpleParsers.parsePrimitiveInt(jp);
								break;
							case "items":
								theBuilder.items = currentToken == VALUE_NULL ? null : mItemsParser.parse(jp);
								break;
							case "type":
								theBuilder.type = currentToken == VALUE_NULL ? null : mCollectionTypeParser.parse(jp);
								break;
							case "subtext":
								theBuilder.subtext = currentToken == VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							default:
								// Unrecognised keys are skipped whole, including nested objects
								// and arrays.
								jp.skipChildren();
						}
					} catch (final JsonContractException e) {
						// If the parser is still on the value's opening brace or bracket,
						// skipChildren jumps to its match; otherwise it does nothing.
						jp.skipChildren();
						ServiceTypesProxy.getInstance().exception(e, jsonName + " failed to parse when parsing HorizontalList so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}

				// Reaches the next key only if the branch left the parser on its value's last
				// token.
				token = jp.nextToken();
			}

			// Only version and type are required, while collectionId, items and the rest may stay
			// null; checking after the loop lets keys arrive in any order.
			JsonParsingUtils.checkNotNull(theBuilder.version, this, "version");
			JsonParsingUtils.checkNotNull(theBuilder.type, this, "type");

			return theBuilder.build();
		}

		@Nonnull
		private HorizontalList parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
			// Rejects non-object nodes before any field is read.
			JsonParsingUtils.throwIfNotObject(node, "HorizontalList");

			final Builder theBuilder = new Builder();


			// Walks keys in the node's order, and each value is a complete subtree, so nothing
			// needs skipping.
			Iterator<String> it = node.fieldNames();
			while (it.hasNext()) {
				final String fieldName = it.next();
				final JsonNode fieldValue = node.get(fieldName);

				try {
					switch (fieldName) {
						case "collectionActionList":
							theBuilder.collectionActionList = fieldValue.isNull() ? null : mActionListParser.parse(fieldValue);
							break;
						case "analytics":
							theBuilder.analytics = fieldValue.isNull() ? null : mAnalyticsParser.parse(fieldValue);
							break;
						case "itemTypeToActionMap":
							theBuilder.itemTypeToActionMap = fieldValue.isNull() ? null : mItemTypeToActionMapParser.parse(fieldValue);
							break;
						case "actionConsequences":
							theBuilder.actionConsequences = fieldValue.isNull() ? null : mActionConsequencesParser.parse(fieldValue);
							break;
						case "debugAttributes":
							theBuilder.debugAttributes = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
							break;
						case "zoomInLink":
							theBuilder.zoomInLink = fieldValue.isNull() ? null : mNavigationalActionParser.parse(fieldValue);
							break;
						case "presentationData":
							theBuilder.presentationData = fieldValue.isNull() ? null : mPresentationDataParser.parse(fieldValue);
							break;
						case "collectionId":
							theBuilder.collectionId = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
							break;
						case "timeToLive":
							theBuilder.timeToLive = fieldValue.isNull() ? null : mTimeToLiveParser.parse(fieldValue);
							break;
						case "zoomOutLink":
							theBuilder.zoomOutLink = fieldValue.isNull() ? null : mNavigationalActionParser.parse(fieldValue);
							break;
						case "text":
							theBuilder.text = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
							break;
						case "version":
							if (fieldValue.isNull()) { throw new JsonContractException("primitive field version can't be null"); }
							theBuilder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
							break;
						case "items":
							theBuilder.items = fieldValue.isNull() ? null : mItemsParser.parse(fieldValue);
							break;
						case "type":
							theBuilder.type = fieldValue.isNull() ? null : mCollectionTypeParser.parse(fieldValue);
							break;
						case "subtext":
							theBuilder.subtext = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
							break;
						// Unknown keys are ignored.
						default:
					}
				} catch (final JsonContractException e) {
					// Logs and moves on to the next key; the failed field keeps whatever the
					// builder already held.
					ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing HorizontalList so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// The same required fields as the streaming path.
			JsonParsingUtils.checkNotNull(theBuilder.version, this, "version");
			JsonParsingUtils.checkNotNull(theBuilder.type, this, "type");

			return theBuilder.build();
		}

		@Override
		@Nonnull
		public HorizontalList parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// The trace is ended in finally, so it closes even if parsing throws.
			final Object scope = proxy.beginTrace("HorizontalList:Parse");
			try {
				return parseInternal(jp);
			} finally {
				proxy.endTrace(scope);
			}
		}

		@Override
		@Nonnull
		public HorizontalList parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// Tree parses use their own trace name.
			final Object scope = proxy.beginTrace("HorizontalList:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				proxy.endTrace(scope);
			}
		}

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if ( !(obj instanceof HorizontalList) ) {
			return false;
		}

		final HorizontalList rhs = (HorizontalList)obj;

		// With no fields of its own, equality is the superclass check plus the instanceof test
		// above, so another Collection subclass with the same values is not equal.
		@SuppressWarnings("checkstyle:virtualmethodcheck")
		boolean theResult = super.equals(obj)
		;

		return theResult;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Objects.hashCode of one value gives 31 plus that value, so a superclass hash of 5
		// becomes 36; equal objects still get equal codes.
		@SuppressWarnings("checkstyle:virtualmethodcheck")
		int theResult = Objects.hashCode(super.hashCode());
		return theResult;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// With no fields added, the text is just the simple class name with empty braces, as
		// HorizontalList{}.
		return MoreObjects.toStringHelper(this)
		    .toString();
	}
}
