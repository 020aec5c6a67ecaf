package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

public class SummarizeOutput{
    public final Optional<ImmutableList<DownloadSummaryItem>> results;

    private SummarizeOutput(final Builder builder) {
        results = Optional.fromNullable(builder.results);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SummarizeOutput)) {
            return false;
        }
        final SummarizeOutput that = (SummarizeOutput)other;

        return Objects.equal(this.results, that.results)
                ;    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.results)
                ;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("results", this.results)
                        .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder  {
        public ImmutableList<DownloadSummaryItem> results;

        public SummarizeOutput build() {
            return new SummarizeOutput(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<SummarizeOutput> {
        private final ListParser<DownloadSummaryItem> mDownloadSummaryListTypeParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mDownloadSummaryListTypeParser = ListParser.newParser(new DownloadSummaryItem.Parser(mapper));
        }

        /**
         * Parse the given input.
         *
         * @throws IOException if any of the underlying IO streams indicate failure
         * @throws JsonContractException if the JSON string violates any requirements of the object
         * @return a new SummarizeOutput instance that was parsed
         */
        @Override
        @Nonnull
        public SummarizeOutput parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy telemetry = ServiceTypesProxy.getInstance();
            Object tracer = telemetry.beginTrace("SummarizeOutput:Parse");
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
         * @return a new SummarizeOutput instance that was parsed
        */
        @Nonnull
        private SummarizeOutput parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
           final SummarizeOutput.Builder builder = new SummarizeOutput.Builder();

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
                            case "results":
                                builder.results = nextToken == JsonToken.VALUE_NULL ? null : mDownloadSummaryListTypeParser.parse(parser);
                                break;
                          default:
                              parser.skipChildren();
                      }
                    } catch (final JsonContractException e) {
                        parser.skipChildren();
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        proxy.exception(e, (fieldName + " failed to parse when parsing SummarizeOutput so we may drop this from the response (if field was required). Will try to continue parsing."));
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
         * @return a new SummarizeOutput instance that was parsed
         */
        @Override
        @Nonnull
        public SummarizeOutput parse(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            ServiceTypesProxy telemetry = ServiceTypesProxy.getInstance();
            Object tracer = telemetry.beginTrace("SummarizeOutput:ParseTree");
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
         * @return a new SummarizeOutput instance that was parsed
         */
        @Nonnull
        private SummarizeOutput parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(json, "SummarizeOutput");
            final SummarizeOutput.Builder builder = new SummarizeOutput.Builder();

            final Iterator<String> fieldNames = json.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode node = json.get(fieldName);

                try {
                    switch (fieldName) {
                        case "results":
                            builder.results = node.isNull() ? null : mDownloadSummaryListTypeParser.parse(node);
                            break;
                    }
                } catch (final JsonContractException e) {
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, (fieldName + " failed to parse when parsing SummarizeOutput so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }

            return builder.build();
        }


    }
}
