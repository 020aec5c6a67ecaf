package com.amazon.atv.parentalcontrols;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable response holding both the customer PIN info and the PIN info. Both are required.
 */
public class GetPinInfoResponse {

    @Nonnull
    public final CustomerPinInfo customerPinInfo;
    @Nonnull
    public final PinInfo pinInfo;

    /**
     * Private constructor is meant to be called from Builder::build() method
     */
    private GetPinInfoResponse(@Nonnull final Builder builder) {
        // Throws NullPointerException naming the field if either builder field was left null.
        // customerPinInfo is checked first.
        this.customerPinInfo = Preconditions.checkNotNull(builder.customerPinInfo, "Unexpected null field: customerPinInfo");
        this.pinInfo = Preconditions.checkNotNull(builder.pinInfo, "Unexpected null field: pinInfo");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof GetPinInfoResponse)) { return false; }
        final GetPinInfoResponse rhs = (GetPinInfoResponse) obj;
        // Both parts must be equal. Neither can be null once the object is constructed.
        return Objects.equal(this.customerPinInfo, rhs.customerPinInfo)
                && Objects.equal(this.pinInfo, rhs.pinInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.customerPinInfo, this.pinInfo);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("customerPinInfo", this.customerPinInfo)
                .add("pinInfo", this.pinInfo)
                .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        /**
         * Both fields must be set before build(), or construction throws.
         */
        public CustomerPinInfo customerPinInfo;
        public PinInfo pinInfo;

        /**
         * Makes GetPinInfoResponse object from this builder.
         *
         * @return new GetPinInfoResponse object
         */
        public GetPinInfoResponse build() {
            return new GetPinInfoResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetPinInfoResponse> {

        private final PinInfo.Parser mPinInfoParser;
        private final CustomerPinInfo.Parser mCustomerPinInfoParser;

        /**
         * @param objectMapperIn a reference to Jackson
         */
        public Parser(@Nonnull final ObjectMapper objectMapperIn) {
            super(objectMapperIn);
            // The nested parsers are created once per Parser and reuse the same ObjectMapper.
            mPinInfoParser = new PinInfo.Parser(objectMapperIn);
            mCustomerPinInfoParser = new CustomerPinInfo.Parser(objectMapperIn);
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
        private GetPinInfoResponse parseInternal(@Nonnull final JsonParser parserIn)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on the object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parserIn.getCurrentToken(), parserIn);
            JsonToken curToken = parserIn.nextToken(); // on the fields
            while (JsonValidator.isInsideObject(curToken)) {
                if (curToken == JsonToken.FIELD_NAME) {
                    final String curName = parserIn.getCurrentName();
                    // The nested object parsers expect the current token to be the value's start,
                    // so this advance must come before parsing.
                    curToken = parserIn.nextToken(); // move to field value
                    final JsonToken fieldValue = parserIn.getCurrentToken();
                    try {
                        switch (curName) {

                            case "customerPinInfo":
                                // JSON null stores null, which the checks after the loop then
                                // reject. If a key repeats, the last occurrence wins.
                                builder.customerPinInfo = (fieldValue == JsonToken.VALUE_NULL) ? null : mCustomerPinInfoParser.parse(parserIn);
                                break;

                            case "pinInfo":
                                builder.pinInfo = (fieldValue == JsonToken.VALUE_NULL) ? null : mPinInfoParser.parse(parserIn);
                                break;

                            default:
                                // Skips unknown fields together with any nested object or array,
                                // so the loop stays aligned on field names.
                                parserIn.skipChildren();
                                break;

                        }
                    } catch (final JsonContractException e) {
                        parserIn.skipChildren();
                        // A contract failure is logged and the field stays unset. For these two
                        // required fields, the checks after the loop still see that null.
                        ServiceTypesProxy.getInstance().exception(e, curName +
                                " failed to parse when parsing GetPinInfoResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Advances to the next field name or the end of the object.
                curToken = parserIn.nextToken();
            }

            // Both fields are required, whether they were missing, JSON null, or failed above.
            // customerPinInfo is checked first.
            JsonParsingUtils.checkNotNull(builder.customerPinInfo, this, "customerPinInfo");
            JsonParsingUtils.checkNotNull(builder.pinInfo, this, "pinInfo");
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
        private GetPinInfoResponse parseInternal(@Nonnull final JsonNode nodeIn) throws IOException, JsonContractException {
            // Tree form: unknown fields fall through to the default case with nothing to skip.
            JsonParsingUtils.throwIfNotObject(nodeIn, "GetPinInfoResponse");
            final Builder builder = new Builder();
            final Iterator<String> it = nodeIn.fieldNames();

            while (it.hasNext()) {
                final String curName = it.next();
                final JsonNode subNode = nodeIn.get(curName);
                try {
                    switch (curName) {
                        case "customerPinInfo":
                            // A null node stores null without calling the nested parser, the same
                            // as the stream path.
                            builder.customerPinInfo = (subNode.isNull()) ? null : mCustomerPinInfoParser.parse(subNode);
                            break;
                        case "pinInfo":
                            builder.pinInfo = (subNode.isNull()) ? null : mPinInfoParser.parse(subNode);
                            break;

                        default:
                            break;

                    }
                } catch (final JsonContractException e) {
                    // A failed field is logged and the remaining fields are still read.
                    ServiceTypesProxy.getInstance().exception(e, curName +
                            " failed to parse when parsing GetPinInfoResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field rule as the stream path, so both input forms accept and reject
            // the same documents.
            JsonParsingUtils.checkNotNull(builder.customerPinInfo, this, "customerPinInfo");
            JsonParsingUtils.checkNotNull(builder.pinInfo, this, "pinInfo");
            return builder.build();
        }

        /**
         * Parses the JSON stream.
         *
         * @param parserIn a reference to a Jackson parser.
         * @return a fully formed GetPinInfoResponse object
         * @throws IOException           an I/O error occurred
         * @throws JsonParseException    a parsing exception occurred
         * @throws JsonContractException the JSON did not match the expected contract
         */
        @Override
        @Nonnull
        public GetPinInfoResponse parse(@Nonnull final JsonParser parserIn)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace in the finally block runs even when parsing throws, keeping each trace
            // closed.
            final Object traceToken = proxy.beginTrace("GetPinInfoResponse:Parse");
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
         * @return a fully formed GetPinInfoResponse object
         * @throws IOException           an I/O error occurred
         * @throws JsonContractException the JSON did not match the expected contract
         */
        @Nonnull
        @Override
        public GetPinInfoResponse parse(@Nonnull final JsonNode nodeIn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("GetPinInfoResponse:ParseTree");
            try {
                return parseInternal(nodeIn);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
