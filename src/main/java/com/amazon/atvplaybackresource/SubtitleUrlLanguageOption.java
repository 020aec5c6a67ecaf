/*
 * Holds one subtitle option as an immutable value with ten optional string properties, such as
 * language code, format and URL, and reads it from JSON. Parser fills a mutable Builder field by
 * field and then calls build(), which wraps each builder value with Optional.fromNullable. It can
 * walk a streaming JsonParser token by token or iterate the field names of a JsonNode tree. A
 * field that is missing, explicitly null or fails to parse ends up absent; its contract error is
 * reported through ServiceTypesProxy and the loop moves on instead of the whole object failing.
 * Both public parse methods run their work inside a trace span.
 */
package com.amazon.atvplaybackresource;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Every field is final and set once from a Builder, and equals, hashCode and toString all cover
 * the same ten fields, so two options parsed from JSON with identical values compare equal.
 */
public class SubtitleUrlLanguageOption {
    /**
     * Absent when the JSON key was missing, was null, or its value raised a JsonContractException;
     * the same holds for every Optional field below.
     */
    @Nonnull
    public final Optional<String> index;

    @Nonnull
    public final Optional<String> displayName;

    @Nonnull
    public final Optional<String> format;

    @Nonnull
    public final Optional<String> languageCode;

    @Nonnull
    public final Optional<String> videoMaterialType;

    @Nonnull
    public final Optional<String> trackGroupId;

    @Nonnull
    public final Optional<String> type;

    @Nonnull
    public final Optional<String> url;

    @Nonnull
    public final Optional<String> timedTextTrackId;

    @Nonnull
    public final Optional<String> subtype;

