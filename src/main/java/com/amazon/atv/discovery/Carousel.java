/*
 * Carousel is a Collection subtype that adds no state of its own: its Builder declares no fields,
 * and its constructor passes the builder straight to Collection. The nested Parser reads a JSON
 * object from either a streaming JsonParser or a JsonNode tree. It assigns each of fifteen
 * recognised keys to the builder through a matching sub-parser, reports and skips any field that
 * fails, and then requires version and type before building. Both entry points bracket the work in
 * a ServiceTypesProxy trace. equals and hashCode defer to Collection, while toString prints no
 * field values.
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

public class Carousel extends Collection {

  /** @param builder Values to be assigned to the created instance. */
  protected Carousel(@Nonnull final Carousel.Builder builder)
  {
    super(builder);
  }

  /**
   * An object is equal only when it is a Carousel and Collection's equals accepts it. A plain
   * Collection holding the same values fails the instanceof test here.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this){
      return true;
    }
    if (!(obj instanceof Carousel)) {
      return false;
    }
    Carousel that = (Carousel)obj;

    return super.equals(obj);
  }

  /**
   * Guava's Objects.hashCode of one value equals 31 plus that value's hash, so a super hash of 5
   * becomes 36 (the sum wraps on int overflow). Equal carousels still agree, but the result
   * differs from Collection's own hash for the same fields.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(
                super.hashCode());
  }

  /**
   * No fields are added, so the result is only the simple class name followed by empty braces, for
   * example Carousel{}.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .toString();
  }

  /**
   * Adds only a build() that yields a Carousel; every field the Parser sets is inherited from
   * Collection.Builder and assigned directly.
   */
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder extends Collection.Builder {

    /** @return A new model instance built based on the mutated state of this builder. */
    @Nonnull
    public Carousel build() {
      return new Carousel(this);
    }
  }

  /** Used to parse from JSON. */
  public static class Parser extends JacksonJsonParserBase<Carousel> {
	/**
	 * Sub-parsers for every nested type are built once in the constructor and reused on every
	 * call. The navigational-action parser serves both zoomInLink and zoomOutLink, and the string
	 * parser serves four text fields.
	 */
	private final TimeToLive.Parser mTimeToLiveParser;
	private final EnumParser<CollectionType> mCollectionTypeParser;
	private final NavigationalAction.Parser mNavigationalActionParser;
	private final Items.Parser mItemsParser;
	private final ListParser<Action> mActionListParser;
	private final ListParser<ActionConsequence> mActionConsequencesParser;
	private final Analytics.Parser mAnalyticsParser;
	private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
	private final PresentationData.Parser mPresentationDataParser;
	private final SimpleParsers.StringParser mStringParser;

    /** Constructor for initialization. */
    public Parser(@Nonnull final ObjectMapper objectMapper) {
      super(objectMapper);
      mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
      mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
      mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
      mItemsParser = new Items.Parser(objectMapper);
      mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
      mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
      mAnalyticsParser = new Analytics.Parser(objectMapper);
      // itemTypeToActionMap is parsed as string keys mapped to lists of actions, using its own
      // Action.Parser separate from the one inside mActionListParser.
      mItemTypeToActionMapParser = MapParser.newParser(
          SimpleParsers.StringParser.INSTANCE,
          ListParser.newParser(new Action.Parser(objectMapper)));
      mPresentationDataParser = new PresentationData.Parser(objectMapper);
      mStringParser = SimpleParsers.StringParser.INSTANCE;
    }

    @Nonnull
    private Carousel parseInternal(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
      final Carousel.Builder builder = new Carousel.Builder();
      // The caller must leave the parser on the object's opening START_OBJECT token; the first
      // nextToken below then moves to the first field name.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      for (JsonToken token = parser.nextToken();
          JsonValidator.isInsideObject(token);
          token = parser.nextToken()) {
        if (token == JsonToken.FIELD_NAME) {
          String identifier = parser.getCurrentName();
          // Steps onto the value, so both the null test and the sub-parser see the value token
          // rather than the field name.
          parser.nextToken();
          final JsonToken parserToken = parser.getCurrentToken();
          try {
            switch (identifier) {
              case "timeToLive":
                  // A JSON null stores null without calling the sub-parser, and a repeated key
                  // overwrites the earlier value. The other object-valued branches below follow
                  // this same pattern.
                  builder.timeToLive = (parserToken == JsonToken.VALUE_NULL) ? null : mTimeToLiveParser.parse(parser);
                  break;
              case "type":
                  builder.type = (parserToken == JsonToken.VALUE_NULL) ? null : mCollectionTypeParser.parse(parser);
                  break;
              case "zoomOutLink":
                  builder.zoomOutLink = (parserToken == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(parser);
                  break;
              case "items":
                  builder.items = (parserToken == JsonToken.VALUE_NULL) ? null : mItemsParser.parse(parser);
                  break;
              case "debugAttributes":
                  builder.debugAttributes = (parserToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                  break;
              case "collectionActionList":
                  builder.collectionActionList = (parserToken == JsonToken.VALUE_NULL) ? null : mActionListParser.parse(parser);
                  break;
              case "zoomInLink":
                  builder.zoomInLink = (parserToken == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(parser);
                  break;
              case "actionConsequences":
                  builder.actionConsequences = (parserToken == JsonToken.VALUE_NULL) ? null : mActionConsequencesParser.parse(parser);
                  break;
              case "text":
                  builder.text = (parserToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                  break;
              case "analytics":
                  builder.analytics = (parserToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(parser);
                  break;
              case "itemTypeToActionMap":
                  builder.itemTypeToActionMap = (parserToken == JsonToken.VALUE_NULL) ? null : mItemTypeToActionMapParser.parse(parser);
                  break;
              case "subtext":
                  builder.subtext = (parserToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                  break;
              case "presentationData":
                  builder.presentationData = (parserToken == JsonToken.VALUE_NULL) ? null : mPresentationDataParser.parse(parser);
                  break;
              case "version":
                  // version is the only key for which JSON null is an error. The thrown
                  // JsonContractException is caught below and reported, and version keeps whatever
                  // the builder already held.
                  if (parserToken == JsonToken.VALUE_NULL) {
                      throw new JsonContractException("primitive field version can't be null");
                  }
                  builder.version = SimpleParsers.parsePrimitiveInt(parser);
                  break;
              case "collectionId":
                  builder.collectionId = (parserToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                  break;
              default:
                  // An unknown key's object or array value is skipped as a whole, so the next
                  // nextToken reaches the following field name.
                  parser.skipChildren();
            }
          } catch (final JsonContractException ex) {
            // skipChildren only acts when the current token starts an object or array, so it
            // passes over a failed value only if the sub-parser left the parser on that start
            // token.
            parser.skipChildren();
            ServiceTypesProxy.getInstance().exception(
                ex, identifier + " failed to parse when parsing Carousel so we may drop this from the response "
                + "(if field was required). Will try to continue parsing.");
          }
        }
      }
      // version and type are the two keys this parser requires. The check runs after the loop, so
      // every other field is read and any failure reported first.
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      return builder.build();
    }

    @Nonnull
    private Carousel parseInternal(@Nonnull final JsonNode tree)
        throws IOException, JsonContractException {
      // Rejects a tree that is not a JSON object before any field is read.
      JsonParsingUtils.throwIfNotObject(tree, "Carousel");
      final Carousel.Builder builder = new Carousel.Builder();
      Iterator<String> identifiers = tree.fieldNames();
      while (identifiers.hasNext()) {
        String identifier = identifiers.next();
        // The value node is already fully read, so a JSON null arrives as a node whose isNull() is
        // true, not as a Java null.
        final JsonNode node = tree.get(identifier);
        try {
          switch (identifier) {
            case "timeToLive":
                builder.timeToLive = (node.isNull()) ? null : mTimeToLiveParser.parse(node);
                break;
            case "type":
                builder.type = (node.isNull()) ? null : mCollectionTypeParser.parse(node);
                break;
            case "zoomOutLink":
                builder.zoomOutLink = (node.isNull()) ? null : mNavigationalActionParser.parse(node);
                break;
            case "items":
                builder.items = (node.isNull()) ? null : mItemsParser.parse(node);
                break;
            case "debugAttributes":
                builder.debugAttributes = (node.isNull()) ? null : mStringParser.parse(node);
                break;
            case "collectionActionList":
                builder.collectionActionList = (node.isNull()) ? null : mActionListParser.parse(node);
                break;
            case "zoomInLink":
                builder.zoomInLink = (node.isNull()) ? null : mNavigationalActionParser.parse(node);
                break;
            case "actionConsequences":
                builder.actionConsequences = (node.isNull()) ? null : mActionConsequencesParser.parse(node);
                break;
            case "text":
                builder.text = (node.isNull()) ? null : mStringParser.parse(node);
                break;
            case "analytics":
                builder.analytics = (node.isNull()) ? null : mAnalyticsParser.parse(node);
                break;
            case "itemTypeToActionMap":
                builder.itemTypeToActionMap = (node.isNull()) ? null : mItemTypeToActionMapParser.parse(node);
                break;
            case "subtext":
                builder.subtext = (node.isNull()) ? null : mStringParser.parse(node);
                break;
            case "presentationData":
                builder.presentationData = (node.isNull()) ? null : mPresentationDataParser.parse(node);
                break;
            case "version":
                // As in the streaming path, a null version is reported through the catch below
                // instead of being stored.
                if (node.isNull()) {
                    throw new JsonContractException("primitive field version can't be null");
                }
                builder.version = SimpleParsers.parsePrimitiveInt(node);
                break;
            case "collectionId":
                builder.collectionId = (node.isNull()) ? null : mStringParser.parse(node);
                break;
            default:
                // Unknown keys need no skipping, because the tree is already fully read into
                // memory.
                break;
          }
        } catch (final JsonContractException ex) {
            // A failed field keeps its earlier builder value, and iteration continues with the
            // next field name.
            ServiceTypesProxy.getInstance().exception(
                ex, identifier + " failed to parse when parsing Carousel so we may drop this from the response "
                + "(if field was required). Will try to continue parsing.");
        }
      }
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      return builder.build();
    }

    @Nonnull
    @Override
    public Carousel parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
      // Label for the streaming path; the tree path below uses its own label so the two can be
      // told apart.
      final Object handle = tracer.beginTrace("Carousel:Parse");
      try{
        return parseInternal(parser);
      } finally {
        // Ending the trace in finally closes it even when parsing throws.
        tracer.endTrace(handle); 
      }
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    public Carousel parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
      final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
      final Object handle = tracer.beginTrace("Carousel:ParseTree");
      try {
        return parseInternal(tree);
      } finally {
        // Closes the tree-parse trace whether parseInternal returns or throws.
        tracer.endTrace(handle);
      }
    }
  }
}
