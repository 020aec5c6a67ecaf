package com.amazon.av.clientdownloadservice;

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

public class SyncOutput{
    public final Optional<Integer> minutesToNextSync;
    public final Optional<ImmutableList<OnDeviceDownloadAction>> results;
    public final Optional<responseStatus> responseStatus;

    private SyncOutput(final Builder builder) {
        minutesToNextSync = Optional.fromNullable(builder.minutesToNextSync);
        results = Optional.fromNullable(builder.results);
        responseStatus = Optional.fromNullable(builder.responseStatus);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SyncOutput)) {
            return false;
        }
        final SyncOutput that = (SyncOutput)other;

        return Objects.equal(this.minutesToNextSync, that.minutesToNextSync)
        && Objects.equal(this.results, that.results)
  && Objects.equal(this.responseStatus, that.responseStatus)
        ;                        }

    @Override
    public int hashCode() {
        return Objects.hashCode( this.minutesToNextSync, this.results, this.responseStatus);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("minutesToNextSync", this.minutesToNextSync)
                          .add("results", this.results)
                          .add("responseStatus", this.responseStatus)
                        .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder  {
        public Integer minutesToNextSync;
        public ImmutableList<OnDeviceDownloadAction> results;
        public responseStatus responseStatus;

        public SyncOutput build() {
            return new SyncOutput(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<SyncOutput> {
        private final responseStatus.Parser mresponseStatusParser;
        private final ListParser<OnDeviceDownloadAction> mOnDeviceDownloadActionListTypeParser;
        private final SimpleParsers.IntegerParser mintTypeParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mresponseStatusParser = new responseStatus.Parser(mapper);
            mOnDeviceDownloadActionListTypeParser = ListParser.newParser(new OnDeviceDownloadAction.Parser(mapper));
            mintTypeParser = SimpleParsers.IntegerParser.INSTANCE;
        }

        /**
         * Parse the given input.
         *
         * @throws IOException if any of the underlying IO streams indicate failure
         * @throws JsonContractException if the JSON string violates any requirements of the object
         * @return a new SyncOutput instance that was parsed
         */
        @Override
        @Nonnull
        public SyncOutput parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy telemetry = ServiceTypesProxy.getInstance();
            Object tracer = telemetry.beginTrace("SyncOutput:Parse");
            try {
                return parseInternal(parser);
            } finally {
                telemetry.endTrace(tracer);
            }
        }

        /**
         * Parse the given input.
         *
         * @throws IOException if any of the underlying IO streams indicate failure
         * @throws JsonContractException if the JSON string violates any requirements of the object
         * @return a new SyncOutput instance that was parsed
        */
        @Nonnull
        private SyncOutput parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
           final SyncOutput.Builder builder = new SyncOutput.Builder();

            final JsonToken firstToken = parser.getCurrentToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, firstToken, parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken nextToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "minutesToNextSync":
                                builder.minutesToNextSync = nextToken == JsonToken.VALUE_NULL ? null : mintTypeParser.parse(parser);
                                break;
                            case "results":
                                builder.results = nextToken == JsonToken.VALUE_NULL ? null : mOnDeviceDownloadActionListTypeParser.parse(parser);
                                break;
                            case "responseStatus":
                                builder.responseStatus = nextToken == JsonToken.VALUE_NULL ? null : mresponseStatusParser.parse(parser);
                                break;
                          default:
                              parser.skipChildren();
                      }
                    } catch (final JsonContractException e) {
                        parser.skipChildren();
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        proxy.exception(e, (fieldName + " failed to parse when parsing SyncOutput so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
                token = parser.nextToken();
            }

            return builder.build();
        }


        /**
         * Parse the given JsonNode representing a JSON tree. It is exactly the same as
         * {@link parse(final JsonParser parser)} except that it parses a JSON tree instead of a
         * streamed input.
         *
         * @throws IOException if any of the underlying IO streams indicate failure
         * @throws JsonContractException if the JSON string violates any requirements of the object
         * @return a new SyncOutput instance that was parsed
         */
        @Override
        @Nonnull
        public SyncOutput parse(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            ServiceTypesProxy telemetry = ServiceTypesProxy.getInstance();
            Object tracer = telemetry.beginTrace("SyncOutput:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                telemetry.endTrace(tracer);
            }
        }

        /**
         * Parse the given JsonNode representing a JSON tree. It is exactly the same as
         * {@link parse(final JsonParser parser)} except that it parses a JSON tree instead of a
         * streamed input.
         *
         * @throws IOException if any of the underlying IO streams indicate failure
         * @throws JsonContractException if the JSON string violates any requirements of the object
         * @return a new SyncOutput instance that was parsed
         */
        @Nonnull
        private SyncOutput parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(json, "SyncOutput");
            final SyncOutput.Builder builder = new SyncOutput.Builder();

            final Iterator<String> fieldNames = json.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode node = json.get(fieldName);

                try {
                    switch (fieldName) {
                        case "minutesToNextSync":
                            builder.minutesToNextSync = node.isNull() ? null : mintTypeParser.parse(node);
                            break;
                        case "results":
                            builder.results = node.isNull() ? null : mOnDeviceDownloadActionListTypeParser.parse(node);
                            break;
                        case "responseStatus":
                            builder.responseStatus = node.isNull() ? null : mresponseStatusParser.parse(node);
                            break;
                    }
                } catch (final JsonContractException e) {
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, (fieldName + " failed to parse when parsing SyncOutput so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }

            return builder.build();
        }


    }
}
