/*
 * Holds one optional debug level and reads it from JSON. Parser has a streaming entry point and a
 * tree entry point; each wraps parseInternal in a begin/end trace and fills a fresh Builder. A
 * field that breaks the contract is reported and passed over. No field is required, so an empty
 * object gives a DebugAttribute whose debugLevel is absent.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

public class DebugAttribute {

    /**
     * Absent when debugLevel was missing, null or failed to parse.
     */
    public final Optional<DebugLevel> debugLevel;

    private DebugAttribute(@Nonnull final Builder builder) {

        debugLevel = Optional.fromNullable(builder.debugLevel);
    }

    @Nonnull
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DebugAttribute)) {
            return false;
        }
        final DebugAttribute that = (DebugAttribute) other;

        // Two instances are equal exactly when their debug levels match, with absent matching only
        // absent.
        return Objects.equal(this.debugLevel, that.debugLevel);
    }

    @Nonnull
    @Override
    public int hashCode() {
        return Objects.hashCode(this.debugLevel);
    }

    @Nonnull
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("debugLevel", debugLevel)
                .toString();
    }

    /**
     * Builder for @see com.amazon.atv.discovery.DebugAttribute objects.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Stays null unless Parser reads a non-null debugLevel; build() turns null into
         * Optional.absent().
         */
        public DebugLevel debugLevel;

        public DebugAttribute build() {
            return new DebugAttribute(this);
        }
    }

    /**
     * JSON parser for {@link DebugAttribute}.
     */
    public static class Parser extends JacksonJsonParserBase<DebugAttribute> {
        /**
         * Built once per Parser; it turns the JSON value into a DebugLevel constant.
         */
        private final EnumParser<DebugLevel> mDebugLevelParser = EnumParser.newParser(DebugLevel.class);

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

        }

        @Nonnull
        private DebugAttribute parseInternal(@Nonnull final JsonParser jp)
        		throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must be on START_OBJECT; fields are then read until isInsideObject
            // reports the end of the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken jt = jp.nextToken(); JsonValidator.isInsideObject(jt); jt = jp.nextToken()) {
                if (jt != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = jp.getCurrentName();

                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();

                try {
                    switch (currentName) {
                    // Example: for {"debugLevel":null,"x":[1,2]} the null check leaves the level
                    // unset without calling the enum parser, and the default case skips the array
                    // under x.
                    case "debugLevel":
                        builder.debugLevel =
                                (currentToken == JsonToken.VALUE_NULL) ? null : mDebugLevelParser.parse(jp);
                        break;

                    default:
                        jp.skipChildren();
                        break;
                    }
                } catch (JsonContractException jce) {
                    jp.skipChildren();
                    final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
                    stp.exception(jce, currentName + " failed to parse when parsing DebugAttribute"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            // No field is required, so unlike DataWidget there is no null check before build.
            return builder.build();
        }

        @Nonnull
        private DebugAttribute parseInternal(@Nonnull final JsonNode it)
        		throws IOException, JsonContractException {

            // A non-object node is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(it, "DebugAttribute");

            final Builder builder = new Builder();

            // Unknown fields fall to the empty default case and need no skipping, because the tree
            // has already been parsed.
            for (final Iterator<String> fields = it.fieldNames(); fields.hasNext();) {
                final String currentName = fields.next();

                final JsonNode currentValue = it.get(currentName);

                // swallow exceptions but report so that we parse as much as possible
                try {
                    switch (currentName) {

                    case "debugLevel":
                        builder.debugLevel =
                                (currentValue.isNull()) ? null : mDebugLevelParser.parse(currentValue);
                        break;

                    default:
                        // ignore unknown fields
                        break;
                    }
                } catch (JsonContractException jce) {
                    final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
                    stp.exception(jce, currentName + " failed to parse when parsing DebugAttribute"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public DebugAttribute parse(@Nonnull final JsonParser jp)
        		throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The finally block ends the trace with the token from beginTrace even when parsing
            // throws.
            final Object toke = stp.beginTrace("DebugAttribute:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stp.endTrace(toke);
            }
        }

        @Nonnull
        @Override
        public DebugAttribute parse(@Nonnull final JsonNode it)
        		throws IOException, JsonContractException {
            ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // Traced as DebugAttribute:ParseTree, which keeps it apart from the streaming
            // DebugAttribute:Parse.
            final Object toke = stp.beginTrace("DebugAttribute:ParseTree");
            try {
                return parseInternal(it);
            } finally {
                stp.endTrace(toke);
            }
        }
    }
}
