/*
 * Holds a title bookmark as six Optional fields, three of them deprecated, built from a mutable
 * Builder and read from JSON either through a streaming JsonParser or from a JsonNode tree. Both
 * parse methods wrap their parseInternal in a ServiceTypesProxy trace, set one Builder field per
 * recognized key, and build once at the end. A JsonContractException on one key is reported to
 * ServiceTypesProxy, and that field keeps its earlier value while the rest of the object still
 * parses. A key that is missing, null or failed becomes Optional.absent() in the built object, and
 * equals, hashCode and toString cover all six fields.
 */
package com.amazon.atvbookmarking;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represents the user's last watch position.
 */
public class TitleBookmark {
    @Deprecated
    public final Optional<String> asin;
    @Deprecated
    public final Optional<String> parentAsin;
    public final Optional<Date> updateTime;
    public final Optional<Long> timecodeSec;
    public final Optional<String> titleId;
    @Deprecated
    public final Optional<Long> titleLengthSec;

    /**
     * Optional.fromNullable turns each null builder field into absent, so no field here is ever a
     * null reference; the Date object is wrapped as is, not copied, so it is shared with the
     * builder.
     */
    private TitleBookmark(@Nonnull final Builder builder) {
        asin = Optional.fromNullable(builder.asin);
        parentAsin = Optional.fromNullable(builder.parentAsin);
        updateTime = Optional.fromNullable(builder.updateTime);
        timecodeSec = Optional.fromNullable(builder.timecodeSec);
        titleId = Optional.fromNullable(builder.titleId);
        titleLengthSec = Optional.fromNullable(builder.titleLengthSec);
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof TitleBookmark)) {
            return false;
        }

        final TitleBookmark that = (TitleBookmark)o;

        // Optional compares contents, so two bookmarks are equal when each of the six fields,
        // deprecated ones included, is absent in both or present with equal values.
        return Objects.equal(asin, that.asin) &&
                Objects.equal(parentAsin, that.parentAsin) &&
                Objects.equal(updateTime, that.updateTime) &&
                Objects.equal(timecodeSec, that.timecodeSec) &&
                Objects.equal(titleId, that.titleId) &&
                Objects.equal(titleLengthSec, that.titleLengthSec);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal bookmarks always get equal
        // hashes.
        return Objects.hashCode(asin,
                parentAsin,
                updateTime,
                timecodeSec,
                titleId,
                titleLengthSec);
    }

    @Nonnull
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("asin", asin)
                .add("parentAsin", parentAsin)
                .add("updateTime", updateTime)
                .add("timecodeSec", timecodeSec)
                .add("titleId", titleId)
                .add("titleLengthSec", titleLengthSec)
                .toString();
    }
    
    /**
     * The public fields are set directly by the parsers or by callers, and any field left null
     * ends up absent in the built bookmark.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        @Deprecated
        public String asin;
        @Deprecated
        public String parentAsin;
        public Date updateTime;
        public Long timecodeSec;
        public String titleId;
        @Deprecated
        public Long titleLengthSec;

        
        /**
         * Each call reads the builder's current values into a new object, so one builder can
         * produce several bookmarks, and later builder changes reach built ones only through the
         * shared Date.
         */
        @Nonnull
        public TitleBookmark build() {
            return new TitleBookmark(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TitleBookmark> {

        /**
         * Singleton value parsers shared by both parse paths: dates for updateTime, strings for
         * the id fields and longs for the two second counts.
         */
        private final SimpleParsers.DateParser mDateParser = SimpleParsers.DateParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.LongParser mLongParser = SimpleParsers.LongParser.INSTANCE;

        
        public Parser(@Nonnull final ObjectMapper om) {
            super(om);
        }

        
        @Nonnull
        private TitleBookmark parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            // skip the START_OBJECT
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken currentToken = jp.nextToken();

            // Each pass either handles one key and its value or, on any token other than a field
            // name, simply moves on through the nextToken at the bottom.
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value, so the null checks and the value
                    // parsers below start on the value token.
                    currentToken = jp.nextToken();
                    currentToken = jp.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "asin":
                                builder.asin = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "parentAsin":
                                builder.parentAsin = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "updateTime":
                                builder.updateTime = currentToken == JsonToken.VALUE_NULL ? null : mDateParser.parse(jp);
                                break;
                            case "timecodeSec":
                                // For {"timecodeSec":null,"titleId":"t1"} this stores null, so the
                                // result has timecodeSec absent and titleId present as t1; a
                                // repeated key overwrites the earlier value, so the last one wins.
                                builder.timecodeSec = currentToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(jp);
                                break;
                            case "titleId":
                                builder.titleId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "titleLengthSec":
                                builder.titleLengthSec = currentToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(jp);
                                break;
                            default:
                                // Unknown keys are skipped whole: skipChildren jumps over a nested
                                // object or array and does nothing on a scalar, so the next key is
                                // read from the right place.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // If a failed value parse left the parser on the start of an object or
                        // array, this skips to its end so its inner keys are not mistaken for
                        // bookmark fields; the field keeps its earlier value, null unless set by
                        // an earlier duplicate key.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing TitleBookmark so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Steps past the value just handled, or past the end token of a skipped structure,
                // to the next field name or the closing token.
                currentToken = jp.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private TitleBookmark parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            // Non-object nodes are rejected before iteration, with the type name passed for the
            // report.
            JsonParsingUtils.throwIfNotObject(jn, "TitleBookmark");
            Builder builder = new Builder();
            
            final Iterator<String> fieldNameIterator = jn.fieldNames();

            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode value = jn.get(fieldName);

                // Be fault-tolerant and continue processing the rest of the fields if we fail parsing and error on one field.
                try {
                    switch (fieldName) {
                        case "asin":
                            builder.asin = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "parentAsin":
                            builder.parentAsin = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "updateTime":
                            builder.updateTime = value.isNull() ? null : mDateParser.parse(value);
                            break;
                        case "timecodeSec":
                            builder.timecodeSec = value.isNull() ? null : mLongParser.parse(value);
                            break;
                        case "titleId":
                            builder.titleId = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "titleLengthSec":
                            builder.titleLengthSec = value.isNull() ? null : mLongParser.parse(value);
                            break;
                        // A tree node is already complete, so unknown keys need no skipping here,
                        // unlike on the streaming path.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing TitleBookmark so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public TitleBookmark parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes even when parsing throws; the Parse
            // label marks the streaming path.
            final Object token = st.beginTrace("TitleBookmark:Parse");
            try {
                return parseInternal(jp);
            } finally {
                st.endTrace(token);
            }
        }

        @Nonnull
        @Override
        public TitleBookmark parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            // The ParseTree label keeps tree parsing apart from streaming parsing in traces.
            final Object token = st.beginTrace("TitleBookmark:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                st.endTrace(token);
            }
        }

    }

}
