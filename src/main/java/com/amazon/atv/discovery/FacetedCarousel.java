/*
 * Extends Carousel with facet data: an optional string-to-string image map, optional alternate and
 * display text, and a required OfferType, with equals and hashCode also folding in the Carousel
 * state through super. Its Parser reads a JSON object by either a streaming JsonParser route or a
 * JsonNode tree route; each sends every known key, inherited Carousel keys included, to a
 * dedicated sub-parser that writes into one mutable Builder. A field whose value fails to parse is
 * reported and left unset, unknown keys are ignored, and after the loop facetType, version and
 * type are checked before build() runs the constructor chain.
 */
package com.amazon.atv.discovery;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class FacetedCarousel extends Carousel {
    /**
     * Optional fields are wrapped with Optional.fromNullable in the constructor, so a missing or
     * JSON-null value becomes Optional.absent() rather than null.
     */
    public final Optional<ImmutableMap<String, String>> facetImageMap;
    public final Optional<String> facetAlternateText;
    @Nonnull
    public final OfferType facetType;
    public final Optional<String> facetText;

    // Protected constructor used for inheritance
    protected FacetedCarousel(@Nonnull final Builder builder) {
        // The Carousel part is built from this same builder before any facet field is set.
        super(builder);

        facetImageMap = Optional.fromNullable(builder.facetImageMap);
        facetAlternateText = Optional.fromNullable(builder.facetAlternateText);
        // Throws NullPointerException with this message when facetType is missing; the parser
        // checks facetType before build() reaches this line.
        facetType = Preconditions.checkNotNull(builder.facetType, "Unexpected null field: facetType");
        facetText = Optional.fromNullable(builder.facetText);
    }

    @Override
    public boolean equals(@Nullable final Object another) {
        if (another == this) {
            return true;
        }
        if (!(another instanceof FacetedCarousel)) {
            return false;
        }

        // Compute the equality of the member fields after calling super.
        if (!super.equals(another)) {
            return false;
        }
        @Nonnull final FacetedCarousel that = (FacetedCarousel)another;
        // Guava Optional compares by content, so two absent values are equal and two present
        // values are equal when the wrapped values are.
        if (!Objects.equal(facetImageMap, that.facetImageMap) ||
            !Objects.equal(facetAlternateText, that.facetAlternateText) ||
            !Objects.equal(facetType, that.facetType) ||
            !Objects.equal(facetText, that.facetText)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Seeds the hash with super.hashCode() so the inherited fields count, matching the
        // super.equals call in equals.
        return Objects.hashCode(super.hashCode(),
                                facetImageMap,
                                facetAlternateText,
                                facetType,
                                facetText);
    }

    @Override
    @Nonnull
    public String toString() {
        // Lists only the four facet fields declared in this class.
        return MoreObjects.toStringHelper(this)
                .add("facetImageMap", facetImageMap)
                .add("facetAlternateText", facetAlternateText)
                .add("facetType", facetType)
                .add("facetText", facetText)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Carousel.Builder {
        public Builder() {
        }

        public ImmutableMap<String, String> facetImageMap;
        public String facetAlternateText;
        public OfferType facetType;
        public String facetText;

        @Override
        @Nonnull
        public FacetedCarousel build() {
            // Constructs a FacetedCarousel from both the inherited and the facet fields of this
            // builder.
            return new FacetedCarousel(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<FacetedCarousel> {
        public Parser(@Nonnull final ObjectMapper om) {
            super(om);
            // Every sub-parser is created once per Parser instance and reused by every parse call
            // on it.
            mTimeToLiveParser = new TimeToLive.Parser(om);
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(om);
            mOfferTypeParser = EnumParser.newParser(OfferType.class);
            mItemsParser = new Items.Parser(om);
            // mActionListParser and mItemTypeToActionMapParser each wrap their own Action.Parser
            // instance.
            mActionListParser = ListParser.newParser(new Action.Parser(om));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(om));
            // Both keys and values of facetImageMap are read as strings.
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(om);
            // Reads each key as a string and each value as a list of actions, giving a map from
            // string to an immutable list of Action.
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(om)));
            mPresentationDataParser = new PresentationData.Parser(om);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Shared by both zoomInLink and zoomOutLink.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final EnumParser<OfferType> mOfferTypeParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * Reads debugAttributes, facetText, collectionId, facetAlternateText, text and subtext.
         */
        private final SimpleParsers.StringParser mStringParser;

        @Nonnull
        private FacetedCarousel parseInternal(@Nonnull final JsonParser _jp) throws IOException, JsonParseException, JsonContractException {
            // Object associated with each parser to hold the intermediate object.
            @Nonnull final Builder builder = new Builder();
            // Note that we assume the object nesting is correctly handled by each specialized parsers, namely,
            // when we enter a safe-to-skip field name, parser will advance to the end of the enclosed
            // object. So the loop here is guaranteed to traverse at the same level as the caller.

            JsonValidator.checkEqual(START_OBJECT, _jp.getCurrentToken(), _jp);

            // For an empty object {} Jackson returns END_OBJECT here, so no field is read and the
            // required-field checks below decide the outcome.
            JsonToken _token = _jp.nextToken(); // First field name
            while (JsonValidator.isInsideObject(_token)) {
                // The nextToken at the end of the loop relies on each branch leaving the parser on
                // the last token of the value, so it lands on the next field name or the closing
                // brace.
                if (_token == FIELD_NAME) {
                    @Nonnull final String currentName = _jp.getCurrentName();
                    _jp.nextToken(); // Now on value
                    @Nonnull final JsonToken currentToken = _jp.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "collectionActionList":
                                // Each case parses its value into the builder; a JSON null leaves
                                // the field null, and a repeated key replaces the earlier value.
                                builder.collectionActionList = currentToken == VALUE_NULL ? null : mActionListParser.parse(_jp);
                                break;
                            case "facetImageMap":
                                // Left null here when absent or null, and turned into
                                // Optional.absent() by the constructor.
                                builder.facetImageMap = currentToken == VALUE_NULL ? null : mStringMapParser.parse(_jp);
                                break;
                            case "analytics":
                                builder.analytics = currentToken == VALUE_NULL ? null : mAnalyticsParser.parse(_jp);
                                break;
                            case "itemTypeToActionMap":
                                builder.itemTypeToActionMap = currentToken == VALUE_NULL ? null : mItemTypeToActionMapParser.parse(_jp);
                                break;
                            case "actionConsequences":
                                builder.actionConsequences = currentToken == VALUE_NULL ? null : mActionConsequencesParser.parse(_jp);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = currentToken == VALUE_NULL ? null : mStringParser.parse(_jp);
                                break;
                            case "facetType":
                                // facetType is required: a JSON null leaves it null here and the
                                // check after the loop reports it.
                                builder.facetType = currentToken == VALUE_NULL ? null : mOfferTypeParser.parse(_jp);
                                break;
                            case "facetText":
                                builder.facetText = currentToken == VALUE_NULL ? null : mStringParser.parse(_jp);
                                break;
                            case "zoomInLink":
                                builder.zoomInLink = currentToken == VALUE_NULL ? null : mNavigationalActionParser.parse(_jp);
                                break;
                            case "presentationData":
                                builder.presentationData = currentToken == VALUE_NULL ? null : mPresentationDataParser.parse(_jp);
                                break;
                            case "collectionId":
                                builder.collectionId = currentToken == VALUE_NULL ? null : mStringParser.parse(_jp);
                                break;
                            case "timeToLive":
                                builder.timeToLive = currentToken == VALUE_NULL ? null : mTimeToLiveParser.parse(_jp);
                                break;
                            case "facetAlternateText":
                                builder.facetAlternateText = currentToken == VALUE_NULL ? null : mStringParser.parse(_jp);
                                break;
                            case "zoomOutLink":
                                builder.zoomOutLink = currentToken == VALUE_NULL ? null : mNavigationalActionParser.parse(_jp);
                                break;
                            case "text":
                                builder.text = currentToken == VALUE_NULL ? null : mStringParser.parse(_jp);
                                break;
                            case "version":
                                // version accepts no null, so an explicit null becomes a
                                // JsonContractException that the catch below reports; for
                                // {"version":null} builder.version keeps whatever it held before
                                // and parsing carries on with the next field.
                                if (currentToken == VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(_jp);
                                break;
                            case "items":
                                builder.items = currentToken == VALUE_NULL ? null : mItemsParser.parse(_jp);
                                break;
                            case "type":
                                builder.type = currentToken == VALUE_NULL ? null : mCollectionTypeParser.parse(_jp);
                                break;
                            case "subtext":
                                builder.subtext = currentToken == VALUE_NULL ? null : mStringParser.parse(_jp);
                                break;
                            default:
                                // Unknown keys are skipped whole, including any nested object or
                                // array, so the loop stays at this object's level.
                                _jp.skipChildren();
                        }
                    } catch (@Nonnull final JsonContractException jce) {
                        // If the failing value is a nested object or array and the parser still
                        // sits on its opening token, this moves to its end; for a scalar such as a
                        // null version it does nothing. The failure is only reported, and the
                        // field keeps its earlier value.
                        _jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, String.format(
                                "%s failed to parse when parsing FacetedCarousel so we may drop this from the response (if field was required). Will try to continue parsing.",
                                currentName));
                    }
                }
                // Moves to the next FIELD_NAME, or to END_OBJECT once this object is done.
                _token = _jp.nextToken();
            }
            // These checks run after the loop, so the required keys may appear anywhere in the
            // object; optional fields are left to Optional.fromNullable in the constructor.
            JsonParsingUtils.checkNotNull(builder.facetType, this, "facetType");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // Runs the FacetedCarousel and Carousel constructors, whose Preconditions checks back
            // up the facetType check above.
            return builder.build();
        }

        @Nonnull
        private FacetedCarousel parseInternal(@Nonnull final JsonNode _node) throws IOException, JsonContractException {
            // Rejects a non-object node up front; no token bookkeeping is needed, since
            // fieldNames() visits each key of the already-built tree.
            JsonParsingUtils.throwIfNotObject(_node, "FacetedCarousel");
            // Object associated with each parser to hold the intermediate object.
            @Nonnull final Builder builder = new Builder();

            @Nonnull final Iterator<String> _iterator = _node.fieldNames();
            while (_iterator.hasNext()) {
                @Nonnull final String currentName = _iterator.next();
                @Nonnull final JsonNode currentNode = _node.get(currentName);
                try {
                    switch (currentName) {
                        case "collectionActionList":
                            // Mirrors the streaming switch case for case; a field added to only
                            // one of the two routes is silently ignored by the other.
                            builder.collectionActionList = currentNode.isNull() ? null : mActionListParser.parse(currentNode);
                            break;
                        case "facetImageMap":
                            builder.facetImageMap = currentNode.isNull() ? null : mStringMapParser.parse(currentNode);
                            break;
                        case "analytics":
                            builder.analytics = currentNode.isNull() ? null : mAnalyticsParser.parse(currentNode);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = currentNode.isNull() ? null : mItemTypeToActionMapParser.parse(currentNode);
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = currentNode.isNull() ? null : mActionConsequencesParser.parse(currentNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "facetType":
                            builder.facetType = currentNode.isNull() ? null : mOfferTypeParser.parse(currentNode);
                            break;
                        case "facetText":
                            builder.facetText = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink = currentNode.isNull() ? null : mNavigationalActionParser.parse(currentNode);
                            break;
                        case "presentationData":
                            builder.presentationData = currentNode.isNull() ? null : mPresentationDataParser.parse(currentNode);
                            break;
                        case "collectionId":
                            builder.collectionId = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "timeToLive":
                            builder.timeToLive = currentNode.isNull() ? null : mTimeToLiveParser.parse(currentNode);
                            break;
                        case "facetAlternateText":
                            builder.facetAlternateText = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = currentNode.isNull() ? null : mNavigationalActionParser.parse(currentNode);
                            break;
                        case "text":
                            builder.text = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "version":
                            // Same rule as the streaming route: a null version is reported as a
                            // contract failure and leaves builder.version as it was.
                            if (currentNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(currentNode);
                            break;
                        case "items":
                            builder.items = currentNode.isNull() ? null : mItemsParser.parse(currentNode);
                            break;
                        case "type":
                            builder.type = currentNode.isNull() ? null : mCollectionTypeParser.parse(currentNode);
                            break;
                        case "subtext":
                            builder.subtext = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        // Unknown keys need no skipping here because the tree already holds each
                        // value whole.
                        default:
                            // Ignore.
                    }
                } catch (@Nonnull final JsonContractException jce) {
                    // The failure is reported and iteration moves to the next key; no skipChildren
                    // is needed on the tree route.
                    ServiceTypesProxy.getInstance().exception(jce, String.format(
                            "%s failed to parse when parsing FacetedCarousel so we may drop this from the response (if field was required). Will try to continue parsing.",
                            currentName));
                }
            }
            // Same required-field checks as the streaming route, run after every key has been
            // visited.
            JsonParsingUtils.checkNotNull(builder.facetType, this, "facetType");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        @Override
        @Nonnull
        public FacetedCarousel parse(@Nonnull final JsonParser _jp) throws IOException, JsonParseException, JsonContractException {
            @Nonnull final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The context from beginTrace must be handed back to endTrace; the finally block ends
            // the trace whether parsing returns or throws.
            @Nonnull final Object context = stp.beginTrace("FacetedCarousel:Parse");
            try {
                return parseInternal(_jp);
            } finally {
                stp.endTrace(context);
            }
        }

        @Override
        @Nonnull
        public FacetedCarousel parse(@Nonnull final JsonNode _node) throws IOException, JsonContractException {
            @Nonnull final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // Traced under a different name from the streaming route so the two paths can be told
            // apart.
            @Nonnull final Object context = stp.beginTrace("FacetedCarousel:ParseTree");
            try {
                return parseInternal(_node);
            } finally {
                stp.endTrace(context);
            }
        }
    }
}
