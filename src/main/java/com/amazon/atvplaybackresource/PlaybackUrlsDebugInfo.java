/*
 * Holds the debug record of a playback-URL lookup and reads it from JSON. Beside the inherited
 * input, name and output strings, it carries an optional GetAssets request and response. It
 * extends DebugInfo, and its Builder extends DebugInfo.Builder, so one builder carries both the
 * inherited and the own fields; build() passes the builder to the private constructor, which lets
 * the superclass read its part first and then wraps the two own values with Optional.fromNullable.
 * Parser reads either a streaming JsonParser or a JsonNode tree, sends the three string fields to
 * one shared string parser and the two GetAssets fields to their own sub-parsers, and fills a
 * fresh Builder. A field failing with JsonContractException is reported and left unset while
 * parsing goes on.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.GetAssetsRequest;
import com.amazon.urlvending.GetAssetsResponse;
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
 * {@code PlaybackUrlsDebugInfo}
 */
public class PlaybackUrlsDebugInfo extends DebugInfo {

    /**
     * These fields are never null themselves; each is absent when its builder slot was null, which
     * includes an explicit JSON null.
     */
    public final Optional< GetAssetsResponse > UrlVendingServiceGetAssetsCallResponse;
    public final Optional< GetAssetsRequest > UrlVendingServiceGetAssetsCallRequest;

    /**
     * Builder to conveniently build the immutable object.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends DebugInfo.Builder {

        /**
         * Own slots next to the inherited input, name and output; null means not present, and a
         * later assignment replaces an earlier one.
         */
        public GetAssetsResponse UrlVendingServiceGetAssetsCallResponse;
        public GetAssetsRequest UrlVendingServiceGetAssetsCallRequest;

