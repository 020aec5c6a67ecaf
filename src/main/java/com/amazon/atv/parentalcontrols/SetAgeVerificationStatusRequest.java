/*
 * Carries the AgeVerificationStatus to set, along with the marketplace and customer fields
 * inherited from CustomerRequest, and parses it from JSON. Parser fills a Builder that extends
 * CustomerRequest.Builder, so marketplaceId and customerId go into the parent builder's fields and
 * reach the parent constructor through super(builder). Both the streaming and the tree path
 * require marketplaceId and status and leave customerId optional at this level. A field that
 * throws JsonContractException is reported and left unset.
 */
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Request to set the age verification status; derives from CustomerRequest which contains a customer id and a marketplace id.
 */
public class SetAgeVerificationStatusRequest extends CustomerRequest {
    /**
     * Required: the constructor rejects a null status.
     */
    @Nonnull
    public final AgeVerificationStatus status;

    private SetAgeVerificationStatusRequest(SetAgeVerificationStatusRequest.Builder builder) {
        // The parent constructor runs first with the same builder; only after it returns is status
        // checked, and a null status throws NullPointerException naming the field.
        super(builder);
        this.status = Preconditions.checkNotNull(builder.status, "Unexpected null field: status");
    }

    @Override
    public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof SetAgeVerificationStatusRequest)) {
            return false;
        } else {
            SetAgeVerificationStatusRequest rhs = (SetAgeVerificationStatusRequest)o;
            // The instanceof test guards the cast. super.equals then compares the inherited part,
            // and status must match as well.
            return super.equals(o) && Objects.equal(this.status, rhs.status);
        }
    }

    @Override
    public int hashCode() {
        // Combines the parent's hash code with status, the same two parts equals compares.
        return Objects.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.status});
    }

    @Override
    public String toString() {
        // Lists only status; inherited fields do not appear in this string.
        return MoreObjects.toStringHelper(this).add("status", this.status).toString();
    }

    public static class Parser extends JacksonJsonParserBase<SetAgeVerificationStatusRequest> {
        private final AgeVerificationStatus.Parser mAgeVerificationStatusParser;
        /**
         * Reads the JSON key customerId into the builder's customerId field.
         */
        private final SimpleParsers.StringParser mlegacyCustomerIdParser;
        private final SimpleParsers.StringParser mmarketplaceIdParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            this.mAgeVerificationStatusParser = new AgeVerificationStatus.Parser(objectMapper);
            this.mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private SetAgeVerificationStatusRequest parseInternal(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            SetAgeVerificationStatusRequest.Builder builder = new SetAgeVerificationStatusRequest.Builder();
            // The caller must have advanced onto this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            for(JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jsonParser.nextToken()) {
                if(jsonToken == JsonToken.FIELD_NAME) {
                    String currentName = jsonParser.getCurrentName();
                    // Moves from the key to its value so the null test and the parsers below read
                    // the value.
                    jsonParser.nextToken();
                    JsonToken currentToken = jsonParser.getCurrentToken();

                    try {
                        switch(currentName) {
                            case "marketplaceId":
                                // Inherited builder fields are assigned directly; the case labels
                                // are the JSON key names.
                                builder.marketplaceId = currentToken == JsonToken.VALUE_NULL?null:this.mmarketplaceIdParser.parse(jsonParser);
                                break;
                            case "customerId":
                                // A null or missing customerId is accepted here, because the
                                // checks below do not cover it.
                                builder.customerId = currentToken == JsonToken.VALUE_NULL?null:this.mlegacyCustomerIdParser.parse(jsonParser);
                                break;
                            case "status":
                                builder.status = currentToken == JsonToken.VALUE_NULL?null:this.mAgeVerificationStatusParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown keys are skipped; nested objects or arrays are passed in
                                // one step.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // skipChildren realigns on the closing token when the failed value starts
                        // an object or array. The failed field stays as it was.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing " + "SetAgeVerificationStatusRequest" + " so we may drop this from the response (if field was required). " + "Will try to continue parsing.");
                    }
                }
            }

            // Checks marketplaceId and status before build. For example, a body with a status but
            // no marketplaceId fails on marketplaceId, while one with both and no customerId
            // passes.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.status, this, "status");
            return builder.build();
        }

        @Nonnull
        private SetAgeVerificationStatusRequest parseInternal(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            // A non-object node is rejected before any key is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "SetAgeVerificationStatusRequest");
            SetAgeVerificationStatusRequest.Builder builder = new SetAgeVerificationStatusRequest.Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();

            while(fieldNames.hasNext()) {
                String funcName = fieldNames.next();
                JsonNode jsonNode1 = jsonNode.get(funcName);

                try {
                    // Keys outside these three are ignored, with no skipping needed in a tree.
                    switch(funcName) {
                        case "marketplaceId":
                            builder.marketplaceId = jsonNode1.isNull()?null:this.mmarketplaceIdParser.parse(jsonNode1);
                            break;
                        case "customerId":
                            builder.customerId = jsonNode1.isNull()?null:this.mlegacyCustomerIdParser.parse(jsonNode1);
                            break;
                        case "status":
                            builder.status = jsonNode1.isNull()?null:this.mAgeVerificationStatusParser.parse(jsonNode1);
                    }
                } catch (JsonContractException e) {
                    // Reports the failure and continues with the next key; the failed field stays
                    // unset.
                    ServiceTypesProxy.getInstance().exception(e, funcName + " failed to parse when parsing " + "SetAgeVerificationStatusRequest" + " so we may drop this from the response (if field was required). " + "Will try to continue parsing.");
                }
            }

            // The tree path enforces the same required fields as the streaming path, so both
            // reject the same missing values.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.status, this, "status");
            return builder.build();
        }

        @Override
        @Nonnull
        public SetAgeVerificationStatusRequest parse(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally even when parseInternal throws.
            Object token = serviceTypesProxy.beginTrace("SetAgeVerificationStatusRequest:Parse");

            SetAgeVerificationStatusRequest result;
            try {
                result = this.parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }

            return result;
        }

        @Override
        @Nonnull
        public SetAgeVerificationStatusRequest parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object token = serviceTypesProxy.beginTrace("SetAgeVerificationStatusRequest:ParseTree");

            SetAgeVerificationStatusRequest result;
            try {
                result = this.parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }

            return result;
        }
    }

    /**
     * Extends the parent builder so one object holds both the inherited fields and status; build
     * hands it to the private constructor.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends CustomerRequest.Builder {
        public AgeVerificationStatus status;

        public SetAgeVerificationStatusRequest build() {
            return new SetAgeVerificationStatusRequest(this);
        }
    }
}
