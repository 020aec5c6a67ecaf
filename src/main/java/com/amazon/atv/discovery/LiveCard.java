/*
 * Models a live card item with required text and channelId, optional image and subtext, and the
 * fields it inherits from Item, and reads it from JSON. Builder collects the values, and its
 * build() passes it to the private constructor, which wraps the optional strings and rejects a
 * null text or channelId. Parser fills a Builder from a streaming JsonParser or a JsonNode tree,
 * matching nine field names. It logs and moves past any field whose parse throws
 * JsonContractException, and checks text, type, channelId and version once every field has been
 * read. The public parse methods time each path with a ServiceTypesProxy trace.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class LiveCard extends Item {

    
    /**
     * Get the value of the Image property.
     * @return An optional of type {@link String} containing the value of the property if set, {@link Optional#absent} otherwise.
     */
    public final Optional<String> image;

    
    /**
     * Get the value of the Text property.
     * @return The value of the property to return.
     */
    public final String text;

    
    /**
     * Get the value of the ChannelId property.
     * @return The value of the property to return.
     */
    public final String channelId;

    
    /**
     * Get the value of the Subtext property.
     * @return An optional of type {@link String} containing the value of the property if set, {@link Optional#absent} otherwise.
     */
    public final Optional<String> subtext;

    private LiveCard(final Builder builder) {
        super(builder);
        // A missing or null image becomes Optional.absent(), whereas text and channelId must be
        // non-null.
        this.image = Optional.fromNullable(builder.image);
        // Guava's checkNotNull throws NullPointerException with this message when the builder's
        // text is null, so a LiveCard never holds a null text.
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        this.channelId = Preconditions.checkNotNull(builder.channelId, "Unexpected null field: channelId");
        this.subtext = Optional.fromNullable(builder.subtext);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        // Compares all four LiveCard fields once super.equals accepts the Item part. image and
        // subtext compare as Optionals, so two absent values are equal.
        return this == obj || (obj instanceof LiveCard) && super.equals(obj) && Objects.equal(this.image, ((LiveCard)obj).image) && Objects.equal(this.text, ((LiveCard)obj).text) && Objects.equal(this.channelId, ((LiveCard)obj).channelId) && Objects.equal(this.subtext, ((LiveCard)obj).subtext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal cards get equal hash codes.
        return Objects.hashCode(super.hashCode(), image, text, channelId, subtext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Lists only the four LiveCard fields; the inherited Item fields are omitted.
        return MoreObjects.toStringHelper(this)
            .add("image", image)
            .add("text", text)
            .add("channelId", channelId)
            .add("subtext", subtext)
            .toString();
    }

    /**
     * {@code LiveCard} builder static inner class.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Item.Builder {

        /**
         * Builder fields start null. image and subtext may stay null, but text and channelId must
         * be set before build().
         */
        public String image;

        public String text;

        public String channelId;

        public String subtext;

        /**
         * Build a {@code LiveCard} from this builder.
         * @return a {@code LiveCard}.
         */
        public LiveCard build() {
            // The constructor throws NullPointerException here if text or channelId is still null.
            return new LiveCard(this);
        }
    }
  
    public static class Parser extends JacksonJsonParserBase<LiveCard> {
      /**
       * Depends only on the ItemType enum, so it needs no ObjectMapper and can be set where the
       * field is declared, unlike the parsers set in the constructor.
       */
      private final EnumParser<ItemType> mItemTypeParser = EnumParser.newParser(ItemType.class);

      /**
       * Reads metadata as a map whose keys and values are both parsed as strings.
       */
      private final MapParser<String, String> mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);

      private final Analytics.Parser mAnalyticsParser;

      private final SimpleParsers.StringParser mStringParser;

      public Parser(@Nonnull final ObjectMapper objectMapper) {
        super(objectMapper);
        mAnalyticsParser = new Analytics.Parser(objectMapper);
        mStringParser = SimpleParsers.StringParser.INSTANCE;
      }

      @Nonnull
      private LiveCard parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
        LiveCard.Builder mBuilder = new LiveCard.Builder();
        JsonToken mToken;
        
        /* START_OBJECT */
        mToken = jp.getCurrentToken();
        // jp must already sit on the card's START_OBJECT. The next call then moves to the first
        // field name, or to the closing token of an empty object.
        JsonValidator.checkEqual(JsonToken.START_OBJECT, mToken, jp);
        mToken = jp.nextToken();

        while (JsonValidator.isInsideObject(mToken)) {
          // Tokens other than FIELD_NAME are passed over. For each field, jp advances onto its
          // value before the switch runs.
          if (mToken == JsonToken.FIELD_NAME) {
            String currentName = jp.getCurrentName();
            jp.nextToken();
            mToken = jp.getCurrentToken();

            try {
              switch (currentName) {
              
                case "image":
                  mBuilder.image = (mToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                  break;
                  
                case "text":
                  mBuilder.text = (mToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                  break;
                  
                case "type":
                  // type goes through the ItemType enum parser. A JSON null leaves it unset for
                  // the required-field check after the loop.
                  mBuilder.type = (mToken == JsonToken.VALUE_NULL) ? null : mItemTypeParser.parse(jp);
                  break;
                  
                case "channelId":
                  mBuilder.channelId = (mToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                  break;
                  
                case "version":
                  // A null version throws inside the try, so the catch logs it like any other
                  // failed field and version stays unset for the later check.
                  if (mToken == JsonToken.VALUE_NULL) {
                      throw new JsonContractException("primitive field version can't be null");
                  }
                  mBuilder.version = SimpleParsers.parsePrimitiveInt(jp);
                  break;
    
                case "subtext":
                  mBuilder.subtext = (mToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                  break;
                  
                case "metadata":
                  // A null metadata value leaves the map unset rather than producing an empty map.
                  mBuilder.metadata = (mToken == JsonToken.VALUE_NULL) ? null : mStringMapParser.parse(jp);
                  break;
                  
                case "analytics":
                  mBuilder.analytics = (mToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(jp);
                  break;
                  
                case "debugAttributes":
                  mBuilder.debugAttributes = (mToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                  break;
                  
                default:
                  // Skips the body of an unknown object or array value. A scalar needs no
                  // skipping, because the nextToken at the end of the loop moves past it.
                  jp.skipChildren();
                  break;
              }
            } catch (JsonContractException e) {
                  // Tries to move past whatever is left of the failed value, then records the
                  // error and resumes with the next field instead of abandoning the card.
                  jp.skipChildren();
                  ServiceTypesProxy.getInstance().exception(e, currentName +
                          " failed to parse when parsing LiveCard so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
          }
          // Every case must leave jp on its value's last token, so that this call reaches the next
          // field name.
          mToken = jp.nextToken();
        }
        
        // Required-field checks wait until the whole object is read, since JSON fields can come in
        // any order. A field that was missing, null or failed to parse is still unset at this
        // point.
        JsonParsingUtils.checkNotNull(mBuilder.text, this, "text");
        JsonParsingUtils.checkNotNull(mBuilder.type, this, "type");
        JsonParsingUtils.checkNotNull(mBuilder.channelId, this, "channelId");
        JsonParsingUtils.checkNotNull(mBuilder.version, this, "version");

        return mBuilder.build();
      }

      
      @Nonnull
      private LiveCard parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
        // Fails early, naming LiveCard, if the node is not a JSON object.
        JsonParsingUtils.throwIfNotObject(tree, "LiveCard");
        
        LiveCard.Builder mBuilder = new LiveCard.Builder();
        JsonNode mJson;
        // Only keys present in the tree are visited, so a missing key leaves its builder field
        // null.
        Iterator<String> mFieldNames = tree.fieldNames();
        while (mFieldNames.hasNext()) {
          String key = mFieldNames.next();

          mJson = tree.get(key);
          try {
            switch (key) {
              case "image":
                mBuilder.image = (mJson.isNull()) ? null : mStringParser.parse(mJson);
                break;
                
              case "text":
                mBuilder.text = (mJson.isNull()) ? null : mStringParser.parse(mJson);
                break;
                
              case "type":
                // Uses the same enum parser as the streaming path, applied to the node instead of
                // the token stream.
                mBuilder.type = (mJson.isNull()) ? null : mItemTypeParser.parse(mJson);
                break;
                
              case "channelId":
                mBuilder.channelId = (mJson.isNull()) ? null : mStringParser.parse(mJson);
                break;
                
              case "version":
                if (mJson.isNull()) {
                    // Thrown here and caught below, so a null version is logged and the loop moves
                    // on to the next key.
                    throw new JsonContractException("primitive field version can't be null");
                }
                mBuilder.version = SimpleParsers.parsePrimitiveInt(mJson);
                break;
    
              case "subtext":
                mBuilder.subtext = (mJson.isNull()) ? null : mStringParser.parse(mJson);
                break;
                
              case "metadata":
                mBuilder.metadata = (mJson.isNull()) ? null : mStringMapParser.parse(mJson);
                break;
                
              case "analytics":
                mBuilder.analytics = (mJson.isNull()) ? null : mAnalyticsParser.parse(mJson);
                break;
                
              case "debugAttributes":
                mBuilder.debugAttributes = (mJson.isNull()) ? null : mStringParser.parse(mJson);
                break;
                
              default:
                // An unknown key is simply ignored; the tree already holds it, so nothing has to
                // be skipped.
                break;
            }
          } catch (JsonContractException e) {
              // Logs the error with the key name and continues, so the remaining keys are still
              // read.
              ServiceTypesProxy.getInstance().exception(e, key +
                      " failed to parse when parsing LiveCard so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }

        // Enforces the same required fields as the streaming path, so both kinds of input meet one
        // contract before build().
        JsonParsingUtils.checkNotNull(mBuilder.text, this, "text");
        JsonParsingUtils.checkNotNull(mBuilder.type, this, "type");
        JsonParsingUtils.checkNotNull(mBuilder.channelId, this, "channelId");
        JsonParsingUtils.checkNotNull(mBuilder.version, this, "version");

        return mBuilder.build();
      }

      @Nonnull
      @Override
      public LiveCard parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
        ServiceTypesProxy mServiceTypes = ServiceTypesProxy.getInstance();
        // Named LiveCard:Parse to separate streaming parses from tree parses.
        Object mTrace = mServiceTypes.beginTrace("LiveCard:Parse");
        try {
          return parseInternal(jp);
        } finally {
          // finally ends the trace on success and on any thrown exception alike.
          mServiceTypes.endTrace(mTrace);
        } 
      }

      @Nonnull
      @Override
      public LiveCard parse(@Nonnull JsonNode tree) throws IOException, JsonContractException {
        ServiceTypesProxy mServiceTypes = ServiceTypesProxy.getInstance();
        // Tree parses are traced under their own name, LiveCard:ParseTree.
        Object mTrace = mServiceTypes.beginTrace("LiveCard:ParseTree");
        try {
          return parseInternal(tree);
        } finally {
          mServiceTypes.endTrace(mTrace);
        }
      }

    }
}
