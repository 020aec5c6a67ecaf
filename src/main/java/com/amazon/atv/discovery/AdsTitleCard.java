/*
 * Holds a title card item and builds it from JSON, either from a streaming JsonParser or from an
 * already-read JsonNode tree. Both paths fill a mutable Builder one field at a time, sending each
 * known JSON field name to its own sub-parser. Any field whose sub-parser throws
 * JsonContractException is logged and skipped. After that, both paths check that type, version,
 * titleId and text were set and build an immutable card. The public parse methods only wrap the
 * private parseInternal overloads in a named trace, and type, version, metadata, analytics and
 * debugAttributes are set on the Item builder that this Builder extends.
 */
package com.amazon.atv.discovery;

import com.amazon.atv.title.Title;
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

public class AdsTitleCard extends Item {

    /**
     * These optional fields are absent both when the JSON field is missing and when it is an
     * explicit null, so {"subtext": null} and {} give the same Optional.absent() subtext.
     */
    public final Optional<Title> decoratedTitle;
    public final Optional<String> subtext;
    public final Optional<NavigationalAction> link;
    /**
     * Title ID for this entity
     */
    @Nonnull
    public final String titleId;

    /**
     * Main text for this entity
     */
    @Nonnull
    public final String text;

    /**
     * Wraps the nullable builder fields in Optional and rejects a null titleId or text with
     * Guava's NullPointerException. The parsers check those fields before calling build, so this
     * throw mostly affects a Builder filled by hand, such as in tests.
     */
    private AdsTitleCard(Builder builder) {
        super(builder);
        this.decoratedTitle = Optional.fromNullable(builder.decoratedTitle);
        this.subtext = Optional.fromNullable(builder.subtext);
        this.link = Optional.fromNullable(builder.link);
        this.titleId = Preconditions.checkNotNull(builder.titleId, "Unexpected null field: titleId");
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof AdsTitleCard)) {
            return false;
        }

        AdsTitleCard other = (AdsTitleCard) obj;
        // Equality includes the Item fields through super.equals, and hashCode mixes in
        // super.hashCode the same way, so the two stay consistent.
        return super.equals(other)
                && Objects.equal(decoratedTitle, other.decoratedTitle)
                && Objects.equal(subtext, other.subtext)
                && Objects.equal(link, other.link)
                && Objects.equal(titleId, other.titleId)
                && Objects.equal(text, other.text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), decoratedTitle, subtext, link, titleId, text);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("decoratedTitle", decoratedTitle)
                .add("subtext", subtext)
                .add("link", link)
                .add("titleId", titleId)
                .add("text", text)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Item.Builder {
        public Title decoratedTitle;
        public String subtext;
        public NavigationalAction link;
        public String titleId;
        public String text;

        public AdsTitleCard build() {
            return new AdsTitleCard(this);
        }
    }

    /**
     * Object parser for {@link AdsTitleCard}
     */
    public static class Parser extends JacksonJsonParserBase<AdsTitleCard> {
        /**
         * The sub-parsers are created once per Parser and reused for every card. The map parser
         * reads a string-to-string object for metadata.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Title.Parser mTitleParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            mItemTypeParser = EnumParser.newParser(ItemType.class);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(mapper);
            mTitleParser = new Title.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private AdsTitleCard parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
            JsonContractException {
            final Builder builder = new Builder();

            // The parser must already be on this card's START_OBJECT. The loop below advances from
            // there, so a caller that passes the parser on any other token gets a validation
            // failure before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Each pass that matters starts at a FIELD_NAME. After the value is consumed by a
            // sub-parser or by skipChildren, nextToken moves to the next field name or to the
            // token that ends this object and stops the loop.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentName = jp.getCurrentName();
                    // Steps from the field name onto its value token, so the null checks and
                    // sub-parsers below see the value and not the name.
                    jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "decoratedTitle":
                                builder.decoratedTitle = value == JsonToken.VALUE_NULL ? null : mTitleParser.parse(jp);
                                break;
                            case "subtext":
                                builder.subtext = value == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "type":
                                builder.type = value == JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(jp);
                                break;
                            case "version":
                                // Version has no null fallback. A JSON null becomes a contract
                                // error that is caught below and logged, which leaves version
                                // unset for the required-field check after the loop.
                                if (value == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException(
                                        "primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            case "link":
                                builder.link =
                                    value == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(jp);
                                break;
                            case "metadata":
                                builder.metadata =
                                    value == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(jp);
                                break;
                            case "titleId":
                                builder.titleId = value == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "text":
                                builder.text = value == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "analytics":
                                builder.analytics = value == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jp);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes =
                                    value == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            default:
                                // Unknown fields are skipped whole: skipChildren jumps over a
                                // nested object or array and does nothing for a scalar, so extra
                                // fields in the input do not stop parsing.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e,
                            currentName + " failed to parse when parsing AdsTitleCard so we may drop this from the " +
                                "response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Required fields are checked only here because a field whose parse failed was logged,
            // not thrown. For example, a card with "titleId": null reaches this line with titleId
            // still null and fails this check.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            return builder.build();
        }

        /**
         * Uses the same field mapping as the streaming overload but walks a tree that is already
         * built. No token skipping is needed: unknown fields fall through the empty default, and a
         * failed field is only logged.
         */
        @Nonnull
        private AdsTitleCard parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "AdsTitleCard");

            final Builder builder = new Builder();

            for (Iterator<String> fieldNamesIter = node.fieldNames(); fieldNamesIter.hasNext(); ) {
                final String currentName = fieldNamesIter.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "decoratedTitle":
                            builder.decoratedTitle = value.isNull() ? null : mTitleParser.parse(value);
                            break;
                        case "subtext":
                            builder.subtext = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "type":
                            builder.type = value.isNull() ? null : mItemTypeParser.parse(value);
                            break;
                        case "version":
                            // As in the streaming path, a null version becomes a logged contract
                            // error, so the required-field check after the loop reports it.
                            if (value.isNull()) {
                                throw new JsonContractException(
                                    "primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "link":
                            builder.link = value.isNull() ? null : mNavigationalActionParser.parse(value);
                            break;
                        case "metadata":
                            builder.metadata = value.isNull() ? null : mStringMapParser.parse(value);
                            break;
                        case "titleId":
                            builder.titleId = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "text":
                            builder.text = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "analytics":
                            builder.analytics = value.isNull() ? null : mAnalyticsParser.parse(value);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        default:
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e,
                        currentName + " failed to parse when parsing AdsTitleCard so we may drop this from the " +
                            "response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            return builder.build();
        }

        /**
         * Parses an {@link AdsTitleCard} from from a {@link JsonParser}. The {@link JsonParser} is expected
         * to be pointing at a token corresponding to a start of an object and will exit at the end of the object it
         * reads.
         *
         * @param jp a non-null parser
         * @return an entity
         * @throws JsonParseException if the underlying parser throws
         * @throws IOException        if the underlying parser throws
         */
        @Override
        @Nonnull
        public AdsTitleCard parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            // The trace opens before parsing and closes in finally, so it ends even when
            // parseInternal throws.
            final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
            final Object parseTrace = tracer.beginTrace("AdsTitleCard:Parse");
            try {
                return parseInternal(jp);
            } finally {
                tracer.endTrace(parseTrace);
            }
        }

        /**
         * Parses an {@link AdsTitleCard} from from a {@link JsonNode}. The parser is expected
         * to operate on a {@link JsonNode} corresponding to an object and will handle the nodes
         * of all field and descendants.
         *
         * @param node a non-null tree
         * @return an entity
         * @throws IOException if the underlying parser throws
         */
        @Override
        @Nonnull
        public AdsTitleCard parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
            // The trace name differs from the streaming one, so tree parses and token parses are
            // recorded apart.
            final Object parseTrace = tracer.beginTrace("AdsTitleCard:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                tracer.endTrace(parseTrace);
            }
        }
    }
}
