/*
 * Holds the outcome of a purchase call as four optional values: streaming URL info, order ID,
 * metadata and amount charged. The private constructor wraps each Builder field in an Optional, so
 * instances are only created through Builder.build(). Parser fills a Builder from JSON, either
 * from a streaming JsonParser or from an already-read JsonNode tree. Both paths treat a missing
 * field and an explicit JSON null the same way, ignore unknown fields, and report a field that
 * breaks its contract through ServiceTypesProxy before moving on to the next field.
 */
package com.amazon.atv.purchase;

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
 * This class represents the result of a call to the purchase domain.
 *
 */
public class PurchaseSuccess {

    /**
     * Absent when the JSON had no streamingURLInfoSet, had it as null, or its nested parse failed;
     * the parsers never tell these cases apart.
     */
    @Nonnull
    public final Optional<CdpPurchaseStreamingURLInfoSet> streamingURLInfoSet;

    @Nonnull
    public final Optional<String> orderID;

    @Nonnull
    public final Optional<Metadata> metadata;

    @Nonnull
    public final Optional<String> amountCharged;

    /**
     * Optional.fromNullable turns each null builder field into Optional.absent(), so no field is
     * required and build() never rejects missing data.
     */
    private PurchaseSuccess(final Builder builder) {
        streamingURLInfoSet = Optional.fromNullable(builder.streamingURLInfoSet);

        orderID = Optional.fromNullable(builder.orderID);

        metadata = Optional.fromNullable(builder.metadata);

        amountCharged = Optional.fromNullable(builder.amountCharged);
    }

