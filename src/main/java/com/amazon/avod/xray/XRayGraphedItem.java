package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.BlueprintedItem;
import com.amazon.atv.discovery.Image;
import com.amazon.atv.discovery.ItemType;
import com.amazon.atv.discovery.NavigationalActionBase;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Class that represents a node in the X-Ray grid.
 */
public class XRayGraphedItem extends BlueprintedItem {
    /**
     * Left grid component for this item.
     */
    public final XRayGraphComponent left;

    /**
     * Right grid component for this item.
     */
    public final XRayGraphComponent right;

    /**
     * An optional title. Can be used as general label for the entire row or companion item.
     */
    public final Optional<String> title;

    @Override
    public boolean equals(final Object obj) {
        if(obj == this) {
            return true;
        } else if(!(obj instanceof XRayGraphedItem)) {
            return false;
        } else {
            final XRayGraphedItem other = (XRayGraphedItem)obj;
// Superclass state takes part in equality, and hashCode mixes in super.hashCode() the same way, so
// equal items hash alike.
return super.equals(other)
                    && Objects.equal(this.left, other.left)
                    && Objects.equal(this.right, other.right)
                    && Objects.equal(this.title, other.title);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
                this.left,
                this.right,
                this.title);
    }

    @Override
    public String toString() {
        // Only this class's own fields are printed; inherited fields do not appear.
        return MoreObjects.toStringHelper(this)
                .add("left", this.left)
                .add("right", this.right)
                .add("title", this.title)
                .toString();
    }

    /**
     * Private constructor used by the {@link Builder}.
     *
     * @param builder Explicitly passed in builder for multi-layer inheritance.
     */
    private XRayGraphedItem(final Builder builder) {
        super(builder);

        // A Builder used directly must set left and right; a missing one fails here with
        // NullPointerException rather than at parse time.
        this.left = Preconditions.checkNotNull(builder.left,
                "Unexpected null field: left");
        this.right = Preconditions.checkNotNull(builder.right,
                "Unexpected null field: right");
        // title may be left unset; it becomes Optional.absent() rather than null.
        this.title = Optional.fromNullable(builder.title);
    }

    /**
     * Builder for creation of immutable {@link XRayGraphedItem} instances.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends BlueprintedItem.Builder {
        /**
         * Builder fields are public and written directly by the parsers. build() reads them at
         * call time, so one builder can produce several separate items.
         */
        public XRayGraphComponent left;

        public XRayGraphComponent right;

        public String title;

        /**
         * Constructor of the builder.
         */
        public Builder() {
            super();
        }

