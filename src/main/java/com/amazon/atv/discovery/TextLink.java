/*
 * Defines a link item that adds display text to the fields it inherits from LinkItem, together
 * with a parser that builds it from JSON. Parser keeps one sub-parser for each non-primitive field
 * type: navigational action, item type enum, string map, analytics and string. For either a
 * streaming JsonParser or a JsonNode tree, it writes each recognised field into a
 * TextLink.Builder. A field whose value throws JsonContractException is reported to
 * ServiceTypesProxy, and parsing continues. After the object is read, link, type, text and version
 * go through JsonParsingUtils.checkNotNull, and then build() runs the LinkItem constructor and the
 * non-null check on text.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class TextLink
extends LinkItem {

    /**
     * Set only through the builder and never null after construction; included in equals and
     * hashCode alongside what LinkItem contributes.
     */
    public final String text;

    /**
     * super(builder) runs before the text check, so any validation in the LinkItem constructor
     * fires first; a null text then throws NullPointerException naming the field.
     */
    private TextLink(Builder builder) {
        super(builder);
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TextLink)) {
            return false;
        }
        TextLink other = (TextLink)obj;
        // Requires both the superclass comparison and equal text; because of the instanceof test,
        // this side never reports equality with an object that is not a TextLink.
        return super.equals(obj)
            && Objects.equal(this.text, other.text);
    }

    @Override
    public int hashCode() {
        // Feeds the superclass hash in with text, so two instances with equal text but different
        // inherited fields usually get different hashes.
        return Objects.hashCode(super.hashCode(), this.text);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("text", this.text)
            .toString();
    }

    /**
     * Extends LinkItem.Builder, so the parser writes the inherited fields link, type, version,
     * selected, metadata, analytics and debugAttributes on the same object; only text is declared
     * here.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder
    extends LinkItem.Builder {

        public String text;

        public TextLink build() {
            return new TextLink(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TextLink> {

        /**
         * Sub-parsers are built once per Parser and reused for every object it reads; the
         * navigational action and analytics parsers are given this parser's ObjectMapper.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            this.mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            this.mItemTypeParser = EnumParser.newParser(ItemType.class);
            // metadata is read as a map whose keys and values both go through the shared string
            // parser.
            this.mStringMapParser = MapParser.<String,String>newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mAnalyticsParser = new Analytics.Parser(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public TextLink parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The trace is closed in the finally block, so it ends even when parsing throws.
            final Object _trace = stp.beginTrace("TextLink:Parse");
            try {
                return parseInternal(jp);
            }
            finally {
                stp.endTrace(_trace);
            }
        }

        @Nonnull
        private TextLink parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final TextLink.Builder result = new TextLink.Builder();
            // jp should definitely be on START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Iterate across all the child elements.
            for (JsonToken tk = jp.nextToken(); JsonValidator.isInsideObject(tk); tk = jp.nextToken()) {
                // Tokens other than FIELD_NAME are passed over; each branch must leave jp on the
                // last token of its value so that the next nextToken reaches the following field
                // name or the object's end.
                if (tk == JsonToken.FIELD_NAME) {
                    // We've hit a field. Process it.
                    final String fieldName = jp.getCurrentName();
                    // Advance to the value.
                    jp.nextToken();
                    tk = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            // Object-typed fields accept JSON null as an explicit null. For link,
                            // type and text, that null then fails the required checks after the
                            // loop; metadata, analytics and debugAttributes are not checked there.
                            case "link":
                                result.link = tk == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(jp);
                                break;
                            case "type":
                                result.type = tk == JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(jp);
                                break;
                            case "text":
                                result.text = tk == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "version":
                                // A primitive field cannot hold null, so a JSON null becomes a
                                // JsonContractException, which the catch below reports. The
                                // builder keeps its earlier version and parsing goes on; for
                                // example, {"text":"Home","version":null} still sets text.
                                if (tk == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field version can't be null");
                                result.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            case "selected":
                                if (tk == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field selected can't be null");
                                result.selected = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            case "metadata":
                                result.metadata = tk == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(jp);
                                break;
                            case "analytics":
                                result.analytics = tk == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jp);
                                break;
                            case "debugAttributes":
                                result.debugAttributes = tk == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            default:
                                // Unexpected field: skip it.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // skipChildren moves past the remainder of an object or array value and
                        // does nothing on a scalar, so after a failure the loop resumes at the
                        // next field.
                        jp.skipChildren();
                        // pass the exception through to the service call point
                        // so we get a partial (maybe usable) return instead of the
                        // whole thing failing.
                        final ServiceTypesProxy svcTypesProxy = ServiceTypesProxy.getInstance();
                        svcTypesProxy.exception(e, fieldName + " failed to parse when parsing TextLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // These checks run only after the whole object is read, so a required field that
            // failed or was absent is caught here; selected, metadata, analytics and
            // debugAttributes are not checked.
            JsonParsingUtils.checkNotNull(result.link, this, "link");
            JsonParsingUtils.checkNotNull(result.type, this, "type");
            JsonParsingUtils.checkNotNull(result.text, this, "text");
            JsonParsingUtils.checkNotNull(Integer.valueOf(result.version), this, "version");
            return result.build();
        }

        @Override
        @Nonnull
        public TextLink parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object _trace = stp.beginTrace("TextLink:ParseTree");
            try {
                return parseInternal(jsonNode);
            }
            finally {
                stp.endTrace(_trace);
            }
        }

        @Nonnull
        private TextLink parseInternal(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "TextLink");
            final TextLink.Builder result = new TextLink.Builder();
            // Iterates over field names rather than tokens, so unknown fields are simply not
            // matched and a failed value needs no skipping before the next name.
            final Iterator<String> it = jsonNode.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "link":
                            result.link = fieldValue.isNull() ? null : mNavigationalActionParser.parse(fieldValue);
                            break;
                        case "type":
                            result.type = fieldValue.isNull() ? null : mItemTypeParser.parse(fieldValue);
                            break;
                        case "text":
                            result.text = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "version":
                            // Same rule as the streaming path: a null primitive is reported
                            // through the catch below, and the previously held value stays in the
                            // builder.
                            if (fieldValue.isNull()) throw new JsonContractException("primitive field version can't be null");
                            result.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            break;
                        case "selected":
                            if (fieldValue.isNull()) throw new JsonContractException("primitive field selected can't be null");
                            result.selected = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            break;
                        case "metadata":
                            result.metadata = fieldValue.isNull() ? null : mStringMapParser.parse(fieldValue);
                            break;
                        case "analytics":
                            result.analytics = fieldValue.isNull() ? null : mAnalyticsParser.parse(fieldValue);
                            break;
                        case "debugAttributes":
                            result.debugAttributes = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        // else ignore and advance to the next field.
                    }
                } catch (JsonContractException e) {
                    // pass the exception through to the service call point
                    // so we get a partial (maybe usable) return instead of the
                    // whole thing failing.
                    final ServiceTypesProxy svcTypesProxy = ServiceTypesProxy.getInstance();
                    svcTypesProxy.exception(e, fieldName + " failed to parse when parsing TextLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(result.link, this, "link");
            JsonParsingUtils.checkNotNull(result.type, this, "type");
            JsonParsingUtils.checkNotNull(result.text, this, "text");
            JsonParsingUtils.checkNotNull(Integer.valueOf(result.version), this, "version");
            return result.build();
        }
    }
}