    /**
     * Reachable only through Builder.build(); each null builder field becomes Optional.absent(),
     * so no field of the built object is null.
     */
    private SubtitleUrlLanguageOption(@Nonnull final Builder builder) {
        this.index = Optional.fromNullable(builder.index);
        this.displayName = Optional.fromNullable(builder.displayName);
        this.format = Optional.fromNullable(builder.format);
        this.languageCode = Optional.fromNullable(builder.languageCode);
        this.videoMaterialType = Optional.fromNullable(builder.videoMaterialType);
        this.trackGroupId = Optional.fromNullable(builder.trackGroupId);
        this.type = Optional.fromNullable(builder.type);
        this.url = Optional.fromNullable(builder.url);
        this.timedTextTrackId = Optional.fromNullable(builder.timedTextTrackId);
        this.subtype = Optional.fromNullable(builder.subtype);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SubtitleUrlLanguageOption)) {
            return false;
        }

        final SubtitleUrlLanguageOption other = (SubtitleUrlLanguageOption) obj;
        // Compares the Optionals, so an absent field equals only another absent field, while
        // Optional.of("en") equals Optional.of("en").
        return Objects.equal(this.index, other.index)
                && Objects.equal(this.displayName, other.displayName)
                && Objects.equal(this.format, other.format)
                && Objects.equal(this.languageCode, other.languageCode)
                && Objects.equal(this.videoMaterialType, other.videoMaterialType)
                && Objects.equal(this.trackGroupId, other.trackGroupId)
                && Objects.equal(this.type, other.type)
                && Objects.equal(this.url, other.url)
                && Objects.equal(this.timedTextTrackId, other.timedTextTrackId)
                && Objects.equal(this.subtype, other.subtype);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, which keeps equal objects on equal hash
        // codes; a new field has to be added to both.
        return Objects.hashCode(index, displayName, format, languageCode, videoMaterialType, trackGroupId, type, url, timedTextTrackId, subtype);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("index", index)
                .add("displayName", displayName)
                .add("format", format)
                .add("languageCode", languageCode)
                .add("videoMaterialType", videoMaterialType)
                .add("trackGroupId", trackGroupId)
                .add("type", type)
                .add("url", url)
                .add("timedTextTrackId", timedTextTrackId)
                .add("subtype", subtype)
                .toString();
    }

    /**
     * This builder does not check if required fields (if any) are set when build() is called.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Like every builder field here, null means unset, and build() turns it into an absent
         * Optional.
         */
        public String index;

        public String displayName;

        public String format;

        public String languageCode;

        public String videoMaterialType;

        public String trackGroupId;

        public String type;

        public String url;

        public String timedTextTrackId;

        public String subtype;

        @Nonnull
        public SubtitleUrlLanguageOption build() {
            // Reads the builder's current values; since Strings are immutable, changing the
            // builder afterwards does not alter an option already built.
            return new SubtitleUrlLanguageOption(this);
        }
    }

    /**
     * Holds only final references to StringParser instances, so one Parser can serve many objects;
     * the per-call state lives in a fresh Builder.
     */
    public static class Parser extends JacksonJsonParserBase<SubtitleUrlLanguageOption> {

        /**
         * All five fields are set to the same StringParser.INSTANCE, so every string field is
         * parsed the same way whichever reference its case uses.
         */
        private final SimpleParsers.StringParser mstringTargetParser;
        private final SimpleParsers.StringParser msubtitleDisplayNameParser;
        private final SimpleParsers.StringParser msubtitleLanguageCodeParser;
        private final SimpleParsers.StringParser mvideoMaterialTypeInternalParser;
        private final SimpleParsers.StringParser murlParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            msubtitleDisplayNameParser = SimpleParsers.StringParser.INSTANCE;
            msubtitleLanguageCodeParser = SimpleParsers.StringParser.INSTANCE;
            mvideoMaterialTypeInternalParser = SimpleParsers.StringParser.INSTANCE;
            murlParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Expects the parser to sit on this object's START_OBJECT and consumes tokens until the
         * loop ends, so the caller's parser moves past this object's fields.
         */
        @Nonnull
        private SubtitleUrlLanguageOption parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Fails fast, reporting the parser position, if the current token is not START_OBJECT,
            // for example when the caller passes a parser still on a FIELD_NAME or on an array.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Only FIELD_NAME tokens are acted on, because each value token is consumed in the
            // same pass that handled its name.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the name to its value, so cToken is the value token and each
                    // typed parser starts on the value itself.
                    parser.nextToken();

                    final JsonToken cToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "index":
                                // A JSON null stores null, which build() makes absent:
                                // {"index":null} yields index == Optional.absent(), the same as
                                // leaving the key out. If a key repeats, the later value
                                // overwrites the earlier one.
                                builder.index = (cToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser);
                                break;

                            case "displayName":
                                builder.displayName = (cToken == JsonToken.VALUE_NULL) ? null : msubtitleDisplayNameParser.parse(parser);
                                break;

                            case "format":
                                builder.format = (cToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser);
                                break;

                            case "languageCode":
                                builder.languageCode = (cToken == JsonToken.VALUE_NULL) ? null : msubtitleLanguageCodeParser.parse(parser);
                                break;

                            case "videoMaterialType":
                                builder.videoMaterialType = (cToken == JsonToken.VALUE_NULL) ? null : mvideoMaterialTypeInternalParser.parse(parser);
                                break;

                            case "trackGroupId":
                                builder.trackGroupId = (cToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser);
                                break;

                            case "type":
                                builder.type = (cToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser);
                                break;

                            case "url":
                                builder.url = (cToken == JsonToken.VALUE_NULL) ? null : murlParser.parse(parser);
                                break;

                            case "timedTextTrackId":
                                builder.timedTextTrackId = (cToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser);
                                break;

                            case "subtype":
                                builder.subtype = (cToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser);
                                break;

                            default:
                                // Unknown keys are skipped, and skipChildren consumes a whole
                                // nested object or array, so {"extra":{"index":"9"}} does not set
                                // index from the inner key.
                                parser.skipChildren();
                        }
                    }
                    catch (JsonContractException ex) {
                        // Skips whatever remains of the failed value so the next loop token is a
                        // field name; the builder field keeps its earlier value, normally null.
                        parser.skipChildren();
                        // Reporting instead of rethrowing means one bad field yields an option
                        // with that field absent rather than an exception for the whole object.
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing SubtitleUrlLanguageOption so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Even an empty object {} gives a non-null option with all ten fields absent.
            return builder.build();
        }

        @Nonnull
        private SubtitleUrlLanguageOption parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The tree variant checks the node type up front instead of a start token, throwing
            // before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "SubtitleUrlLanguageOption");

            final Builder builder = new Builder();

            // The tree already holds each value whole, so unknown keys need no skipping and a
            // failed field needs nothing beyond the report.
            for (final Iterator<String> fieldNameItr = node.fieldNames(); fieldNameItr.hasNext(); ) {
                final String fieldName = fieldNameItr.next();
                final JsonNode elementNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "index":
                            // Same null handling as the streaming path: a NullNode gives an absent
                            // index.
                            builder.index = elementNode.isNull() ? null : mstringTargetParser.parse(elementNode);
                            break;

                        case "displayName":
                            builder.displayName = elementNode.isNull() ? null : msubtitleDisplayNameParser.parse(elementNode);
                            break;

                        case "format":
                            builder.format = elementNode.isNull() ? null : mstringTargetParser.parse(elementNode);
                            break;

                        case "languageCode":
                            builder.languageCode = elementNode.isNull() ? null : msubtitleLanguageCodeParser.parse(elementNode);
                            break;

                        case "videoMaterialType":
                            builder.videoMaterialType = elementNode.isNull() ? null : mvideoMaterialTypeInternalParser.parse(elementNode);
                            break;

                        case "trackGroupId":
                            builder.trackGroupId = elementNode.isNull() ? null : mstringTargetParser.parse(elementNode);
                            break;

                        case "type":
                            builder.type = elementNode.isNull() ? null : mstringTargetParser.parse(elementNode);
                            break;

                        case "url":
                            builder.url = elementNode.isNull() ? null : murlParser.parse(elementNode);
                            break;

                        case "timedTextTrackId":
                            builder.timedTextTrackId = elementNode.isNull() ? null : mstringTargetParser.parse(elementNode);
                            break;

                        case "subtype":
                            builder.subtype = elementNode.isNull() ? null : mstringTargetParser.parse(elementNode);
                            break;

                        default:
                    }
                }
                catch (JsonContractException ex) {
                    // Same report-and-continue rule as the streaming path, which leaves the failed
                    // field absent.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing SubtitleUrlLanguageOption so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public SubtitleUrlLanguageOption parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Opens a trace for the streaming path; the finally block ends it even when
            // parseInternal throws.
            final Object handle = proxy.beginTrace("SubtitleUrlLanguageOption:Parse");
            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(handle);
            }
        }

        @Override
        @Nonnull
        public SubtitleUrlLanguageOption parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The tree path uses a different trace name, so the two parse routes can be told apart
            // in traces.
            final Object handle = proxy.beginTrace("SubtitleUrlLanguageOption:ParseTree");
            try {
                return parseInternal(node);
            }
            finally {
                proxy.endTrace(handle);
            }
        }
    }
}
