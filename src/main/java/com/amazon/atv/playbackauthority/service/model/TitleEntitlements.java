/*
 * Represents an entitlements object that carries no fields, so every instance equals every other
 * and parsing returns an empty instance. The Parser's parse methods put a trace around private
 * parseInternal overloads. Streaming mode consumes the current JSON value without reading it, and
 * tree mode only checks that the node is an object.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class TitleEntitlements {

    /**
     * The builder holds nothing, so there is nothing to copy.
     */
    private TitleEntitlements(final Builder builder) {
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TitleEntitlements)) {
            return false;
        }
        // Any two instances are equal because there is no state to compare.
        return  true;
    }

    @Override
    public int hashCode() {
        // Hashing the class gives every instance the same hash, as equal objects require.
        return this.getClass().hashCode();
    }

    @Override
    public String toString() {
        // With no fields added, the helper prints just the class's simple name followed by empty
        // braces.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * Non-thread-safe builder, can be used once to create a single instance of the enclosing type
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        public TitleEntitlements build() {
            return new TitleEntitlements(this);
        }
    }

    /**
     * Thread-safe deserializer that is capable of all of the parsing modes of the parent type
     */
    public static class Parser extends JacksonJsonParserBase<TitleEntitlements> {

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private TitleEntitlements parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // On START_OBJECT or START_ARRAY, skipChildren moves to the matching end so the caller
            // resumes after this value; on a scalar it does nothing, and the token type is not
            // checked here.
            parser.skipChildren();
            return new TitleEntitlements.Builder().build();
        }

        @Nonnull
        private TitleEntitlements parseInternal(@Nonnull final JsonNode input) throws IOException, JsonContractException {
            // Only the node's type is checked; its contents are never read.
            JsonParsingUtils.throwIfNotObject(input, "TitleEntitlements");
            return new TitleEntitlements.Builder().build();
        }

        @Override
        @Nonnull
        public TitleEntitlements parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy ms = ServiceTypesProxy.getInstance();
            // The trace is closed in finally so it ends on both success and failure.
            final Object trace = ms.beginTrace("TitleEntitlements:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ms.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public TitleEntitlements parse(final @Nonnull JsonNode input) throws IOException, JsonContractException {
            final ServiceTypesProxy ms = ServiceTypesProxy.getInstance();
            final Object trace = ms.beginTrace("TitleEntitlements:ParseTree");
            try {
                return parseInternal(input);
            } finally {
                ms.endTrace(trace);
            }
        }
    }
}
