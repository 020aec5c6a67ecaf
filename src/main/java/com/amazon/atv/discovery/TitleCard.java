/*
 * Represents a card for a single title, with a required titleId and optional decorated Title,
 * actions, preferred image type, explanation list and id type, on top of the Item fields. Its
 * Parser fills a Builder from a streaming JsonParser or a JsonNode, delegating nested values to
 * child parsers that its constructor creates once and every parse reuses; the inherited type,
 * version, metadata, analytics and debugAttributes fields are set on the same builder. A field
 * that breaks the contract is logged and skipped, after which type, titleId and version are
 * checked before build(). equals and hashCode include Item's state, whereas toString lists only
 * the card's own fields.
 */
package com.amazon.atv.discovery;

import com.amazon.atv.title.Title;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A card representing title content.
 */
public class TitleCard extends Item {

    /**
     * Construct an instance of this class using its Builder.
     */
    private TitleCard(Builder builder) {
        // Item's constructor reads the inherited fields, such as type, metadata and analytics,
        // from this same builder.
        super(builder);

        decoratedTitle = Optional.fromNullable(builder.decoratedTitle);

        // titleId is the only field added here that must be set; building without it throws a
        // NullPointerException with this message.
        titleId = Preconditions.checkNotNull(builder.titleId, "Unexpected null field: titleId");
        titleActions = Optional.fromNullable(builder.titleActions);
        preferredImage = Optional.fromNullable(builder.preferredImage);

        // A missing or null explanations value becomes Optional.absent(), which is distinct from a
        // present list.
        explanations = Optional.fromNullable(builder.explanations);
        titleIdType = Optional.fromNullable(builder.titleIdType);
    }


    /**
     * A decorated Title.
     */
    public final Optional<Title> decoratedTitle;


    /**
     * The titleId of the title.
     */
    public final String titleId;


    /**
     * Available actions that can be taken on the title represented by this card.
     */
    public final Optional<TitleActions> titleActions;


    /**
     * Preferred image type for this title.
     */
    public final Optional<com.amazon.atv.featureconfig.ImageType> preferredImage;


    /**
     * Explanations for this card.
     */
    public final Optional<ImmutableList<Explanation>> explanations;


    /**
     * The titleIdType of the title.
     */
    public final Optional<String> titleIdType;


    /**
     * Convenience class for construction of an instance of the enclosing class.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends Item.Builder {

        /**
         * Construct an instance of the enclosing class initialized with this Builder's values.
         */
        public TitleCard build() {
            // The builder's values are read into final fields at this point, so changing the
            // builder afterwards leaves this card as it is.
            return new TitleCard(this);
        }


        /**
         * A decorated Title.
         */
        public Title decoratedTitle;


        /**
         * The titleId of the title.
         */
        public String titleId;


        /**
         * Available actions that can be taken on the title represented by this card.
         */
        public TitleActions titleActions;


        /**
         * Preferred image type for this title.
         */
        public com.amazon.atv.featureconfig.ImageType preferredImage;


        /**
         * Explanations for this card.
         */
        public ImmutableList<Explanation> explanations;


