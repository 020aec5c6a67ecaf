/*
 * Holds an optional list of policy strings and builds it from JSON, either token by token from a
 * Jackson JsonParser or from a JsonNode tree. Each public parse opens a ServiceTypesProxy trace,
 * hands off to the matching parseInternal and closes the trace in finally. Both paths fill a fresh
 * Builder whose build() wraps the list in an Optional. A missing field, a JSON null or a value
 * that failed to parse therefore all give Optional.absent(). Unknown fields are ignored.
 */
package com.amazon.atvplaybackoptimizationservice;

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
 * Immutable.
 */
public class ListPoliciesResponse {
    public final Optional<ImmutableList<String>> policies;

    private ListPoliciesResponse(@Nonnull final Builder builder) {
        // fromNullable turns the builder's null into Optional.absent(), so callers test
        // isPresent() rather than checking for null.
        this.policies = Optional.<ImmutableList<String>>fromNullable(builder.policies);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
           return true;
        }

        if (!(o instanceof ListPoliciesResponse)) {
            return false;
        }

        ListPoliciesResponse other = (ListPoliciesResponse)o;
        // Objects.equal compares the Optionals by content, so two absent values are equal, and two
        // present lists must hold the same strings in the same order.
        return Objects.equal(policies, other.policies);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(policies);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("policies", policies)
            .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public ImmutableList<String> policies;

        public ListPoliciesResponse build() {
            return new ListPoliciesResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<ListPoliciesResponse> {
        /**
         * Built once per Parser and shared by the token and tree paths for every "policies" value.
         */
        private final ListParser<String> mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private ListPoliciesResponse parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final ListPoliciesResponse.Builder builder = new ListPoliciesResponse.Builder();

            // Ensure we're calling parse() with a case class
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Starts on the object's START_OBJECT and reads one token per pass until
            // JsonValidator.isInsideObject rejects it; only FIELD_NAME tokens are acted on.
            for (JsonToken token = jp.nextToken();
                    JsonValidator.isInsideObject(token);
                    token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String name = jp.getCurrentName();
                    // Steps onto the value, so curToken is, for example, START_ARRAY for
                    // "policies":["a","b"] or VALUE_NULL for "policies":null.
                    jp.nextToken();
                    final JsonToken curToken = jp.getCurrentToken();

                    try {
                        switch (name) {
                            case "policies": {
                                // A JSON null is stored as null without calling the list parser;
                                // if "policies" appears twice in the stream, the later value
                                // replaces the earlier one.
                                builder.policies = (curToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mStringListParser.parse(jp)
                                ;
                                break;
                            }
                            default: {
                                // For "extra":{"x":1}, skipChildren moves past the matching
                                // END_OBJECT, so the next loop token is the following field name;
                                // for a scalar value it does nothing.
                                jp.skipChildren();
                            }
                        }
                    } catch (final JsonContractException e) {
                        // If the parser is still on the failed value's opening token, this skips
                        // the rest of it, leaving the field null in the builder before the loop
                        // continues.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing ListPoliciesResponse"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private ListPoliciesResponse parseInternal(@Nonnull final JsonNode tree) throws IOException,
                JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "ListPoliciesResponse");

            final ListPoliciesResponse.Builder builder = new ListPoliciesResponse.Builder();

            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String name = fieldNames.next();
                final JsonNode node = tree.get(name);
                try {
                    switch (name) {
                        case "policies": {
                            builder.policies = (node.isNull())
                                ? null
                                : mStringListParser.parse(node)
                                ;
                            break;
                        }
                        // Nothing needs skipping here, since the whole tree is already read.
                        default: {}
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing ListPoliciesResponse"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public ListPoliciesResponse parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
            JsonContractException {

            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            // The trace opened here is always ended in finally, whether parseInternal returns or
            // throws.
            final Object traceToken = st.beginTrace("ListPoliciesResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                st.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public ListPoliciesResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {

            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            // Uses a separate ParseTree label from the token path's Parse label.
            final Object traceToken = st.beginTrace("ListPoliciesResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                st.endTrace(traceToken);
            }
        }
    }
}
