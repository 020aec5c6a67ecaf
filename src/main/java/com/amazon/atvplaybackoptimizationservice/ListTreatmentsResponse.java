/*
 * Carries an optional list of treatment strings and parses it from JSON by two routes that give
 * the same result: streaming a Jackson JsonParser, or walking a JsonNode tree. The public parse
 * methods wrap the matching parseInternal in a ServiceTypesProxy trace that is begun first and
 * ended in finally. Each parseInternal uses a new Builder, reads only the "treatments" field and
 * passes over the others. Any JsonContractException on that field is reported and leaves it unset,
 * so build() yields Optional.absent() for it.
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
public class ListTreatmentsResponse {
    /**
     * Present only when "treatments" held a non-null value that the list parser accepted.
     */
    public final Optional<ImmutableList<String>> treatments;

    private ListTreatmentsResponse(@Nonnull final Builder builder) {
        this.treatments = Optional.<ImmutableList<String>>fromNullable(builder.treatments);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
           return true;
        }

        if (!(o instanceof ListTreatmentsResponse)) {
            return false;
        }

        ListTreatmentsResponse other = (ListTreatmentsResponse)o;
        // Null-safe comparison of the two Optionals; hashCode below uses the same single field, so
        // equal objects share a hash.
        return Objects.equal(treatments, other.treatments);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(treatments);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("treatments", treatments)
            .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Left null when the field is absent, null or fails to parse; the constructor wraps it
         * with fromNullable.
         */
        public ImmutableList<String> treatments;

        public ListTreatmentsResponse build() {
            return new ListTreatmentsResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<ListTreatmentsResponse> {
        /**
         * A single parser for lists of plain strings, kept for the life of this Parser and used by
         * both parseInternal methods.
         */
        private final ListParser<String> mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private ListTreatmentsResponse parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final ListTreatmentsResponse.Builder builder = new ListTreatmentsResponse.Builder();

            // Ensure we're calling parse() with a case class
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // The loop runs while JsonValidator.isInsideObject accepts the token; tokens other
            // than FIELD_NAME are passed by without action.
            for (JsonToken token = jp.nextToken();
                    JsonValidator.isInsideObject(token);
                    token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String name = jp.getCurrentName();
                    jp.nextToken();
                    final JsonToken curToken = jp.getCurrentToken();

                    try {
                        switch (name) {
                            case "treatments": {
                                // For {"treatments":["t1"]}, curToken is START_ARRAY and the list
                                // parser reads from there; for {"treatments":null}, the field
                                // becomes null and, after build(), Optional.absent().
                                builder.treatments = (curToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mStringListParser.parse(jp)
                                ;
                                break;
                            }
                            default: {
                                // Skips a whole unknown object or array value, so its inner field
                                // names are not mistaken for this object's fields.
                                jp.skipChildren();
                            }
                        }
                    } catch (final JsonContractException e) {
                        // Reported through ServiceTypesProxy with the field name; parsing then
                        // resumes at the next token instead of being aborted.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing ListTreatmentsResponse"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private ListTreatmentsResponse parseInternal(@Nonnull final JsonNode tree) throws IOException,
                JsonContractException {
            // Non-object input fails here, before a builder is made.
            JsonParsingUtils.throwIfNotObject(tree, "ListTreatmentsResponse");

            final ListTreatmentsResponse.Builder builder = new ListTreatmentsResponse.Builder();

            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String name = fieldNames.next();
                // The value is looked up by name for each field in turn; only "treatments" is
                // read, and all others fall to the empty default.
                final JsonNode node = tree.get(name);
                try {
                    switch (name) {
                        case "treatments": {
                            builder.treatments = (node.isNull())
                                ? null
                                : mStringListParser.parse(node)
                                ;
                            break;
                        }
                        default: {}
                    }
                } catch (final JsonContractException e) {
                    // A failed "treatments" value is reported and the field stays null; a tree has
                    // no stream position to restore.
                    ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing ListTreatmentsResponse"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public ListTreatmentsResponse parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
            JsonContractException {

            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            // The trace label "Parse" marks the streaming path; the JsonNode overload below uses
            // "ParseTree".
            final Object traceToken = st.beginTrace("ListTreatmentsResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                st.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public ListTreatmentsResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {

            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object traceToken = st.beginTrace("ListTreatmentsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                st.endTrace(traceToken);
            }
        }
    }
}
