/*
 * Holds a fixed set of autoplay settings read from JSON, built through a mutable Builder. Each
 * Parser entry point, streaming JsonParser or JsonNode tree, does the same three things: it wraps
 * its work in a trace, fills a fresh Builder key by key, then calls build, which copies the values
 * into final fields. A value that breaks its contract is reported, and the Builder keeps its
 * current value for that field while parsing moves on to the next key. The two nullable values
 * become Guava Optionals at construction, and equals and hashCode cover all six fields plus the
 * Config base.
 */
package com.amazon.atv.featureconfig.fedrecs;

import com.amazon.atv.featureconfig.Config;
import com.amazon.atv.featureconfig.ImageType;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class AutoPlayConfig extends Config {
    public final boolean continuousPlaybackEnabled;
    public final boolean showAutoplayCard;
    public final boolean autoplayEnabled;
    /**
     * Absent when the JSON value was null or the key was missing, because the Builder field then
     * stays null and fromNullable maps null to absent.
     */
    public final Optional<ImageType> autoplayCardPreferredImage;
    public final Optional<String> autoplayCardText;
    /**
     * Zero when the key is missing, since the Builder's int field starts at 0; whatever int the
     * JSON holds is kept as is.
     */
    public final int numTitlesToAutoplay;
    
    /**
     * Private, so instances only come from Builder.build; the Config base takes the builder first,
     * then each value is copied, so later changes to the Builder do not reach this object.
     */
    private AutoPlayConfig(@Nonnull final Builder builder) {
        super(builder);
        this.continuousPlaybackEnabled = builder.continuousPlaybackEnabled;
        this.showAutoplayCard = builder.showAutoplayCard;
        this.autoplayEnabled = builder.autoplayEnabled;
        this.autoplayCardPreferredImage = Optional.fromNullable(builder.autoplayCardPreferredImage);
        this.autoplayCardText = Optional.fromNullable(builder.autoplayCardText);
        this.numTitlesToAutoplay = builder.numTitlesToAutoplay;
    }
    
    /**
     * Requires the Config part to match through super.equals, then every one of the six fields;
     * the booleans and the int are boxed for Objects.equal, and two absent Optionals compare
     * equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AutoPlayConfig)) {
            return false;
        }
        final AutoPlayConfig other = (AutoPlayConfig) obj;
        return super.equals(obj)
            && Objects.equal(continuousPlaybackEnabled, other.continuousPlaybackEnabled)
            && Objects.equal(showAutoplayCard, other.showAutoplayCard)
            && Objects.equal(autoplayEnabled, other.autoplayEnabled)
            && Objects.equal(autoplayCardPreferredImage, other.autoplayCardPreferredImage)
            && Objects.equal(autoplayCardText, other.autoplayCardText)
            && Objects.equal(numTitlesToAutoplay, other.numTitlesToAutoplay);
    }
    
    /**
     * Combines the base hash with the same six fields that equals compares, so equal objects hash
     * alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            continuousPlaybackEnabled,
            showAutoplayCard,
            autoplayEnabled,
            autoplayCardPreferredImage,
            autoplayCardText,
            numTitlesToAutoplay);
    }
    
    /**
     * Lists only this class's six fields; any state held by the Config base does not appear in the
     * text.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("continuousPlaybackEnabled", continuousPlaybackEnabled)
            .add("showAutoplayCard", showAutoplayCard)
            .add("autoplayEnabled", autoplayEnabled)
            .add("autoplayCardPreferredImage", autoplayCardPreferredImage)
            .add("autoplayCardText", autoplayCardText)
            .add("numTitlesToAutoplay", numTitlesToAutoplay)
            .toString();
    }
    
    
    /**
     * Parser for the JSON version of AutoPlayConfig.
     *
     */
    public static class Parser extends JacksonJsonParserBase<AutoPlayConfig> {
        /**
         * Turns a JSON value into an ImageType; any JsonContractException it throws is caught by
         * the per-key handler below.
         */
        private final EnumParser<ImageType> mImageTypeParser =
            EnumParser.newParser(ImageType.class);
        private final SimpleParsers.StringParser mStringFieldParser = SimpleParsers.StringParser.INSTANCE;
        
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }
        
        /**
         * Streaming variant: starts on the object's START_OBJECT, reads tokens while
         * JsonValidator.isInsideObject accepts them, and dispatches on each field name.
         */
        @Nonnull
        private AutoPlayConfig parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Fails at once if the caller has not placed the parser on the opening brace, because
            // every later step assumes the following tokens belong to this object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            for (JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jsonParser.nextToken()) {
                // Value tokens are consumed inside the switch, so at this level the loop only acts
                // on field names and passes over anything else.
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String key = jsonParser.getCurrentName();
                    // Moves onto the value so each case can test for VALUE_NULL before handing the
                    // current token to a field parser.
                    jsonToken = jsonParser.nextToken();
                    try {
                        switch (key) {
                            case "continuousPlaybackEnabled":
                                // The three required booleans and the count sit in primitive
                                // Builder fields that cannot hold null, so a JSON null becomes a
                                // contract error; for example, {"autoplayEnabled": null} is
                                // reported, and autoplayEnabled keeps its earlier Builder value
                                // (false if it was never set).
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field continuousPlaybackEnabled can't be null");
                                }
                                builder.continuousPlaybackEnabled = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            case "showAutoplayCard":
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field showAutoplayCard can't be null");
                                }
                                builder.showAutoplayCard = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            case "autoplayEnabled":
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field autoplayEnabled can't be null");
                                }
                                builder.autoplayEnabled = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            case "autoplayCardPreferredImage":
                                // Nullable fields take JSON null as plain null, which the
                                // constructor later turns into an absent Optional.
                                builder.autoplayCardPreferredImage = (jsonToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mImageTypeParser.parse(jsonParser));
                                break;
                            case "autoplayCardText":
                                builder.autoplayCardText = (jsonToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mStringFieldParser.parse(jsonParser));
                                break;
                            case "numTitlesToAutoplay":
                                if (jsonToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field numTitlesToAutoplay can't be null");
                                }
                                builder.numTitlesToAutoplay = SimpleParsers.parsePrimitiveInt(jsonParser);
                                break;
                            // Unknown keys are ignored; skipChildren steps over an object or array
                            // value so the next nextToken lands on the following field name, and
                            // does nothing for a scalar.
                            default:
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // If the failure left the parser on an opening brace or bracket, this
                        // skips to the matching close so the loop resynchronises; on a scalar
                        // token it has no effect.
                        jsonParser.skipChildren();
                        final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
                        serviceTypesProxy.exception(e, key + " failed to parse when parsing AutoPlayConfig so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.continuousPlaybackEnabled, this, "continuousPlaybackEnabled");
            JsonParsingUtils.checkNotNull(builder.autoplayEnabled, this, "autoplayEnabled");
            JsonParsingUtils.checkNotNull(builder.numTitlesToAutoplay, this, "numTitlesToAutoplay");
            // Keys never seen keep Java defaults: false for the booleans, 0 for the count, and
            // null for the image and text.
            return builder.build();
        }
        
        /**
         * Tree variant of the same key-to-field mapping: it rejects a non-object node, then walks
         * the node's field names. No skipping is needed because the whole value is already in
         * memory as a JsonNode.
         */
        @Nonnull
        private AutoPlayConfig parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "AutoPlayConfig");
            final Builder builder = new Builder();
            for (Iterator<String> arrayNodeIterator = jsonNode.fieldNames(); arrayNodeIterator.hasNext(); ) {
                final String key = arrayNodeIterator.next();
                // Not null here, because the key came from this node's own field names.
                final JsonNode value = jsonNode.get(key);
                try {
                    switch (key) {
                        case "continuousPlaybackEnabled":
                            // Same rule as the streaming path: a null node for a primitive field
                            // is reported instead of being assigned.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field continuousPlaybackEnabled can't be null");
                            }
                            builder.continuousPlaybackEnabled = SimpleParsers.parsePrimitiveBoolean(value);
                            break;
                        case "showAutoplayCard":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field showAutoplayCard can't be null");
                            }
                            builder.showAutoplayCard = SimpleParsers.parsePrimitiveBoolean(value);
                            break;
                        case "autoplayEnabled":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field autoplayEnabled can't be null");
                            }
                            builder.autoplayEnabled = SimpleParsers.parsePrimitiveBoolean(value);
                            break;
                        case "autoplayCardPreferredImage":
                            builder.autoplayCardPreferredImage = (value.isNull() ? null : mImageTypeParser.parse(value));
                            break;
                        case "autoplayCardText":
                            builder.autoplayCardText = (value.isNull() ? null : mStringFieldParser.parse(value));
                            break;
                        case "numTitlesToAutoplay":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field numTitlesToAutoplay can't be null");
                            }
                            builder.numTitlesToAutoplay = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        // Unknown keys need no action, since there is no stream position to
                        // advance past.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
                    serviceTypesProxy.exception(e, key + " failed to parse when parsing AutoPlayConfig so we may drop this from the response (if field was required). "
                        + "Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.continuousPlaybackEnabled, this, "continuousPlaybackEnabled");
            JsonParsingUtils.checkNotNull(builder.autoplayEnabled, this, "autoplayEnabled");
            JsonParsingUtils.checkNotNull(builder.numTitlesToAutoplay, this, "numTitlesToAutoplay");
            return builder.build();
        }
        
        /**
         * Both public entry points wrap the matching parseInternal in a trace, and the finally
         * block ends that trace even when parsing throws.
         */
        @Nonnull
        @Override
        public AutoPlayConfig parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = serviceTypesProxy.beginTrace("AutoPlayConfig:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }
        
        @Nonnull
        @Override
        public AutoPlayConfig parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // A separate trace label keeps tree parsing apart from streaming parsing in the
            // traces.
            final Object traceHandle = serviceTypesProxy.beginTrace("AutoPlayConfig:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }
    }
    
    
    /**
     * Builder for {@link AutoPlayConfig}, not thread-safe.
     *
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Config.Builder {
        /**
         * Fields are public and mutable so the Parser can set them directly; the primitive ones
         * start at false or 0, the reference ones at null.
         */
        public boolean continuousPlaybackEnabled;
        public boolean showAutoplayCard;
        public boolean autoplayEnabled;
        public ImageType autoplayCardPreferredImage;
        public String autoplayCardText;
        public int numTitlesToAutoplay;
        
        @Override
        @Nonnull
        public AutoPlayConfig build() {
            // Each call builds a new AutoPlayConfig from the Builder's current values, so one
            // Builder can produce several independent snapshots.
            return new AutoPlayConfig(this);
        }
    }
}