        /**
         * Construct the final object from this builder.
         *
         * @return A final instance of the object built from this builder.
         */
        @Override
        public PlaybackUrlsDebugInfo build() {
            // The covariant return lets code that holds this Builder get a PlaybackUrlsDebugInfo
            // back without a cast, while it still overrides DebugInfo.Builder.build.
            return new PlaybackUrlsDebugInfo(this);
        }
    }

    /**
     * Private constructor (only builder can create new instances).
     */
    private PlaybackUrlsDebugInfo(@Nonnull final Builder builder) {
        // super(builder) must come first, and it lets DebugInfo set the inherited fields from the
        // same builder before the two own fields are filled.
        super(builder);
        this.UrlVendingServiceGetAssetsCallResponse = Optional.fromNullable(builder.UrlVendingServiceGetAssetsCallResponse);
        this.UrlVendingServiceGetAssetsCallRequest = Optional.fromNullable(builder.UrlVendingServiceGetAssetsCallRequest);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PlaybackUrlsDebugInfo)) {
            return false;
        }

        final PlaybackUrlsDebugInfo that = (PlaybackUrlsDebugInfo)obj;

        // Equal only when the other object is also a PlaybackUrlsDebugInfo, DebugInfo's equals
        // accepts it, and both the request and the response Optionals match.
        return super.equals(obj) &&
               Objects.equal(this.UrlVendingServiceGetAssetsCallResponse, that.UrlVendingServiceGetAssetsCallResponse) &&
               Objects.equal(this.UrlVendingServiceGetAssetsCallRequest, that.UrlVendingServiceGetAssetsCallRequest);
    }

    @Override
    public int hashCode() {
        // Folds the superclass hash in as one value next to the two own fields, in line with
        // equals, which also consults the superclass.
        return Objects.hashCode(
                /* inherited fields */
                super.hashCode(),
                /* instance fields */
                this.UrlVendingServiceGetAssetsCallResponse,
                this.UrlVendingServiceGetAssetsCallRequest
           );
    }

    @Override
    public String toString() {
        // The printed form lists only the request and response fields declared in this class.
        return MoreObjects.toStringHelper(this)
                /* instance fields */
                .add("UrlVendingServiceGetAssetsCallResponse", this.UrlVendingServiceGetAssetsCallResponse)
                .add("UrlVendingServiceGetAssetsCallRequest", this.UrlVendingServiceGetAssetsCallRequest)
                .toString();
    }

    /**
     * {@code Parser} for {@code PlaybackUrlsDebugInfo}.
     */
    public static class Parser extends JacksonJsonParserBase< PlaybackUrlsDebugInfo > {

        /**
         * Built once per Parser and reused on every call; the string parser is the shared
         * StringParser.INSTANCE rather than one built from the mapper.
         */
        private final GetAssetsRequest.Parser mGetAssetsRequestParser;
        private final GetAssetsResponse.Parser mGetAssetsResponseParser;
        private final SimpleParsers.StringParser mstringTargetParser;

        /**
         * Construct a {@code Parser} with the given {@code ObjectMapper}.
         * @param mapper an {@code ObjectMapper} to use to parse the given json.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            mGetAssetsRequestParser = new GetAssetsRequest.Parser(mapper);
            mGetAssetsResponseParser = new GetAssetsResponse.Parser(mapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        }

        @Nonnull
        private PlaybackUrlsDebugInfo parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // A fresh builder per call, so nothing from an earlier parse carries over; fields not
            // seen in the JSON stay null.
            final Builder builder = new Builder();
            /* field name */
            String fieldName = null;
            /* field value */
            JsonToken fieldValueToken = null;

            /*
             * expecting that the current token is an object begin so validate and then advance the parser.
             */
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            /* begin the first field token or the end object */
            JsonToken currentToken = parser.nextToken();
            // Each pass handles at most one field, and the advance at the bottom of the loop
            // expects the parser to sit on the value's last token: true for nulls, scalars and
            // skipChildren, and required of every sub-parser.
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    /* should have encountered the next field token */
                    fieldName = parser.getCurrentName();

                    /* field value token */
                    currentToken = parser.nextToken();
                    // VALUE_NULL is checked before any sub-parser runs, so an explicit null is
                    // stored as null directly.
                    fieldValueToken = parser.getCurrentToken();

                    /*
                     * a field that fails to parse is reported and skipped, so the rest
                     * of the object can still be parsed.
                     */
                    try {
                        switch(fieldName) {
                            // input, name and output all go through the one string parser; for
                            // example "name":"x" sets builder.name from that parser's result, and
                            // "name":null sets it to null.
                            case "input":
                                builder.input = (fieldValueToken == JsonToken.VALUE_NULL) ?
                                        null : mstringTargetParser.parse(parser);
                                break;
                            case "name":
                                builder.name = (fieldValueToken == JsonToken.VALUE_NULL) ?
                                        null : mstringTargetParser.parse(parser);
                                break;
                            case "UrlVendingServiceGetAssetsCallResponse":
                                builder.UrlVendingServiceGetAssetsCallResponse = (fieldValueToken == JsonToken.VALUE_NULL) ?
                                        null : mGetAssetsResponseParser.parse(parser);
                                break;
                            case "UrlVendingServiceGetAssetsCallRequest":
                                builder.UrlVendingServiceGetAssetsCallRequest = (fieldValueToken == JsonToken.VALUE_NULL) ?
                                        null : mGetAssetsRequestParser.parse(parser);
                                break;
                            case "output":
                                builder.output = (fieldValueToken == JsonToken.VALUE_NULL) ?
                                        null : mstringTargetParser.parse(parser);
                                break;
                            // skipChildren jumps over a whole nested object or array and does
                            // nothing on a scalar, so the next advance reaches the following field
                            // name either way.
                            default:
                                /* unknown field: skip its value */
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException j) {
                        // Only JsonContractException is caught; IOException and JsonParseException
                        // abort the parse. A failed field keeps whatever the builder held before,
                        // normally null.
                        parser.skipChildren();
                        /* report the contract failure of this field and continue parsing. */
                        ServiceTypesProxy.getInstance().exception(j, fieldName
                                + " failed to parse when parsing PlaybackUrlsDebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                /* advance the parser. */
                currentToken = parser.nextToken();
            }
            // A JSON object with no known keys still yields an instance, with both own fields
            // absent.
            return builder.build();
        }

        @Nonnull
        private PlaybackUrlsDebugInfo parseInternal(@Nonnull final JsonNode objectNode)
                throws IOException, JsonContractException {
            /* validate that the current object node is an object node */
            JsonParsingUtils.throwIfNotObject(objectNode, "PlaybackUrlsDebugInfo");
            // The tree is already in memory, so no token position has to be tracked, and unknown
            // fields need no skipping.
            final Builder builder = new Builder();
            /* get the field names */
            final Iterator< String > fieldNames = objectNode.fieldNames();
            /* iterate through the fields */
            while (fieldNames.hasNext()) {
                /* grab the field name */
                final String fieldName = fieldNames.next();

                /*
                 * the child that corresponds to this field.
                 */
                final JsonNode objectNodeChild = objectNode.get(fieldName);
                // On a contract failure the assignment is not made; since an object node holds
                // each key once, that field stays null.
                try {
                    switch(fieldName) {
                        case "input":
                            // isNull() is true only for an explicit JSON null; absent keys are
                            // never iterated, so they never reach this switch.
                            builder.input = (objectNodeChild.isNull()) ?
                                    null : mstringTargetParser.parse(objectNodeChild);
                            break;
                        case "name":
                            builder.name = (objectNodeChild.isNull()) ?
                                    null : mstringTargetParser.parse(objectNodeChild);
                            break;
                        case "UrlVendingServiceGetAssetsCallResponse":
                            builder.UrlVendingServiceGetAssetsCallResponse = (objectNodeChild.isNull()) ?
                                    null : mGetAssetsResponseParser.parse(objectNodeChild);
                            break;
                        case "UrlVendingServiceGetAssetsCallRequest":
                            builder.UrlVendingServiceGetAssetsCallRequest = (objectNodeChild.isNull()) ?
                                    null : mGetAssetsRequestParser.parse(objectNodeChild);
                            break;
                        case "output":
                            builder.output = (objectNodeChild.isNull()) ?
                                    null : mstringTargetParser.parse(objectNodeChild);
                            break;
                        // Unknown keys are ignored; nothing has to be consumed, because the child
                        // node is never read.
                        default:
                            /* unknown field: ignore it */
                            break;
                    }
                } catch (final JsonContractException j) {
                    /* report the contract failure of this field and continue parsing. */
                    ServiceTypesProxy.getInstance().exception(j, fieldName
                            + " failed to parse when parsing PlaybackUrlsDebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public PlaybackUrlsDebugInfo parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // Tracing wraps parseInternal, and endTrace is in finally, so the trace is closed even
            // when parsing throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("PlaybackUrlsDebugInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public PlaybackUrlsDebugInfo parse(@Nonnull final JsonNode objectNode)
                throws IOException, JsonContractException {
            // Same tracing pattern for the tree path, under the ":ParseTree" name, so it is told
            // apart from the streaming parse.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("PlaybackUrlsDebugInfo:ParseTree");
            try {
                return parseInternal(objectNode);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
