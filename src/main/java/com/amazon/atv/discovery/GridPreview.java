/*
 * Turns a JSON object, from a token stream or from a tree, into a GridPreview, a Collection
 * subtype with no fields of its own. Its Parser reads exactly the field set of Grid's parser, with
 * the same null, skip and error rules; only the type name in trace labels and report messages
 * differs. Each public parse wraps a private parseInternal in a trace. parseInternal fills a
 * GridPreview.Builder field by field, reports and skips any field whose nested parse throws
 * JsonContractException, and checks version and type only after the whole object has been read,
 * then calls build().
 */
package com.amazon.atv.discovery;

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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * All state and field-level equality come from Collection; this type only narrows equality to
 * itself and supplies its Parser and Builder.
 */
public class GridPreview extends Collection {

    /**
     * Reachable only through Builder.build(), which hands the whole builder to Collection's
     * constructor.
     */
    private GridPreview(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        // Requiring obj to be a GridPreview means a Grid with identical values is never equal from
        // this side, even though both share Collection's comparison.
        return (obj == this) || ((obj instanceof GridPreview) && super.equals(obj));
    }

    @Override
    public int hashCode() {
        // Hashes a one-element array holding the super hash: 31 * 1 + h, so h = 7 yields 38, and
        // objects equal under equals still hash alike.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // The helper gets no fields, so the output is always GridPreview{} regardless of the
        // values held.
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Holds no per-parse state beyond the nested parsers made in the constructor; each call works
     * on its own new Builder.
     */
    public static class Parser extends JacksonJsonParserBase<GridPreview> {

        private final TimeToLive.Parser mTimeToLiveParser;

        private final EnumParser<CollectionType> mCollectionTypeParser;

        private final NavigationalAction.Parser mNavigationalActionParser;

        private final Items.Parser mItemsParser;

        private final ListParser<Action> mActionListParser;

        private final ListParser<ActionConsequence> mActionConsequencesParser;

        private final Analytics.Parser mAnalyticsParser;

        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;

        private final PresentationData.Parser mPresentationDataParser;

        private final SimpleParsers.StringParser mStringParser;

        /**
         * All nested parsers share the given ObjectMapper and are made once here rather than on
         * every parse.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            this.mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            this.mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            this.mItemsParser = new Items.Parser(objectMapper);
            this.mActionListParser = ListParser.<Action>newParser(new Action.Parser(objectMapper));
            this.mActionConsequencesParser = ListParser.<ActionConsequence>newParser(new ActionConsequence.Parser(objectMapper));
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            // Map values use their own list-of-Action parser, a separate instance from
            // mActionListParser; keys are plain strings.
            this.mItemTypeToActionMapParser = MapParser.<String, ImmutableList<Action>>newParser(SimpleParsers.StringParser.INSTANCE, ListParser.<Action>newParser(new Action.Parser(objectMapper)));
            this.mPresentationDataParser = new PresentationData.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming path; jp must already sit on START_OBJECT when called, and on return it is
         * left on the token where the loop stopped.
         */
        @Nonnull
        private GridPreview parseInternal(@Nonnull final JsonParser jp) throws JsonParseException, IOException, JsonContractException {
            final GridPreview.Builder fieldValues = new GridPreview.Builder();
            // Rejects input whose current token is not START_OBJECT before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Tokens other than FIELD_NAME are passed over; each branch below must finish on the
            // last token of its value for the next nextToken() to reach the following name or the
            // object's end.
            for (JsonToken startToken = jp.nextToken(); JsonValidator.isInsideObject(startToken); startToken = jp.nextToken()) {
                if (startToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps from the field name onto the start of its value.
                    jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "presentationData": {
                                // JSON null is stored as null with no nested parse; a missing
                                // field keeps the builder's default, and a later duplicate name
                                // replaces an earlier value.
                                fieldValues.presentationData = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mPresentationDataParser.parse(jp));
                                break;
                            }
                            case "analytics": {
                                fieldValues.analytics = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mAnalyticsParser.parse(jp));
                                break;
                            }
                            case "debugAttributes": {
                                fieldValues.debugAttributes = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jp));
                                break;
                            }
                            case "zoomInLink": {
                                // The single NavigationalAction parser serves both zoomInLink and
                                // here zoomOutLink.
                                fieldValues.zoomInLink = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mNavigationalActionParser.parse(jp));
                                break;
                            }
                            case "type": {
                                // A null or failed type leaves the builder's type unset, which the
                                // check after the loop then catches.
                                fieldValues.type = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mCollectionTypeParser.parse(jp));
                                break;
                            }
                            case "actionConsequences": {
                                fieldValues.actionConsequences = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mActionConsequencesParser.parse(jp));
                                break;
                            }
                            case "timeToLive": {
                                fieldValues.timeToLive = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mTimeToLiveParser.parse(jp));
                                break;
                            }
                            case "collectionActionList": {
                                fieldValues.collectionActionList = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mActionListParser.parse(jp));
                                break;
                            }
                            case "text": {
                                fieldValues.text = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jp));
                                break;
                            }
                            case "subtext": {
                                fieldValues.subtext = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jp));
                                break;
                            }
                            case "itemTypeToActionMap": {
                                fieldValues.itemTypeToActionMap = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mItemTypeToActionMapParser.parse(jp));
                                break;
                            }
                            case "zoomOutLink": {
                                fieldValues.zoomOutLink = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mNavigationalActionParser.parse(jp));
                                break;
                            }
                            case "items": {
                                fieldValues.items = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mItemsParser.parse(jp));
                                break;
                            }
                            case "collectionId": {
                                fieldValues.collectionId = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jp));
                                break;
                            }
                            case "version": {
                                // version cannot hold null because it is read as a primitive int;
                                // this throw lands in the catch below, so the field is reported
                                // and skipped like any other failure, and the loop keeps going.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                fieldValues.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            }
                            default: {
                                // Unrecognised names are skipped whole: a nested object or array
                                // up to its closing token, a scalar by staying put.
                                jp.skipChildren();
                                break;
                            }
                        }
                    }
                    catch (JsonContractException exception) {
                        // Re-aligns only when the failure left jp on an object or array start, by
                        // jumping to its matching end; on a scalar or null token it has no effect.
                        jp.skipChildren();
                        // Logs through the proxy and moves on, so a single malformed field costs
                        // only that field rather than the whole GridPreview.
                        ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing GridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Checked after the loop so that absent, null and failed values of version and type
            // all reach the same check.
            JsonParsingUtils.checkNotNull(fieldValues.version, this, "version");
            JsonParsingUtils.checkNotNull(fieldValues.type, this, "type");
            return fieldValues.build();
        }

        /**
         * Tree path: the whole object is already in memory, so there is no token position to
         * maintain and unknown fields can simply be ignored.
         */
        @Nonnull
        private GridPreview parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            // Takes the place of the streaming START_OBJECT check: anything but an object node is
            // turned away before any field is read.
            JsonParsingUtils.throwIfNotObject(jn, "GridPreview");
            final GridPreview.Builder fieldValues = new GridPreview.Builder();
            final Iterator<String> fieldNames = jn.fieldNames();
            while (fieldNames.hasNext()) {
                // Each name comes from the node itself, so jn.get below always finds a value,
                // possibly a JSON null node.
                final String fieldName = fieldNames.next();
                final JsonNode jnValue = jn.get(fieldName);
                try {
                    switch (fieldName) {
                        case "presentationData": {
                            fieldValues.presentationData = (jnValue.isNull() ? null : this.mPresentationDataParser.parse(jnValue));
                            // continue and break behave the same here, because the switch is the
                            // last statement in the loop.
                            continue;
                        }
                        case "analytics": {
                            fieldValues.analytics = (jnValue.isNull() ? null : this.mAnalyticsParser.parse(jnValue));
                            continue;
                        }
                        case "debugAttributes": {
                            fieldValues.debugAttributes = (jnValue.isNull() ? null : this.mStringParser.parse(jnValue));
                            continue;
                        }
                        case "zoomInLink": {
                            fieldValues.zoomInLink = (jnValue.isNull() ? null : this.mNavigationalActionParser.parse(jnValue));
                            continue;
                        }
                        case "type": {
                            fieldValues.type = (jnValue.isNull() ? null : this.mCollectionTypeParser.parse(jnValue));
                            continue;
                        }
                        case "actionConsequences": {
                            fieldValues.actionConsequences = (jnValue.isNull() ? null : this.mActionConsequencesParser.parse(jnValue));
                            continue;
                        }
                        case "timeToLive": {
                            fieldValues.timeToLive = (jnValue.isNull() ? null : this.mTimeToLiveParser.parse(jnValue));
                            continue;
                        }
                        case "collectionActionList": {
                            fieldValues.collectionActionList = (jnValue.isNull() ? null : this.mActionListParser.parse(jnValue));
                            continue;
                        }
                        case "text": {
                            fieldValues.text = (jnValue.isNull() ? null : this.mStringParser.parse(jnValue));
                            continue;
                        }
                        case "subtext": {
                            fieldValues.subtext = (jnValue.isNull() ? null : this.mStringParser.parse(jnValue));
                            continue;
                        }
                        case "itemTypeToActionMap": {
                            fieldValues.itemTypeToActionMap = (jnValue.isNull() ? null : this.mItemTypeToActionMapParser.parse(jnValue));
                            continue;
                        }
                        case "zoomOutLink": {
                            fieldValues.zoomOutLink = (jnValue.isNull() ? null : this.mNavigationalActionParser.parse(jnValue));
                            continue;
                        }
                        case "items": {
                            fieldValues.items = (jnValue.isNull() ? null : this.mItemsParser.parse(jnValue));
                            continue;
                        }
                        case "collectionId": {
                            fieldValues.collectionId = (jnValue.isNull() ? null : this.mStringParser.parse(jnValue));
                            continue;
                        }
                        case "version": {
                            if (jnValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            fieldValues.version = SimpleParsers.parsePrimitiveInt(jnValue);
                            continue;
                        }
                        // Nothing to skip: unknown values are already parsed into the tree and are
                        // just left unread.
                        default:
                            continue;
                    }
                }
                catch (JsonContractException exception) {
                    // Without a token stream there is nothing to re-align; the iterator supplies
                    // the next name on the next pass.
                    ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing GridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Applies the same required-field rule as the streaming path once every name has been
            // visited.
            JsonParsingUtils.checkNotNull(fieldValues.version, this, "version");
            JsonParsingUtils.checkNotNull(fieldValues.type, this, "type");
            return fieldValues.build();
        }

        @Override
        @Nonnull
        public GridPreview parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The label marks streaming parses; tree parses use GridPreview:ParseTree.
            final Object context = proxy.beginTrace("GridPreview:Parse");
            try {
                return this.parseInternal(jp);
            }
            finally {
                // Closing the trace in finally pairs every beginTrace with an endTrace, even when
                // parsing throws.
                proxy.endTrace(context);
            }
        }

        @Override
        @Nonnull
        public GridPreview parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same trace pairing as the streaming parse, under the tree label.
            final Object context = proxy.beginTrace("GridPreview:ParseTree");
            try {
                return this.parseInternal(jn);
            }
            finally {
                proxy.endTrace(context);
            }
        }
    }

    /**
     * Everything the parsers assign lives in Collection.Builder; this subclass adds only the build
     * step. Not thread-safe, so keep each instance on one thread.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder {

        /**
         * Creates a fresh GridPreview from whatever values the builder holds at the time of the
         * call.
         */
        public GridPreview build() {
            return new GridPreview(this);
        }
    }
}