    @Override
    public boolean equals(final Object obj) {
        // Optional.equals compares the wrapped values, so two absent fields match and an absent
        // field never equals a present one.
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PurchaseSuccess)) {
            return false;
        }

        PurchaseSuccess that = (PurchaseSuccess) obj;

        return
                Objects.equal(this.streamingURLInfoSet, that.streamingURLInfoSet) &&
                Objects.equal(this.orderID, that.orderID) &&
                Objects.equal(this.metadata, that.metadata) &&
                Objects.equal(this.amountCharged, that.amountCharged);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal results always produce equal
        // hash codes.
        return Objects.hashCode(
                this.streamingURLInfoSet,
                this.orderID,
                this.metadata,
                this.amountCharged);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("streamingURLInfoSet", streamingURLInfoSet)
                .add("orderID", orderID)
                .add("metadata", metadata)
                .add("amountCharged", amountCharged)
                .toString();
    }

    /**
     * This class is used to build PurchaseSuccess objects.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Public and mutable so the parsers can assign fields directly; a field left null becomes
         * an absent Optional in the built object.
         */
        public CdpPurchaseStreamingURLInfoSet streamingURLInfoSet;

        public String orderID;

        public Metadata metadata;

        public String amountCharged;

        /**
         * Reads the field values at the moment of the call, so the same builder can be changed and
         * built again to get a different instance.
         */
        @Nonnull
        public PurchaseSuccess build() {
            return new PurchaseSuccess(this);
        }
    }

    /**
     * This class facilitates the parsing of PurchaseSuccess objects.
     */
    public static class Parser extends JacksonJsonParserBase<PurchaseSuccess> {

        /**
         * Nested parsers are created once per Parser from the same ObjectMapper and reused for
         * every parse; both string fields share the StringParser singleton.
         */
        private final CdpPurchaseStreamingURLInfoSet.Parser mCdpPurchaseStreamingURLInfoSetParser;

        private final SimpleParsers.StringParser morderIDParser;

        private final Metadata.Parser mMetadataParser;

        private final SimpleParsers.StringParser mamountChargedParser;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);

            mCdpPurchaseStreamingURLInfoSetParser = new CdpPurchaseStreamingURLInfoSet.Parser(objectMapper);

            mMetadataParser = new Metadata.Parser(objectMapper);

            morderIDParser = SimpleParsers.StringParser.INSTANCE;

            mamountChargedParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private PurchaseSuccess parseInternal(@Nonnull final JsonParser jsonParser)
        throws IOException, JsonParseException, JsonContractException {

            // Every builder field starts out null, so a field that never appears in the object
            // ends up absent.
            PurchaseSuccess.Builder result__ = new PurchaseSuccess.Builder();

            // The caller must already have moved the parser onto the object's opening brace; this
            // method does not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Moves past the opening brace to the first field name, or to the closing brace if the
            // object is empty.
            JsonToken token__ = jsonParser.nextToken();

            // Runs until JsonValidator.isInsideObject rejects the token; any token that is not a
            // field name falls straight through to the nextToken call at the bottom.
            while (JsonValidator.isInsideObject(token__)) {
                if (token__ == JsonToken.FIELD_NAME) {
                    final String fieldName__ = jsonParser.getCurrentName();

                    // Steps from the field name onto its value, so the null check and the field
                    // parser both see the value token.
                    token__ = jsonParser.nextToken();
                    final JsonToken valueToken__ = jsonParser.getCurrentToken();

                    try {
                        switch (fieldName__) {
                            case "streamingURLInfoSet":
                                // For {"orderID":null,"amountCharged":"4.99"}, orderID is left
                                // null and becomes absent, while amountCharged becomes
                                // Optional.of("4.99"); a field that appears twice keeps its last
                                // value.
                                result__.streamingURLInfoSet =
                                        valueToken__ == JsonToken.VALUE_NULL ? null : mCdpPurchaseStreamingURLInfoSetParser.parse(jsonParser);
                                break;
                            case "orderID":
                                result__.orderID =
                                        valueToken__ == JsonToken.VALUE_NULL ? null : morderIDParser.parse(jsonParser);
                                break;
                            case "metadata":
                                result__.metadata =
                                        valueToken__ == JsonToken.VALUE_NULL ? null : mMetadataParser.parse(jsonParser);
                                break;
                            case "amountCharged":
                                result__.amountCharged =
                                        valueToken__ == JsonToken.VALUE_NULL ? null : mamountChargedParser.parse(jsonParser);
                                break;
                            // skipChildren jumps to the end of a nested object or array and does
                            // nothing for a scalar, so the nextToken below lands on the next field
                            // name.
                            default:
                                //unrecognized field found
                                // This is where someone should add the unrecognized field into a map so we can propagate
                                // it forward.
                                jsonParser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Tries to step over whatever remains of the failed value so that the loop
                        // can carry on with the next field instead of aborting the whole object.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName__ + " failed to parse when parsing PurchaseSuccess so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                    // advance to the next field
                }
                // Advances from the end of the current value to the next field name or to the
                // closing brace.
                token__ = jsonParser.nextToken();
            }
            return result__.build();
        }

        @Override
        @Nonnull
        public PurchaseSuccess parse(@Nonnull final JsonParser jsonParser)
        throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // endTrace runs in the finally block, so the trace is closed even when parsing throws.
            final Object trace = serviceTypesProxy.beginTrace("PurchaseSuccess:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private PurchaseSuccess parseInternal(@Nonnull final JsonNode jsonNode__)
        throws IOException, JsonContractException {

            // The tree path checks the node type itself, whereas the streaming path checks for the
            // opening token.
            JsonParsingUtils.throwIfNotObject(jsonNode__, "PurchaseSuccess");

            final PurchaseSuccess.Builder result__ = new PurchaseSuccess.Builder();

            // Only the fields present in the node are visited; fields that never appear stay null
            // in the builder.
            final Iterator<String> fieldNames__ = jsonNode__.fieldNames();

            while (fieldNames__.hasNext()) {
                final String fieldName__ = fieldNames__.next();
                final JsonNode valueNode__ = jsonNode__.get(fieldName__);

                try {
                    switch (fieldName__) {
                        case "streamingURLInfoSet":
                            result__.streamingURLInfoSet =
                                    valueNode__.isNull() ? null : mCdpPurchaseStreamingURLInfoSetParser.parse(valueNode__);
                            break;
                        case "orderID":
                            result__.orderID =
                                    valueNode__.isNull() ? null : morderIDParser.parse(valueNode__);
                            break;
                        case "metadata":
                            result__.metadata =
                                    valueNode__.isNull() ? null : mMetadataParser.parse(valueNode__);
                            break;
                        case "amountCharged":
                            result__.amountCharged =
                                    valueNode__.isNull() ? null : mamountChargedParser.parse(valueNode__);
                            break;
                        // Unknown fields are simply ignored; nothing has to be skipped because the
                        // whole tree is already in memory.
                        default:
                            // unrecognized field found
                            // This is where someone should add the unrecognized field into a map so we can propagate
                            // it forward.
                    }
                } catch (final JsonContractException e) {
                    // A failed field stays null, so the built result shows it as absent rather
                    // than throwing.
                    ServiceTypesProxy.getInstance().exception(e, fieldName__ + " failed to parse when parsing PurchaseSuccess so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
                // advance to the next field
            }

            return result__.build();
        }

        @Override
        @Nonnull
        public PurchaseSuccess parse(@Nonnull final JsonNode jsonNode__)
        throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses a separate trace name from the streaming parse so the two parsing paths can be
            // told apart.
            final Object trace = serviceTypesProxy.beginTrace("PurchaseSuccess:ParseTree");
            try {
                return parseInternal(jsonNode__);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }
}
