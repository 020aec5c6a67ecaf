/*
 * Holds the acquisition summary of a title and builds it from JSON. A Parser reads either a
 * streaming Jackson JsonParser or a JsonNode tree, fills the public fields of a Builder one JSON
 * field at a time, and calls build(), which wraps each field in an Optional. Both entry points
 * open a ServiceTypesProxy trace and end it in a finally block, so the trace is closed even when
 * parsing throws. A field whose sub-parser raises JsonContractException is reported and left
 * unset, and version is checked only after every field has been read.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.atv.title.v1.AcquisitionFragment;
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Information about the ways a title can be acquired (price summaries, subscription offers).
 */
public class AcquisitionFragmentV1 extends AcquisitionFragment {

    /**
     * Summary textual representation of availability/cost of provided title.
     */
    @Nonnull
    public final Optional<String> summaryDisplayString;

    /**
     * Summary textual and numeric representations of available buy/rent offers, if available.
     */
    @Nonnull
    public final Optional<PriceSummaries> priceSummaries;

    /**
     * Optional SVOD offers, if available.
     */
    @Nonnull
    public final Optional<ImmutableList<SvodOffer>> svodOffers;

    /**
     * A null builder field becomes Optional.absent(), so a field that was missing, explicitly null
     * or dropped after a parse error all look the same afterwards; version and validUntil are
     * fields of AcquisitionFragment.Builder and are not read here.
     */
    private AcquisitionFragmentV1(@Nonnull final Builder builder) {
        super(builder);
        this.summaryDisplayString = Optional.fromNullable(builder.summaryDisplayString);
        this.priceSummaries = Optional.fromNullable(builder.priceSummaries);
        this.svodOffers = Optional.fromNullable(builder.svodOffers);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AcquisitionFragmentV1)) {
            return false;
        }
        AcquisitionFragmentV1 that = (AcquisitionFragmentV1) obj;
        // Equal only when the inherited comparison in AcquisitionFragment.equals and all three
        // Optionals match; an absent Optional equals only another absent one.
        return super.equals(obj)
            && Objects.equal(this.summaryDisplayString, that.summaryDisplayString)
            && Objects.equal(this.priceSummaries, that.priceSummaries)
            && Objects.equal(this.svodOffers, that.svodOffers);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), summaryDisplayString, priceSummaries, svodOffers);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("summaryDisplayString", summaryDisplayString)
            .add("priceSummaries", priceSummaries)
            .add("svodOffers", svodOffers)
            .toString();
    }

    /**
     * Mutable and unsynchronized: set the public fields, then call build(); reassigning a field
     * afterwards does not change an already built object.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends AcquisitionFragment.Builder {

        @Nullable
        public String summaryDisplayString;

        @Nullable
        public PriceSummaries priceSummaries;

        @Nullable
        public ImmutableList<SvodOffer> svodOffers;

        /**
         * Enforces nothing, so version may be null here; the non-null version check exists only in
         * the Parser.
         */
        @Nonnull
        public AcquisitionFragmentV1 build() {
            return new AcquisitionFragmentV1(this);
        }
    }

    /**
     * Sub-parsers are created once in the constructor and reused, through the final fields, by
     * every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<AcquisitionFragmentV1> {

        private final SimpleParsers.StringParser mbasicStringParser;
        private final SimpleParsers.StringParser mFragmentVersionParser;
        private final SimpleParsers.StringParser mValidUntilTimestampParser;
        private final PriceSummaries.Parser mPriceSummariesParser;
        private final ListParser<SvodOffer> mSvodOfferListParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mSvodOfferListParser = ListParser.newParser(new SvodOffer.Parser(objectMapper));
            // All three string fields share StringParser.INSTANCE; they differ only in which
            // builder field receives the result.
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
            mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
            mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;
            mPriceSummariesParser = new PriceSummaries.Parser(objectMapper);
        }

        /** {@inheritDoc} */
        @Nonnull
        @Override
        public AcquisitionFragmentV1 parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object transaction = proxy.beginTrace("AcquisitionFragmentV1:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(transaction);
            }
        }

        /** {@inheritDoc} */
        @Nonnull
        @Override
        public AcquisitionFragmentV1 parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object transaction = proxy.beginTrace("AcquisitionFragmentV1:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(transaction);
            }
        }

        /**
         * Precondition: jp must already sit on this fragment's START_OBJECT. Example: for
         * {"version":"2","summaryDisplayString":null,"other":[1,2]} the loop stores "2" as
         * version, stores null for summaryDisplayString (absent after build), skips the array
         * under "other", and returns a fragment with only version present.
         */
        @Nonnull
        private AcquisitionFragmentV1 parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {

            AcquisitionFragmentV1.Builder builder = new AcquisitionFragmentV1.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();
            for ( ; JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = jp.getCurrentName();
                // Steps from the field name onto its value, so VALUE_NULL can be tested and each
                // sub-parser starts on the value's first token.
                jp.nextToken();
                JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "summaryDisplayString":
                            // A JSON null stores null without calling the string parser; a
                            // repeated field name overwrites the earlier value because each case
                            // simply assigns.
                            builder.summaryDisplayString = currentToken == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(jp);
                        break;
                        case "version":
                            builder.version = currentToken == JsonToken.VALUE_NULL ? null : mFragmentVersionParser.parse(jp);
                        break;
                        case "priceSummaries":
                            builder.priceSummaries = currentToken == JsonToken.VALUE_NULL ? null : mPriceSummariesParser.parse(jp);
                        break;
                        case "svodOffers":
                            builder.svodOffers = currentToken == JsonToken.VALUE_NULL ? null : mSvodOfferListParser.parse(jp);
                        break;
                        case "validUntil":
                            builder.validUntil = currentToken == JsonToken.VALUE_NULL ? null : mValidUntilTimestampParser.parse(jp);
                        break;
                        default:
                            // skipChildren passes over a nested object or array and does nothing
                            // for a scalar, whose single token the loop's nextToken then moves
                            // past.
                            jp.skipChildren();
                    }
                }
                catch (JsonContractException ex) {
                    // When the failing sub-parser left jp on the value's opening token, this skips
                    // the whole value so the loop resumes at the next field; the field keeps its
                    // prior value, null unless the same name appeared earlier.
                    jp.skipChildren();
                    // Only JsonContractException is caught; IOException and JsonParseException
                    // from malformed input still abort the whole parse.
                    ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(ex, fieldName + " failed to parse when parsing AcquisitionFragmentV1 so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            // Runs outside the per-field try, so whatever this check raises for a missing or null
            // version is not swallowed by the handler above; every other field may be absent.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }
        
        /**
         * Same field rules as the streaming path; a non-object node is rejected first, and unknown
         * names fall through the empty default because the tree needs no skipping.
         */
        @Nonnull
        private AcquisitionFragmentV1 parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {

            JsonParsingUtils.throwIfNotObject(node, "AcquisitionFragmentV1");
            AcquisitionFragmentV1.Builder builder = new AcquisitionFragmentV1.Builder();
            Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                // The name comes from this node's own fieldNames(), so child is never null; a JSON
                // null arrives as a node whose isNull() is true.
                JsonNode child = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "summaryDisplayString":
                            builder.summaryDisplayString = child.isNull() ? null : mbasicStringParser.parse(child);
                            break;
                        case "version":
                            builder.version = child.isNull() ? null : mFragmentVersionParser.parse(child);
                            break;
                        case "priceSummaries":
                            builder.priceSummaries = child.isNull() ? null : mPriceSummariesParser.parse(child);
                            break;
                        case "svodOffers":
                            builder.svodOffers = child.isNull() ? null : mSvodOfferListParser.parse(child);
                            break;
                        case "validUntil":
                            builder.validUntil = child.isNull() ? null : mValidUntilTimestampParser.parse(child);
                            break;
                        default:
                    }
                }
                catch (JsonContractException ex) {
                    // The failed field stays unset and iteration continues with the next name.
                    ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(ex, fieldName + " failed to parse when parsing AcquisitionFragmentV1 so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }
    } 
}
