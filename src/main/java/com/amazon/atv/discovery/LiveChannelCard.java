/*
 * Models a live-channel card as an immutable value and reads it from JSON. The card adds a channel
 * schedule, image, channel id and text to the fields it inherits from LinkItem. Parser walks
 * either a streaming JsonParser or a JsonNode tree and fills a mutable Builder field by field
 * using per-type sub-parsers. Fields that break their contract are logged and skipped, required
 * fields are checked, and Builder.build then calls the private constructor. The constructor
 * repeats non-null checks for the four fields it owns, so a Builder filled by hand must set them
 * too.
 */
package com.amazon.atv.discovery;

import com.amazon.atv.schedule.ChannelSchedule;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A LiveChannelCard describes the data element for live channel.
 */
public class LiveChannelCard extends LinkItem {

    /**
     * Only reachable through Builder.build; inherited fields go to the LinkItem constructor before
     * this class's own fields are set. Each of the four own fields must be non-null, else Guava's
     * checkNotNull throws NullPointerException naming the field.
     */
    private LiveChannelCard(@Nonnull final Builder builder) {
        super(builder);

        channelSchedule = Preconditions.checkNotNull(builder.channelSchedule, "Unexpected null field: channelSchedule");
        image = Preconditions.checkNotNull(builder.image, "Unexpected null field: image");
        channelId = Preconditions.checkNotNull(builder.channelId, "Unexpected null field: channelId");
        text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
    }

    /**
     * Equal only to another LiveChannelCard whose inherited state (per LinkItem.equals) and all
     * four own fields match.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LiveChannelCard)) {
            return false;
        }
        final LiveChannelCard that = (LiveChannelCard)obj;
        return  super.equals(that)
                && Objects.equal(this.channelSchedule, that.channelSchedule)
                && Objects.equal(this.image, that.image)
                && Objects.equal(this.channelId, that.channelId)
                && Objects.equal(this.text, that.text);
    }

    /**
     * Combines the inherited hash with the same four fields that equals compares, so equal cards
     * hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                channelSchedule,
                image,
                channelId,
                text);
    }

    /**
     * Lists only this class's four fields; inherited fields such as link or type do not appear in
     * the output.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("channelSchedule", channelSchedule)
                .add("image", image)
                .add("channelId", channelId)
                .add("text", text)
                .toString();
    }

    @Nonnull
    public final ChannelSchedule channelSchedule;
    @Nonnull
    public final Image image;
    @Nonnull
    public final String channelId;
    @Nonnull
    public final String text;

    /**
     * Mutable holder with public fields, assigned directly by Parser or tests and then passed to
     * build; not safe to share across threads while being filled.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends LinkItem.Builder {

        /**
         * Starts every own field as null so the required-field checks in the parser and
         * constructor can spot a field that was never set.
         */
        public Builder() {
            channelSchedule = null;
            image = null;
            channelId = null;
            text = null;
        }

        /**
         * Throws NullPointerException if channelSchedule, image, channelId or text is still null.
         */
        public LiveChannelCard build() {
            return new LiveChannelCard(this);
        }

      @Nullable
      public ChannelSchedule channelSchedule;

      @Nullable
      public Image image;

      @Nullable
      public String channelId;

