/*
 * Reads a JSON object into a configuration holding an optional maxAllowedLookbackDuration string,
 * from either a streaming Jackson parser or a JsonNode tree. The public parse methods wrap the
 * private parseInternal overloads in a trace. Each overload copies matching fields into a Builder,
 * ignores unknown fields, and reports and steps over a field whose value fails to parse. The
 * duration is not required: a missing, null or unparseable value still yields an instance, with
 * the value absent.
 */
package com.amazon.atv.playbackauthority.service.model;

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

/**
 * <p>Class containing configurations towards player controls.</p>
 * <p>Each field of this class is Optional and a non-absent value denotes a concrete configuration
 * value to be used by the client.
 */
public class PlayerControlsConfiguration {

    /**
     * Maximum allowed lookback duration, transported as a string.
     */
    public final Optional<String> maxAllowedLookbackDuration;

    private PlayerControlsConfiguration(final Builder builder) {
        // Optional.fromNullable turns an unset or null builder value into absent, so the field
        // itself is never null.
        this.maxAllowedLookbackDuration = Optional.fromNullable(builder.maxAllowedLookbackDuration);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof PlayerControlsConfiguration)) {
            return false;
        }
        final PlayerControlsConfiguration that = (PlayerControlsConfiguration)other;
        // Guava Optional equality: two absent values are equal, and present values compare by
        // their strings.
        return  Objects.equal(maxAllowedLookbackDuration, that.maxAllowedLookbackDuration);
    }

    @Override
    public int hashCode() {
        // Yields 31 + the Optional's own hashCode, so equal configurations hash alike.
        return Objects.hashCode(maxAllowedLookbackDuration);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("maxAllowedLookbackDuration", maxAllowedLookbackDuration)
                .toString();
    }

    /**
     * Non-thread-safe builder, can be used once to create a single instance of the enclosing type
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        /**
         * Null means not configured; build() maps it to Optional.absent().
         */
        public String maxAllowedLookbackDuration;

        public PlayerControlsConfiguration build() {
            return new PlayerControlsConfiguration(this);
        }
    }

    /**
     * Thread-safe deserializer that is capable of all of the parsing modes of the parent type
     */
    public static class Parser extends JacksonJsonParserBase<PlayerControlsConfiguration> {

        /**
         * Refers to the single StringParser INSTANCE instead of creating one, and the field is
         * final, so Parser keeps no per-call state of its own.
         */
        private final SimpleParsers.StringParser mMaxAllowedLookbackDurationStringParser =  SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private PlayerControlsConfiguration parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new PlayerControlsConfiguration.Builder();
            // Requires the parser to be positioned on START_OBJECT before the call.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // The loop stops once the token is no longer inside this object; tokens other than
            // field names are passed over.
            for (JsonToken t = parser.nextToken(); JsonValidator.isInsideObject(t); t = parser.nextToken()) {
                if (t == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Advances onto the value so the string parser reads it as the current token.
                    parser.nextToken();
                    final JsonToken fieldValueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "maxAllowedLookbackDuration":
                                // JSON null sets null, which build() turns into absent; a later
                                // duplicate key replaces an earlier value.
                                builder.maxAllowedLookbackDuration = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mMaxAllowedLookbackDurationStringParser.parse(parser);
                                break;
                            default:
                                // Consumes an unknown object or array whole so its nested names
                                // are not mistaken for this object's fields.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Skips what remains of the failed value and reports it; the duration
                        // keeps its previous value, null if it had not been set.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlayerControlsConfiguration so we may drop this from the response (if field was required). Will try " +
                                "to continue parsing.");
                    }
                }
            }

            // No required-field check follows, so an object with no recognised fields still
            // builds, with the duration absent.
            return builder.build();
        }

        @Nonnull
        private PlayerControlsConfiguration parseInternal(@Nonnull final JsonNode input) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(input, "PlayerControlsConfiguration");
            final Builder builder = new PlayerControlsConfiguration.Builder();

            // Field names are walked in the node's order; unmatched names are ignored without
            // skipping, since the tree is already fully read.
            final Iterator<String> fieldNames = input.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode node = input.get(fieldName);
                try {
                    switch (fieldName) {
                        case "maxAllowedLookbackDuration":
                            builder.maxAllowedLookbackDuration = node.isNull() ? null : mMaxAllowedLookbackDurationStringParser.parse(node);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Reports the failed field and carries on with the next name; tree mode needs
                    // no cursor recovery.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlayerControlsConfiguration so we may drop this from the response (if field was required). Will try " +
                            "to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public PlayerControlsConfiguration parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy ms = ServiceTypesProxy.getInstance();
            // The trace spans the whole parse and is closed in finally, even when an exception
            // escapes.
            final Object trace = ms.beginTrace("PlayerControlsConfiguration:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ms.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public PlayerControlsConfiguration parse(final @Nonnull JsonNode input) throws IOException, JsonContractException {
            final ServiceTypesProxy ms = ServiceTypesProxy.getInstance();
            final Object trace = ms.beginTrace("PlayerControlsConfiguration:ParseTree");
            try {
                return parseInternal(input);
            } finally {
                ms.endTrace(trace);
            }
        }
    }
}
