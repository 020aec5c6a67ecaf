/*
 * Represents a second entitlements shape that also has no fields: all instances compare equal and
 * share one hash code. Parsing never reads any content, it only steps over or type-checks the JSON
 * before returning a new empty instance. Each public parse method brackets its private
 * parseInternal overload with a trace that is closed in finally.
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

public class TitleEntitlementsV2 {

    /**
     * There is no state, so the builder contributes nothing.
     */
    private TitleEntitlementsV2(final Builder builder) {
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TitleEntitlementsV2)) {
            return false;
        }
        // Any two instances are equal because they carry no data.
        return  true;
    }

    @Override
    public int hashCode() {
        // The class hash is the same for every instance, keeping hashCode consistent with the
        // always-equal equals.
        return this.getClass().hashCode();
    }

    @Override
    public String toString() {
        // With no fields added, this prints only the simple class name and empty braces.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * Non-thread-safe builder, can be used once to create a single instance of the enclosing type
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        public TitleEntitlementsV2 build() {
            return new TitleEntitlementsV2(this);
        }
    }

    /**
     * Thread-safe deserializer that is capable of all of the parsing modes of the parent type
     */
    public static class Parser extends JacksonJsonParserBase<TitleEntitlementsV2> {

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private TitleEntitlementsV2 parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Moves past a whole object or array value, whatever it contains, so the surrounding
            // parse continues after it; a scalar current token is left where it is.
            parser.skipChildren();
            return new TitleEntitlementsV2.Builder().build();
        }

        @Nonnull
        private TitleEntitlementsV2 parseInternal(@Nonnull final JsonNode input) throws IOException, JsonContractException {
            // Throws for a non-object node; an object node is accepted without looking at its
            // fields.
            JsonParsingUtils.throwIfNotObject(input, "TitleEntitlementsV2");
            return new TitleEntitlementsV2.Builder().build();
        }

        @Override
        @Nonnull
        public TitleEntitlementsV2 parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy ms = ServiceTypesProxy.getInstance();
            // The trace label distinguishes streaming parses from the ParseTree variant, and
            // finally ends it even on error.
            final Object trace = ms.beginTrace("TitleEntitlementsV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ms.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public TitleEntitlementsV2 parse(final @Nonnull JsonNode input) throws IOException, JsonContractException {
            final ServiceTypesProxy ms = ServiceTypesProxy.getInstance();
            final Object trace = ms.beginTrace("TitleEntitlementsV2:ParseTree");
            try {
                return parseInternal(input);
            } finally {
                ms.endTrace(trace);
            }
        }
    }
}
