package com.amazon.avod.xray;

import com.amazon.atv.discovery.Item;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Action target that points at one Item. type and version come from the base builder and are
 * required by both parse paths along with item.
 */
public class XRayItemActionTarget extends XRayActionTargetBase {
    /**
     * Item to navigate to.
     */
    public final Item item;

    @Override
    public boolean equals(final Object obj) {
        if(obj == this) {
            return true;
        } else if(!(obj instanceof XRayItemActionTarget)) {
            return false;
        } else {
            final XRayItemActionTarget other = (XRayItemActionTarget)obj;
// Superclass state takes part in equality, matching the super.hashCode() term in hashCode.
return super.equals(other)
                    && Objects.equal(this.item, other.item);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
                this.item);
    }

    @Override
    public String toString() {
        // Only item is printed; inherited fields such as type do not appear.
        return MoreObjects.toStringHelper(this)
                .add("item", this.item)
                .toString();
    }

    /**
     * Private constructor used by the {@link Builder}.
     *
     * @param builder Explicitly passed in builder for multi-layer inheritance.
     */
    private XRayItemActionTarget(final Builder builder) {
        super(builder);

        // item has no default; a builder without it fails here with NullPointerException.
        this.item = Preconditions.checkNotNull(builder.item,
                "Unexpected null field: item");
    }

    /**
     * Builder for creation of immutable {@link XRayItemActionTarget} instances.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends XRayActionTargetBase.Builder {
        /**
         * Written directly by the parsers; build() can be called again after changing it to get a
         * separate target.
         */
        public Item item;

