/*
 * Models a widget that carries an optional list of items alongside the fields it inherits from
 * Widget, and reads it from JSON. Builder collects the field values, and build() hands it to the
 * private constructor, which wraps the item list in an Optional. Parser fills a Builder either
 * from a streaming JsonParser or from an already read JsonNode tree. Both paths match the same
 * seven field names, log any field whose parse throws JsonContractException and keep going, and
 * check version and type before building. The public parse methods wrap each path in a
 * ServiceTypesProxy trace.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

public class ItemsWidget extends Widget {

    
    /**
     * Get the value of the Items property.
     * @return An optional of type {@link ImmutableList} containing the value of the property if set, {@link Optional#absent} otherwise.
     */
    public final Optional<ImmutableList<Item>> items;

    private ItemsWidget(final Builder builder) {
        super(builder);
        // A null builder list becomes Optional.absent(), so readers test isPresent() instead of
        // checking for null. The list is null when the field was missing, was a JSON null or
        // failed to parse.
        this.items = Optional.fromNullable(builder.items);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        // Equal only to another ItemsWidget whose Widget part matches through super.equals and
        // whose items Optionals are equal. Optional equality compares the wrapped lists, so two
        // absent values match.
        return this == obj || (obj instanceof ItemsWidget) && super.equals(obj) && Objects.equal(this.items, ((ItemsWidget)obj).items);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Folds the Widget hash together with items, so objects that are equal under equals also
        // hash alike.
        return Objects.hashCode(super.hashCode(), items);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints only items; the inherited Widget fields are not included.
        return MoreObjects.toStringHelper(this)
            .add("items", items)
            .toString();
    }

    /**
     * {@code ItemsWidget} builder static inner class.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Widget.Builder {

        /**
         * Left null unless set; the constructor turns null into an absent Optional.
         */
        public ImmutableList<Item> items;

        /**
         * Build a {@code ItemsWidget} from this builder.
         * @return a {@code ItemsWidget}.
         */
        public ItemsWidget build() {
            // The constructor reads items at this moment, so reassigning the builder's items
            // afterwards does not change the built widget.
            return new ItemsWidget(this);
        }
    }
  
    public static class Parser extends JacksonJsonParserBase<ItemsWidget> {
      private final ListParser<Item> mItemListParser;

      private final Analytics.Parser mAnalyticsParser;

      private final SimpleParsers.StringParser mStringParser;

      private final Blueprint.Parser mBlueprintParser;

      public Parser(@Nonnull final ObjectMapper objectMapper) {
        super(objectMapper);
        // Each list element is parsed by an Item.Parser that shares this parser's ObjectMapper.
        mItemListParser = ListParser.newParser(new Item.Parser(objectMapper));
        mAnalyticsParser = new Analytics.Parser(objectMapper);
        mStringParser = SimpleParsers.StringParser.INSTANCE;
        // The sub-parsers are built once here and reused for every object this parser reads.
        mBlueprintParser = new Blueprint.Parser(objectMapper);
      }

      @Nonnull
      private ItemsWidget parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
        ItemsWidget.Builder mBuilder = new ItemsWidget.Builder();
        JsonToken mToken;
        
        /* START_OBJECT */
        mToken = jp.getCurrentToken();
        // Callers must already have jp on this object's START_OBJECT, because the check looks at
        // the current token rather than advancing.
        JsonValidator.checkEqual(JsonToken.START_OBJECT, mToken, jp);
        mToken = jp.nextToken();

        // Runs until JsonValidator.isInsideObject no longer accepts the token. Tokens other than
        // FIELD_NAME fall through the if and are stepped over.
        while (JsonValidator.isInsideObject(mToken)) {
          if (mToken == JsonToken.FIELD_NAME) {
            String currentName = jp.getCurrentName();
            // Moves onto the field's value, so each case can test for VALUE_NULL and hand jp to a
            // sub-parser that starts at the value's first token.
            jp.nextToken();
            mToken = jp.getCurrentToken();

            try {
              switch (currentName) {
              
                case "analytics":
                  mBuilder.analytics = (mToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(jp);
                  break;
                  
                case "items":
                  // A JSON null leaves items unset, which the constructor turns into an absent
                  // Optional.
                  mBuilder.items = (mToken == JsonToken.VALUE_NULL) ? null : mItemListParser.parse(jp);
                  break;
                  
                case "version":
                  // version gets no null shortcut. A null value throws here, the catch below logs
                  // it, and version stays unset for the check after the loop.
                  if (mToken == JsonToken.VALUE_NULL) {
                      throw new JsonContractException("primitive field version can't be null");
                  }
                  mBuilder.version = SimpleParsers.parsePrimitiveInt(jp);
                  break;
    
                case "blueprint":
                  mBuilder.blueprint = (mToken == JsonToken.VALUE_NULL) ? null : mBlueprintParser.parse(jp);
                  break;
                  
                case "debugAttributes":
                  mBuilder.debugAttributes = (mToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                  break;
                  
                case "id":
                  mBuilder.id = (mToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                  break;
                  
                case "type":
                  mBuilder.type = (mToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                  break;
                  
                default:
                  // Unknown fields are ignored. skipChildren jumps past an object or array value
                  // so its inner tokens are not read as this widget's fields, and does nothing for
                  // a scalar.
                  jp.skipChildren();
                  break;
              }
            } catch (JsonContractException e) {
                  // Tries to step past the rest of the failed value, then logs the field name and
                  // keeps reading. One bad field, such as items, therefore does not drop the whole
                  // widget.
                  jp.skipChildren();
                  ServiceTypesProxy.getInstance().exception(e, currentName +
                          " failed to parse when parsing ItemsWidget so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
          }
          // Steps past the value's last token. This relies on every case, the sub-parsers
          // included, leaving jp on that token.
          mToken = jp.nextToken();
        }
        
        // Checked only after the loop, because fields can arrive in any order. A version or type
        // that was missing, null or failed to parse is still unset here.
        JsonParsingUtils.checkNotNull(mBuilder.version, this, "version");
        JsonParsingUtils.checkNotNull(mBuilder.type, this, "type");

        return mBuilder.build();
      }

      
      @Nonnull
      private ItemsWidget parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
        // Rejects a node that is not an object before any field is read, labelling the error
        // ItemsWidget.
        JsonParsingUtils.throwIfNotObject(tree, "ItemsWidget");
        
        ItemsWidget.Builder mBuilder = new ItemsWidget.Builder();
        JsonNode mJson;
        // Iterates only the keys the tree holds, so an absent key is never visited and its builder
        // field stays null.
        Iterator<String> mFieldNames = tree.fieldNames();
        while (mFieldNames.hasNext()) {
          String key = mFieldNames.next();

          mJson = tree.get(key);
          try {
            switch (key) {
              case "analytics":
                mBuilder.analytics = (mJson.isNull()) ? null : mAnalyticsParser.parse(mJson);
                break;
                
              case "items":
                mBuilder.items = (mJson.isNull()) ? null : mItemListParser.parse(mJson);
                break;
                
              case "version":
                if (mJson.isNull()) {
                    throw new JsonContractException("primitive field version can't be null");
                }
                mBuilder.version = SimpleParsers.parsePrimitiveInt(mJson);
                break;
    
              case "blueprint":
                mBuilder.blueprint = (mJson.isNull()) ? null : mBlueprintParser.parse(mJson);
                break;
                
              case "debugAttributes":
                mBuilder.debugAttributes = (mJson.isNull()) ? null : mStringParser.parse(mJson);
                break;
                
              case "id":
                mBuilder.id = (mJson.isNull()) ? null : mStringParser.parse(mJson);
                break;
                
              case "type":
                mBuilder.type = (mJson.isNull()) ? null : mStringParser.parse(mJson);
                break;
                
              default:
                // An unknown key needs no skipping, because the tree has already been read in
                // full.
                break;
            }
          } catch (JsonContractException e) {
              // Logs the error and moves on to the next key; unlike the streaming path, there is
              // no parser position to repair.
              ServiceTypesProxy.getInstance().exception(e, key +
                      " failed to parse when parsing ItemsWidget so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }

        JsonParsingUtils.checkNotNull(mBuilder.version, this, "version");
        JsonParsingUtils.checkNotNull(mBuilder.type, this, "type");

        return mBuilder.build();
      }

      @Nonnull
      @Override
      public ItemsWidget parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
        ServiceTypesProxy mServiceTypes = ServiceTypesProxy.getInstance();
        // The trace name separates streaming parses from tree parses, which parse(JsonNode) traces
        // as ItemsWidget:ParseTree.
        Object mTrace = mServiceTypes.beginTrace("ItemsWidget:Parse");
        try {
          return parseInternal(jp);
        } finally {
          // Ending the trace in finally closes it even when parsing throws.
          mServiceTypes.endTrace(mTrace);
        } 
      }

      @Nonnull
      @Override
      public ItemsWidget parse(@Nonnull JsonNode tree) throws IOException, JsonContractException {
        ServiceTypesProxy mServiceTypes = ServiceTypesProxy.getInstance();
        Object mTrace = mServiceTypes.beginTrace("ItemsWidget:ParseTree");
        try {
          return parseInternal(tree);
        } finally {
          mServiceTypes.endTrace(mTrace);
        }
      }

    }
}
