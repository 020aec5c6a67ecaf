/*
 * Describes a video purchase request: it adds a required asin to the fields inherited from
 * PurchaseRequest, such as purchase channel, client IP, ubid, firmware and multi-factor support.
 * Parser reads a JSON object, either as a token stream or as a JsonNode tree, into one Builder
 * that holds both the inherited fields and asin. It requires asin to be present once the whole
 * object has been read, and then builds the request. Generator writes the asin field on top of the
 * fields written by PurchaseRequest.Generator.
 */
package com.amazon.atv.purchase;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * This class represents the payload sent with a video purchase request.
 *
 */
public class PurchaseVideoRequest extends PurchaseRequest {

    /**
     * Unlike the inherited optional fields, asin is required; both the parsers and the constructor
     * refuse a null asin.
     */
    @Nonnull
    public final String asin;

    protected PurchaseVideoRequest(final Builder builder) {
        super(builder);
        // The superclass constructor runs first and takes the inherited fields; a null asin then
        // makes Preconditions throw a NullPointerException with the given message.
        asin = Preconditions.checkNotNull(builder.asin, "Unexpected null field: asin");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PurchaseVideoRequest)) {
            return false;
        }

        PurchaseVideoRequest that = (PurchaseVideoRequest) obj;

        // Delegates the inherited fields to PurchaseRequest.equals and adds asin, so two requests
        // must match in both to be equal.
        return super.equals(that) &&
                Objects.equal(this.asin, that.asin);
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with asin, in line with how equals combines super.equals with
        // the asin check.
        return Objects.hashCode(
                super.hashCode(),
                this.asin);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("asin", asin)
                .toString();
    }


    /**
     * This class is used to build PurchaseVideoRequest objects.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PurchaseRequest.Builder {

        /**
         * The other fields set by the parsers below, such as purchaseChannel and firmware, are
         * inherited from PurchaseRequest.Builder.
         */
        public String asin;

        @Override
        @Nonnull
        public PurchaseVideoRequest build() {
            return new PurchaseVideoRequest(this);
        }
    }

    /**
     * This class facilitates the parsing of PurchaseVideoRequest objects.
     */
    public static class Parser extends JacksonJsonParserBase<PurchaseVideoRequest> {

        /**
         * Each of the eight string fields has its own parser field, but all of them hold the same
         * StringParser singleton.
         */
        private final SimpleParsers.StringParser masinParser;

        private final SimpleParsers.StringParser mpurchaseChannelParser;

        private final SimpleParsers.StringParser mclientIPParser;

        private final SimpleParsers.StringParser mubidParser;

        private final SimpleParsers.StringParser mAuthSupportedModelParser;

        private final SimpleParsers.StringParser mfirmwareParser;

        private final SimpleParsers.StringParser massociateTagParser;

        private final SimpleParsers.StringParser mtestAuthorizationParser;


        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);

            masinParser = SimpleParsers.StringParser.INSTANCE;

            mpurchaseChannelParser = SimpleParsers.StringParser.INSTANCE;

            mclientIPParser = SimpleParsers.StringParser.INSTANCE;

            mubidParser = SimpleParsers.StringParser.INSTANCE;

            mAuthSupportedModelParser = SimpleParsers.StringParser.INSTANCE;

            mfirmwareParser = SimpleParsers.StringParser.INSTANCE;

            massociateTagParser = SimpleParsers.StringParser.INSTANCE;

            mtestAuthorizationParser = SimpleParsers.StringParser.INSTANCE;

        }

        @Nonnull
        private PurchaseVideoRequest parseInternal(@Nonnull final JsonParser jsonParser)
        throws IOException, JsonParseException, JsonContractException {

            // A single builder collects both the inherited fields and asin, so one pass over the
            // object fills the whole request.
            PurchaseVideoRequest.Builder result__ = new PurchaseVideoRequest.Builder();

            // The caller must already have placed the parser on the object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            JsonToken token__ = jsonParser.nextToken();

            while (JsonValidator.isInsideObject(token__)) {
                if (token__ == JsonToken.FIELD_NAME) {
                    final String fieldName__ = jsonParser.getCurrentName();

                    // Moves from the field name onto its value before the null check and the call
                    // to the field parser.
                    token__ = jsonParser.nextToken();
                    final JsonToken valueToken__ = jsonParser.getCurrentToken();

                    try {
                        switch (fieldName__) {
                            // Most of these cases write builder fields declared in
                            // PurchaseRequest.Builder; only the asin case writes a field declared
                            // here.
                            case "purchaseChannel":
                                result__.purchaseChannel =
                                        valueToken__ == JsonToken.VALUE_NULL ? null : mpurchaseChannelParser.parse(jsonParser);
                                break;
                            case "clientIP":
                                result__.clientIP =
                                        valueToken__ == JsonToken.VALUE_NULL ? null : mclientIPParser.parse(jsonParser);
                                break;
                            case "asin":
                                result__.asin =
                                        valueToken__ == JsonToken.VALUE_NULL ? null : masinParser.parse(jsonParser);
                                break;
                            case "ubid":
                                result__.ubid =
                                        valueToken__ == JsonToken.VALUE_NULL ? null : mubidParser.parse(jsonParser);
                                break;
                            case "authSupportedModel":
                                result__.authSupportedModel =
                                        valueToken__ == JsonToken.VALUE_NULL ? null : mAuthSupportedModelParser.parse(jsonParser);
                                break;
                            case "firmware":
                                result__.firmware =
                                        valueToken__ == JsonToken.VALUE_NULL ? null : mfirmwareParser.parse(jsonParser);
                                break;
                            case "multiFactorAuthSupportedInApp":
                                // The builder field is a primitive boolean and cannot hold null,
                                // so a JSON null is reported as a contract error instead of being
                                // stored.
                                if (valueToken__ == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field multiFactorAuthSupportedInApp can't be null");
                                }
                                // Runs only for non-null values; if this throws a
                                // JsonContractException, the field keeps whatever value the
                                // builder already had.
                                result__.multiFactorAuthSupportedInApp = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            case "associateTag":
                                result__.associateTag =
                                        valueToken__ == JsonToken.VALUE_NULL ? null : massociateTagParser.parse(jsonParser);
                                break;
                            case "testAuthorization":
                                result__.testAuthorization =
                                        valueToken__ == JsonToken.VALUE_NULL ? null : mtestAuthorizationParser.parse(jsonParser);
                                break;
                            // skipChildren steps over a nested object or array and does nothing
                            // for a scalar, leaving the loop positioned to read the next field
                            // name.
                            default:
                                //unrecognized field found
                                // This is where someone should add the unrecognized field into a map so we can propagate
                                // it forward.
                                jsonParser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Covers both a sub-parser failure and a null
                        // multiFactorAuthSupportedInApp; the error is logged and parsing goes on
                        // with the next field.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName__ + " failed to parse when parsing PurchaseVideoRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                    // advance to the next field
                }
                // Advances from the end of the current value to the next field name or to the
                // closing brace.
                token__ = jsonParser.nextToken();
            }


            // Runs only after the loop because asin may appear anywhere in the object; if asin is
            // missing, null or failed to parse, it is still null at this point.
            JsonParsingUtils.checkNotNull(result__.asin, this, "asin");


            return result__.build();
        }

        @Override
        @Nonnull
        public PurchaseVideoRequest parse(@Nonnull final JsonParser jsonParser)
        throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // endTrace sits in a finally block, so the trace is closed whether parseInternal
            // returns or throws.
            final Object trace = serviceTypesProxy.beginTrace("PurchaseVideoRequest:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private PurchaseVideoRequest parseInternal(@Nonnull final JsonNode jsonNode__)
        throws IOException, JsonContractException {

            // The tree path checks that the node is an object before it reads any fields.
            JsonParsingUtils.throwIfNotObject(jsonNode__, "PurchaseVideoRequest");

            final PurchaseVideoRequest.Builder result__ = new PurchaseVideoRequest.Builder();

            final Iterator<String> fieldNames__ = jsonNode__.fieldNames();

            while (fieldNames__.hasNext()) {
                final String fieldName__ = fieldNames__.next();
                // Looks up each value by its name; only the fields that are present are visited.
                final JsonNode valueNode__ = jsonNode__.get(fieldName__);

                try {
                    switch (fieldName__) {
                        case "purchaseChannel":
                            result__.purchaseChannel =
                                    valueNode__.isNull() ? null : mpurchaseChannelParser.parse(valueNode__);
                            break;
                        case "clientIP":
                            result__.clientIP =
                                    valueNode__.isNull() ? null : mclientIPParser.parse(valueNode__);
                            break;
                        case "asin":
                            result__.asin =
                                    valueNode__.isNull() ? null : masinParser.parse(valueNode__);
                            break;
                        case "ubid":
                            result__.ubid =
                                    valueNode__.isNull() ? null : mubidParser.parse(valueNode__);
                            break;
                        case "authSupportedModel":
                            result__.authSupportedModel =
                                    valueNode__.isNull() ? null : mAuthSupportedModelParser.parse(valueNode__);
                            break;
                        case "firmware":
                            result__.firmware =
                                    valueNode__.isNull() ? null : mfirmwareParser.parse(valueNode__);
                            break;
                        // This mirrors the streaming path: a null primitive throws, the catch
                        // below logs it, and the builder's value for it stays as it was.
                        case "multiFactorAuthSupportedInApp":
                            if (valueNode__.isNull()) {
                                throw new JsonContractException("primitive field multiFactorAuthSupportedInApp can't be null");
                            }
                            result__.multiFactorAuthSupportedInApp = SimpleParsers.parsePrimitiveBoolean(valueNode__);
                            break;
                        case "associateTag":
                            result__.associateTag =
                                    valueNode__.isNull() ? null : massociateTagParser.parse(valueNode__);
                            break;
                        case "testAuthorization":
                            result__.testAuthorization =
                                    valueNode__.isNull() ? null : mtestAuthorizationParser.parse(valueNode__);
                            break;
                        default:
                            // unrecognized field found
                            // This is where someone should add the unrecognized field into a map so we can propagate
                            // it forward.
                    }
                } catch (final JsonContractException e) {
                    // Unlike the streaming path there is nothing to skip, because the next field
                    // is read from the tree by name.
                    ServiceTypesProxy.getInstance().exception(e, fieldName__ + " failed to parse when parsing PurchaseVideoRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
                // advance to the next field
            }

            // The same required-asin check as in the streaming path, applied after every field in
            // the tree has been processed.
            JsonParsingUtils.checkNotNull(result__.asin, this, "asin");

            return result__.build();
        }

        @Override
        @Nonnull
        public PurchaseVideoRequest parse(@Nonnull final JsonNode jsonNode__)
        throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses the ParseTree trace name so that tree parsing can be told apart from streaming
            // parsing.
            final Object trace = serviceTypesProxy.beginTrace("PurchaseVideoRequest:ParseTree");
            try {
                return parseInternal(jsonNode__);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }

    public static class Generator extends PurchaseRequest.Generator {

        /**
         * A shared stateless string generator is used for writing asin.
         */
        private final SimpleGenerators.StringGenerator masinGenerator = SimpleGenerators.StringGenerator.INSTANCE;


        /**
         * Suppliers.memoize creates the nested generator on the first get() call and returns that
         * same instance on every later call.
         */
        private final Supplier<PurchaseVideoRequest.Generator> mCdpPurchaseVideoRequestGenerator
                = Suppliers.memoize(new Supplier<PurchaseVideoRequest.Generator>() {
            @Nonnull
            @Override
            public PurchaseVideoRequest.Generator get() {
                return new PurchaseVideoRequest.Generator();
            }
        });

        public void writeFields(@Nonnull final PurchaseVideoRequest purchaseVideoRequest, @Nonnull final JsonGenerator jsonGenerator)
        throws IOException {
            // Writes the field name and then its value, so the generator must already be inside an
            // open JSON object.
            jsonGenerator.writeFieldName("asin");
            masinGenerator.generate(purchaseVideoRequest.asin, jsonGenerator);
            if (purchaseVideoRequest instanceof CdpPurchaseVideoRequest) {
                mCdpPurchaseVideoRequestGenerator.get().writeFields((CdpPurchaseVideoRequest)purchaseVideoRequest, jsonGenerator);
            }
        }
    }
}
