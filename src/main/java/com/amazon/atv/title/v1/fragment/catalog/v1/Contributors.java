/*
 * Contributors turns a JSON object into four optional lists of names: starring cast, producers,
 * supporting cast and directors. The nested Parser reads from either a streaming JsonParser or a
 * JsonNode tree. Both paths fill a Builder field by field and call build(), which wraps each list
 * in an Optional. An unknown key is ignored, and a key whose value fails to parse is reported
 * through ServiceTypesProxy and then skipped, so one bad field does not stop the rest of the
 * object from being read.
 */
package com.amazon.atv.title.v1.fragment.catalog.v1;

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
 * Models `Contributors` data in a `Title`. For example: what cast members were in a Movie, what
 * producers worked on a TV series, etc.
 */
public class Contributors {
    /**
     * Each list is absent when its key was missing, was an explicit JSON null, or failed to parse,
     * so callers cannot tell these three cases apart.
     */
    public final Optional<ImmutableList<String>> starringCast;
    public final Optional<ImmutableList<String>> producers;
    public final Optional<ImmutableList<String>> supportingCast;
    public final Optional<ImmutableList<String>> directors;

    /**
     * The builder's fields are read only here, so setting them again after build() does not change
     * an instance that was already built.
     */
    private Contributors(Builder builder) {
        this.starringCast = Optional.fromNullable(builder.starringCast);
        this.producers = Optional.fromNullable(builder.producers);
        this.supportingCast = Optional.fromNullable(builder.supportingCast);
        this.directors = Optional.fromNullable(builder.directors);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Contributors)) {
            return false;
        }
        Contributors rhs = (Contributors) o;
        // Two absent Optionals are equal; present ones compare their lists element by element and
        // in order, so ["A","B"] and ["B","A"] are not equal.
        return Objects.equal(this.starringCast, rhs.starringCast) &&
            Objects.equal(this.producers, rhs.producers) &&
            Objects.equal(this.supportingCast, rhs.supportingCast) &&
            Objects.equal(this.directors, rhs.directors);
    }

    @Override
    public int hashCode() {
        // This hashes the same four fields that equals compares, which keeps the two consistent.
        return Objects.hashCode(
            starringCast,
            producers,
            supportingCast,
            directors
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("starringCast", starringCast)
            .add("producers", producers)
            .add("supportingCast", supportingCast)
            .add("directors", directors)
            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<Contributors> {
        /**
         * One string-list parser is created per Parser and used for all four keys on both input
         * paths.
         */
        private final ListParser<String> mStringListParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        }

        @Nonnull
        private Contributors parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The streaming parser must already be on the object's opening brace;
            // JsonValidator.checkEqual checks this before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Each step moves one token; tokens other than FIELD_NAME are passed over, and the
            // loop ends once JsonValidator.isInsideObject reports that the object is finished.
            for (JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jsonParser.getCurrentName();
                    // This moves from the key to its value, so the list parser below starts at the
                    // value's first token.
                    jsonParser.nextToken();
                    JsonToken fieldToken = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "starringCast":
                                // An explicit null is caught here before the list parser sees it
                                // and leaves the field null, so the key comes out absent rather
                                // than failing.
                                builder.starringCast = (JsonToken.VALUE_NULL == fieldToken) ? null : this.mStringListParser.parse(jsonParser);
                                break;
                            case "producers":
                                builder.producers = (JsonToken.VALUE_NULL == fieldToken) ? null : this.mStringListParser.parse(jsonParser);
                                break;
                            case "supportingCast":
                                builder.supportingCast = (JsonToken.VALUE_NULL == fieldToken) ? null : this.mStringListParser.parse(jsonParser);
                                break;
                            case "directors":
                                builder.directors = (JsonToken.VALUE_NULL == fieldToken) ? null : this.mStringListParser.parse(jsonParser);
                                break;
                            default:
                                // Jackson's skipChildren passes over a whole nested array or
                                // object and does nothing for a scalar, so the next nextToken
                                // lands on the following key.
                                jsonParser.skipChildren();

                        }
                    } catch (JsonContractException jce) {
                        // If the failed value is still positioned at its opening bracket,
                        // skipChildren passes over the rest of it so the loop can carry on with
                        // the next key. The builder field keeps whatever it held before this key,
                        // which is null unless the same key appeared earlier.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, (fieldName + " failed to parse when parsing Contributors so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }
            // If a key repeats, the later value overwrites the earlier one in the builder, so the
            // last occurrence wins.
            return builder.build();
        }

        @Nonnull
        private Contributors parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Unlike the streaming path, this path checks the node's type through
            // JsonParsingUtils.throwIfNotObject instead of looking at the current token.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Contributors");
            Builder builder = new Builder();
            // A tree needs no token handling: each key is looked up by name and its whole value
            // arrives as a single node.
            for (Iterator<String> fieldIter = jsonNode.fieldNames(); fieldIter.hasNext(); ) {
                String fieldName = fieldIter.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "starringCast":
                            builder.starringCast = (fieldNode.isNull()) ? null : this.mStringListParser.parse(fieldNode);
                            break;
                        case "producers":
                            builder.producers = (fieldNode.isNull()) ? null : this.mStringListParser.parse(fieldNode);
                            break;
                        case "supportingCast":
                            builder.supportingCast = (fieldNode.isNull()) ? null : this.mStringListParser.parse(fieldNode);
                            break;
                        case "directors":
                            builder.directors = (fieldNode.isNull()) ? null : this.mStringListParser.parse(fieldNode);
                            break;
                        default:
                            // Unknown keys need no skipping here, because the node tree has
                            // already been fully read.
                            break;
                    }
                } catch (JsonContractException jce) {
                    // On this path a failure only reports the exception and moves on to the next
                    // key name; there is no parser position to correct.
                    ServiceTypesProxy.getInstance().exception(jce, (fieldName + " failed to parse when parsing Contributors so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public Contributors parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            // endTrace runs in the finally block, so the trace is closed whether parsing returns
            // normally or throws.
            Object trace = stProxy.beginTrace("Contributors:Parse");

            try {
                return parseInternal(jsonParser);
            } finally {
                stProxy.endTrace(trace);

            }
         }

        @Nonnull
        @Override
        public Contributors parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            // This path uses its own trace label, which keeps tree parsing separate from streaming
            // parsing in the traces.
            Object trace = stProxy.beginTrace("Contributors:ParseTree");

            try {
                return parseInternal(jsonNode);
            } finally {
                stProxy.endTrace(trace);

            }
         }
    }

    /**
     * The fields are public and mutable and are filled directly by the Parser or by tests; each
     * one left null becomes an absent Optional in the built Contributors.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /** list of starring cast */
        public ImmutableList<String> starringCast;
        /** list of producers */
        public ImmutableList<String> producers;
        /** list of supporting cast */
        public ImmutableList<String> supportingCast;
        /** list of directors */
        public ImmutableList<String> directors;

        public Contributors build() {
            return new Contributors(this);
        }
    }
}
