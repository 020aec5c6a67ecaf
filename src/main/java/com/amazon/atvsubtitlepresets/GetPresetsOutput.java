/*
 * Represents a JSON object with five optional members (message, marketplaceId, customerId,
 * succeeded, and a string-keyed map of SubtitlePreset values) and parses it. The nested Parser
 * reads either a streaming JsonParser or a JsonNode tree, writes each recognised member into a
 * mutable Builder, and finishes with build, which wraps every builder value in an Optional. A JSON
 * null, a missing key or a value that throws JsonContractException leaves its builder field unset,
 * so the Optional is absent unless an earlier occurrence of the key filled it. Unknown keys are
 * skipped, and both public parse methods run inside a trace opened and closed on
 * ServiceTypesProxy.
 */
package com.amazon.atvsubtitlepresets;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetPresetsOutput {
    /**
     * Every field is final and set once from the builder. Absent means the key was missing, was
     * null in the JSON, or failed to parse.
     */
    public final Optional<String> message;

    public final Optional<String> marketplaceId;

    /**
     * Keys come from the presets object's member names, and values are built by
     * SubtitlePreset.Parser. Being an ImmutableMap, it cannot be changed through this field.
     */
    public final Optional<ImmutableMap<String, SubtitlePreset>> presets;

    public final Optional<String> customerId;

    public final Optional<Boolean> succeeded;

    /**
     * Copies the builder's current references and turns each null into Optional.absent(), so later
     * changes to the builder do not alter this instance.
     */
    private GetPresetsOutput(final Builder builder) {
        message = Optional.fromNullable(builder.message);
        marketplaceId = Optional.fromNullable(builder.marketplaceId);
        presets = Optional.fromNullable(builder.presets);
        customerId = Optional.fromNullable(builder.customerId);
        succeeded = Optional.fromNullable(builder.succeeded);
    }

    /**
     * Value equality over all five Optionals: two absents are equal, and present values compare by
     * content, so maps with the same entries match.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof GetPresetsOutput)) {
            return false;
        }
        final GetPresetsOutput other = (GetPresetsOutput) o;
        return Objects.equal(message, other.message)
                && Objects.equal(marketplaceId, other.marketplaceId)
                && Objects.equal(presets, other.presets)
                && Objects.equal(customerId, other.customerId)
                && Objects.equal(succeeded, other.succeeded);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message, marketplaceId, presets, customerId, succeeded);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("message", message)
                .add("marketplaceId", marketplaceId)
                .add("presets", presets)
                .add("customerId", customerId)
                .add("succeeded", succeeded)
                .toString();
    }

    /**
     * Builder for {@link GetPresetsOutput}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * The parser assigns these public fields directly. Any field still null at build time
         * becomes an absent Optional.
         */
        public String message;

        public String marketplaceId;

        public ImmutableMap<String, SubtitlePreset> presets;

        public String customerId;

        public Boolean succeeded;

        /**
         * Each call makes a new snapshot, so one builder can be changed and built again without
         * affecting earlier results.
         */
        public GetPresetsOutput build() {
            return new GetPresetsOutput(this);
        }

        public Builder() {
        }
    }

    /**
     * Parser for GetPresetsOutput.
     */
    public static class Parser extends JacksonJsonParserBase<GetPresetsOutput> {
        /**
         * Reads the presets object with the shared string parser for keys and a
         * SubtitlePreset.Parser on the same ObjectMapper for values.
         */
        private final MapParser<String, SubtitlePreset> mSubtitlePresetMapParser;

        private final SimpleParsers.BooleanParser msucceededParser;

        private final SimpleParsers.StringParser mmessageParser;

        private final SimpleParsers.StringParser mmarketplaceIdParser;

        private final SimpleParsers.StringParser mcustomerIdParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mSubtitlePresetMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new SubtitlePreset.Parser(objectMapper));
            msucceededParser = SimpleParsers.BooleanParser.INSTANCE;
            mmessageParser = SimpleParsers.StringParser.INSTANCE;
            mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
            mcustomerIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming entry point. The trace is ended in finally, so it closes whether parseInternal
         * returns or throws.
         */
        @Override
        @Nonnull
        public GetPresetsOutput parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object handle = proxy.beginTrace("GetPresetsOutput:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(handle);
            }
        }

        /**
         * Tree entry point, traced under its own name so streaming and tree parses can be told
         * apart.
         */
        @Override
        @Nonnull
        public GetPresetsOutput parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object handle = proxy.beginTrace("GetPresetsOutput:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                proxy.endTrace(handle);
            }
        }

        /**
         * Precondition: the parser sits on the object's START_OBJECT token. The method returns an
         * object even when some or all members fail. Only exceptions raised outside the per-field
         * catch escape, such as IOException or JsonParseException from advancing the parser.
         */
        @Nonnull
        private GetPresetsOutput parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Steps past the opening brace to the first field name. For an empty object this is
            // END_OBJECT, which yields an object with every field absent.
            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value, so both the null check and the
                    // member parser start at the value's first token.
                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "message":
                                // A JSON null is stored as null without calling the parser, so
                                // {"message":null} ends as an absent message rather than a
                                // failure.
                                builder.message = (valueToken == JsonToken.VALUE_NULL) ? null : mmessageParser.parse(jp);
                                break;
                            case "marketplaceId":
                                builder.marketplaceId = (valueToken == JsonToken.VALUE_NULL) ? null : mmarketplaceIdParser.parse(jp);
                                break;
                            case "presets":
                                // Example: {"presets":{"a":{...}}} yields a one-entry map under
                                // key a. A repeated presets key replaces the earlier map, because
                                // each assignment overwrites.
                                builder.presets = (valueToken == JsonToken.VALUE_NULL) ? null : mSubtitlePresetMapParser.parse(jp);
                                break;
                            case "customerId":
                                builder.customerId = (valueToken == JsonToken.VALUE_NULL) ? null : mcustomerIdParser.parse(jp);
                                break;
                            case "succeeded":
                                builder.succeeded = (valueToken == JsonToken.VALUE_NULL) ? null : msucceededParser.parse(jp);
                                break;
                            // For unknown keys, skipChildren jumps over a nested object or array
                            // to its closing token and does nothing for a scalar. Either way, the
                            // advance below lands on the next field.
                            default:
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Reports the error and continues, leaving the field at its earlier value.
                        // skipChildren steps over the value if the parser still sits on its
                        // opening token, so one bad field does not lose the others.
                        jp.skipChildren();
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        proxy.exception(e, fieldName + " failed to parse when parsing GetPresetsOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // The loop expects each value to leave the parser on its last token. This advance
                // then reaches the next field name, or the closing END_OBJECT that ends the loop.
                token = jp.nextToken();
            }
            return builder.build();
        }

        /**
         * Tree variant of the same mapping. Members are looked up by name, so no token positioning
         * or skipping is needed.
         */
        @Nonnull
        private GetPresetsOutput parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read, whereas failures inside
            // individual fields are only reported.
            JsonParsingUtils.throwIfNotObject(jn, "GetPresetsOutput");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameIterator = jn.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                // childNode.isNull() is true for an explicit JSON null. The field is then set to
                // null, and its Optional becomes absent.
                final JsonNode childNode = jn.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = childNode.isNull() ? null : mmessageParser.parse(childNode);
                            break;
                        case "marketplaceId":
                            builder.marketplaceId = childNode.isNull() ? null : mmarketplaceIdParser.parse(childNode);
                            break;
                        case "presets":
                            builder.presets = childNode.isNull() ? null : mSubtitlePresetMapParser.parse(childNode);
                            break;
                        case "customerId":
                            builder.customerId = childNode.isNull() ? null : mcustomerIdParser.parse(childNode);
                            break;
                        case "succeeded":
                            builder.succeeded = childNode.isNull() ? null : msucceededParser.parse(childNode);
                            break;
                        default:
                            // ignoring the field
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Same recovery as the streaming path: the failure is reported and the
                    // remaining names are still processed.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, fieldName + " failed to parse when parsing GetPresetsOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }
}