      @Nullable
      public String text;
    }

    /**
     * Responsible for parsing LiveChannelCard objects.
     */
    @ParametersAreNonnullByDefault
    public static class Parser extends JacksonJsonParserBase<LiveChannelCard> {

        /**
         * Builds one sub-parser per nested field type up front so each parse call reuses them;
         * channelId, text and debugAttributes share the single string parser.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mChannelScheduleParser = new ChannelSchedule.Parser(objectMapper);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mItemTypeParser = EnumParser.newParser(ItemType.class);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mImageParser = new Image.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Precondition: the parser must already sit on the card's START_OBJECT, otherwise
         * JsonValidator rejects it. The loop stops at the token that ends this object and leaves
         * the parser there for the caller.
         */
        @Nonnull
        private LiveChannelCard parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException { 
            final Builder builder = new Builder();
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken();
                 JsonValidator.isInsideObject(token);
                 token = parser.nextToken()) {

                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Advances from the FIELD_NAME onto the field's value, which every branch
                    // below reads from the current token.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch(fieldName) {
                        case "channelSchedule":
                            // An explicit JSON null stores null without calling the sub-parser;
                            // for a required field that null is then reported by the checks after
                            // the loop.
                            builder.channelSchedule = (valueToken == JsonToken.VALUE_NULL) ? null : mChannelScheduleParser.parse(parser);
                            break;
                        case "link":
                            builder.link = (valueToken == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(parser);
                            break;
                        case "type":
                            builder.type = (valueToken == JsonToken.VALUE_NULL) ? null : mItemTypeParser.parse(parser);
                            break;
                        case "image":
                            builder.image = (valueToken == JsonToken.VALUE_NULL) ? null : mImageParser.parse(parser);
                            break;
                        case "version":
                            // A null cannot become a primitive, so it becomes a contract error;
                            // the catch below logs it and version stays unset for the final check.
                            if (valueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "selected":
                            // selected is not among the required-field checks after the loop, so a
                            // null here is only logged and the builder keeps whatever it held.
                            if (valueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field selected can't be null");
                            }
                            builder.selected = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "channelId":
                            builder.channelId = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "metadata":
                            builder.metadata = (valueToken == JsonToken.VALUE_NULL) ? null : mStringMapParser.parse(parser);
                            break;
                        case "analytics":
                            builder.analytics = (valueToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(parser);
                            break;
                        case "text":
                            builder.text = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;

                        // Unknown keys are skipped: skipChildren jumps over a nested object or
                        // array value and does nothing on a scalar, so the next nextToken lands on
                        // the following key.
                        default:
                            parser.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        // Recovers from a bad field so the rest of the object can still be read.
                        // If the parser sits on a nested START token, that value is skipped;
                        // otherwise nothing moves. The field keeps its previous builder value,
                        // null unless a duplicate key set it earlier.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing LiveChannelCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Required fields are channelSchedule, link, type, image, version, channelId and text;
            // selected, metadata, analytics and debugAttributes may be absent. A field that failed
            // or was missing is reported here, before build could throw NullPointerException.
            JsonParsingUtils.checkNotNull(builder.channelSchedule, this, "channelSchedule");
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.channelId, this, "channelId");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            
            return builder.build();
        }

        /**
         * Same field mapping as the streaming variant, but over a tree that is already built. The
         * node must be an object, and each value node goes straight to its sub-parser, so nothing
         * needs skipping.
         */
        @Nonnull
        private LiveChannelCard parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException { 
            JsonParsingUtils.throwIfNotObject(tree, "LiveChannelCard");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode value = tree.get(fieldName);
                try {
                    switch (fieldName) {
                    case "channelSchedule":
                        builder.channelSchedule = value.isNull() ? null : mChannelScheduleParser.parse(value);
                        break;
                    case "link":
                        builder.link = value.isNull() ? null : mNavigationalActionParser.parse(value);
                        break;
                    case "type":
                        builder.type = value.isNull() ? null : mItemTypeParser.parse(value);
                        break;
                    case "image":
                        builder.image = value.isNull() ? null : mImageParser.parse(value);
                        break;
                    case "version":
                        // Same null-primitive rule as the streaming branch; the thrown exception
                        // is caught below and logged.
                        if (value.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(value);
                        break;
                    case "selected":
                        if (value.isNull()) {
                            throw new JsonContractException("primitive field selected can't be null");
                        }
                        builder.selected = SimpleParsers.parsePrimitiveBoolean(value);
                        break;
                    case "channelId":
                        builder.channelId = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "metadata":
                        builder.metadata = value.isNull() ? null : mStringMapParser.parse(value);
                        break;
                    case "analytics":
                        builder.analytics = value.isNull() ? null : mAnalyticsParser.parse(value);
                        break;
                    case "text":
                        builder.text = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "debugAttributes":
                        builder.debugAttributes = value.isNull() ? null : mStringParser.parse(value);
                        break;

                        // A tree needs no skipping, so unknown keys are simply ignored.
                        default:
                    }
                } catch (JsonContractException ex) {
                    // There is no token position to repair here; the error is only logged and the
                    // loop moves to the next key.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing LiveChannelCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.channelSchedule, this, "channelSchedule");
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.channelId, this, "channelId");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            
            return builder.build();
        }
        
        /**
         * Opens a trace before parsing and closes it in finally, so the trace ends even when
         * parsing throws.
         */
        @Nonnull
        @Override
        public LiveChannelCard parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object obj = proxy.beginTrace("LiveChannelCard:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(obj);
            }
        }

        /**
         * Tree counterpart of the streaming parse, traced under a separate name so the two paths
         * can be told apart.
         */
        @Nonnull
        @Override
        public LiveChannelCard parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object obj = proxy.beginTrace("LiveChannelCard:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(obj);
            }
        }

        private final ChannelSchedule.Parser mChannelScheduleParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Image.Parser mImageParser;
        private final SimpleParsers.StringParser mStringParser;
    }
}
