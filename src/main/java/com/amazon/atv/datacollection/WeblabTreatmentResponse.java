/*
 * Reads a response holding an optional list of Treatment objects and an optional list of
 * string-to-string maps named log. There is no Generator, so instances come only from Parser or
 * from Builder directly. Parser reads a streaming JsonParser or a JsonNode tree and hands
 * TreatmentList elements to a Treatment.Parser and log entries to a map parser. It skips unknown
 * keys and reports a field that fails to parse through ServiceTypesProxy. A missing, null or
 * failed field becomes an absent Optional rather than an error.
 */
package com.amazon.atv.datacollection;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class WeblabTreatmentResponse {
    /**
     * A present list, even one with no elements, is not equal to an absent one.
     */
    public final Optional<ImmutableList<Treatment>> TreatmentList;
    /**
     * Each entry is one map from string keys to string values.
     */
    public final Optional<ImmutableList<ImmutableMap<String, String>>> log;

    /**
     * A null builder field becomes absent, and the constructor itself never rejects input.
     */
    private WeblabTreatmentResponse(final Builder builder) {
        TreatmentList = Optional.fromNullable(builder.TreatmentList);
        log = Optional.fromNullable(builder.log);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof WeblabTreatmentResponse)) {
            return false;
        }
        final WeblabTreatmentResponse other = (WeblabTreatmentResponse) o;
        // Both Optionals must match, comparing the wrapped lists element by element in order.
        return Objects.equal(TreatmentList, other.TreatmentList) &&
                Objects.equal(log, other.log);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                TreatmentList,
                log);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("TreatmentList", TreatmentList)
                .add("log", log)
                .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Both builder fields are nullable and may be left unset.
         */
        public ImmutableList<Treatment> TreatmentList;
        public ImmutableList<ImmutableMap<String, String>> log;

        public WeblabTreatmentResponse build() {
            return new WeblabTreatmentResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<WeblabTreatmentResponse> {
        /**
         * Both parsers are built once per Parser and reused. The Treatment.Parser shares this
         * parser's ObjectMapper.
         */
        private final ListParser<Treatment> mTreatmentListParser;
        private final ListParser<ImmutableMap<String, String>> mLogContentsParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mTreatmentListParser = ListParser.newParser(new Treatment.Parser(objectMapper));
            // Nests a MapParser with string keys and values inside a ListParser, matching the
            // list-of-maps type of log.
            mLogContentsParser = ListParser.newParser(MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE));
        }

        @Nonnull
        private WeblabTreatmentResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the parser must already sit on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for(JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken fieldValueToken = parser.getCurrentToken();
                    try {
                        switch (currentFieldName) {
                            case "TreatmentList": {
                                // Each element goes through Treatment.Parser, whose own per-field
                                // catch keeps a bad weblabName or treatmentName from failing that
                                // element as a whole.
                                builder.TreatmentList = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mTreatmentListParser.parse(parser);
                                break;
                            }
                            case "log": {
                                // A JSON null leaves log unset, so it reads as absent after build.
                                builder.log = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mLogContentsParser.parse(parser);
                                break;
                            }
                            default:
                                // An unknown key with an object or array value is skipped to its
                                // closing token; a scalar value needs no skipping.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // The field keeps its earlier value, null on a first occurrence, so a
                        // failed list becomes absent rather than partly filled.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing WeblabTreatmentResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private WeblabTreatmentResponse parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The tree path rejects a non-object node before reading any keys.
            JsonParsingUtils.throwIfNotObject(node, "WeblabTreatmentResponse");
            final Builder builder = new Builder();
            for(final Iterator<String> fieldNames = node.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "TreatmentList": {
                            // Hands the whole array node to the list parser, which passes each
                            // element to Treatment.Parser's tree path.
                            builder.TreatmentList = (fieldValue.isNull()) ? null : mTreatmentListParser.parse(fieldValue);
                            break;
                        }
                        case "log": {
                            builder.log = (fieldValue.isNull()) ? null : mLogContentsParser.parse(fieldValue);
                            break;
                        }
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Parsing continues with the next key, so one bad field does not stop the
                    // other from being read.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing WeblabTreatmentResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public WeblabTreatmentResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // endTrace in the finally block runs even if parsing throws, closing every trace that
            // was opened.
            final Object token = typesProxy.beginTrace("WeblabTreatmentResponse:Parse");
            try
            {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(token);
            }
        }

        @Nonnull
        @Override
        public WeblabTreatmentResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            final Object token = typesProxy.beginTrace("WeblabTreatmentResponse:ParseTree");
            try
            {
                return parseInternal(node);
            } finally {
                typesProxy.endTrace(token);
            }
        }
    }
}
