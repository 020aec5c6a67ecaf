/*
 * Holds an optional linear restriction and an optional rating, and builds them from a JSON object
 * read either as a streaming JsonParser or as a JsonNode tree. Both parse paths fill a mutable
 * Builder field by field, handing each value to the nested LinearRestriction or Rating parser,
 * then call build(), which turns every null into an absent Optional. A field whose nested parse
 * raises a contract exception is reported through ServiceTypesProxy and left unset, so the rest of
 * the object still parses. Unknown keys are ignored. The public parse methods wrap the private
 * workers in a trace span that is ended even when parsing throws.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Instances come only from Builder.build() because the constructor is private; both fields are
 * final and never null, with a missing value held as Optional.absent().
 */
public class DefaultRestriction {
    @Nonnull
    public final Optional<LinearRestriction> restriction;

    @Nonnull
    public final Optional<Rating> rating;

    /**
     * Mutable staging object whose public fields the parsers assign directly; each build() call
     * copies the current values into a new instance, so the builder can be reused.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        @Nullable
        public LinearRestriction restriction;

        @Nullable
        public Rating rating;

        public DefaultRestriction build() {
            return new DefaultRestriction(this);
        }
    }

    /**
     * Optional.fromNullable maps a null builder field to Optional.absent(), which is how the
     * non-null contract on both fields is kept.
     */
    private DefaultRestriction(@Nonnull final Builder builder) {
        this.restriction = Optional.fromNullable(builder.restriction);
        this.rating = Optional.fromNullable(builder.rating);
    }

    /**
     * Compares both Optionals with a null-tolerant check; the instanceof test means a subclass
     * instance holding the same values also compares equal, and hashCode uses the same two fields
     * so equal objects hash alike.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DefaultRestriction)) {
            return false;
        }
        final DefaultRestriction o = (DefaultRestriction)obj;
        return Objects.equal(this.restriction, o.restriction) && Objects.equal(this.rating, o.rating);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.restriction, this.rating);
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("restriction", this.restriction);
        helper.add("rating", this.rating);
        return helper.toString();
    }

    /**
     * One nested parser per object-valued field, created once from the shared ObjectMapper and
     * reused for every parse call on this instance.
     */
    public static class Parser extends JacksonJsonParserBase<DefaultRestriction> {
        private final Rating.Parser mRatingParser;

        private final LinearRestriction.Parser mLinearRestrictionParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mRatingParser = new Rating.Parser(mapper);
            this.mLinearRestrictionParser = new LinearRestriction.Parser(mapper);
        }

        @Nonnull
        private DefaultRestriction parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The stream must already sit on this object's START_OBJECT token; any other position
            // is rejected before a field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    token = parser.nextToken(); // go to the value
                    // Checking for an explicit JSON null skips the nested parser; for example
                    // "rating": null leaves builder.rating null, and build() turns that into
                    // Optional.absent().
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            // A repeated key overwrites the earlier value, so in the streaming
                            // path the last occurrence wins.
                            case "restriction":
                                builder.restriction = (valueToken == JsonToken.VALUE_NULL) ? null : mLinearRestrictionParser.parse(parser);
                                break;
                            case "rating":
                                builder.rating = (valueToken == JsonToken.VALUE_NULL) ? null : mRatingParser.parse(parser);
                                break;
                            default:
                                // skipChildren passes over a whole object or array value of an
                                // unknown key and does nothing for a scalar, so the next
                                // nextToken() lands on the following field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jce) {
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing DefaultRestriction so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = parser.nextToken();
            }

            final DefaultRestriction result = builder.build();
            return result;
        }

        @Nonnull
        private DefaultRestriction parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // The tree form needs no token positioning; the node only has to be a JSON object.
            JsonParsingUtils.throwIfNotObject(jsonNode, /*targetType*/"DefaultRestriction");
            final Builder builder = new Builder();
            final Iterator<String> fieldIterator = jsonNode.fieldNames();
            while (fieldIterator.hasNext()) {
                String fieldName = fieldIterator.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "restriction":
                            builder.restriction = fieldNode.isNull() ? null : mLinearRestrictionParser.parse(fieldNode);
                            break;
                        case "rating":
                            builder.rating = fieldNode.isNull() ? null : mRatingParser.parse(fieldNode);
                            break;
                        // Unknown keys need no skipping here because the whole tree is already in
                        // memory.
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing DefaultRestriction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            final DefaultRestriction result = builder.build();
            return result;
        }

        @Override
        @Nonnull
        public DefaultRestriction parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace span whether parseInternal returns normally or
            // throws.
            final Object traceToken = serviceTypesProxy.beginTrace("DefaultRestriction:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public DefaultRestriction parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // A distinct trace name separates tree parses from streaming parses in the recorded
            // spans.
            final Object traceToken = serviceTypesProxy.beginTrace("DefaultRestriction:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
