/*
 * Holds a String channelId and two Long values, endTime and startTime, on top of the state
 * inherited from InternationalCustomerRequest, and builds instances from JSON. The Parser reads
 * either a streaming JsonParser or a JsonNode tree into a mutable Builder. A field whose value
 * fails to parse is logged and skipped. After reading, the parser checks that all three fields
 * were set before calling build. The constructor repeats those null checks, so an instance with a
 * missing field cannot be created. Equality and hashing combine the inherited state with the three
 * fields.
 */
package com.amazon.atv.parentalcontrols;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Request for getting parental control restrictions for a channel.
 *
 */
public class GetLinearRestrictionsRequest extends InternationalCustomerRequest {
    /**
     * Never null once constructed; the parser fills this and startTime through the same LongParser
     * instance.
     */
    public final Long endTime;
    public final String channelId;
    public final Long startTime;

    /**
     * super(builder) runs first so the inherited fields are set. Each checkNotNull then throws
     * NullPointerException naming the field, in the order endTime, channelId, startTime; a builder
     * with channelId set but endTime null fails on endTime before channelId is checked.
     */
    private GetLinearRestrictionsRequest(final Builder builder) {
        super(builder);
        this.endTime = Preconditions.checkNotNull(builder.endTime, "Unexpected null field: endTime");
        this.channelId = Preconditions.checkNotNull(builder.channelId, "Unexpected null field: channelId");
        this.startTime = Preconditions.checkNotNull(builder.startTime, "Unexpected null field: startTime");
    }

    /**
     * Returns true at once for the same reference. Otherwise the other object must be a
     * GetLinearRestrictionsRequest whose inherited state, compared through super.equals, and all
     * three fields match.
     */
    @Override
    public boolean equals(final Object other) {
        if (other != this ) {
            if (!(other instanceof GetLinearRestrictionsRequest)) {
                return false;
            }
            final GetLinearRestrictionsRequest asObj = (GetLinearRestrictionsRequest) other;
            if (!super.equals(other) ||
                    !Objects.equal(endTime, asObj.endTime) ||
                    !Objects.equal(channelId, asObj.channelId) ||
                    !Objects.equal(startTime, asObj.startTime)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the inherited hash with the three fields, so requests that equals treats as equal
        // hash the same.
        return Objects.hashCode(super.hashCode(), endTime, channelId, startTime);
    }

    @Override
    public String toString() {
        // Lists only the three fields declared here; inherited values do not appear in the output.
        return MoreObjects.toStringHelper(this)
                .add("endTime", this.endTime)
                .add("channelId", this.channelId)
                .add("startTime", this.startTime)
                .toString();
    }

    /**
     * Builder for the class.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends InternationalCustomerRequest.Builder {
        /**
         * Public and mutable so the parser can assign each field directly. Any of the three may
         * stay null until build, which rejects a null in any of them.
         */
        public Long endTime;
        public String channelId;
        public Long startTime;

        /**
         * Hook to build an instance.
         */
        public GetLinearRestrictionsRequest build() {
            return new GetLinearRestrictionsRequest(this);
        }
    }

    /**
     * Parser for this type, supports both stream and tree parsing.
     */
    public static class Parser extends JacksonJsonParserBase<GetLinearRestrictionsRequest> {
        /**
         * Shared singleton parsers: the Long one reads both endTime and startTime, and the String
         * one reads channelId.
         */
        private final SimpleParsers.LongParser mepochMilliParser = SimpleParsers.LongParser.INSTANCE;
        private final SimpleParsers.StringParser midentifierParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Create parser with given {@link ObjectMapper}.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private GetLinearRestrictionsRequest parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The stream must already sit on this object's START_OBJECT token; the caller advances
            // to it before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Runs while JsonValidator.isInsideObject accepts the token and acts only on
            // FIELD_NAME tokens. Each branch below must leave the parser on the last token of its
            // value, so that nextToken lands on the next field name or the end of the object.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();

                // Moves from the field name onto its value, so the value parsers start on the
                // value's first token.
                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "endTime":
                            // An explicit JSON null stores null without calling the parser. The
                            // required check after the loop then reports it, so
                            // {"endTime":null,"channelId":"c1","startTime":1000} fails on endTime.
                            builder.endTime = fieldValueToken == JsonToken.VALUE_NULL ? null : mepochMilliParser.parse(parser);
                            break;
                        case "channelId":
                            builder.channelId = fieldValueToken == JsonToken.VALUE_NULL ? null : midentifierParser.parse(parser);
                            break;
                        case "startTime":
                            builder.startTime = fieldValueToken == JsonToken.VALUE_NULL ? null : mepochMilliParser.parse(parser);
                            break;
                        default:
                            /*
                             * Skip children in case this field value is a StartObject, StartArray or FieldName.
                             * If this is the case, calling skipChildren() places the parser on the corresponding
                             * EndObject, EndArray or Value token; otherwise, skipChildren() does nothing.
                             */
                            parser.skipChildren();
                    }
                } catch (JsonContractException ex) {
                    // skipChildren moves ahead only when the parser still rests on a START_OBJECT
                    // or START_ARRAY. On a scalar it does nothing, and the loop resumes at the
                    // next token.
                    parser.skipChildren();
                    /*
                     * An exception occurred while parsing this field.  Swallow the parse exception and continue parsing.
                     */
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " +
                            "GetLinearRestrictionsRequest so we may drop this from the response (if " +
                            "field was required). Will try to continue parsing.");
                }
            }

            // A field that was absent, set to null or failed to parse is still null here. These
            // checks run before build, so the problem is reported through JsonParsingUtils with
            // this parser and the field name rather than by the constructor's Preconditions check.
            JsonParsingUtils.checkNotNull(builder.endTime, this, "endTime");
            JsonParsingUtils.checkNotNull(builder.channelId, this, "channelId");
            JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");

            return builder.build();
        }

        @Nonnull
        private GetLinearRestrictionsRequest parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Rejects a tree that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "GetLinearRestrictionsRequest");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = tree.get(fieldName);
                try {
                switch (fieldName) {
                    case "endTime":
                        builder.endTime = fieldValue.isNull() ? null : mepochMilliParser.parse(fieldValue);
                        break;
                    case "channelId":
                        builder.channelId = fieldValue.isNull() ? null : midentifierParser.parse(fieldValue);
                        break;
                    case "startTime":
                        builder.startTime = fieldValue.isNull() ? null : mepochMilliParser.parse(fieldValue);
                        break;
                    // Unknown field names are ignored; the whole tree is already in memory, so
                    // there is no stream position to move past.
                    default:
                }
                } catch (JsonContractException ex) {
                        /*
                         * An exception occurred while parsing this field.  Swallow the parse exception and continue parsing.
                         */
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " +
                            "GetLinearRestrictionsRequest so we may drop this from the response (if " +
                            "field was required). Will try to continue parsing.");
                }
            }

            // Applies the same required-field checks as the stream path before building.
            JsonParsingUtils.checkNotNull(builder.endTime, this, "endTime");
            JsonParsingUtils.checkNotNull(builder.channelId, this, "channelId");
            JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");

            return builder.build();
        }

        @Nonnull
        @Override
        public GetLinearRestrictionsRequest parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes whether parseInternal returns or throws.
            final Object handle = proxy.beginTrace("GetLinearRestrictionsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Nonnull
        @Override
        public GetLinearRestrictionsRequest parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Uses a trace label distinct from the stream path, so the two parse routes can be
            // told apart.
            final Object handle = proxy.beginTrace("GetLinearRestrictionsRequest:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(handle);
            }
        }

    }

}