        /**
         * Builds an instance of immutable class with field values set in the builder.
         *
         * @return Instance of type {@link XRayItemActionTarget}.
         */
        public XRayItemActionTarget build() {
            return new XRayItemActionTarget(this);
        }
    }

   /**
    * Parser for the build up of the immutable from Json payload, on token or tree level.
    */
    public static class Parser extends JacksonJsonParserBase<XRayItemActionTarget> {
       private final Item.Parser mItemParser;
       private final SimpleParsers.StringParser mStringParser;

       /**
        * Constructor.
        *
        * <p>Constructor takes the ObjectMapper for registration with the superclass and for the nested parsers.
        *
        * @param objectMapper Externally provided mapper for Json deserialization.
        */
       public Parser(@Nonnull final ObjectMapper objectMapper) {
           super(objectMapper);

           this.mItemParser = new Item.Parser(objectMapper);
           this.mStringParser = SimpleParsers.StringParser.INSTANCE;
       }

       /**
        * The method for deserialization on Token level.
        *
        * <p>Builds an instance of {@link XRayItemActionTarget}; a field that fails to parse is reported
        * and skipped.
        *
        * @param jsonParser The core object for navigation of the payload to be deserialized.
        * @return New immutable instance of type {@link XRayItemActionTarget}.
        * @throws JsonContractException If payload does not adhere to expected schema.
        * @throws JsonParseException If payload is corrupted from bottom of parsing stack.
        * @throws IOException When data stream does not support features required.
        */
       @Nonnull
       private XRayItemActionTarget parseInternal(@Nonnull final JsonParser jsonParser)
               throws IOException, JsonParseException, JsonContractException {
           final XRayItemActionTarget.Builder builder = new XRayItemActionTarget.Builder();
           JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
           // Each pass starts on a FIELD_NAME or END_OBJECT token. The branches below must leave
           // the parser on the last token of their value so the next nextToken() reaches the
           // following field or the closing brace.
           for (JsonToken current = jsonParser.nextToken(); JsonValidator.isInsideObject(current); current = jsonParser.nextToken()) {
               if (current == JsonToken.FIELD_NAME) {
                 final String currentName = jsonParser.getCurrentName();
                 jsonParser.nextToken();
                 final JsonToken currentToken = jsonParser.getCurrentToken();
                 // Only JsonContractException is caught, so a bad field is logged and left unset
                 // while reading continues. IOException and JsonParseException abort the whole
                 // target.
                 try {
                     switch (currentName) {
                         case "item":
                             // With a duplicate "item" key the last occurrence wins, except that
                             // one which fails to parse leaves the earlier value in place.
                             builder.item = (currentToken == JsonToken.VALUE_NULL) ? null : mItemParser.parse(jsonParser);
                             break;
                         case "type":
                             builder.type = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);
                             break;
                         case "version":
                             // Thrown inside the try, so a null version is logged and skipped
                             // rather than ending the parse at once.
                             if (currentToken == JsonToken.VALUE_NULL) {
                                 throw new JsonContractException("primitive field version can't be null");
                             } else {
                                 builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                             }
                             break;
                         default:
                             // Unknown fields are stepped over; skipChildren() passes a nested
                             // object or array and does nothing for a scalar value.
                             jsonParser.skipChildren();
                             break;
                     }
                 } catch (final JsonContractException e) {
                     jsonParser.skipChildren();
                     ServiceTypesProxy.getInstance().exception(e, currentName
                             +
                        " failed to parse when parsing " + XRayItemActionTarget.class.getSimpleName() +
                        " so we may drop this from the response (if field was required). "
                             + "Will try to continue parsing.");
                 }
              }
          }
          // Checked only after the whole object is read: a type, version or item that was absent,
          // JSON null, or failed to parse and was logged above reaches this point with no value.
          JsonParsingUtils.checkNotNull(builder.type, this, "type");
          JsonParsingUtils.checkNotNull(builder.version, this, "version");
          JsonParsingUtils.checkNotNull(builder.item, this, "item");
          return builder.build();
      }

       /**
        * The method for deserialization on Tree level.
        *
        *<p> Walks the fields of the root node and hands each member node to its parser.
        *
        * @param rootNode The root node of the subtree to be deserialized.
        * @return New immutable instance of type {@link XRayItemActionTarget}.
        * @throws JsonContractException If payload does not adhere to expected schema.
        * @throws IOException When data stream does not support features required.
        */
       @Nonnull
       private XRayItemActionTarget parseInternal(@Nonnull final JsonNode rootNode)
               throws IOException, JsonContractException {
          JsonParsingUtils.throwIfNotObject(rootNode, XRayItemActionTarget.class.getSimpleName());

          final XRayItemActionTarget.Builder builder = new XRayItemActionTarget.Builder();
          // Unknown field names are ignored with nothing to skip, since the tree is already fully
          // read; a JSON null leaves the builder field null.
          for (Iterator<String> nodeIterator = rootNode.fieldNames(); nodeIterator.hasNext();) {
              final String currentField = nodeIterator.next();
              final JsonNode currentNode = rootNode.get(currentField);
              try {
                 switch (currentField) {
                     case "item":
                         builder.item = currentNode.isNull() ? null : mItemParser.parse(currentNode);
                         break;
                     case "type":
                         builder.type = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                         break;
                     case "version":
                         if (currentNode.isNull()) {
                             throw new JsonContractException("primitive field version can't be null");
                         } else {
                             builder.version = SimpleParsers.parsePrimitiveInt(currentNode);
                         }
                         break;
                     default:
                         break;
                 }
              } catch (final JsonContractException e) {
                  ServiceTypesProxy.getInstance().exception(e, currentField
                          +
                     " failed to parse when parsing " + XRayItemActionTarget.class.getSimpleName() +
                     " so we may drop this from the response (if field was required). "
                          + "Will try to continue parsing.");
              }
          }

          JsonParsingUtils.checkNotNull(builder.type, this, "type");
          JsonParsingUtils.checkNotNull(builder.version, this, "version");
          JsonParsingUtils.checkNotNull(builder.item, this, "item");
          return builder.build();
        }

      /**
       * Implementation of the hook for deserialization of incoming payload on Token level.
       *
       * @param parser The core object for navigation of the payload to be deserialized.
       * @return A new instance of type {@link XRayItemActionTarget}.
       * @throws JsonContractException If payload does not adhere to expected schema.
       * @throws JsonParseException If payload is corrupted from bottom of parsing stack.
       * @throws IOException When data stream does not support features required.
       */
      @Override
      @Nonnull
      public XRayItemActionTarget parse(@Nonnull final JsonParser parser)
              throws IOException, JsonParseException, JsonContractException {
          final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
          // The finally block ends the trace even when parsing throws.
          final Object token = proxy.beginTrace("XRayItemActionTarget:Parse");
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
       * @return A new instance of type {@link XRayItemActionTarget}.
       * @throws JsonContractException If payload does not adhere to expected schema.
       * @throws IOException When data stream does not support features required.
       */
      @Override
      @Nonnull
      public XRayItemActionTarget parse(@Nonnull final JsonNode rootNode)
              throws IOException, JsonContractException {
          final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
          final Object token = proxy.beginTrace("XRayItemActionTarget:ParseTree");
          try {
              return parseInternal(rootNode);
          }
          finally {
              proxy.endTrace(token);
          }
      }
   }
}
