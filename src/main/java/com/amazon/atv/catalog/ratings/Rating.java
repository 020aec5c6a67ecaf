/*
 * Holds a rating as a pair of required strings, name and type, and parses it from JSON. The Parser
 * fills a mutable Builder from either a streaming JsonParser or a JsonNode tree, reporting any
 * field that breaks its contract through ServiceTypesProxy and carrying on with the rest. After
 * all keys are read, both fields go through JsonParsingUtils.checkNotNull, and the constructor
 * then rejects any null with a NullPointerException, so no Rating is built with a missing name or
 * type.
 */
package com.amazon.atv.catalog.ratings;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class Rating {

    /**
     * Preconditions.checkNotNull throws NullPointerException with the given message when a field
     * is null, so build() on an empty Builder fails here.
     */
    protected Rating(@Nonnull final Builder builder) {
        this.name = Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
    }

    public final String name;
    public final String type;

    /**
     * Equality and hashing cover exactly name and type; since the constructor forbids nulls,
     * Objects.equal here compares two non-null strings.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Rating)) {
            return false;
        }

        final Rating that = (Rating) obj;

        return Objects.equal(this.name, that.name)
                && Objects.equal(this.type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.name, this.type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", this.name)
                .add("type", this.type)
                .toString();
    }

    /**
     * Parser sets these public fields directly; both start null and must be assigned before
     * build() or the constructor throws.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String name;
        public String type;

        public Rating build() {
            return new Rating(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<Rating> {

        /**
         * SimpleParsers.StringParser.INSTANCE reads both name and type on both parse paths.
         */
        private final SimpleParsers.StringParser mbasicStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Requires the current token to be START_OBJECT, so callers must already have advanced
         * onto the rating object, as RatedProduct.Parser does after moving to a field's value.
         * Reads tokens until the inside-object check ends the loop, and a later duplicate of name
         * or type overwrites the earlier one.
         */
        @Nonnull
        private Rating parseInternal(@Nonnull final JsonParser json)
                throws IOException, JsonParseException, JsonContractException {
            final Rating.Builder builder = new Rating.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, json.getCurrentToken(), json);
            for (JsonToken token = json.nextToken(); JsonValidator.isInsideObject(token); token = json.nextToken()) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = json.getCurrentName();

                        json.nextToken(); // move to the value
                        final JsonToken valueToken = json.getCurrentToken();

                        try {
                            switch (fieldName) {
                                case "name":
                                    // A JSON null is not passed to the string parser and leaves
                                    // name null, which the required-field check after the loop
                                    // then sees.
                                    builder.name = valueToken == JsonToken.VALUE_NULL ? null : this.mbasicStringParser.parse(json);
                                    break;
                                case "type":
                                    builder.type = valueToken == JsonToken.VALUE_NULL ? null : this.mbasicStringParser.parse(json);
                                    break;
                                default:
                                    // skip parsing the child
                                    json.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            // Moves past any nested content the failed value still has open, when
                            // the parser sits on its opening token. Example: for
                            // {"name":5,"type":"X"}, if the string parser rejects the number, the
                            // failure is reported, name stays null, type is still read as X, and
                            // the required check for name follows.
                            json.skipChildren();
                            // Report the failure and continue with the next field.
                            ServiceTypesProxy.getInstance().exception(
                                    e,
                                    fieldName + " failed to parse when parsing Rating so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    default:
                        break;
                }
            }
            // Checked only after every key is consumed, so a required field that was absent, null
            // or reported as failed is caught here and not inside the loop.
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        /**
         * Tree counterpart of the streaming parse: rejects a non-object node first, then visits
         * each key once; no token skipping is needed, since unknown keys are just passed over.
         */
        @Nonnull
        private Rating parseInternal(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(json, "Rating");
            final Rating.Builder builder = new Rating.Builder();
            final Iterator<String> fieldNamesIter = json.fieldNames();
            while (fieldNamesIter.hasNext()) {
                final String fieldName = fieldNamesIter.next();
                final JsonNode value = json.get(fieldName);

                try {
                    switch (fieldName) {
                        case "name":
                            builder.name = value.isNull() ? null : this.mbasicStringParser.parse(value);
                            break;
                        case "type":
                            builder.type = value.isNull() ? null : this.mbasicStringParser.parse(value);
                            break;
                        default:
                            // ignore unknown fields
                            break;
                    }
                } catch (JsonContractException e) {
                    // Report the failure and continue with the next field.
                    ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing Rating so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        /**
         * Traces the streaming parse as Rating:Parse, with the finally block closing the trace
         * even if parsing throws; RatedProduct.Parser calls this for simplifiedRating, so that
         * trace runs inside the product's own trace.
         */
        @Override
        @Nonnull
        public Rating parse(@Nonnull final JsonParser json) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object timedCommand = serviceTypesProxy.beginTrace("Rating:Parse");
            try {
                return parseInternal(json);
            } finally {
                serviceTypesProxy.endTrace(timedCommand);
            }
        }

        /**
         * Same pattern for the tree path, under the label Rating:ParseTree.
         */
        @Override
        @Nonnull
        public Rating parse(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object timedCommand = serviceTypesProxy.beginTrace("Rating:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                serviceTypesProxy.endTrace(timedCommand);
            }
        }
    }
}
