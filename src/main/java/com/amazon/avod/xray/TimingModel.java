/*
 * Pairs a required TimeType with an optional reference Date, with a mutable Builder and a Parser
 * that fills it from JSON. The Parser offers a streaming entry and a tree entry. Each is wrapped
 * in a ServiceTypesProxy trace and delegates to a matching private parseInternal. Both read fields
 * by name, ignore unknown ones, report a field that fails to parse and keep going, and require
 * only type before build().
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

@SuppressWarnings("unused")
public class TimingModel {
    /**
     * Absent when referenceTime is missing, explicitly null, or rejected by the date parser with
     * JsonContractException.
     */
    public final Optional<Date> referenceTime;
    public final TimeType type;

    private TimingModel(@Nonnull final Builder builder) {
        this.referenceTime = Optional.fromNullable(builder.referenceTime);
        // type is mandatory; a Builder without it makes build() throw NullPointerException with
        // this message.
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TimingModel)) {
            return false;
         }
        TimingModel that = (TimingModel)obj;
        // Compares the Optional wrapper, so an absent referenceTime differs from any present date.
        return Objects.equal(this.referenceTime, that.referenceTime)
                && Objects.equal(this.type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.referenceTime,
                                this.type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("referenceTime", this.referenceTime)
                .add("type", this.type)
                .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Public mutable fields checked only by the constructor; referenceTime may be left null.
         */
        public Date referenceTime;
        public TimeType type;

        public TimingModel build() {
            return new TimingModel(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TimingModel> {
        /**
         * Converts referenceTime's JSON value to a Date; the accepted format is defined by
         * SimpleParsers.DateParser.
         */
        private final SimpleParsers.DateParser mTimestampParser = SimpleParsers.DateParser.INSTANCE;
        private final EnumParser<TimeType> mTimeTypeParser = EnumParser.newParser(TimeType.class);

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private TimingModel parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder values = new Builder();
            // The caller must have positioned the stream on this object's START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            // A malformed referenceTime is not fatal and only leaves the field
                            // absent, while a malformed or null type makes the whole parse fail at
                            // the check after the loop.
                            case "referenceTime": values.referenceTime = valueToken == JsonToken.VALUE_NULL ? null : mTimestampParser.parse(parser);
                                break;
                            case "type": values.type = valueToken == JsonToken.VALUE_NULL ? null : mTimeTypeParser.parse(parser);
                                break;
                            default:
                                 // Skips an unknown field's nested content in full so the next
                                 // token read is the following field name.
                                 parser.skipChildren();
                                 break;
                        }

                    } catch (JsonContractException e) {
                        // Skips any rest of the failed value so the stream stays on field
                        // boundaries, then reports and continues.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing TimingModel so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Only type is required; referenceTime may stay null and becomes absent in the
            // constructor.
            JsonParsingUtils.checkNotNull(values.type, this, "type");
            return values.build();
        }

        @Nonnull
        private TimingModel parseInternal(@Nonnull JsonNode rootNode) throws IOException, JsonContractException {
            // Tree path: the root must be a JSON object, and unknown field names fall to the empty
            // default case.
            JsonParsingUtils.throwIfNotObject(rootNode, "TimingModel");

            Builder values = new Builder();
            for (Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                String fieldName = fieldNames.next();
                JsonNode valueToken = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        // Same null handling as the streaming path; a failure here is only
                        // reported, because the subtree needs no skipping.
                        case "referenceTime": values.referenceTime = valueToken.isNull() ? null : mTimestampParser.parse(valueToken);
                            break;
                        case "type": values.type = valueToken.isNull() ? null : mTimeTypeParser.parse(valueToken);
                            break;
                        default:
                            break;
                    }

                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing TimingModel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(values.type, this, "type");
            return values.build();
        }

        @Override
        @Nonnull
        public TimingModel parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally, so it ends even when parsing throws; "Parse" and
            // "ParseTree" tag the two paths.
            final Object tracer = serviceTypesProxy.beginTrace("TimingModel:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(tracer);
            }
        }

        @Override
        @Nonnull
        public TimingModel parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object tracer = serviceTypesProxy.beginTrace("TimingModel:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(tracer);
            }
        }
    }
}
