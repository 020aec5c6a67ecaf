/*
 * Holds an optional asin string and a required DisplayTreatments value, built through a mutable
 * Builder and read from JSON by the nested Parser. The Parser accepts either a streaming
 * JsonParser or a JsonNode tree, and each public parse wraps a private parseInternal in a
 * begin/end trace on ServiceTypesProxy. Both paths fill a fresh Builder key by key and hand
 * displayTreatments to a DisplayTreatments.Parser made from the same ObjectMapper. They report a
 * per-field JsonContractException through the proxy and carry on, then check displayTreatments for
 * null before building.
 */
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class StreamingOption {
    public final Optional<String> asin;
    public final DisplayTreatments displayTreatments;

    private StreamingOption (final @Nonnull Builder builder) {
        this.asin = Optional.fromNullable(builder.asin);
        // A Builder whose displayTreatments was never set makes construction throw
        // NullPointerException with this message, while a null asin simply becomes
        // Optional.absent().
        this.displayTreatments = Preconditions.checkNotNull(builder.displayTreatments, "Unexpected null field: displayTreatments");
    }

    /**
     * Checks if this object logically equals another object (including all superclass fields)
     *
     * @param other - Object to compare to. Must also be a StreamingOption.
     *
     * @return boolean - true if the objects match, false if the object does not match or it is
     *                   not compatible with this object.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof StreamingOption)) {
            return false;
        }

        final StreamingOption that = (StreamingOption) other;
        // Optional equality compares the wrapped values, so two options that both lack an asin and
        // hold equal DisplayTreatments compare equal.
        return Objects.equal(this.asin, that.asin)
                && Objects.equal(this.displayTreatments, that.displayTreatments);
    }

    /**
     * Hashes this object (including all superclass fields)
     *
     * @return int - Hashed object
     */
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects always get equal
        // hashes.
        return Objects.hashCode(asin, displayTreatments);
    }

    /**
     * Returns a human-readable form of this object. Useful for logging.
     *
     * @return String - Human-readable form of this object
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("asin", asin)
                .add("displayTreatments", displayTreatments)
                .toString();
    }

    /**
     * Fields are public and written directly by the parsers, and nothing is checked until build()
     * runs the constructor.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String asin;
        public DisplayTreatments displayTreatments;

        /**
         * Builds a new instance of the StreamingOption with the fields set
         * on the builder.
         *
         * @return StreamingOption - A valid, immutable StreamingOption object
         */
        public StreamingOption build() {
            return new StreamingOption(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<StreamingOption> {

        private final SimpleParsers.StringParser mbasicStringParser =
                SimpleParsers.StringParser.INSTANCE;

        /**
         * Built once per Parser from the same ObjectMapper and reused for every nested
         * displayTreatments value, in both the streaming and tree paths.
         */
        private final DisplayTreatments.Parser mDisplayTreatmentsParser;

        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mDisplayTreatmentsParser = new DisplayTreatments.Parser(objectMapper);

        }

        /**
         * Stream parsing. Start from the current token.
         *
         * @param jsonParser - The parser to pull data from
         *
         * @return StreamingOption - Parsed object
         */
        @Nonnull
        @Override
        public StreamingOption parse(final @Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("StreamingOption:Parse");
            // The trace is ended in finally, so it is closed even when parseInternal throws.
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
         * @return StreamingOption - Parsed object
         */
        @Nonnull
        @Override
        public StreamingOption parse(final @Nonnull JsonNode jsonTree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("StreamingOption:ParseTree");
            try {
                return parseInternal(jsonTree);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private StreamingOption parseInternal(final @Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final StreamingOption.Builder builder = new StreamingOption.Builder();
            // Requires the current token to be START_OBJECT, so callers must position the parser
            // on this object before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            for (JsonToken currentToken = jsonParser.nextToken();
                    JsonValidator.isInsideObject(currentToken);
                    currentToken = jsonParser.nextToken()) {

                // Iterate the keys
                if (currentToken == JsonToken.FIELD_NAME) {

                    // Get key and advance
                    final String key = jsonParser.getCurrentName();
                    // Moves onto the value token so that the null test and the sub-parsers see the
                    // value, not the field name.
                    jsonParser.nextToken();
                    final JsonToken nextToken = jsonParser.getCurrentToken();

                    // Set the value iff finds and parse. Catch here to catch parser exception
                    try {
                        switch (key) {
                            // A repeated key overwrites the earlier value, so
                            // {"asin":"A","asin":"B"} yields asin "B".
                            case "asin":
                                builder.asin = nextToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mbasicStringParser.parse(jsonParser);
                                break;
                            case "displayTreatments":
                                // An explicit JSON null leaves the field null, which then fails
                                // the required check after the loop, exactly as if the key were
                                // absent.
                                builder.displayTreatments = nextToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mDisplayTreatmentsParser.parse(jsonParser);
                                break;
                            default:
                                // For an unknown key holding an object or array, skipChildren
                                // moves past the whole value so its inner field names are not read
                                // as keys of this object.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // The failed field keeps its previous builder value and the loop goes on
                        // with the next token, so a failed displayTreatments ends up at the
                        // required-field check below.
                        jsonParser.skipChildren();
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        proxy.exception(e, key + " failed to parse when parsing StreamingOption so we "
                                + "may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }
            }

            // displayTreatments is the only required field; missing, null and failed input all
            // reach this point with null, and the check runs before build(), whose constructor
            // would otherwise throw NullPointerException.
            JsonParsingUtils.checkNotNull(builder.displayTreatments, this, "displayTreatments");
            return builder.build();
        }

        @Nonnull
        private StreamingOption parseInternal(final @Nonnull JsonNode jsonTree)
                throws IOException, JsonContractException {
            // The tree path checks that the node is an object up front, where the streaming path
            // checks for START_OBJECT instead.
            JsonParsingUtils.throwIfNotObject(jsonTree, "StreamingOption");

            final StreamingOption.Builder builder = new StreamingOption.Builder();
            final Iterator<String> it = jsonTree.fieldNames();
            while (it.hasNext()) {
                final String key = it.next();
                final JsonNode node = jsonTree.get(key);

                // Set the value iff finds and parse. Catch here to catch parser exception
                try {
                    // There is no default branch here, because unknown keys need no skipping in a
                    // tree and are simply ignored; likewise the catch below does not skip
                    // anything.
                    switch (key) {
                        case "asin":
                            builder.asin = node.isNull() ? null : mbasicStringParser.parse(node);
                            break;
                        case "displayTreatments":
                            // For example, {"asin": null, "displayTreatments": {...}} gives an
                            // absent asin and a parsed displayTreatments, which passes the check
                            // below.
                            builder.displayTreatments = node.isNull() ? null : mDisplayTreatmentsParser.parse(node);
                            break;
                    }
                } catch (JsonContractException e) {
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, key + " failed to parse when parsing StreamingOption so we "
                            + "may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.displayTreatments, this, "displayTreatments");
            return builder.build();
        }
    }
}
