package com.amazon.atv.title.v1.fragment.playback.v2;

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
 * Immutable value with two optional strings. A missing key and a JSON null both end up as
 * Optional.absent(), so callers cannot tell them apart.
 */
public class Restriction {

    public final Optional<String> reason;
    public final Optional<String> type;

    /**
     * Nothing is required, so a Builder with both fields null, as from "{}", still builds.
     */
    private Restriction (final @Nonnull Builder builder) {
        this.reason = Optional.fromNullable(builder.reason);
        this.type = Optional.fromNullable(builder.type);
    }

    /**
     * Checks if this object logically equals another object (including all superclass fields)
     *
     * @param other - Object to compare to. Must also be a Restriction.
     *
     * @return boolean - true if the objects match, false if the object does not match or it is
     *                   not compatible with this object.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Restriction)) {
            return false;
        }

        final Restriction that = (Restriction) other;
        // Absent Optionals are equal to each other, so two Restrictions with no reason and no type
        // compare equal.
        return Objects.equal(this.reason, that.reason)
                && Objects.equal(this.type, that.type);
    }

    /**
     * Hashes this object (including all superclass fields)
     *
     * @return int - Hashed object
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(reason, type);
    }

    /**
     * Returns a human-readable form of this object. Useful for logging.
     *
     * @return String - Human-readable form of this object
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("reason", reason)
                .add("type", type)
                .toString();
    }

    /**
     * Fields are public and mutable. Each build() copies the values held at that moment, so later
     * changes to the builder don't affect objects already built.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String reason;
        public String type;

        /**
         * Builds a new instance of the Restriction with the fields set
         * on the builder.
         *
         * @return Restriction - A valid, immutable Restriction object
         */
        public Restriction build() {
            return new Restriction(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<Restriction> {

        private final SimpleParsers.StringParser mbasicStringParser =
                SimpleParsers.StringParser.INSTANCE;

        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Stream parsing. Start from the current token.
         *
         * @param jsonParser - The parser to pull data from
         *
         * @return Restriction - Parsed object
         */
        @Nonnull
        @Override
        public Restriction parse(final @Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in finally so it is closed even when parsing throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Restriction:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Parse the current element as a tree.
         *
         * @param jsonTree - Incoming object from parent parser
         *
         * @return Restriction - Parsed object
         */
        @Nonnull
        @Override
        public Restriction parse(final @Nonnull JsonNode jsonTree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Restriction:ParseTree");
            try {
                return parseInternal(jsonTree);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private Restriction parseInternal(final @Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Restriction.Builder builder = new Restriction.Builder();
            // The caller must leave the parser on this object's START_OBJECT. The loop below takes
            // the first nextToken() as the first field.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // The loop ends at this object's END_OBJECT. Every value is fully consumed, by a value
            // parser or by skipChildren(), so a nested END_OBJECT never ends it early.
            for (JsonToken currentToken = jsonParser.nextToken();
                    JsonValidator.isInsideObject(currentToken);
                    currentToken = jsonParser.nextToken()) {

                // Iterate the keys
                if (currentToken == JsonToken.FIELD_NAME) {

                    // Get key and advance
                    final String key = jsonParser.getCurrentName();
                    // This moves onto the value token. It is checked for VALUE_NULL so a JSON null
                    // is stored as null and never reaches the string parser.
                    jsonParser.nextToken();
                    final JsonToken nextToken = jsonParser.getCurrentToken();

                    // Set the value iff finds and parse. Catch here to catch parser exception
                    try {
                        switch (key) {
                            case "reason":
                                builder.reason = nextToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mbasicStringParser.parse(jsonParser);
                                break;
                            case "type":
                                builder.type = nextToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mbasicStringParser.parse(jsonParser);
                                break;
                            default:
                                // For an unknown object or array value this jumps to its closing
                                // token, so the next nextToken() lands on the next field. A scalar
                                // value is left in place and simply stepped over.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        jsonParser.skipChildren();
                        // Only JsonContractException is absorbed. The failed field keeps its
                        // earlier value (null, or the value from a previous duplicate key) and the
                        // loop continues. IOException still propagates. With duplicate keys the
                        // last good value wins.
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        proxy.exception(e, key + " failed to parse when parsing Restriction so we "
                                + "may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private Restriction parseInternal(final @Nonnull JsonNode jsonTree)
                throws IOException, JsonContractException {
            // The tree form rejects non-object nodes up front, where the stream form uses a
            // START_OBJECT check.
            JsonParsingUtils.throwIfNotObject(jsonTree, "Restriction");

            final Restriction.Builder builder = new Restriction.Builder();
            final Iterator<String> it = jsonTree.fieldNames();
            while (it.hasNext()) {
                final String key = it.next();
                final JsonNode node = jsonTree.get(key);

                // Set the value iff finds and parse. Catch here to catch parser exception
                try {
                    // There is no default branch. Unknown keys are ignored, and nothing needs
                    // skipping because the tree is already built.
                    switch (key) {
                        case "reason":
                            builder.reason = node.isNull() ? null : mbasicStringParser.parse(node);
                            break;
                        case "type":
                            builder.type = node.isNull() ? null : mbasicStringParser.parse(node);
                            break;
                    }
                } catch (JsonContractException e) {
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, key + " failed to parse when parsing Restriction so we "
                            + "may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            return builder.build();
        }
    }
}