        /**
         * The titleIdType of the title.
         */
        public String titleIdType;
    }

    /**
     * Provides JSON deserialization for the enclosing class.
     */
    public static class Parser extends JacksonJsonParserBase<TitleCard> {

        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            // Child parsers that need the ObjectMapper are built here from the mapper passed in,
            // so nested values decode with the same mapper as the card.
            mAnalyticsParser = new Analytics.Parser(mapper);
            mExplanationListParser = ListParser.newParser(new Explanation.Parser(mapper));
            mTitleActionsParser = new TitleActions.Parser(mapper);

            mTitleParser = new Title.Parser(mapper);

        }
        /**
         * Every explanations array goes through this one list parser, which applies
         * Explanation.Parser to each element.
         */
        private final ListParser<Explanation> mExplanationListParser;

        /**
         * These initialisers need no mapper, and Java runs them before the constructor body, so
         * every parser is ready before the first parse.
         */
        private final EnumParser<ItemType> mItemTypeParser =
                EnumParser.newParser(ItemType.class);
        /**
         * Decodes metadata as a map of string keys to string values.
         */
        private final MapParser<String, String> mStringMapParser =
                MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        private final Analytics.Parser mAnalyticsParser;
        private final EnumParser<com.amazon.atv.featureconfig.ImageType> mImageTypeParser =
                EnumParser.newParser(com.amazon.atv.featureconfig.ImageType.class);

        /**
         * Decodes the nested decoratedTitle object.
         */
        private final Title.Parser mTitleParser;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * titleActions values go through the base TitleActions parser, not TitleActionsV1.Parser.
         */
        private final TitleActions.Parser mTitleActionsParser;

        @Override
        @Nonnull
        public TitleCard parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace opened here is closed in the finally block, so it ends even when parsing
            // throws.
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object trace = serviceTypesProxy.beginTrace("TitleCard:Parse");
            try {
                return this.parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private TitleCard parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must already have moved jp onto the object's opening token, because
            // parsing starts from the current token rather than advancing to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken t = jp.nextToken();
            while (JsonValidator.isInsideObject(t)) {
                if (t == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps from the field name onto its value, so tok is the value's token and
                    // the child parser starts at the value.
                    jp.nextToken();
                    JsonToken tok = jp.getCurrentToken();
                    try {
                        // A field that appears twice is assigned twice and the later value wins.
                        switch (fieldName) {
                            case "decoratedTitle":
                                // The child parser reads the whole nested object, leaving jp on
                                // its closing token so that nextToken below reaches the next
                                // field.
                                builder.decoratedTitle = tok == JsonToken.VALUE_NULL ? null : mTitleParser.parse(jp);
                                break;
                            case "type":
                                // The type field belongs to Item and is one of the three values
                                // required after the loop.
                                builder.type = tok == JsonToken.VALUE_NULL ? null : mItemTypeParser
                                        .parse(jp);
                                break;
                            case "titleId":
                                builder.titleId = tok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "version":
                                if (tok == JsonToken.VALUE_NULL) {
                                    // Thrown only to reach the catch below; it leaves version
                                    // unset, and the check after the loop then reports it, e.g.
                                    // {"type":...,"titleId":"t","version":null}.
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            case "titleActions":
                                builder.titleActions = tok == JsonToken.VALUE_NULL ? null : mTitleActionsParser.parse(jp);
                                break;
                            case "preferredImage":
                                builder.preferredImage = tok == JsonToken.VALUE_NULL ? null : mImageTypeParser
                                        .parse(jp);
                                break;
                            case "metadata":
                                // metadata is an Item field; a null value leaves it null on the
                                // builder.
                                builder.metadata = tok == JsonToken.VALUE_NULL ? null : mStringMapParser
                                        .parse(jp);
                                break;
                            case "explanations":
                                // An explicit null leaves explanations null, which the constructor
                                // turns into Optional.absent().
                                builder.explanations = tok == JsonToken.VALUE_NULL ? null : mExplanationListParser.parse(jp);
                                break;
                            case "analytics":
                                builder.analytics = tok == JsonToken.VALUE_NULL ? null : mAnalyticsParser
                                        .parse(jp);
                                break;
                            case "titleIdType":
                                builder.titleIdType = tok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "debugAttributes":
                                // debugAttributes is read as a single string, not as a map or
                                // object.
                                builder.debugAttributes = tok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;

                            default:
                                // Unknown fields are skipped; skipChildren jumps over a nested
                                // object or array to its end and does nothing for a scalar, so
                                // parsing continues at the next field.
                                jp.skipChildren();
                        }
                    } catch(final JsonContractException ex) {
                        // When the failing value is an object or array still at its start token,
                        // this moves past it so the loop stays aligned on field names.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing TitleCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances to the next field name or to the token that ends the object, which
                // stops the loop.
                t = jp.nextToken();
            }
            // Required fields are checked only after every field has been read, so JSON field
            // order does not matter; decoratedTitle, titleActions and the other optional fields
            // are not checked.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Override
        @Nonnull
        public TitleCard parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object trace = serviceTypesProxy.beginTrace("TitleCard:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private TitleCard parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // The tree path requires an object node instead of a START_OBJECT token position.
            JsonParsingUtils.throwIfNotObject(node, "TitleCard");
            Builder builder = new Builder();
            for (Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                String fieldName = it.next();
                // Each lookup returns the whole already-parsed value, so the child parsers receive
                // subtrees rather than a token stream.
                JsonNode t = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "decoratedTitle":
                            builder.decoratedTitle = t.isNull() ? null : mTitleParser.parse(t);
                            break;
                        case "type":
                            builder.type = t.isNull() ? null : mItemTypeParser.parse(t);
                            break;
                        case "titleId":
                            builder.titleId = t.isNull() ? null : mStringParser.parse(t);
                            break;
                        case "version":
                            if (t.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(t);
                            break;
                        case "titleActions":
                            builder.titleActions = t.isNull() ? null : mTitleActionsParser.parse(t);
                            break;
                        case "preferredImage":
                            builder.preferredImage = t.isNull() ? null : mImageTypeParser.parse(t);
                            break;
                        case "metadata":
                            builder.metadata = t.isNull() ? null : mStringMapParser.parse(t);
                            break;
                        case "explanations":
                            builder.explanations = t.isNull() ? null : mExplanationListParser.parse(t);
                            break;
                        case "analytics":
                            builder.analytics = t.isNull() ? null : mAnalyticsParser.parse(t);
                            break;
                        case "titleIdType":
                            builder.titleIdType = t.isNull() ? null : mStringParser.parse(t);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = t.isNull() ? null : mStringParser.parse(t);
                            break;
                        // Unknown fields need no skipping here because the tree is already fully
                        // read.
                        default:
                    }
                } catch(final JsonContractException ex) {
                    // Unlike the streaming path there is no parser position to repair, so the
                    // failure is only logged and the next field is read.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing TitleCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These are the same three required-field checks the streaming path runs, so both
            // paths reject the same incomplete input.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

    }

    /**
     * Cards are equal only when the Item part and all six card fields match; a present and an
     * absent Optional differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TitleCard)) {
            return false;
        }
        TitleCard ot = (TitleCard) o;
        return super.equals(o)
                && Objects.equal(this.decoratedTitle, ot.decoratedTitle)
                && Objects.equal(this.titleId, ot.titleId)
                && Objects.equal(this.titleActions, ot.titleActions)
                && Objects.equal(this.preferredImage, ot.preferredImage)
                && Objects.equal(this.explanations, ot.explanations)
                && Objects.equal(this.titleIdType, ot.titleIdType)
        ;
    }

    /**
     * Mixes in super.hashCode() so that cards equal under equals also hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                this.decoratedTitle,
                this.titleId,
                this.titleActions,
                this.preferredImage,
                this.explanations,
                this.titleIdType
        );
    }

    /**
     * Only the card's own fields are printed; Item fields such as type and metadata do not appear.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("decoratedTitle", decoratedTitle)
                .add("titleId", titleId)
                .add("titleActions", titleActions)
                .add("preferredImage", preferredImage)
                .add("explanations", explanations)
                .add("titleIdType", titleIdType)
                .toString();
    }
}
