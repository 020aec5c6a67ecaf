/*
 * Holds a widget whose content comes in four optional string-keyed maps (accessibility text,
 * images, link actions and text), on top of the fields it inherits from Widget, and reads it from
 * JSON. Parser has two entry points, one over a streaming JsonParser and one over a JsonNode tree.
 * Each wraps its parseInternal in a begin/end trace and fills a fresh Builder field by field. A
 * field whose value breaks the contract is reported and passed over. Version and type must be
 * present before build() turns the builder into an immutable DataWidget.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class DataWidget extends Widget {

    /**
     * Each map is Optional.absent() when its JSON field was missing, null or failed to parse,
     * because the constructor wraps the builder's map, which may be null, with
     * Optional.fromNullable.
     */
    public final Optional<ImmutableMap<String, String>> accessibilityMap;

    public final Optional<ImmutableMap<String, Image>> imageMap;

    public final Optional<ImmutableMap<String, NavigationalActionBase>> linkActionMap;

    public final Optional<ImmutableMap<String, String>> textMap;

    /**
     * Reached only through Builder.build(); the builder goes to Widget's constructor first, then
     * each of the four maps is wrapped so that null becomes absent.
     */
    private DataWidget(@Nonnull final DataWidget.Builder builder) {
        super(builder);

        accessibilityMap = Optional.fromNullable(builder.accessibilityMap);
        imageMap = Optional.fromNullable(builder.imageMap);
        linkActionMap = Optional.fromNullable(builder.linkActionMap);
        textMap = Optional.fromNullable(builder.textMap);
    }

    @Nonnull
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DataWidget)) {
            return false;
        }
        final DataWidget that = (DataWidget) other;

        // Both the Widget part (super.equals) and each map must match, with absent equal only to
        // absent; because of the instanceof check, this method never reports a DataWidget equal to
        // an object that is not a DataWidget.
        return super.equals(other)
                && Objects.equal(this.accessibilityMap, that.accessibilityMap)
                && Objects.equal(this.imageMap, that.imageMap)
                && Objects.equal(this.linkActionMap, that.linkActionMap)
                && Objects.equal(this.textMap, that.textMap);
    }

    @Nonnull
    @Override
    public int hashCode() {
        // Combines super.hashCode() with the same four maps that equals compares, which keeps the
        // two methods in step.
        return Objects.hashCode(
                super.hashCode(),
                this.accessibilityMap,
                this.imageMap,
                this.linkActionMap,
                this.textMap);
    }

    @Nonnull
    @Override
    public String toString() {
        // Prints only the four maps; the inherited Widget fields are not included.
        return MoreObjects.toStringHelper(this)
                .add("accessibilityMap", accessibilityMap)
                .add("imageMap", imageMap)
                .add("linkActionMap", linkActionMap)
                .add("textMap", textMap)
                .toString();
    }

    /**
     * Builder for @see com.amazon.atv.discovery.DataWidget objects.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Widget.Builder {
        /**
         * Parser fills these public fields directly, and each parse creates its own Builder; a map
         * left null becomes Optional.absent() in the built object.
         */
        public ImmutableMap<String, String> accessibilityMap;
        public ImmutableMap<String, Image> imageMap;
        public ImmutableMap<String, NavigationalActionBase> linkActionMap;
        public ImmutableMap<String, String> textMap;

        /**
         * No check is made here; Parser checks the required version and type before it calls
         * build.
         */
        public DataWidget build() {
            return new DataWidget(this);
        }
    }

    /**
     * JSON parser for {@link DataWidget}.
     */
    public static class Parser extends JacksonJsonParserBase<DataWidget> {
        /**
         * accessibilityMap and textMap share this parser because both map strings to strings; it
         * needs no ObjectMapper, so it is set at field initialisation, unlike the other
         * sub-parsers.
         */
        private final MapParser<String, String> mTextMapParser =
                MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);

        private final MapParser<String, Image> mImageMapParser;

        private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;

        private final Analytics.Parser mAnalyticsParser;

        private final SimpleParsers.StringParser mStringParser;

        private final Blueprint.Parser mBlueprintParser;

        /**
         * Builds the nested parsers once per Parser and gives them all the same ObjectMapper;
         * every field is final, and each parse call keeps its own state in a local Builder.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mImageMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new Image.Parser(objectMapper));
            mLinkActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                                                       new NavigationalActionBase.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mBlueprintParser = new Blueprint.Parser(objectMapper);
        }

        @Nonnull
        private DataWidget parseInternal(@Nonnull final JsonParser jp)
        		throws IOException, JsonParseException, JsonContractException {
            final DataWidget.Builder builder = new DataWidget.Builder();

            // The parser must already sit on this widget's START_OBJECT; the loop then advances
            // with nextToken until isInsideObject reports that the object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken jt = jp.nextToken(); JsonValidator.isInsideObject(jt); jt = jp.nextToken()) {
                // Only a FIELD_NAME token starts a field; each value is consumed inside the
                // switch, so any other token reaching this point is passed over.
                if (jt != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = jp.getCurrentName();

                // Moves onto the value so that each case can test for VALUE_NULL and store null
                // instead of calling a sub-parser.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();

                try {
                    // Field order in the JSON does not matter; if a key appears twice, the value
                    // parsed later overwrites the earlier one in the builder.
                    switch (currentName) {
                    // version is a primitive int, so JSON null cannot be stored; the exception
                    // goes to the catch below, which reports it and leaves version unset for the
                    // check after the loop.
                    case "version":
                        if (currentToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        } else {
                            builder.version = SimpleParsers.parsePrimitiveInt(jp);
                        }
                        break;

                    case "type":
                        builder.type = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                        break;

                    case "analytics":
                        builder.analytics = (currentToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(jp);
                        break;

                    case "id":
                        builder.id = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                        break;

                    case "accessibilityMap":
                        builder.accessibilityMap =
                                (currentToken == JsonToken.VALUE_NULL) ? null : mTextMapParser.parse(jp);
                        break;

                    case "blueprint":
                        builder.blueprint = (currentToken == JsonToken.VALUE_NULL) ? null : mBlueprintParser.parse(jp);
                        break;

                    case "debugAttributes":
                        builder.debugAttributes =
                                (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                        break;

                    case "linkActionMap":
                        builder.linkActionMap =
                                (currentToken == JsonToken.VALUE_NULL) ? null : mLinkActionMapParser.parse(jp);
                        break;

                    case "imageMap":
                        builder.imageMap = (currentToken == JsonToken.VALUE_NULL) ? null : mImageMapParser.parse(jp);
                        break;

                    case "textMap":
                        builder.textMap =
                                (currentToken == JsonToken.VALUE_NULL) ? null : mTextMapParser.parse(jp);
                        break;

                    // An unknown field is skipped whole: skipChildren consumes a nested object or
                    // array so that the next nextToken lands after it, and does nothing for a
                    // scalar. Example: {"version":1,"type":"x","extra":{"a":[1]},"textMap":null}
                    // gives version 1, type x, ignores extra and leaves textMap absent.
                    default:
                        jp.skipChildren();
                        break;
                    }
                } catch (JsonContractException jce) {
                    jp.skipChildren();
                    final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
                    stp.exception(jce, currentName + " failed to parse when parsing DataWidget"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            // version and type are the required fields; they are checked only after the whole
            // object has been read, so a missing or failed one is caught here and not inside the
            // loop.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        @Nonnull
        private DataWidget parseInternal(@Nonnull final JsonNode it)
        		throws IOException, JsonContractException {

            // A non-object node is rejected before any field is read, matching the START_OBJECT
            // check in the streaming form.
            JsonParsingUtils.throwIfNotObject(it, "DataWidget");

            final DataWidget.Builder builder = new DataWidget.Builder();

            // Walks the node's field names; the values are already built as a tree, so unknown or
            // failed fields need no skipping, unlike the streaming form.
            for (final Iterator<String> fields = it.fieldNames(); fields.hasNext();) {
                final String currentName = fields.next();

                final JsonNode currentValue = it.get(currentName);

                // swallow exceptions but report so that we parse as much as possible
                try {
                    switch (currentName) {

                    case "version":
                        if (currentValue.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        } else {
                            builder.version = SimpleParsers.parsePrimitiveInt(currentValue);
                        }
                        break;

                    case "type":
                        builder.type = (currentValue.isNull()) ? null : mStringParser.parse(currentValue);
                        break;

                    case "analytics":
                        builder.analytics = (currentValue.isNull()) ? null : mAnalyticsParser.parse(currentValue);
                        break;

                    case "id":
                        builder.id = (currentValue.isNull()) ? null : mStringParser.parse(currentValue);
                        break;

                    case "accessibilityMap":
                        builder.accessibilityMap = (currentValue.isNull()) ? null
                                : mTextMapParser.parse(currentValue);
                        break;

                    case "blueprint":
                        builder.blueprint =
                                (currentValue.isNull()) ? null : mBlueprintParser.parse(currentValue);
                        break;

                    case "debugAttributes":
                        builder.debugAttributes =
                                (currentValue.isNull()) ? null : mStringParser.parse(currentValue);
                        break;

                    case "linkActionMap":
                        builder.linkActionMap =
                                (currentValue.isNull()) ? null : mLinkActionMapParser.parse(currentValue);
                        break;

                    case "imageMap":
                        builder.imageMap =
                                (currentValue.isNull()) ? null : mImageMapParser.parse(currentValue);
                        break;

                    case "textMap":
                        builder.textMap = (currentValue.isNull()) ? null
                                : mTextMapParser.parse(currentValue);
                        break;

                    default:
                        // ignore unknown fields
                        break;
                    }
                } catch (JsonContractException jce) {
                    final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
                    stp.exception(jce, currentName + " failed to parse when parsing DataWidget"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        @Nonnull
        @Override
        public DataWidget parse(@Nonnull final JsonParser jp)
        		throws IOException, JsonParseException, JsonContractException {
            // Runs parseInternal under the trace name DataWidget:Parse; the finally block ends the
            // trace with the token from beginTrace even when parsing throws.
            ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object toke = stp.beginTrace("DataWidget:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stp.endTrace(toke);
            }
        }

        @Nonnull
        @Override
        public DataWidget parse(@Nonnull final JsonNode it)
        		throws IOException, JsonContractException {
            ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The tree variant uses its own trace name, DataWidget:ParseTree, so that it is
            // separate from the streaming trace.
            final Object toke = stp.beginTrace("DataWidget:ParseTree");
            try {
                return parseInternal(it);
            } finally {
                stp.endTrace(toke);
            }
        }
    }
}
