/*
 * Turns a title's schedule JSON into an immutable TitleSchedule holding an optional list of
 * TitleScheduleEntry values and an optional title id. The nested Parser reads either a streaming
 * JsonParser or an already-built JsonNode tree, fills a mutable Builder field by field, then calls
 * build, which wraps each nullable Builder field in Optional. Each schedule element is handed to
 * TitleScheduleEntry.Parser through a ListParser. A JsonContractException on one field is reported
 * to ServiceTypesProxy and that field is left unset, so the object is still returned with that
 * field absent.
 */
package com.amazon.atv.schedule;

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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * The schedule for a title.
 * All fields are optional unless otherwise specified.
 */
public class TitleSchedule {
    /**
     * List of times and channels the title will be aired.
     */
    public final Optional<ImmutableList<TitleScheduleEntry>> schedule;

    /**
     * The title id.
     */
    public final Optional<String> titleId;


    /**
     * Create an instance of this class using the accompanying builder.
     */
    private TitleSchedule(final Builder builder) {
        // A field the Builder never set, or set from a JSON null, becomes Optional.absent() here.
        this.schedule = Optional.fromNullable(builder.schedule);
        this.titleId = Optional.fromNullable(builder.titleId);
    }

    /**
     * Equal only when both Optionals match, so an absent schedule differs from a present empty
     * list.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof TitleSchedule) {
            final TitleSchedule casted = (TitleSchedule) obj;
            return Objects.equal(schedule, casted.schedule)
                && Objects.equal(titleId, casted.titleId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(schedule, titleId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("schedule", schedule)
            .add("titleId", titleId)
            .toString();
    }

    /**
     * Mutable holder that parseInternal fills, where null means absent; build only reads the
     * fields, so it can be called more than once.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ImmutableList<TitleScheduleEntry> schedule;
        public String titleId;

        public TitleSchedule build() {
            return new TitleSchedule(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TitleSchedule> {
        private final ListParser<TitleScheduleEntry> mTitleScheduleEntryListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // Every list element is parsed by a TitleScheduleEntry.Parser built on the same
            // ObjectMapper.
            this.mTitleScheduleEntryListParser = ListParser.newParser(new TitleScheduleEntry.Parser(objectMapper));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Expects the parser to sit on the object's START_OBJECT token and reads tokens until
         * JsonValidator.isInsideObject rejects one. For {"titleId":"t1","extra":[1,2]} the loop
         * sets titleId to "t1", skips the extra array whole and returns a schedule with only
         * titleId present.
         */
        private @Nonnull TitleSchedule parseInternal(final @Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Fails through the validator when the current token is not START_OBJECT, before any
            // field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            JsonToken currentToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Moves onto the field's value so the sub-parser starts on the value's first
                    // token.
                    jsonParser.nextToken();
                    final JsonToken fieldValue = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "schedule":
                                // A JSON null is stored as null rather than handed to the list
                                // parser, giving an absent schedule.
                                builder.schedule = (fieldValue == JsonToken.VALUE_NULL) ? null : mTitleScheduleEntryListParser.parse(jsonParser);
                                break;
                            case "titleId":
                                builder.titleId = (fieldValue == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown field: skipChildren jumps past a nested object or array
                                // and does nothing on a scalar, so the next nextToken lands on the
                                // following field name.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Steps past the failed value's nested content when the parser still sits
                        // on its start token, so reading resumes at the next field; the Builder
                        // field keeps whatever it held before.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e,
                            fieldName +
                            " failed to parse when parsing TitleSchedule so we may drop this from the" +
                            " response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances on every pass, including after a value was consumed, so the loop
                // reaches the next field or the token that ends it.
                currentToken = jsonParser.nextToken();
            }

            return builder.build();
        }

        /**
         * Tree variant: with no token position to manage, unknown fields need no skipping and a
         * failed field is only reported. A node that is not an object makes JsonParsingUtils throw
         * before the Builder is made.
         */
        private @Nonnull TitleSchedule parseInternal(final @Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "TitleSchedule");
            final Builder builder = new Builder();

            for (Iterator<String> it = jsonNode.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final JsonNode node = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "schedule":
                            // node.isNull() matches an explicit JSON null; a field missing from
                            // the JSON never reaches this switch and stays null.
                            builder.schedule = (node.isNull()) ? null : mTitleScheduleEntryListParser.parse(node);
                            break;
                        case "titleId":
                            builder.titleId = (node.isNull()) ? null : mStringParser.parse(node);
                            break;
                        default:
                            // ignore
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e,
                        fieldName +
                        " failed to parse when parsing TitleSchedule so we may drop this from the" +
                        " response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        public @Nonnull TitleSchedule parse(final @Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Begins a trace for the streaming path; the finally block ends it even when parsing
            // throws, such as on a malformed token stream.
            final Object trace = serviceTypesProxy.beginTrace("TitleSchedule:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        public @Nonnull TitleSchedule parse(final @Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // A separate trace name keeps tree parsing apart from streaming parsing.
            final Object trace = serviceTypesProxy.beginTrace("TitleSchedule:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }
}
