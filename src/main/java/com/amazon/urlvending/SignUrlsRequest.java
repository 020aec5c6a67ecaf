/*
 * Holds a request that may carry a list of CdnUrlSet values and reads it from JSON. Parser has two
 * entry points: one walks a streaming JsonParser token by token, the other walks an already-built
 * JsonNode tree. Both fill a Builder and finish with build, which wraps the builder field in
 * Optional so that null becomes absent. Each public parse opens a trace span, delegates to its
 * private parseInternal and closes the span in finally. A field value that breaks the JSON
 * contract is reported through ServiceTypesProxy and left absent, and parsing carries on with the
 * next field.
 */
package com.amazon.urlvending;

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

/**
 * Instances come only from Builder.build because the constructor is private; the public field is
 * final and holds Optional.absent() when no list was set or the JSON value was null.
 */
public class SignUrlsRequest {
    public final Optional<ImmutableList<CdnUrlSet>> unsignedUrlSets;

    private SignUrlsRequest(@Nonnull final Builder builder) {
        this.unsignedUrlSets = Optional.fromNullable(builder.unsignedUrlSets);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SignUrlsRequest)) {
            return false;
        }

        final SignUrlsRequest that = (SignUrlsRequest)obj;
        // Guava Optional equality compares the wrapped lists, so two requests with no list are
        // equal, while a request holding an empty list differs from one holding none.
        return Objects.equal(this.unsignedUrlSets, that.unsignedUrlSets);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.unsignedUrlSets);
    }

    @Override
    @Nonnull
    public String toString() {
        // Prints the Optional wrapper itself, so a request without a list shows as
        // SignUrlsRequest{unsignedUrlSets=Optional.absent()}.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
                .add("unsignedUrlSets", this.unsignedUrlSets);
        return helper.toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public ImmutableList<CdnUrlSet> unsignedUrlSets;

        @Nonnull
        public SignUrlsRequest build() {
            return new SignUrlsRequest(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<SignUrlsRequest> {

        /**
         * Created once in the constructor and reused by every parse call; it wraps a
         * CdnUrlSet.Parser that shares this parser's ObjectMapper.
         */
        private final ListParser<CdnUrlSet> mCdnUrlSetsParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mCdnUrlSetsParser = ListParser.newParser(new CdnUrlSet.Parser(objectMapper));
        }

        @Nonnull
        private SignUrlsRequest parseInternal(@Nonnull final JsonParser parser) throws
                IOException, JsonParseException, JsonContractException {
            final SignUrlsRequest.Builder builder = new SignUrlsRequest.Builder();
            // Precondition: the parser must already sit on this object's START_OBJECT token;
            // nothing is consumed before the check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // After this advance the parser sits on the field's value, so valueToken is
                    // that value's first token and decides the null shortcut below.
                    token = parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "unsignedUrlSets":
                                // An explicit JSON null bypasses the list parser and leaves the
                                // field null, which build turns into absent; a repeated key
                                // overwrites the earlier value.
                                builder.unsignedUrlSets = valueToken == JsonToken.VALUE_NULL ? null : mCdnUrlSetsParser.parse(parser);
                                break;
                            default:
                                // Unknown fields are skipped whole, and on an object or array
                                // value skipChildren moves to the matching end token. Without it,
                                // {"x":{"unsignedUrlSets":[]}} would have its inner name read as
                                // this object's own field.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // A contract failure does not end the parse, and the field keeps whatever
                        // it held before, null unless a repeated key set it. IOException and
                        // JsonParseException are not caught and still propagate.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SignUrlsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Moves past the value just handled, or past the end token that skipChildren
                // stopped on, to the next field name or this object's end.
                token = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private SignUrlsRequest parseInternal(@Nonnull final JsonNode node) throws
                IOException, JsonContractException {
            // Rejects a non-object node up front; no skipping is needed here because the tree
            // already groups each field with its value.
            JsonParsingUtils.throwIfNotObject(node, "SignUrlsRequest");
            final SignUrlsRequest.Builder builder = new SignUrlsRequest.Builder();
            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                final JsonNode valueNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "unsignedUrlSets":
                            builder.unsignedUrlSets = valueNode.isNull() ? null : mCdnUrlSetsParser.parse(valueNode);
                            break;
                        default:
                            // Unknown fields are ignored without any reporting.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SignUrlsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public SignUrlsRequest parse(@Nonnull final JsonParser parser) throws
                IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // The finally block closes the span even when parseInternal throws, so every
            // beginTrace is paired with an endTrace.
            final Object tracer = instance.beginTrace("SignUrlsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                instance.endTrace(tracer);
            }
        }

        @Override
        @Nonnull
        public SignUrlsRequest parse(@Nonnull final JsonNode node) throws
                IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // The ParseTree label keeps tree parses apart from streaming parses in the trace
            // output.
            final Object tracer = instance.beginTrace("SignUrlsRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                instance.endTrace(tracer);
            }
        }
    }
}
