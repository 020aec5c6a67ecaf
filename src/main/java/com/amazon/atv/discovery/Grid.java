/*
 * Turns a JSON object, read either as a token stream or as a tree, into a Grid, a Collection
 * subtype that adds no fields of its own. Each Parser.parse opens a trace, delegates to the
 * matching parseInternal and closes the trace in a finally block. Both parseInternal variants walk
 * the object's fields, send each known name to a nested parser and store the result on a
 * Grid.Builder, whose fields come from Collection.Builder; unknown names are skipped. A field
 * whose nested parse throws JsonContractException is reported and left unset, and version and type
 * are checked only after the loop, just before build().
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
 * Every field and most behaviour live in Collection; Grid narrows equality to its own type and
 * supplies its own Parser and Builder.
 */
public class Grid extends Collection {

    /**
     * Private, so instances come only from Builder.build(), which passes the filled builder
     * straight to the Collection constructor.
     */
    private Grid(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity short-circuits; otherwise obj must itself be a Grid before Collection's
        // comparison runs, so from this side a Grid never equals a plain Collection or a
        // GridPreview with the same field values.
        return (obj == this) || ((obj instanceof Grid) && super.equals(obj));
    }

    @Override
    public int hashCode() {
        // Guava wraps the single int in an array, giving 31 + super.hashCode(); a super hash of 5
        // yields 36. Objects equal under equals share a super hash, so they still share this one.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so every Grid prints as Grid{} whatever its contents.
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * One instance can be reused across parses: its only state is the nested parsers built once in
     * the constructor, and each call starts a fresh Builder.
     */
    public static class Parser extends JacksonJsonParserBase<Grid> {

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
         * Builds every nested parser from the same ObjectMapper up front, so parse calls create
         * none of them.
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
            // Keys go through the string parser and each value through its own list-of-Action
            // parser, separate from mActionListParser although it is built the same way.
            this.mItemTypeToActionMapParser = MapParser.<String, ImmutableList<Action>>newParser(SimpleParsers.StringParser.INSTANCE, ListParser.<Action>newParser(new Action.Parser(objectMapper)));
            this.mPresentationDataParser = new PresentationData.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming path. The caller must leave jp on the object's START_OBJECT, not on the token
         * before it; on return jp rests on the token where the loop stopped.
         */
        @Nonnull
        private Grid parseInternal(@Nonnull final JsonParser jp) throws JsonParseException, IOException, JsonContractException {
            final Grid.Builder fieldValues = new Grid.Builder();
            // Fails before any field is read when the current token is not START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Only FIELD_NAME tokens are acted on, and every branch below must leave jp on the
            // last token of its value, so that this nextToken() lands on the next name or on the
            // object's end.
            for (JsonToken startToken = jp.nextToken(); JsonValidator.isInsideObject(startToken); startToken = jp.nextToken()) {
                if (startToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the name onto the value's first token; currentToken then chooses
                    // between null and a nested parse.
                    jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "presentationData": {
                                // An explicit JSON null stores null without calling the nested
                                // parser; an absent field is never visited, and a repeated name
                                // overwrites the earlier value.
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
                                // zoomInLink and zoomOutLink share one NavigationalAction parser.
                                fieldValues.zoomInLink = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mNavigationalActionParser.parse(jp));
                                break;
                            }
                            case "type": {
                                // type is one of the two fields checked after the loop, so a null
                                // here, or an enum parse that throws JsonContractException, leaves
                                // it unset for that check.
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
                                // Unlike the other fields, null is rejected here because version
                                // is read as a primitive int; the exception is caught below, so
                                // {"version": null} is reported, leaves version unset and lets the
                                // loop go on.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                fieldValues.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            }
                            default: {
                                // Unknown names are consumed without parsing: skipChildren jumps
                                // from a nested object or array to its closing token and leaves a
                                // scalar where it is, which keeps the loop aligned.
                                jp.skipChildren();
                                break;
                            }
                        }
                    }
                    catch (JsonContractException exception) {
                        // If the failure left jp on the opening token of an object or array, this
                        // skips to its matching end; on a scalar or null token it does nothing.
                        jp.skipChildren();
                        // The failure is reported through the proxy and parsing continues with the
                        // next field, so one bad field does not abort the whole Grid.
                        ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing Grid so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Runs only after every field has been seen, so it covers fields that were absent,
            // explicitly null, or failed and were swallowed by the catch above.
            JsonParsingUtils.checkNotNull(fieldValues.version, this, "version");
            JsonParsingUtils.checkNotNull(fieldValues.type, this, "type");
            return fieldValues.build();
        }

        /**
         * Tree path over an already-built JsonNode; it needs no token positioning, and the object
         * check takes the place of the START_OBJECT check.
         */
        @Nonnull
        private Grid parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jn, "Grid");
            final Grid.Builder fieldValues = new Grid.Builder();
            // Names come in the node's own order; jn.get with a name taken from the node always
            // finds a node, so jnValue is never Java null, though it may be a JSON null node.
            final Iterator<String> fieldNames = jn.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode jnValue = jn.get(fieldName);
                try {
                    switch (fieldName) {
                        case "presentationData": {
                            fieldValues.presentationData = (jnValue.isNull() ? null : this.mPresentationDataParser.parse(jnValue));
                            // continue acts like break here, since nothing follows the switch in
                            // the loop body.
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
                        // Unknown names need no skipping, because the tree has already been read
                        // in full.
                        default:
                            continue;
                    }
                }
                catch (JsonContractException exception) {
                    // No skipChildren here: a failure only loses this field's value, and the next
                    // pass reads the next name from the iterator regardless.
                    ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing Grid so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same rule after the loop as on the streaming path: version and type must have been
            // set by a successful parse.
            JsonParsingUtils.checkNotNull(fieldValues.version, this, "version");
            JsonParsingUtils.checkNotNull(fieldValues.type, this, "type");
            return fieldValues.build();
        }

        @Override
        @Nonnull
        public Grid parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The label keeps streaming parses apart from tree parses, which use Grid:ParseTree.
            final Object context = proxy.beginTrace("Grid:Parse");
            try {
                return this.parseInternal(jp);
            }
            finally {
                // In finally, so the trace is closed even when parseInternal throws.
                proxy.endTrace(context);
            }
        }

        @Override
        @Nonnull
        public Grid parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same tracing as the streaming parse, under its own label.
            final Object context = proxy.beginTrace("Grid:ParseTree");
            try {
                return this.parseInternal(jn);
            }
            finally {
                proxy.endTrace(context);
            }
        }
    }

    /**
     * Declares no fields of its own; everything the parsers set on it comes from
     * Collection.Builder. Not thread-safe, so fill and build one instance on one thread.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder {

        /**
         * Each call makes a new GridPreview-free Grid from the builder's current values, so the
         * builder can be built more than once.
         */
        public Grid build() {
            return new Grid(this);
        }
    }
}
