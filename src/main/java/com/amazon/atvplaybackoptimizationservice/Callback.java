/*
 * Holds a long delay and an optional URL string parsed from a JSON object, read either as a
 * Jackson token stream or as a JsonNode tree. Both parser paths write into a mutable Builder. Each
 * reports any field that fails to parse through ServiceTypesProxy and carries on, then calls
 * build() with whatever was read. delayMillis is 0 when missing or invalid, and url is
 * Optional.absent() when missing or null.
 */
package com.amazon.atvplaybackoptimizationservice;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class Callback {

    /**
     * Primitive, so it is 0 when the JSON omitted the field or its value could not be parsed.
     */
    public final long delayMillis;

    /**
     * Absent when the JSON had no url key or an explicit null.
     */
    public final Optional<String> url;

    private Callback(final Builder builder) {
        delayMillis = builder.delayMillis;
        // Neither field is checked, so an empty Builder builds a Callback with delayMillis 0 and
        // an absent url.
        url = Optional.fromNullable(builder.url);

    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Callback)) {
            return false;
        }
        final Callback rhs = (Callback)obj;
        // Compares the boxed delay and the Optional url, so two callbacks with the same delay and
        // both urls absent are equal.
        return Objects.equal(this.delayMillis, rhs.delayMillis)
                && Objects.equal(this.url, rhs.url);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(delayMillis, url);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("delayMillis", delayMillis)
                .add("url", url)
                .toString();

    }

    /**
     * The parsers write its public fields directly; each build() call makes a new Callback from
     * the current values.
     */
    @NotThreadSafe

    @VisibleForTesting
    public static class Builder {

        public long delayMillis;

        public String url;

        public Builder() {
        }

        public Callback build() {
            return new Callback(this);
        }

    }

    public static class Parser extends JacksonJsonParserBase<Callback> {

        /**
         * Used only for url; the delay goes through parsePrimitiveLong instead.
         */
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;


        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Expects the parser on START_OBJECT. For each field name it steps onto the value and
         * dispatches on the name, and a repeated key overwrites the earlier value.
         */
        @Nonnull
        private Callback parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Callback.Builder builder = new Callback.Builder();
            JsonToken token;
            token = jp.getCurrentToken();
            JsonValidator.checkEqual(START_OBJECT, token, jp);
            for (token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    token = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "delayMillis":
                                // A primitive long cannot take a JSON null, so the null is raised
                                // as a JsonContractException and reported by the catch below.
                                // delayMillis keeps its previous value, 0 by default.
                                if (token == VALUE_NULL) {
                                    throw new JsonContractException("primitive field delayMillis can't be null");
                                }builder.delayMillis = SimpleParsers.parsePrimitiveLong(jp);
                                break;
                            case "url":
                                // An explicit null clears any url set by an earlier duplicate key.
                                builder.url = (token == VALUE_NULL) ? null : this.stringParser.parse(jp);
                                break;
                            default:
                                // Unknown keys are skipped; skipChildren passes over a nested
                                // object or array and does nothing on a scalar.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException jsonContractException) {
                        // Skipping after a failure keeps the stream positioned at the next field
                        // name when the bad value was an object or array.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jsonContractException, fieldName + " failed to parse when parsing Callback so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Example: {"url":null,"extra":[1,2]} sets url to null, skips the array and leaves the
            // delay unset, yielding delayMillis 0 and an absent url.
            return builder.build();
        }

        @Nonnull
        private Callback parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Only an object root is accepted.
            JsonParsingUtils.throwIfNotObject(tree, "Callback");
            Callback.Builder builder = new Callback.Builder();
            Iterator<String> fields = tree.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                JsonNode value = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "delayMillis":
                        // Same null rule as the streaming path; the catch reports it and the field
                        // keeps its default.
                        if (value.isNull()) {
                            throw new JsonContractException("primitive field delayMillis can't be null");
                        }builder.delayMillis = SimpleParsers.parsePrimitiveLong(value);
                        break;
                        case "url":
                        builder.url = value.isNull() ? null : this.stringParser.parse(value);
                        break;
                        default:
                    }
                } catch (JsonContractException jsonContractException) {
                    // A tree has no tokens to skip, so a failed field is only reported before
                    // moving to the next name.
                    ServiceTypesProxy.getInstance().exception(jsonContractException, fieldName + " failed to parse when parsing Callback so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public Callback parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace ends in finally so it closes when parsing throws; the tree entry point
            // traces under "Callback:ParseTree" instead.
            final Object trace = serviceTypesProxy.beginTrace("Callback:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Callback parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypesProxy.beginTrace("Callback:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }

}