        /**
         * Builds an instance of immutable class with field values set in the builder.
         *
         * @return Instance of type {@link XRayGraphedItem}.
         */
        @Override
        public XRayGraphedItem build() {
            return new XRayGraphedItem(this);
        }
    }

   /**
    * Parser for the build up of the immutable from Json payload, on token or tree level.
    */
    public static class Parser extends JacksonJsonParserBase<XRayGraphedItem> {
       /**
        * Nested parsers are created once per Parser and reused for every item it reads.
        */
       private final XRayGraphComponent.Parser mXRayGraphComponentParser;
       private final MapParser<String, String> mTextMapParser;
       private final MapParser<String, Image> mImageMapParser;
       private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;
       private final EnumParser<ItemType> mItemTypeParser;
       private final MapParser<String, String> mStringMapParser;
       private final Analytics.Parser mAnalyticsParser;
       private final SimpleParsers.StringParser mStringParser;
       private final Blueprint.Parser mBlueprintParser;

       /**
        * Constructor.
        *
        * <p>Constructor takes the ObjectMapper for registration with the superclass and for the nested parsers.
        *
        * @param objectMapper Externally provided mapper for Json deserialization.
        */
       public Parser(@Nonnull final ObjectMapper objectMapper) {
           super(objectMapper);

           this.mXRayGraphComponentParser = new XRayGraphComponent.Parser(objectMapper);
           // Shared by textMap and accessibilityMap; metadata uses its own parser with the same
           // key and value types.
           this.mTextMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
           this.mImageMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new Image.Parser(objectMapper));
           this.mLinkActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new NavigationalActionBase.Parser(objectMapper));
           this.mItemTypeParser = EnumParser.newParser(ItemType.class);
           this.mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
           this.mAnalyticsParser = new Analytics.Parser(objectMapper);
           this.mStringParser = SimpleParsers.StringParser.INSTANCE;
           this.mBlueprintParser = new Blueprint.Parser(objectMapper);
       }

       /**
        * The method for deserialization on Token level.
        *
        * <p>Builds an instance of {@link XRayGraphedItem}; a field that fails to parse is reported
        * and skipped.
        *
        * @param jsonParser The core object for navigation of the payload to be deserialized.
        * @return New immutable instance of type {@link XRayGraphedItem}.
        * @throws JsonContractException If payload does not adhere to expected schema.
        * @throws JsonParseException If payload is corrupted from bottom of parsing stack.
        * @throws IOException When data stream does not support features required.
        */
       @Nonnull
       private XRayGraphedItem parseInternal(@Nonnull final JsonParser jsonParser)
               throws IOException, JsonParseException, JsonContractException {
           final XRayGraphedItem.Builder builder = new XRayGraphedItem.Builder();
           // The token-level parse must be entered positioned on the object's START_OBJECT, not
           // before it.
           JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
           // Each pass starts on a FIELD_NAME or END_OBJECT token. Every branch below must leave
           // the parser on the last token of its own value, so that the next nextToken() lands on
           // the following field name or on the closing brace that ends the loop.
           for (JsonToken current = jsonParser.nextToken(); JsonValidator.isInsideObject(current); current = jsonParser.nextToken()) {
               if (current == JsonToken.FIELD_NAME) {
                 final String currentName = jsonParser.getCurrentName();
                 // Moves from the field name onto its value; the null checks below test this value
                 // token, not the name.
                 jsonParser.nextToken();
                 final JsonToken currentToken = jsonParser.getCurrentToken();
                 // Only JsonContractException is caught, so one bad field is logged and left unset
                 // while the rest of the object is still read. IOException and JsonParseException
                 // are not caught and abort the whole item.
                 try {
                     switch (currentName) {
                         case "left":
                             // With a duplicate "left" key the last occurrence wins: a JSON null
                             // clears an earlier value, and a later value that fails to parse
                             // leaves the earlier one in place. The same holds for every field
                             // below.
                             builder.left = (currentToken == JsonToken.VALUE_NULL) ? null : mXRayGraphComponentParser.parse(jsonParser);
                             break;
                         case "right":
                             builder.right = (currentToken == JsonToken.VALUE_NULL) ? null : mXRayGraphComponentParser.parse(jsonParser);
                             break;
                         case "title":
                             builder.title = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);
                             break;
                         case "id":
                             builder.id = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);
                             break;
                         case "textMap":
                             builder.textMap = (currentToken == JsonToken.VALUE_NULL) ? null : mTextMapParser.parse(jsonParser);
                             break;
                         case "accessibilityMap":
                             builder.accessibilityMap = (currentToken == JsonToken.VALUE_NULL) ? null : mTextMapParser.parse(jsonParser);
                             break;
                         case "imageMap":
                             builder.imageMap = (currentToken == JsonToken.VALUE_NULL) ? null : mImageMapParser.parse(jsonParser);
                             break;
                         case "linkActionMap":
                             builder.linkActionMap = (currentToken == JsonToken.VALUE_NULL) ? null : mLinkActionMapParser.parse(jsonParser);
                             break;
                         case "type":
                             builder.type = (currentToken == JsonToken.VALUE_NULL) ? null : mItemTypeParser.parse(jsonParser);
                             break;
                         case "version":
                             // This throw happens inside the try, so a null version is logged and
                             // skipped like any other bad field, and version keeps whatever the
                             // builder already held.
                             if (currentToken == JsonToken.VALUE_NULL) {
                                 throw new JsonContractException("primitive field version can't be null");
                             } else {
                                 builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                             }
                             break;
                         case "metadata":
                             builder.metadata = (currentToken == JsonToken.VALUE_NULL) ? null : mStringMapParser.parse(jsonParser);
                             break;
                         case "blueprint":
                             builder.blueprint = (currentToken == JsonToken.VALUE_NULL) ? null : mBlueprintParser.parse(jsonParser);
                             break;
                         case "analytics":
                             builder.analytics = (currentToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(jsonParser);
                             break;
                         case "debugAttributes":
                             builder.debugAttributes = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);
                             break;
                         default:
                             // Unknown fields are stepped over so the loop stays aligned.
                             // skipChildren() jumps past a whole nested object or array and does
                             // nothing for a scalar, whose single token is already consumed.
                             jsonParser.skipChildren();
                             break;
                     }
                 } catch (final JsonContractException e) {
                     jsonParser.skipChildren();
                     ServiceTypesProxy.getInstance().exception(e, currentName
                             +
                        " failed to parse when parsing " + XRayGraphedItem.class.getSimpleName() +
                        " so we may drop this from the response (if field was required). "
                             + "Will try to continue parsing.");
                 }
              }
          }
          // Required fields are checked only after the whole object has been read. A required
          // field that was absent, JSON null, or failed to parse and was logged above reaches this
          // point with no value.
          JsonParsingUtils.checkNotNull(builder.left, this, "left");
          JsonParsingUtils.checkNotNull(builder.id, this, "id");
          JsonParsingUtils.checkNotNull(builder.right, this, "right");
          JsonParsingUtils.checkNotNull(builder.type, this, "type");
          JsonParsingUtils.checkNotNull(builder.version, this, "version");
          JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
          return builder.build();
      }

       /**
        * The method for deserialization on Tree level.
        *
        *<p> Walks the fields of the root node and hands each member node to its parser.
        *
        * @param rootNode The root node of the subtree to be deserialized.
        * @return New immutable instance of type {@link XRayGraphedItem}.
        * @throws JsonContractException If payload does not adhere to expected schema.
        * @throws IOException When data stream does not support features required.
        */
       @Nonnull
       private XRayGraphedItem parseInternal(@Nonnull final JsonNode rootNode)
               throws IOException, JsonContractException {
          // Non-object input is rejected before any field is read, matching the START_OBJECT check
          // of the token-level parse.
          JsonParsingUtils.throwIfNotObject(rootNode, XRayGraphedItem.class.getSimpleName());

          final XRayGraphedItem.Builder builder = new XRayGraphedItem.Builder();
          // Fields are visited in the node's own order. A JSON null leaves the builder field null,
          // and unknown names need no skipping because the tree is already fully read.
          for (Iterator<String> nodeIterator = rootNode.fieldNames(); nodeIterator.hasNext();) {
              final String currentField = nodeIterator.next();
              final JsonNode currentNode = rootNode.get(currentField);
              try {
                 switch (currentField) {
                     case "left":
                         builder.left = currentNode.isNull() ? null : mXRayGraphComponentParser.parse(currentNode);
                         break;
                     case "right":
                         builder.right = currentNode.isNull() ? null : mXRayGraphComponentParser.parse(currentNode);
                         break;
                     case "title":
                         builder.title = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                         break;
                     case "id":
                         builder.id = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                         break;
                     case "textMap":
                         builder.textMap = currentNode.isNull() ? null : mTextMapParser.parse(currentNode);
                         break;
                     case "accessibilityMap":
                         builder.accessibilityMap = currentNode.isNull() ? null : mTextMapParser.parse(currentNode);
                         break;
                     case "imageMap":
                         builder.imageMap = currentNode.isNull() ? null : mImageMapParser.parse(currentNode);
                         break;
                     case "linkActionMap":
                         builder.linkActionMap = currentNode.isNull() ? null : mLinkActionMapParser.parse(currentNode);
                         break;
                     case "type":
                         builder.type = currentNode.isNull() ? null : mItemTypeParser.parse(currentNode);
                         break;
                     case "version":
                         if (currentNode.isNull()) {
                             throw new JsonContractException("primitive field version can't be null");
                         } else {
                             builder.version = SimpleParsers.parsePrimitiveInt(currentNode);
                         }
                         break;
                     case "metadata":
                         builder.metadata = currentNode.isNull() ? null : mStringMapParser.parse(currentNode);
                         break;
                     case "blueprint":
                         builder.blueprint = currentNode.isNull() ? null : mBlueprintParser.parse(currentNode);
                         break;
                     case "analytics":
                         builder.analytics = currentNode.isNull() ? null : mAnalyticsParser.parse(currentNode);
                         break;
                     case "debugAttributes":
                         builder.debugAttributes = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                         break;
                     default:
                         break;
                 }
              } catch (final JsonContractException e) {
                  ServiceTypesProxy.getInstance().exception(e, currentField
                          +
                     " failed to parse when parsing " + XRayGraphedItem.class.getSimpleName() +
                     " so we may drop this from the response (if field was required). "
                          + "Will try to continue parsing.");
              }
          }

          JsonParsingUtils.checkNotNull(builder.left, this, "left");
          JsonParsingUtils.checkNotNull(builder.id, this, "id");
          JsonParsingUtils.checkNotNull(builder.right, this, "right");
          JsonParsingUtils.checkNotNull(builder.type, this, "type");
          JsonParsingUtils.checkNotNull(builder.version, this, "version");
          JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");
          return builder.build();
        }

      /**
       * Implementation of the hook for deserialization of incoming payload on Token level.
       *
       * @param parser The core object for navigation of the payload to be deserialized.
       * @return A new instance of type {@link XRayGraphedItem}.
       * @throws JsonContractException If payload does not adhere to expected schema.
       * @throws JsonParseException If payload is corrupted from bottom of parsing stack.
       * @throws IOException When data stream does not support features required.
       */
      @Override
      @Nonnull
      public XRayGraphedItem parse(@Nonnull final JsonParser parser)
              throws IOException, JsonParseException, JsonContractException {
          final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
          // The finally block ends the trace even when parsing throws, so each beginTrace is
          // matched by exactly one endTrace.
          final Object token = proxy.beginTrace("XRayGraphedItem:Parse");
          try {
              return parseInternal(parser);
          }
          finally {
              proxy.endTrace(token);
          }
      }

      /**
       * Implementation of the hook for deserialization of incoming payload on tree level.
       *
       * @param rootNode The root node of the subtree to be deserialized.
       * @return A new instance of type {@link XRayGraphedItem}.
       * @throws JsonContractException If payload does not adhere to expected schema.
       * @throws IOException When data stream does not support features required.
       */
      @Override
      @Nonnull
      public XRayGraphedItem parse(@Nonnull final JsonNode rootNode)
              throws IOException, JsonContractException {
          final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
          final Object token = proxy.beginTrace("XRayGraphedItem:ParseTree");
          try {
              return parseInternal(rootNode);
          }
          finally {
              proxy.endTrace(token);
          }
      }
   }
}
