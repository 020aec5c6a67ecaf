/*
 * Defines VerticalListV2, which adds no fields of its own over CollectionV2, along with its
 * builder and a JSON parser. The parser fills the builder from either a streaming Jackson
 * JsonParser or an already-built JsonNode tree. Both public parse methods open a trace, call the
 * matching parseInternal, and close the trace in finally. Each parseInternal maps known field
 * names onto builder fields, turns JSON null into a null builder field, and ignores unknown names.
 * It logs a JsonContractException for a single field and keeps going, then checks version and type
 * before build. equals and hashCode defer to CollectionV2 for the compared state.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class VerticalListV2 extends CollectionV2 {
    /**
     * Private, so instances come from Builder.build; all state is handed to the CollectionV2
     * constructor.
     */
    private VerticalListV2(final VerticalListV2.Builder builder) {
        super(builder);
    }

    /**
     * Use this builder to create a VerticalListV2 object.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends CollectionV2.Builder {
        /**
         * Creates VerticalListV2.
         *
         * @return an immutable VerticalListV2,
         * which will exclude any members that were never explicitly set.
         */
        @Override
        public VerticalListV2 build() {
            // This is the way to get an instance, since the constructor is private; any field
            // checks happen in the CollectionV2 constructor reached through super(builder).
            return new VerticalListV2(this);
        }
    }

    /**
     * Parser for VerticalListV2 JSON objects; the sub-parsers below are built once in the
     * constructor and reused for every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<VerticalListV2> {
        /**
         * Parses itemTypeToActionMap: a JSON object whose string keys map to arrays of Action
         * objects.
         */
        private final com.amazon.avod.util.json.MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        /**
         * Parses collectionActions: keys are read through EnumParser into CollectionActionType,
         * and each value is a single Action object.
         */
        private final com.amazon.avod.util.json.MapParser<CollectionActionType, Action> mCollectionActionMapParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Shared singleton string parser, used for debugAttributes, id, type, text and subtext.
         */
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;
        private final Blueprint.Parser mBlueprintParser;
        private final ItemsBase.Parser mItemsBaseParser;

        /**
         * Every sub-parser receives the same ObjectMapper that is passed to the base class.
         */
        public Parser(@Nonnull final com.fasterxml.jackson.databind.ObjectMapper mapper) {
            super(mapper);
            mItemTypeToActionMapParser =
                    com.amazon.avod.util.json.MapParser.newParser(com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE,
                            com.amazon.avod.util.json.ListParser.newParser(new Action.Parser(mapper)));
            mCollectionActionMapParser =
                    com.amazon.avod.util.json.MapParser.newParser(com.amazon.avod.util.json.EnumParser.newParser(CollectionActionType.class),
                            new Action.Parser(mapper));
            mAnalyticsParser = new Analytics.Parser(mapper);
            mStringParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
            mBlueprintParser = new Blueprint.Parser(mapper);
            mItemsBaseParser = new ItemsBase.Parser(mapper);
        }

        /**
         * Streaming form: the caller must leave the parser on the object's START_OBJECT, which
         * checkEqual enforces. For {"type":"verticalList","x":[1,2],"version":3}, type is set, the
         * array under x is passed over by skipChildren, and version becomes 3.
         */
        @Nonnull
        private VerticalListV2 parseInternal(@Nonnull final com.fasterxml.jackson.core.JsonParser parser) throws
                java.io.IOException, com.fasterxml.jackson.core.JsonParseException,
                com.amazon.avod.util.json.JsonContractException {
            final VerticalListV2.Builder builder = new VerticalListV2.Builder();
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT,
                                                               parser.getCurrentToken(),
                                                               parser);
            // Steps past START_OBJECT to the first field name, or to the closing brace for an
            // empty object.
            com.fasterxml.jackson.core.JsonToken token = parser.nextToken();
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(token)) {
                // Values are consumed inside the switch, so at this level the loop expects field
                // names; any other token is stepped over by the nextToken at the end of the loop.
                if (token == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Advances from the name to its value; fieldToken is that same value token,
                    // read back so a JSON null can be tested.
                    token = parser.nextToken();
                    final com.fasterxml.jackson.core.JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            // A JSON null leaves the builder field null instead of calling the
                            // sub-parser; a key that appears twice overwrites its earlier value.
                            case "analytics":
                                builder.analytics =
                                        (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null :
                                                mAnalyticsParser.parse(parser));
                                break;
                            case "version":
                                // version is treated as a primitive, so null is refused; the
                                // exception is caught below and logged, and version keeps whatever
                                // the builder already held.
                                if (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) {
                                    throw new com.amazon.avod.util.json.JsonContractException(
                                            "primitive field version can't be null");
                                }
                                builder.version =
                                        com.amazon.avod.util.json.SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "blueprint":
                                builder.blueprint =
                                        (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null :
                                                mBlueprintParser.parse(parser));
                                break;
                            case "debugAttributes":
                                builder.debugAttributes =
                                        (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null :
                                                mStringParser.parse(parser));
                                break;
                            case "id":
                                builder.id =
                                        (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null :
                                                mStringParser.parse(parser));
                                break;
                            case "type":
                                builder.type =
                                        (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null :
                                                mStringParser.parse(parser));
                                break;
                            case "items":
                                builder.items = (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mItemsBaseParser.parse(parser));
                                break;
                            case "text":
                                builder.text = (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                                break;
                            case "subtext":
                                builder.subtext = (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                                break;
                            case "itemTypeToActionMap":
                                builder.itemTypeToActionMap =
                                        (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mItemTypeToActionMapParser.parse(parser));
                                break;
                            case "collectionActions":
                                builder.collectionActions =
                                        (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mCollectionActionMapParser.parse(parser));
                                break;
                            // Unknown field: skipChildren jumps over a nested object or array to
                            // its matching end token and does nothing on a scalar, so the loop
                            // resumes at the next field name either way.
                            default:
                                parser.skipChildren();
                                break;
                        }
                    } catch (final com.amazon.avod.util.json.JsonContractException e) {
                        // skipChildren only moves further when the current token is a START_OBJECT
                        // or START_ARRAY; otherwise it leaves the position unchanged.
                        parser.skipChildren();
                        com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(e,
                                                                                               fieldName +
                                                                                                       " failed to parse when parsing VerticalListV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Moves past the consumed value to the next FIELD_NAME, or to the token that
                // closes this object.
                token = parser.nextToken();
            }
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.version,
                                                                    this,
                                                                    "version");
            // A missing type key and an explicit null both leave builder.type null, which is
            // handed to JsonParsingUtils.checkNotNull before build.
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.type,
                                                                    this,
                                                                    "type");
            return builder.build();
        }

        /**
         * Tree form: the whole object is already in memory, so no token positioning or skipping is
         * needed, and unknown names fall into the empty default branch. Input that is not an
         * object is rejected up front by throwIfNotObject.
         */
        @Nonnull
        private VerticalListV2 parseInternal(@Nonnull final com.fasterxml.jackson.databind.JsonNode node) throws
                java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(node,
                                                                        "VerticalListV2");
            final VerticalListV2.Builder builder = new VerticalListV2.Builder();
            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                // The name comes from fieldNames, so get finds a child; a JSON null arrives as a
                // node whose isNull() is true.
                final com.fasterxml.jackson.databind.JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "analytics":
                            builder.analytics = fieldNode.isNull() ? null : mAnalyticsParser.parse(fieldNode);
                            break;
                        case "version":
                            // Same rule as the streaming path: a null version is reported and the
                            // loop goes on to the next name.
                            if (fieldNode.isNull()) {
                                throw new com.amazon.avod.util.json.JsonContractException(
                                        "primitive field version can't be null");
                            }
                            builder.version =
                                    com.amazon.avod.util.json.SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        case "blueprint":
                            builder.blueprint =
                                    fieldNode.isNull() ? null :
                                            mBlueprintParser.parse(fieldNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes =
                                    fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "id":
                            builder.id =
                                    fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "type":
                            builder.type =
                                    fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "items":
                            builder.items = fieldNode.isNull() ? null : mItemsBaseParser.parse(fieldNode);
                            break;
                        case "text":
                            builder.text = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "subtext":
                            builder.subtext = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap =
                                    fieldNode.isNull() ? null : mItemTypeToActionMapParser.parse(fieldNode);
                            break;
                        case "collectionActions":
                            builder.collectionActions =
                                    fieldNode.isNull() ? null : mCollectionActionMapParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException e) {
                    com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(e,
                                                                                           fieldName +
                                                                                                   " failed to parse when parsing VerticalListV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.version,
                                                                    this,
                                                                    "version");
            // The tree path applies the same required-field checks as the streaming path.
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.type,
                                                                    this,
                                                                    "type");
            return builder.build();
        }

        /**
         * Wraps the streaming parse in a trace named VerticalListV2:Parse; endTrace runs in
         * finally, so the trace is closed even when parseInternal throws.
         */
        @Nonnull
        @Override
        public VerticalListV2 parse(@Nonnull final com.fasterxml.jackson.core.JsonParser parser) throws
                java.io.IOException, com.fasterxml.jackson.core.JsonParseException,
                com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy serviceTypesProxy = com.amazon.avod.servicetypes.ServiceTypesProxy
                    .getInstance();
            final Object traceGuard = serviceTypesProxy.beginTrace("VerticalListV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceGuard);
            }
        }

        /**
         * Tree counterpart, traced under VerticalListV2:ParseTree so the two input forms can be
         * told apart.
         */
        @Nonnull
        @Override
        public VerticalListV2 parse(@Nonnull final com.fasterxml.jackson.databind.JsonNode jsonNode) throws
                java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy serviceTypesProxy = com.amazon.avod.servicetypes.ServiceTypesProxy
                    .getInstance();
            final Object traceGuard = serviceTypesProxy.beginTrace("VerticalListV2:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(traceGuard);
            }
        }
    }


    /**
     * Past the identity and instanceof tests, the comparison is left entirely to
     * CollectionV2.equals, since this class holds no fields.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof VerticalListV2)) {
            return false;
        }
        VerticalListV2 other = (VerticalListV2)o;
        return super.equals(o);
    }

    /**
     * Guava Objects.hashCode wraps the value in a one-element array, giving 31 + super.hashCode();
     * a base hash of 100 yields 131, and equal objects still get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode());
    }

      /**
       * No fields are added to the helper, so the output is just the simple class name with empty
       * braces, VerticalListV2{}.
       */
      @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .toString();
    }

}
