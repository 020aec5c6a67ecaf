/*
 * Turns a JSON request object into an immutable holder of three optional nested records: asset,
 * customer and device. Its Parser owns one child parser for each nested type and hands each
 * field's value to the matching one, using the streaming token source or the JsonNode tree,
 * whichever the caller used. Each result goes into a Builder, and build wraps it in an Optional,
 * so a null or missing section is absent. Failures that reach this level as JsonContractException
 * are reported through ServiceTypesProxy, that section is left unset, and parsing goes on.
 */
package com.amazon.atvsyeurlvendingservice;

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
import javax.annotation.concurrent.NotThreadSafe;

/**
 * All three fields are final and set only through the Builder; the nested values are held by
 * reference.
 */
public class SyeUrlsParameters {

    public final Optional<AssetAttributes> asset;
    public final Optional<CustomerAttributes> customer;
    public final Optional<DeviceAttributes> device;

    /**
     * Takes the nested objects the builder holds at this moment; a null becomes Optional.absent().
     */
    private SyeUrlsParameters( SyeUrlsParameters.Builder builder ) {
        this.asset = Optional.fromNullable(builder.asset);
        this.customer = Optional.fromNullable(builder.customer);
        this.device = Optional.fromNullable(builder.device);
    }

    @Override
    public boolean equals( Object rhs ) {
        if (rhs == this) {
            return true;
        } else if (!(rhs instanceof SyeUrlsParameters)) {
            return false;
        } else {
            SyeUrlsParameters rhsObj = (SyeUrlsParameters)rhs;

            // Delegates to the nested types' equals through the Optionals; for device that means
            // comparing all six device attributes.
            return Objects.equal(this.asset, rhsObj.asset) && (Objects.equal(this.customer, rhsObj.customer) && Objects.equal(this.device, rhsObj.device));
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(new Object[]{this.asset, this.customer, this.device});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("asset", this.asset).add("customer", this.customer).add("device", this.device).toString();
    }

    /**
     * Any nested value may stay null; each build call makes a new instance sharing the same nested
     * references.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public AssetAttributes asset;
        public CustomerAttributes customer;
        public DeviceAttributes device;

        public Builder() {
        }

        public SyeUrlsParameters build() {
            return new SyeUrlsParameters( this);
        }

    }

    /**
     * The child parsers are built once in the constructor and reused for every nested value this
     * parser reads.
     */
    public static class Parser extends JacksonJsonParserBase<SyeUrlsParameters> {
        
        private final AssetAttributes.Parser mAssetAttributesParser;
        private final CustomerAttributes.Parser mCustomerAttributesParser;
        private final DeviceAttributes.Parser mDeviceAttributesParser;

        /**
         * Each child parser receives the same ObjectMapper given to this parser.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            this.mAssetAttributesParser = new AssetAttributes.Parser(objectMapper);
            this.mCustomerAttributesParser = new CustomerAttributes.Parser(objectMapper);
            this.mDeviceAttributesParser = new DeviceAttributes.Parser(objectMapper);

        }

        /**
         * The stream must be on the opening token; each known field hands its value to a child
         * parser, and a repeated name keeps the last result.
         */
        @Nonnull
        private SyeUrlsParameters parseInternal( @Nonnull JsonParser input ) throws IOException, JsonParseException, JsonContractException {
            SyeUrlsParameters.Builder mObject = new SyeUrlsParameters.Builder();

            // Fails before any field is read if the input does not start at an object's opening
            // token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, input.getCurrentToken(), input);

            JsonToken token;
            for(token = input.nextToken(); JsonValidator.isInsideObject(token); token = input.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = input.getCurrentName();
                    // After this call the stream sits on the value's first token, which is where a
                    // child parser such as DeviceAttributes.Parser requires it to be.
                    input.nextToken();
                    token = input.getCurrentToken();

                    try {
                        switch(fieldName) {
                            case "asset":

                                // A JSON null is stored without calling the child parser, so asset
                                // becomes absent instead of failing the child's opening-token
                                // check.
                                mObject.asset = (token == JsonToken.VALUE_NULL ? null : mAssetAttributesParser.parse(input));
                                break;
                            case "customer":

                                mObject.customer = token == JsonToken.VALUE_NULL ? null : mCustomerAttributesParser.parse(input);
                                break;
                            case "device":

                                mObject.device = token == JsonToken.VALUE_NULL ? null : mDeviceAttributesParser.parse(input);
                                break;
                            default:
                                // Unknown sections are skipped whole, so a nested object under an
                                // unrecognised name cannot shift the loop.
                                input.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // This catch only sees failures that escape a child parser; a bad field
                        // inside device, for example, is caught inside DeviceAttributes.Parser, so
                        // device is still set, just without that attribute.
                        input.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SyeUrlsParameters so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
        }
            }

            return mObject.build();
        }

        /**
         * Tree version: rejects a non-object node and passes each known child node to the matching
         * child parser's tree method.
         */
        @Nonnull
        private SyeUrlsParameters parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(node, "SyeUrlsParameters");
            SyeUrlsParameters.Builder mObject = new SyeUrlsParameters.Builder();

            Iterator fieldIterator = node.fieldNames();

            // Neither loop ends on its own; the only normal exit is the return once the iterator
            // is exhausted, so an empty object returns an instance with all three fields absent
            // right away.
            while(true) {
                String fieldName;
                JsonNode fieldNode;
                do {
                    if (!fieldIterator.hasNext()) {
                        return mObject.build();
                    }

                    fieldName = (String)fieldIterator.next();
                    fieldNode = node.get(fieldName);

                    try {
                        switch(fieldName) {
                            case "asset":
                                // A null node is stored as null without calling the child parser,
                                // so asset comes out absent.
                                mObject.asset = (fieldNode.isNull() ? null : mAssetAttributesParser.parse(fieldNode));
                                break;
                            case "customer":
                                mObject.customer = (fieldNode.isNull() ? null : mCustomerAttributesParser.parse(fieldNode));
                                break;
                            case "device":
                                mObject.device = (fieldNode.isNull() ? null : mDeviceAttributesParser.parse(fieldNode));

                                break;
                        }
                    } catch (JsonContractException e) {
                        // The section is left unset, the failure is reported, and the loop goes on
                        // to the next name.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SyeUrlsParameters so we may drop this from the response (if field was required). Will try to continue parsing.");
                    } 
                } while(true);
            }
        }

        /**
         * The trace is closed in finally, so nested traces from the child parsers run inside it
         * and it still ends if they throw.
         */
        @Override
        @Nonnull
        public SyeUrlsParameters parse( final @Nonnull JsonParser input ) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy= ServiceTypesProxy.getInstance();
            Object traceToken= proxy.beginTrace("SyeUrlsParameters:Parse");
            try {
                return this.parseInternal( input );
            } finally {
                proxy.endTrace(traceToken);
    }
}

        @Override
        @Nonnull
        public SyeUrlsParameters parse( @Nonnull JsonNode node ) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The tree path records under its own trace name, separate from the streaming one.
            Object traceToken = proxy.beginTrace("SyeUrlsParameters:ParseTree");

            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);

            }
        }
    }
}
