package com.amazon.atv.parentalcontrols;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Request carrying only the inherited customer fields. Instances are only made through
 * Builder.build().
 */
public class GetPinInfoRequest extends CustomerRequest {

    /**
     * Private constructor is meant to be called from Builder::build() method
     */
    private GetPinInfoRequest(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof GetPinInfoRequest)) { return false; }
        // Equality is the inherited state alone, but only between GetPinInfoRequest instances.
        // Because of the instanceof check, a plain CustomerRequest with the same fields is never
        // equal to this.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Wrapping the single value gives 31 plus the inherited hash, so an inherited hash of 5
        // yields 36. This differs from super.hashCode() but stays consistent with equals.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added, so this prints only "GetPinInfoRequest{}" whatever the identifiers
        // hold.
        return MoreObjects.toStringHelper(this).toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends CustomerRequest.Builder {

        public GetPinInfoRequest build() {
            return new GetPinInfoRequest(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetPinInfoRequest> {

        private final SimpleParsers.StringParser mlegacyCustomerIdParser;
        private final SimpleParsers.StringParser mmarketplaceIdParser;

        /**
         * @param objectMapperIn a reference to Jackson
         */
        public Parser(@Nonnull final ObjectMapper objectMapperIn) {
            super(objectMapperIn);
            // Both identifiers share the same string parser instance.
            mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
            mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * This is the real method to parse the JSON stream.
         *
         * @param parserIn a reference to a Jackson parser.
         * @return a fully formed object
         * @throws IOException           an I/O error occurred
         * @throws JsonParseException    a parsing exception occurred
         * @throws JsonContractException the JSON did not match the expected contract
         */
        @Nonnull
        private GetPinInfoRequest parseInternal(@Nonnull final JsonParser parserIn)
                throws IOException, JsonParseException, JsonContractException {
            final GetPinInfoRequest.Builder builder = new GetPinInfoRequest.Builder();
            // The caller must leave the parser on the object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parserIn.getCurrentToken(), parserIn);
            JsonToken curToken = parserIn.nextToken(); // on the fields
            while (JsonValidator.isInsideObject(curToken)) {
                if (curToken == JsonToken.FIELD_NAME) {
                    final String curName = parserIn.getCurrentName();
                    // Moves onto the value so the string parser reads the value rather than the
                    // field name.
                    curToken = parserIn.nextToken(); // move to field value
                    final JsonToken fieldValue = parserIn.getCurrentToken();
                    try {
                        switch (curName) {

                            case "marketplaceId":
                                // A JSON null stores null without calling the parser. If a key
                                // repeats, the last occurrence wins.
                                builder.marketplaceId = (fieldValue == JsonToken.VALUE_NULL) ? null : mmarketplaceIdParser.parse(parserIn);
                                break;

                            case "customerId":
                                builder.customerId = (fieldValue == JsonToken.VALUE_NULL) ? null : mlegacyCustomerIdParser.parse(parserIn);
                                break;

                            default:
                                // Skips unknown fields together with any nested structure, so the
                                // next nextToken lands on a field name or the end of the object.
                                parserIn.skipChildren();
                                break;

                        }
                    } catch (final JsonContractException e) {
                        parserIn.skipChildren();
                        // A failed field is logged and left unset, and parsing continues with the
                        // next field.
                        ServiceTypesProxy.getInstance().exception(e, curName +
                                " failed to parse when parsing GetPinInfoRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                curToken = parserIn.nextToken();
            }

            // Only marketplaceId is checked after the loop. customerId may remain null.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            return builder.build();
        }


        /**
         * This is the real method to parse the JSON tree.
         *
         * @param nodeIn a reference to a Jackson JsonNode object
         * @return a fully formed object
         * @throws IOException           an I/O error occurred
         * @throws JsonContractException the JSON did not match the expected contract
         */
        @Nonnull
        private GetPinInfoRequest parseInternal(@Nonnull final JsonNode nodeIn) throws IOException, JsonContractException {
            // Tree form: unknown fields are simply ignored, since nothing needs skipping.
            JsonParsingUtils.throwIfNotObject(nodeIn, "GetPinInfoRequest");
            final GetPinInfoRequest.Builder builder = new GetPinInfoRequest.Builder();
            final Iterator<String> it = nodeIn.fieldNames();

            while (it.hasNext()) {
                final String curName = it.next();
                final JsonNode subNode = nodeIn.get(curName);
                try {
                    switch (curName) {
                        case "marketplaceId":
                            builder.marketplaceId = (subNode.isNull()) ? null : mmarketplaceIdParser.parse(subNode);
                            break;

                        case "customerId":
                            builder.customerId = (subNode.isNull()) ? null : mlegacyCustomerIdParser.parse(subNode);
                            break;

                        default:
                            break;

                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, curName +
                            " failed to parse when parsing GetPinInfoRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field rule as the stream path, so both input forms behave alike.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            return builder.build();
        }

        /**
         * Parses the JSON stream.
         *
         * @param parserIn a reference to a Jackson parser.
         * @return a fully formed GetPinInfoRequest object
         * @throws IOException           an I/O error occurred
         * @throws JsonParseException    a parsing exception occurred
         * @throws JsonContractException the JSON did not match the expected contract
         */
        @Override
        @Nonnull
        public GetPinInfoRequest parse(@Nonnull final JsonParser parserIn)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace in the finally block runs even when parsing throws.
            final Object traceToken = proxy.beginTrace("GetPinInfoRequest:Parse");
            try {
                return parseInternal(parserIn);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Parses the treeified JSON stream.
         *
         * @param nodeIn a reference to a Jackson TreeNode object.
         * @return a fully formed GetPinInfoRequest object
         * @throws IOException           an I/O error occurred
         * @throws JsonContractException the JSON did not match the expected contract
         */
        @Nonnull
        @Override
        public GetPinInfoRequest parse(@Nonnull final JsonNode nodeIn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("GetPinInfoRequest:ParseTree");
            try {
                return parseInternal(nodeIn);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
