/*
 * Holds one subtitle entry read from JSON: up to ten optional attributes, all strings except
 * contentType, which is a ContentType enum value. Its Parser reads the entry either from a
 * streaming JsonParser or from a JsonNode tree, sends each known field name to the matching value
 * parser and fills a Builder. build then wraps every field in Optional. Each public parse wraps
 * its private parseInternal in a ServiceTypesProxy trace span. A field whose value breaks the JSON
 * contract is reported and left absent while the remaining fields are still read, so one bad value
 * does not lose the whole entry.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.ContentType;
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
 * Each public field is final and never null; a field is absent when the JSON lacked it, held null,
 * or failed to parse.
 */
public class SubtitleUrl {
    public final Optional<String> url;
    public final Optional<String> displayName;
    /**
     * The only field that is not a plain string; it is decoded by the ContentType enum parser, and
     * any JsonContractException from that parser leaves it absent.
     */
    public final Optional<ContentType> contentType;
    public final Optional<String> format;
    public final Optional<String> timedTextTrackId;
    public final Optional<String> subtype;
    public final Optional<String> trackGroupId;
    public final Optional<String> languageCode;
    public final Optional<String> type;
    public final Optional<String> index;

    /**
     * Only Builder.build reaches this constructor; each builder field is wrapped separately, so
     * any mix of present and absent fields is allowed.
     */
    private SubtitleUrl(@Nonnull final Builder builder) {
        this.url = Optional.fromNullable(builder.url);
        this.displayName = Optional.fromNullable(builder.displayName);
        this.contentType = Optional.fromNullable(builder.contentType);
        this.format = Optional.fromNullable(builder.format);
        this.timedTextTrackId = Optional.fromNullable(builder.timedTextTrackId);
        this.subtype = Optional.fromNullable(builder.subtype);
        this.trackGroupId = Optional.fromNullable(builder.trackGroupId);
        this.languageCode = Optional.fromNullable(builder.languageCode);
        this.type = Optional.fromNullable(builder.type);
        this.index = Optional.fromNullable(builder.index);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SubtitleUrl)) {
            return false;
        }

        final SubtitleUrl that = (SubtitleUrl)obj;
        // Two entries are equal only when all ten Optional fields match, with absent matching only
        // absent; for example, entries that differ only in index are unequal.
        return Objects.equal(this.url, that.url)
                && Objects.equal(this.displayName, that.displayName)
                && Objects.equal(this.contentType, that.contentType)
                && Objects.equal(this.format, that.format)
                && Objects.equal(this.timedTextTrackId, that.timedTextTrackId)
                && Objects.equal(this.subtype, that.subtype)
                && Objects.equal(this.trackGroupId, that.trackGroupId)
                && Objects.equal(this.languageCode, that.languageCode)
                && Objects.equal(this.type, that.type)
                && Objects.equal(this.index, that.index);
    }

    @Override
    public int hashCode() {
        // Hashes the ten fields in the same order equals compares them, so equal entries get equal
        // hash codes.
        return Objects.hashCode(this.url, this.displayName, this.contentType, this.format, this.timedTextTrackId, this.subtype, this.trackGroupId, this.languageCode, this.type, this.index);
    }

    @Override
    @Nonnull
    public String toString() {
        // Lists all ten fields as Optional values, absent ones included, which keeps the output
        // shape the same for every entry.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
                .add("url", this.url)
                .add("displayName", this.displayName)
                .add("contentType", this.contentType)
                .add("format", this.format)
                .add("timedTextTrackId", this.timedTextTrackId)
                .add("subtype", this.subtype)
                .add("trackGroupId", this.trackGroupId)
                .add("languageCode", this.languageCode)
                .add("type", this.type)
                .add("index", this.index);
        return helper.toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String url;
        public String displayName;
        public ContentType contentType;
        public String format;
        public String timedTextTrackId;
        public String subtype;
        public String trackGroupId;
        public String languageCode;
        public String type;
        public String index;

        @Nonnull
        public SubtitleUrl build() {
            return new SubtitleUrl(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<SubtitleUrl> {

        /**
         * Shared singleton instance, reused for all nine string fields.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Created per Parser instance for ContentType.
         */
        private final EnumParser<ContentType> mContentTypeParser = EnumParser.newParser(ContentType.class);

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private SubtitleUrl parseInternal(@Nonnull final JsonParser parser) throws
                IOException, JsonParseException, JsonContractException {
            final SubtitleUrl.Builder builder = new SubtitleUrl.Builder();
            // Precondition: the current token must be this entry's START_OBJECT; the caller
            // positions the parser before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            // Each pass handles one field name and its value, and loops while
            // JsonValidator.isInsideObject accepts the current token.
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value; valueToken is that same token and
                    // picks between the null shortcut and the value parser.
                    token = parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "url":
                                // For {"url":null} the string parser is not called and url ends up
                                // absent; a repeated key keeps only its last value.
                                builder.url = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "displayName":
                                builder.displayName = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "contentType":
                                // The enum value goes through mContentTypeParser instead of the
                                // string parser; a failure there is caught below like any other
                                // field's.
                                builder.contentType = valueToken == JsonToken.VALUE_NULL ? null : mContentTypeParser.parse(parser);
                                break;
                            case "format":
                                builder.format = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "timedTextTrackId":
                                builder.timedTextTrackId = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "subtype":
                                builder.subtype = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "trackGroupId":
                                builder.trackGroupId = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "languageCode":
                                builder.languageCode = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "type":
                                builder.type = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "index":
                                // Last known field; all ten cases follow the same pattern of null
                                // check first, then parse.
                                builder.index = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            default:
                                // Unknown fields are consumed whole, so a nested value such as
                                // {"extra":{"url":"x"}} cannot set url; a scalar value needs no
                                // skipping.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Skips any structure still under the current token, then reports the
                        // failure and goes on to the next field; the failed field stays at its
                        // prior value, normally null.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SubtitleUrl so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Steps past the value just handled to the next field name or the closing token of
                // this object.
                token = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private SubtitleUrl parseInternal(@Nonnull final JsonNode node) throws
                IOException, JsonContractException {
            // A non-object node is rejected before any field is read, so no partial entry is
            // returned for it.
            JsonParsingUtils.throwIfNotObject(node, "SubtitleUrl");
            final SubtitleUrl.Builder builder = new SubtitleUrl.Builder();
            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                // Only names from the node's own field names are looked up, so valueNode is always
                // present; a JSON null shows up as a node whose isNull is true.
                final JsonNode valueNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "url":
                            builder.url = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        case "displayName":
                            builder.displayName = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        case "contentType":
                            // Same enum parser as the streaming path, here applied to a tree node
                            // instead of a token stream.
                            builder.contentType = valueNode.isNull() ? null : mContentTypeParser.parse(valueNode);
                            break;
                        case "format":
                            builder.format = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        case "timedTextTrackId":
                            builder.timedTextTrackId = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        case "subtype":
                            builder.subtype = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        case "trackGroupId":
                            builder.trackGroupId = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        case "languageCode":
                            builder.languageCode = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        case "type":
                            builder.type = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        case "index":
                            builder.index = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        default:
                            // Unknown fields in the tree are ignored; unlike the streaming path
                            // nothing has to be consumed to move on.
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports the failure and leaves that field absent; the iterator still
                    // supplies the remaining fields, so later attributes are kept.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SubtitleUrl so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public SubtitleUrl parse(@Nonnull final JsonParser parser) throws
                IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // The trace span closes in finally, so it ends even when parseInternal throws an
            // IOException or JsonContractException.
            final Object tracer = instance.beginTrace("SubtitleUrl:Parse");
            try {
                return parseInternal(parser);
            } finally {
                instance.endTrace(tracer);
            }
        }

        @Override
        @Nonnull
        public SubtitleUrl parse(@Nonnull final JsonNode node) throws
                IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // The ParseTree label separates tree-based parses from streaming ones in the trace
            // output.
            final Object tracer = instance.beginTrace("SubtitleUrl:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                instance.endTrace(tracer);
            }
        }
    }
}
