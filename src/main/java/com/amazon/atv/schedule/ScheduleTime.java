/*
 * Models a time window, an optional time zone plus optional start and end dates, and parses it
 * from JSON through a nested Parser. Parsing writes each recognised field into a mutable Builder,
 * and build() wraps the three values in Optionals for the immutable result. The streaming path and
 * the tree path share the field rules: a JSON null leaves a field unset, unknown fields are
 * ignored, and a field that fails to parse is logged through ServiceTypesProxy while the other
 * fields are still read. Nothing here checks that startTime comes before endTime.
 */
package com.amazon.atv.schedule;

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

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class ScheduleTime {

    /**
     * Absent when the timezone field is missing, null, or failed to parse; when set it is one of
     * the TimeZone constants.
     */
    public final Optional<TimeZone> timezone;

    /**
     * The dates are independent: either can be present without the other.
     */
    public final Optional<Date> endTime;

    public final Optional<Date> startTime;

    /**
     * Private, so build() is the only way to create an instance; each null builder field becomes
     * an absent Optional.
     */
    private ScheduleTime(final Builder builder) {
        timezone = Optional.fromNullable(builder.timezone);
        endTime = Optional.fromNullable(builder.endTime);
        startTime = Optional.fromNullable(builder.startTime);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ScheduleTime)) {
            return false;
        }

        ScheduleTime other = (ScheduleTime)obj;
        // All three fields must match for equality, and hashCode combines the same three so equal
        // instances hash alike.
        return  Objects.equal(timezone, other.timezone) &&
                Objects.equal(endTime, other.endTime) &&
                Objects.equal(startTime, other.startTime);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(timezone, endTime, startTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("timezone", timezone)
            .add("endTime", endTime)
            .add("startTime", startTime)
            .toString();
    }

    /**
     * Mutable holder filled by Parser; each build() snapshots the current field values into a new
     * immutable instance.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public TimeZone timezone;

        public Date endTime;

        public Date startTime;


        public ScheduleTime build() {
            return new ScheduleTime(this);
        }

    }

    public static class Parser extends JacksonJsonParserBase<ScheduleTime> {

        /**
         * Converts a JSON value into a TimeZone constant for the timezone field.
         */
        private final EnumParser<TimeZone> mTimeZoneParser = EnumParser.newParser(TimeZone.class);

        /**
         * One date parser serves both startTime and endTime, so both are read in the same format.
         */
        private final SimpleParsers.DateParser mTimestampParser = SimpleParsers.DateParser.INSTANCE;

        public Parser(final @Nonnull ObjectMapper om) {
            super(om);
        }

        @Nonnull
        private ScheduleTime parseInternal(final @Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // The parser must already be on START_OBJECT; this method does not advance onto it
            // itself.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token = parser.nextToken();

            while (JsonValidator.isInsideObject(token)) {

                if (token == JsonToken.FIELD_NAME) {

                    String fieldName = parser.getCurrentName();

                    // Moves from the field name onto its value token, which the null check and the
                    // value parsers both read.
                    parser.nextToken();

                    JsonToken valueToken = parser.getCurrentToken();

                    try {

                        switch (fieldName) {

                            case "timezone":
                                // A JSON null skips the enum parser and leaves timezone null, so
                                // the result has an absent timezone.
                                builder.timezone = (valueToken == JsonToken.VALUE_NULL) ? null : mTimeZoneParser.parse(parser);
                                break;

                            case "endTime":
                                // endTime and startTime go through the same null check and date
                                // parser; a repeated field overwrites, so the last value wins.
                                builder.endTime = (valueToken == JsonToken.VALUE_NULL) ? null : mTimestampParser.parse(parser);
                                break;

                            case "startTime":
                                builder.startTime = (valueToken == JsonToken.VALUE_NULL) ? null : mTimestampParser.parse(parser);
                                break;

                            default:
                                // Unknown fields are passed over; skipChildren jumps past a nested
                                // object or array and does nothing for a scalar, so
                                // {"extra":[1,2],"timezone":"UTC"} still sets timezone.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        // If the failed value is a container its contents are skipped, keeping the
                        // stream aligned on the next field; the field that failed keeps its
                        // earlier value, while other fields are unaffected.
                        parser.skipChildren();

                        // Log exception and continue
                        ServiceTypesProxy.getInstance()
                            .exception(
                                ex,
                                fieldName
                                    + " failed to parse when parsing ScheduleTime so we may drop this from the response" +
                                    " (if field was required). Will try to continue parsing."
                        );
                    }
                }

                token = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private ScheduleTime parseInternal(final @Nonnull JsonNode node) throws IOException, JsonContractException {

            // Checks that the node is a JSON object before any field is read, labelling the check
            // with this type's name.
            JsonParsingUtils.throwIfNotObject(node, "ScheduleTime");

            final Builder builder = new Builder();

            // The tree is already in memory, so unknown names fall to the default branch with
            // nothing to skip.
            Iterator<String> iterator = node.fieldNames();

            while (iterator.hasNext()) {

                String fieldName = iterator.next();

                JsonNode valueNode = node.get(fieldName);

                try {

                    switch (fieldName) {

                        case "timezone":
                            // isNull is true only for an explicit JSON null; a missing timezone
                            // never reaches this switch, and both cases leave it absent.
                            builder.timezone = (valueNode.isNull()) ? null : mTimeZoneParser.parse(valueNode);
                            break;

                        case "endTime":
                            // Each date is parsed inside the try, so a bad endTime is logged and
                            // dropped while startTime can still be set.
                            builder.endTime = (valueNode.isNull()) ? null : mTimestampParser.parse(valueNode);
                            break;

                        case "startTime":
                            builder.startTime = (valueNode.isNull()) ? null : mTimestampParser.parse(valueNode);
                            break;

                        default:
                            break;
                    }
                } catch (JsonContractException ex) {

                    // Log exception and continue
                    ServiceTypesProxy.getInstance()
                        .exception(
                            ex,
                            fieldName
                                + " failed to parse when parsing ScheduleTime so we may drop this from the response" +
                                " (if field was required). Will try to continue parsing."
                        );
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public ScheduleTime parse(final @Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            // The handle from beginTrace is passed to endTrace in finally, so the trace is closed
            // even when parsing throws.
            Object trace = ServiceTypesProxy.getInstance().beginTrace("ScheduleTime:Parse");

            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.getInstance().endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public ScheduleTime parse(final @Nonnull JsonNode node) throws IOException, JsonContractException {

            // Tree-node entry point, traced under a separate ParseTree label so it can be told
            // apart from the streaming path.
            Object trace = ServiceTypesProxy.getInstance().beginTrace("ScheduleTime:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.getInstance().endTrace(trace);
            }
        }
    }

}
