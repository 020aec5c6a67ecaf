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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Navigation widget holding a required list of Item. An empty list is accepted; only a null list
 * is refused.
 */
public class NavigationsV2 extends NavigationsBase {

    /**
     * {@code navigationList} is a required field which holds a list of {@link Item}.
     */
    @Nonnull
    public final ImmutableList<Item> navigationList;

    private NavigationsV2(@Nonnull final NavigationsV2.Builder builder) {
        super(builder);
        // Throws NullPointerException when built without navigationList, including from builders
        // filled in directly.
        this.navigationList = Preconditions.checkNotNull(builder.navigationList, "Unexpected null field: navigationList");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NavigationsV2)) {
            return false;
        }
        final NavigationsV2 other = (NavigationsV2)obj;

        // Lists compare element by element in order, so the same items in a different order give
        // unequal objects.
        return super.equals(obj)
            && Objects.equal(navigationList, other.navigationList)
        ;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            navigationList
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MoreObjects
            .toStringHelper(this)
            .add("navigationList", navigationList)
            .toString()
        ;
    }

    /**
     * Builder for {@link NavigationsV2}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends NavigationsBase.Builder {

        /**
         * Public mutable field. Null means not set and makes build() throw.
         */
        public ImmutableList<Item> navigationList;

        @Nonnull
        public NavigationsV2 build() {
            return new NavigationsV2(this);
        }
    }

    /**
     * Parser for {@link NavigationsV2}.
     */
    public static class Parser extends JacksonJsonParserBase<NavigationsV2> {
    
        /**
         * Parser for List&lt;{@link Item}&gt;
         */
        private final ListParser<Item> mItemListParser;
    
        /**
         * Parser for {@link Analytics}.
         */
        private final Analytics.Parser mAnalyticsParser;
    
        /**
         * Default parser for String.
         */
        private final SimpleParsers.StringParser mStringParser;
    
        /**
         * Parser for {@link Blueprint}.
         */
        private final Blueprint.Parser mBlueprintParser;
    
        /**
         * Constructs a parser for {@link NavigationsV2}.
         * 
         * @param mapper ObjectMapper to use when instantiating a new parser.
         */
        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            // One Item parser is wrapped by the list parser and reused for every element.
            mItemListParser = ListParser.newParser(new Item.Parser(mapper));
            mAnalyticsParser = new Analytics.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mBlueprintParser = new Blueprint.Parser(mapper);
        }
    
        /**
         * Parses JSON for a {@link NavigationsV2}.
         *
         * @param parser JsonParser positioned at the beginning of the object.
         *               it must be at position {@link JsonToken#START_OBJECT}.
         * @return The {@link NavigationsV2} for the object.
         * @throws JsonParseException When the JSON cannot be parsed.
         * @throws IOException When an IO level error occurs.
         * @throws JsonContractException When the JSON does not conform to the
         *         ATV JSON contract and therefore cannot be parsed.
         */
        @Nonnull
        private NavigationsV2 parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // A fresh builder per call keeps the Parser reusable across parses.
            NavigationsV2.Builder builder = new NavigationsV2.Builder();
            // The parser must be on this object's START_OBJECT. Nested parsers are likewise handed
            // the first token of their value.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Only field names start a field, and any other token is passed over.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
        
                // Move to next token for parsing.
                parser.nextToken();
        
                // This is read after the advance, so VALUE_NULL means an explicit JSON null.
                final JsonToken fieldValueToken = parser.getCurrentToken();
        
                try {
                    final int fieldId;
                    // Names map to ids, with -1 for unknown keys, and matching is case-sensitive.
                    // Here type is parsed as a plain string, not as an enum.
                    switch (fieldName) {
                        case "navigationList":
                            fieldId = 0; break;
                        case "analytics":
                            fieldId = 1; break;
                        case "version":
                            fieldId = 2; break;
                        case "blueprint":
                            fieldId = 3; break;
                        case "debugAttributes":
                            fieldId = 4; break;
                        case "id":
                            fieldId = 5; break;
                        case "type":
                            fieldId = 6; break;
                        default:
                            fieldId = -1; break;
                    }
                    switch (fieldId) {
                     case 0:
                         // An explicit null is stored, but it then fails the required check after
                         // the loop. "[]" yields an empty list and passes.
                         builder.navigationList = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mItemListParser.parse(parser);
                         break;
                     case 1:
                         builder.analytics = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(parser);
                         break;
                     case 2:
                         // version may not be null. The exception is caught below and reported,
                         // and version stays unset unless an earlier occurrence set it.
                         if (fieldValueToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                         }
                         builder.version = SimpleParsers.parsePrimitiveInt(parser);
                         break;
                     case 3:
                         builder.blueprint = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mBlueprintParser.parse(parser);
                         break;
                     case 4:
                         builder.debugAttributes = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                         break;
                     case 5:
                         builder.id = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                         break;
                     case 6:
                         builder.type = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                         break;
                    // The unknown value has to be consumed so the next nextToken() reaches the
                    // following key rather than a token inside a nested value.
                    default:
                        // Skip the children of the current token by skipping all children and
                        // then advancing by one.
                        parser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    parser.skipChildren();
                    // A failure in one field is reported and parsing continues. The field keeps
                    // its previous value, and the checks after the loop catch a required field
                    // left empty.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse "
                            + "when parsing NavigationsV2 so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
        
                }
            }
            // These checks sit outside the per-field catch, so whatever they raise reaches the
            // caller. Here a missing version or type is caught only by these checks.
            JsonParsingUtils.checkNotNull(builder.navigationList, this, "navigationList");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
    
        /**
         * Parses JSON for a {@link NavigationsV2}.
         *
         * @param tree The JSON node tree representing a {@link NavigationsV2} object.
         * @return The {@link NavigationsV2} for the object.
         * @throws JsonContractException When the JSON does not conform to the
         *         ATV JSON contract and therefore cannot be parsed.
         * @throws IOException When an IO level error occurs.
         */
        @Nonnull
        private NavigationsV2 parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // The node must be an object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "NavigationsV2");
            NavigationsV2.Builder builder = new NavigationsV2.Builder();
        
            // Each key appears once, so only an explicit null reaches the isNull() branches. A
            // missing key is never visited.
            final Iterator<String> children = tree.fieldNames();
            while (children.hasNext()) {
                final String fieldName = children.next();
                final JsonNode fieldValueNode = tree.get(fieldName);
        
                try {
                    final int fieldId;
                    switch (fieldName) {
                        case "navigationList":
                            fieldId = 0; break;
                        case "analytics":
                            fieldId = 1; break;
                        case "version":
                            fieldId = 2; break;
                        case "blueprint":
                            fieldId = 3; break;
                        case "debugAttributes":
                            fieldId = 4; break;
                        case "id":
                            fieldId = 5; break;
                        case "type":
                            fieldId = 6; break;
                        default:
                            fieldId = -1; break;
                    }
                    // Unknown keys match no case and are ignored, and there is nothing to skip in
                    // an in-memory tree.
                    switch (fieldId) {
                     case 0:
                         builder.navigationList = fieldValueNode.isNull() ? null : mItemListParser.parse(fieldValueNode);
                         break;
                     case 1:
                         builder.analytics = fieldValueNode.isNull() ? null : mAnalyticsParser.parse(fieldValueNode);
                         break;
                     case 2:
                         if (fieldValueNode.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                         }
                         builder.version = SimpleParsers.parsePrimitiveInt(fieldValueNode);
                         break;
                     case 3:
                         builder.blueprint = fieldValueNode.isNull() ? null : mBlueprintParser.parse(fieldValueNode);
                         break;
                     case 4:
                         builder.debugAttributes = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                         break;
                     case 5:
                         builder.id = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                         break;
                     case 6:
                         builder.type = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                         break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse "
                                + "when parsing NavigationsV2 so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
        
                }
            }
        
            // These checks sit outside the catch, so a missing navigationList, version or type
            // reaches the caller.
            JsonParsingUtils.checkNotNull(builder.navigationList, this, "navigationList");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
    
        /**
         * Parses JSON for a {@link NavigationsV2}.
         *
         * @param parser JsonParser positioned at the beginning of the object.
         *               it must be at position {@link JsonToken#START_OBJECT}.
         * @return The {@link NavigationsV2} for the object.
         * @throws JsonParseException When the JSON cannot be parsed.
         * @throws IOException When an IO level error occurs.
         * @throws JsonContractException When the JSON does not conform to the
         *         ATV JSON contract and therefore cannot be parsed.
         */
        @Override
        @Nonnull
        public NavigationsV2 parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            // The span ends in finally so it is closed even when parsing throws. Tree parses use a
            // separate trace name.
            final Object parseSpan = serviceTypes.beginTrace("NavigationsV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypes.endTrace(parseSpan);
            }
        }
    
        /** 
         * Parses JSON for a {@link NavigationsV2}.
         *
         * @param tree The JSON node tree representing a {@link NavigationsV2} object.
         * @return The {@link NavigationsV2} for the object.
         * @throws IOException When an IO level error occurs.
         * @throws JsonContractException When the JSON does not conform to the
         *         ATV JSON contract and therefore cannot be parsed.
         */
        @Override
        @Nonnull
        public NavigationsV2 parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            final Object parseSpan = serviceTypes.beginTrace("NavigationsV2:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypes.endTrace(parseSpan);
            }
        }
    }

}
