/*
 * Groups the display treatments a title may use and reads them from JSON. SUBSCRIPTION, RENTAL and
 * DISCOUNT are each parsed by their own treatment parser, and eligibleTreatments is parsed as a
 * list of TreatmentEnum constants through a ListParser wrapping an EnumParser. The Parser works on
 * a streaming JsonParser or a JsonNode tree, fills a Builder that build() turns into Optionals,
 * and brackets each entry point in a ServiceTypesProxy trace closed in finally. A field that fails
 * with JsonContractException is reported and dropped while the others still parse, and no field is
 * required.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Top-level object holding the display treatments (subscription, rental, discount) and the eligible treatment list.
 */
public class DisplayTreatments {

    /**
     * Field names match the JSON keys exactly, upper case included, since the parser switches on
     * these literal strings.
     */
    public final Optional<SubscriptionTreatment> SUBSCRIPTION;

    /**
     * May name treatments whose own objects are absent: the four fields are parsed independently
     * and nothing cross-checks them.
     */
    public final Optional<ImmutableList<TreatmentEnum>> eligibleTreatments;

    public final Optional<RentalTreatment> RENTAL;

    public final Optional<DiscountTreatment> DISCOUNT;

    /**
     * Each builder field goes through Optional.fromNullable, so null becomes absent.
     */
    private DisplayTreatments(final Builder builder) {
        this.SUBSCRIPTION = Optional.fromNullable(builder.SUBSCRIPTION);
        this.eligibleTreatments = Optional.fromNullable(builder.eligibleTreatments);
        this.RENTAL = Optional.fromNullable(builder.RENTAL);
        this.DISCOUNT = Optional.fromNullable(builder.DISCOUNT);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DisplayTreatments)) {
            return false;
        }
        final DisplayTreatments that = (DisplayTreatments) obj;
        // Compares all four Optionals; eligibleTreatments must match in order as well as content,
        // because list equality is order-sensitive.
        return Objects.equal(this.SUBSCRIPTION, that.SUBSCRIPTION)
            && Objects.equal(this.eligibleTreatments, that.eligibleTreatments)
            && Objects.equal(this.RENTAL, that.RENTAL)
            && Objects.equal(this.DISCOUNT, that.DISCOUNT);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hashCode(SUBSCRIPTION, eligibleTreatments, RENTAL, DISCOUNT);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("SUBSCRIPTION", SUBSCRIPTION)
            .add("eligibleTreatments", eligibleTreatments)
            .add("RENTAL", RENTAL)
            .add("DISCOUNT", DISCOUNT)
            .toString();
    }

    /**
     * Mutable, unsynchronized builder: set any subset of the four fields and call build().
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        @Nullable
        public SubscriptionTreatment SUBSCRIPTION;

        @Nullable
        public ImmutableList<TreatmentEnum> eligibleTreatments;

        @Nullable
        public RentalTreatment RENTAL;

        @Nullable
        public DiscountTreatment DISCOUNT;

        public Builder() {
        }

        @Nonnull
        public DisplayTreatments build() {
            return new DisplayTreatments(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<DisplayTreatments> {

        private final SubscriptionTreatment.Parser mSubscriptionTreatmentParser;
        /**
         * Reads a JSON array and converts each element through EnumParser into a TreatmentEnum.
         */
        private final ListParser<TreatmentEnum> mTreatmentListParser;
        private final RentalTreatment.Parser mRentalTreatmentParser;
        private final DiscountTreatment.Parser mDiscountTreatmentParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Each sub-parser is built once with the same ObjectMapper and reused for all parses;
            // none depends on another, so their construction order does not matter.
            mRentalTreatmentParser = new RentalTreatment.Parser(objectMapper);
            mDiscountTreatmentParser = new DiscountTreatment.Parser(objectMapper);
            mTreatmentListParser = ListParser.newParser(EnumParser.newParser(TreatmentEnum.class));
            mSubscriptionTreatmentParser = new SubscriptionTreatment.Parser(objectMapper);
        }

        /** {@inheritDoc} */
        @Nonnull
        @Override
        public DisplayTreatments parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object transaction = proxy.beginTrace("DisplayTreatments:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(transaction);
            }
        }

        /** {@inheritDoc} */
        @Nonnull
        @Override
        public DisplayTreatments parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object transaction = proxy.beginTrace("DisplayTreatments:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(transaction);
            }
        }

        /**
         * Requires jp on this object's START_OBJECT. Example:
         * {"RENTAL":null,"DISCOUNT":{},"extra":5} leaves RENTAL absent, parses DISCOUNT into a
         * treatment with no original price, skips the number under "extra", and leaves
         * SUBSCRIPTION and eligibleTreatments absent.
         */
        @Nonnull
        private DisplayTreatments parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {

            DisplayTreatments.Builder builder = new DisplayTreatments.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();
            for ( ; JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = jp.getCurrentName();
                // Steps onto the value so VALUE_NULL can be tested and each sub-parser begins on
                // the value's first token.
                jp.nextToken();
                JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "SUBSCRIPTION":
                            builder.SUBSCRIPTION = currentToken == JsonToken.VALUE_NULL ? null : mSubscriptionTreatmentParser.parse(jp);
                        break;
                        case "eligibleTreatments":
                            // An explicit null leaves the list absent rather than empty; an empty
                            // array [] still goes to the list parser.
                            builder.eligibleTreatments = currentToken == JsonToken.VALUE_NULL ? null : mTreatmentListParser.parse(jp);
                        break;
                        case "RENTAL":
                            builder.RENTAL = currentToken == JsonToken.VALUE_NULL ? null : mRentalTreatmentParser.parse(jp);
                        break;
                        case "DISCOUNT":
                            builder.DISCOUNT = currentToken == JsonToken.VALUE_NULL ? null : mDiscountTreatmentParser.parse(jp);
                        break;
                        default:
                            // Unknown keys are skipped: skipChildren passes over a nested object
                            // or array, while a scalar is one token that the loop's nextToken
                            // moves past.
                            jp.skipChildren();
                    }
                }
                catch (JsonContractException ex) {
                    // Moves past the failing value when jp still rests on its opening token, so
                    // reading resumes at the next key; the field keeps its prior value.
                    jp.skipChildren();
                    // Only JsonContractException is tolerated; IOException and JsonParseException
                    // abort the parse.
                    ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(ex, fieldName + " failed to parse when parsing DisplayTreatments so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            // No field is checked for presence, so {} yields an object with all four fields
            // absent.
            return builder.build();
        }
        
        /**
         * Same per-key rules as the streaming path; a non-object node is rejected first, and
         * unknown keys fall through the empty default.
         */
        @Nonnull
        private DisplayTreatments parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {

            JsonParsingUtils.throwIfNotObject(node, "DisplayTreatments");
            DisplayTreatments.Builder builder = new DisplayTreatments.Builder();
            Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                // The name comes from this node's own fieldNames(), so child is never null; a JSON
                // null shows up as a node whose isNull() is true.
                JsonNode child = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "SUBSCRIPTION":
                            builder.SUBSCRIPTION = child.isNull() ? null : mSubscriptionTreatmentParser.parse(child);
                            break;
                        case "eligibleTreatments":
                            builder.eligibleTreatments = child.isNull() ? null : mTreatmentListParser.parse(child);
                            break;
                        case "RENTAL":
                            builder.RENTAL = child.isNull() ? null : mRentalTreatmentParser.parse(child);
                            break;
                        case "DISCOUNT":
                            builder.DISCOUNT = child.isNull() ? null : mDiscountTreatmentParser.parse(child);
                            break;
                        default:
                    }
                }
                catch (JsonContractException ex) {
                    // The failed key stays unset and the remaining keys are still read.
                    ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(ex, fieldName + " failed to parse when parsing DisplayTreatments so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            return builder.build();
        }
    } 
}
