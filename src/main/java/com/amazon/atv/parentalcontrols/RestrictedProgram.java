/*
 * Holds one program's rating, optional linear restriction, start time in epoch millis and list of
 * identifiers, and builds it from JSON. Parser accepts either a streaming JsonParser or a JsonNode
 * tree. Each path opens a trace, copies the object's known fields into a mutable Builder, checks
 * the required fields and then calls Builder.build. The private constructor checks the required
 * fields again and wraps restriction in an Optional. A field whose value throws
 * JsonContractException is reported and left as it was, and parsing carries on; only a required
 * field left null stops the object from being built.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class RestrictedProgram {
    @Nonnull
    public final Rating rating;
    /**
     * Absent when the JSON has no restriction key or gives it an explicit null; the other three
     * fields are never null once built.
     */
    @Nonnull
    public final Optional<LinearRestriction> restriction;
    /** Epoch millis */
    @Nonnull
    public final Long startTime;
    @Nonnull
    public final ImmutableList<String> identifiers;

    /**
     * Reads the builder's current values: a null rating, startTime or identifiers makes
     * Preconditions.checkNotNull throw NullPointerException naming the field, while a null
     * restriction becomes Optional.absent().
     */
    private RestrictedProgram(RestrictedProgram.Builder builder) {
        this.rating = Preconditions.checkNotNull(builder.rating, "Unexpected null field: rating");
        this.restriction = Optional.fromNullable(builder.restriction);
        this.startTime = Preconditions.checkNotNull(builder.startTime, "Unexpected null field: startTime");
        this.identifiers = Preconditions.checkNotNull(builder.identifiers, "Unexpected null field: identifiers");
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof RestrictedProgram)) {
            return false;
        } else {
            RestrictedProgram rhs = (RestrictedProgram)o;
            // Compares all four fields by value; two absent restrictions are equal, and identifier
            // lists must match element by element in order.
            return Objects.equal(this.rating, rhs.rating) && Objects.equal(this.restriction, rhs.restriction) && Objects.equal(this.startTime, rhs.startTime) && Objects.equal(this.identifiers, rhs.identifiers);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal programs get equal hash
        // codes.
        return Objects.hashCode(this.rating, this.restriction, this.startTime, this.identifiers);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("rating", this.rating).add("restriction", this.restriction).add("startTime", this.startTime).add("identifiers", this.identifiers).toString();
    }

    /**
     * The sub-parsers are built once in the constructor from the same ObjectMapper and kept in
     * final fields, so one Parser instance can parse many objects.
     */
    public static class Parser extends JacksonJsonParserBase<RestrictedProgram> {
        private final Rating.Parser mRatingParser;
        private final LinearRestriction.Parser mLinearRestrictionParser;
        private final ListParser<String> midentifierListParser;
        private final SimpleParsers.LongParser mepochMilliParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            this.mRatingParser = new Rating.Parser(objectMapper);
            this.mLinearRestrictionParser = new LinearRestriction.Parser(objectMapper);
            this.midentifierListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            this.mepochMilliParser = SimpleParsers.LongParser.INSTANCE;
        }

        @Nonnull
        private RestrictedProgram parseInternal(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            RestrictedProgram.Builder builder = new RestrictedProgram.Builder();
            // The caller must have advanced the parser onto this object's START_OBJECT token
            // before calling; this method does not move onto it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Each value is consumed inside the switch, so at the top of the loop the token is
            // normally the next FIELD_NAME or the token that ends the object and the loop.
            for(JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jsonParser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    String currentName = jsonParser.getCurrentName();
                    // Steps from the field name onto its value, so both the null test and the
                    // sub-parser see the value token.
                    jsonParser.nextToken();
                    JsonToken currentToken = jsonParser.getCurrentToken();

                    try {
                        switch(currentName) {
                            case "rating":
                                // An explicit JSON null sets the field to null without calling the
                                // sub-parser. A repeated key keeps its last value, so a rating
                                // object followed later by "rating": null leaves rating null, and
                                // the required check below then fails.
                                builder.rating = currentToken == JsonToken.VALUE_NULL?null:this.mRatingParser.parse(jsonParser);
                                break;
                            case "restriction":
                                builder.restriction = currentToken == JsonToken.VALUE_NULL?null:this.mLinearRestrictionParser.parse(jsonParser);
                                break;
                            case "startTime":
                                builder.startTime = currentToken == JsonToken.VALUE_NULL?null:this.mepochMilliParser.parse(jsonParser);
                                break;
                            case "identifiers":
                                builder.identifiers = currentToken == JsonToken.VALUE_NULL?null:this.midentifierListParser.parse(jsonParser);
                                break;
                            default:
                                // For unknown keys, skipChildren jumps a nested object or array to
                                // its closing token and does nothing on a scalar; the next
                                // nextToken call then moves past it.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // skipChildren moves only when the current token starts an object or
                        // array, which lets the loop continue from the closing token. The failed
                        // field keeps whatever the builder held before, normally null.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing " + "RestrictedProgram" + " so we may drop this from the response (if field was required). " + "Will try to continue parsing.");
                    }
                }
            }

            // Required fields are checked before build, so a missing rating, startTime or
            // identifiers is reported through JsonParsingUtils rather than by the constructor. An
            // empty identifiers array passes because only null is rejected. restriction is
            // optional and not checked.
            JsonParsingUtils.checkNotNull(builder.rating, this, "rating");
            JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            return builder.build();
        }

        /**
         * Maps the same four keys from an already built tree. fieldNames walks the keys and each
         * value is looked up by name, so there is no token position to track or skip.
         */
        @Nonnull
        private RestrictedProgram parseInternal(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "RestrictedProgram");
            RestrictedProgram.Builder builder = new RestrictedProgram.Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();

            while(fieldNames.hasNext()) {
                String funcName = fieldNames.next();
                JsonNode jsonNode1 = jsonNode.get(funcName);

                try {
                    // There is no default branch, so unknown keys are ignored; nothing in a tree
                    // needs skipping.
                    switch(funcName) {
                        case "rating":
                            builder.rating = jsonNode1.isNull()?null:this.mRatingParser.parse(jsonNode1);
                            break;
                        case "restriction":
                            builder.restriction = jsonNode1.isNull()?null:this.mLinearRestrictionParser.parse(jsonNode1);
                            break;
                        case "startTime":
                            builder.startTime = jsonNode1.isNull()?null:this.mepochMilliParser.parse(jsonNode1);
                            break;
                        case "identifiers":
                            builder.identifiers = jsonNode1.isNull()?null:this.midentifierListParser.parse(jsonNode1);
                    }
                } catch (JsonContractException e) {
                    // Same reporting as the streaming path but without skipChildren, because
                    // moving on to the next key needs no realignment.
                    ServiceTypesProxy.getInstance().exception(e, funcName + " failed to parse when parsing " + "RestrictedProgram" + " so we may drop this from the response (if field was required). " + "Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.rating, this, "rating");
            JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            return builder.build();
        }

        @Override
        @Nonnull
        public RestrictedProgram parse(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // endTrace sits in finally, so the trace is closed even when parseInternal throws;
            // "Parse" names the streaming path and "ParseTree" the tree path below.
            Object token = serviceTypesProxy.beginTrace("RestrictedProgram:Parse");

            RestrictedProgram result;
            try {
                result = this.parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }

            return result;
        }

        @Override
        @Nonnull
        public RestrictedProgram parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object token = serviceTypesProxy.beginTrace("RestrictedProgram:ParseTree");

            RestrictedProgram result;
            try {
                result = this.parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }

            return result;
        }
    }

    /**
     * Fields are public and mutable so parsers and tests can fill them directly. Each build call
     * creates a new RestrictedProgram from the values at that moment.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public Rating rating;
        public LinearRestriction restriction;
        public Long startTime;
        public ImmutableList<String> identifiers;

        public RestrictedProgram build() {
            return new RestrictedProgram(this);
        }
    }
}
