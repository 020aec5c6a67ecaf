/*
 * Models a request to buy a video identified by its ASIN, adding an optional pin to the fields
 * inherited from PurchaseVideoRequest, and turns JSON into such requests. Callers fill the public
 * fields of the nested Builder and call build, which hands the builder to the private constructor;
 * the parent constructor reads the inherited fields and this one wraps pin. The nested Parser
 * reads either a streaming JsonParser or a JsonNode tree, opening a trace around the matching
 * parseInternal overload. Both overloads fill a fresh Builder field by field, log fields that fail
 * with JsonContractException and carry on, check asin, then build.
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
 * A request to purchase a video by ASIN
 *
 */
public class CdpPurchaseVideoRequest extends com.amazon.atv.purchase.PurchaseVideoRequest 
{
    /**
     * Pin
    
     */
    public final Optional<String> pin;

    /**
     * Only Builder.build calls this, so every instance starts from a builder; the parent
     * constructor runs first and consumes the inherited builder fields.
     */
    private CdpPurchaseVideoRequest(Builder builder) {
        super(builder);
        // A null builder pin becomes Optional.absent(), so the field itself is never null and
        // callers test presence instead of comparing with null.
        this.pin = Optional.fromNullable(builder.pin);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } 
        // instanceof also returns false for null, so equals(null) answers false without throwing.
        if (!(obj instanceof CdpPurchaseVideoRequest)) {
            return false;
        }
        final CdpPurchaseVideoRequest cdpPurchaseVideoRequest = (CdpPurchaseVideoRequest) obj;
        // Parent fields are compared through the parent's equals and pin only afterwards, so two
        // requests are equal only when both parts match.
        if (!super.equals(obj)) {
            return false;
        }
        // Optional equality compares contents, so two absent pins match and a present pin never
        // equals an absent one.
        return Objects.equal(pin, cdpPurchaseVideoRequest.pin);
    }

    @Override
    public int hashCode() {
        // Mixing in super.hashCode keeps the hash consistent with equals, which also compares the
        // parent fields.
        return Objects.hashCode(super.hashCode(), pin);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("pin", pin)
            .toString();
    }
    /**
    
     * Builder for {@link com.amazon.atv.purchase.CdpPurchaseVideoRequest}
    
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends com.amazon.atv.purchase.PurchaseVideoRequest.Builder {
        /**
         * Pin
        
         */
        public String pin;
        
        /**
         * The pin is read at build time, so later changes to the builder's pin do not reach a
         * request that was already built, and the builder can be changed and built again.
         */
        @Override
        public CdpPurchaseVideoRequest build() {
            return new com.amazon.atv.purchase.CdpPurchaseVideoRequest(this);
        }
    }
    
    
    static public class Parser extends JacksonJsonParserBase<CdpPurchaseVideoRequest> {
        /**
         * All nine field parsers refer to the shared StringParser.INSTANCE; the separate fields
         * only give each JSON field its own named parser.
         */
        private final SimpleParsers.StringParser mpinParser;
        private final SimpleParsers.StringParser masinParser;
        private final SimpleParsers.StringParser mpurchaseChannelParser;
        private final SimpleParsers.StringParser mclientIPParser;
        private final SimpleParsers.StringParser mubidParser;
        private final SimpleParsers.StringParser mAuthSupportedModelParser;
        private final SimpleParsers.StringParser mfirmwareParser;
        private final SimpleParsers.StringParser massociateTagParser;
        private final SimpleParsers.StringParser mtestAuthorizationParser;
        
        /**
         * The ObjectMapper goes only to JacksonJsonParserBase; the field parsers need no
         * per-instance setup.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            
            this.mpinParser = SimpleParsers.StringParser.INSTANCE;
            this.masinParser = SimpleParsers.StringParser.INSTANCE;
            this.mpurchaseChannelParser = SimpleParsers.StringParser.INSTANCE;
            this.mclientIPParser = SimpleParsers.StringParser.INSTANCE;
            this.mubidParser = SimpleParsers.StringParser.INSTANCE;
            this.mAuthSupportedModelParser = SimpleParsers.StringParser.INSTANCE;
            this.mfirmwareParser = SimpleParsers.StringParser.INSTANCE;
            this.massociateTagParser = SimpleParsers.StringParser.INSTANCE;
            this.mtestAuthorizationParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Streaming path: the caller must have advanced the parser onto the START_OBJECT of the
         * request, and the loop reads fields until JsonValidator.isInsideObject rejects a token.
         */
        @Nonnull
        private CdpPurchaseVideoRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final CdpPurchaseVideoRequest.Builder builder = new com.amazon.atv.purchase.CdpPurchaseVideoRequest.Builder();
            
            // This compares the expected START_OBJECT with the parser's current token before any
            // field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            // Each value is consumed inside the body, so the following nextToken lands on the next
            // field name or on the token that closes the object.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Advancing moves from the name to its value, so token now describes the value
                    // and the null checks below test the value, not the name.
                    token = parser.nextToken();
                    
                    try {
                        
                        switch (fieldName) {
                            case "purchaseChannel" : 
                                // A JSON null sets the field to null without calling the string
                                // parser; any other token is handed to the parser positioned on
                                // the value.
                                builder.purchaseChannel = (token == JsonToken.VALUE_NULL ? null : mpurchaseChannelParser.parse(parser));

                                break;
                                
                                
                            case "pin" : 
                                builder.pin = (token == JsonToken.VALUE_NULL ? null : mpinParser.parse(parser));

                                break;
                                
                                
                            case "clientIP" : 
                                builder.clientIP = (token == JsonToken.VALUE_NULL ? null : mclientIPParser.parse(parser));

                                break;
                                
                                
                            case "asin" : 
                                builder.asin = (token == JsonToken.VALUE_NULL ? null : masinParser.parse(parser));

                                break;
                                
                                
                            case "ubid" : 
                                builder.ubid = (token == JsonToken.VALUE_NULL ? null : mubidParser.parse(parser));

                                break;
                                
                                
                            case "authSupportedModel" : 
                                builder.authSupportedModel = (token == JsonToken.VALUE_NULL ? null : mAuthSupportedModelParser.parse(parser));

                                break;
                                
                                
                            case "firmware" : 
                                builder.firmware = (token == JsonToken.VALUE_NULL ? null : mfirmwareParser.parse(parser));

                                break;
                                
                                
                            // This is the only field whose JSON null is an error: it throws
                            // JsonContractException, which the catch below logs, leaving the
                            // builder's value as it was.
                            case "multiFactorAuthSupportedInApp" : 
                                
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field multiFactorAuthSupportedInApp can't be null");
                                }

                                // parsePrimitiveBoolean reads the value at the current token,
                                // which the nextToken call above moved onto.
                                builder.multiFactorAuthSupportedInApp = SimpleParsers.parsePrimitiveBoolean(parser);

                                break;
                                
                                
                            case "associateTag" : 
                                builder.associateTag = (token == JsonToken.VALUE_NULL ? null : massociateTagParser.parse(parser));

                                break;
                                
                                
                            case "testAuthorization" : 
                                builder.testAuthorization = (token == JsonToken.VALUE_NULL ? null : mtestAuthorizationParser.parse(parser));

                                break;
                                
                                
                            default:

                                // Unknown fields are skipped; skipChildren jumps past a nested
                                // object or array to its closing token and does nothing on a
                                // scalar, so for {"extra":{"a":[1]},"asin":"X"} the loop next sees
                                // the asin name rather than the inner a.
                                parser.skipChildren();

                        }
                    } catch (final JsonContractException ex) {
                        // If parsing failed with the parser still on a value's opening token, this
                        // skips the rest of that value so the loop resumes at the next field; on a
                        // scalar it has no effect.
                        parser.skipChildren();
                        // Reporting instead of rethrowing means the failed field keeps its prior
                        // builder value, null if it never appeared, and parsing continues with the
                        // next field.
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing CdpPurchaseVideoRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            // validate field asin
            
            {
                // asin is the one field checked after reading, so a body that omits asin, sends it
                // as null or whose asin value failed to parse reaches this check with a null asin.
                JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
            }
            // A duplicate key has by now left the last successfully parsed value in the builder,
            // since each case simply overwrites its field.
            return builder.build();
        }
        
        /**
         * Tree path, used when the JSON is already a JsonNode; it mirrors the streaming switch but
         * needs no token bookkeeping.
         */
        @Nonnull
        private CdpPurchaseVideoRequest parseInternal(@Nonnull final JsonNode jsTree) throws IOException, JsonContractException {
          
                // Arrays, scalars and other non-object nodes are rejected before any builder is
                // made.
                JsonParsingUtils.throwIfNotObject(jsTree, "CdpPurchaseVideoRequest");
                
                final CdpPurchaseVideoRequest.Builder builder = new com.amazon.atv.purchase.CdpPurchaseVideoRequest.Builder();
                
                // fieldNames yields each key of the object once and get fetches its value, so a
                // key is never visited twice here.
                for (final Iterator<String> fieldIt = jsTree.fieldNames(); fieldIt.hasNext();) {
                
                    final String fieldName = fieldIt.next();
                    final JsonNode value = jsTree.get(fieldName);
                    
                    try {
                        
                        switch (fieldName) {
                            case "purchaseChannel" : 
                                // isNull is true only for a JSON null node; other nodes go to the
                                // string parser.
                                builder.purchaseChannel = (value.isNull() ? null : mpurchaseChannelParser.parse(value));

                                break;
                                
                                
                            case "pin" : 
                                builder.pin = (value.isNull() ? null : mpinParser.parse(value));

                                break;
                                
                                
                            case "clientIP" : 
                                builder.clientIP = (value.isNull() ? null : mclientIPParser.parse(value));

                                break;
                                
                                
                            case "asin" : 
                                builder.asin = (value.isNull() ? null : masinParser.parse(value));

                                break;
                                
                                
                            case "ubid" : 
                                builder.ubid = (value.isNull() ? null : mubidParser.parse(value));

                                break;
                                
                                
                            case "authSupportedModel" : 
                                builder.authSupportedModel = (value.isNull() ? null : mAuthSupportedModelParser.parse(value));

                                break;
                                
                                
                            case "firmware" : 
                                builder.firmware = (value.isNull() ? null : mfirmwareParser.parse(value));

                                break;
                                
                                
                            case "multiFactorAuthSupportedInApp" : 
                                
                                if (value.isNull()) {
                                    throw new JsonContractException("primitive field multiFactorAuthSupportedInApp can't be null");
                                }
                                
                                builder.multiFactorAuthSupportedInApp = SimpleParsers.parsePrimitiveBoolean(value);

                                break;
                                
                                
                            case "associateTag" : 
                                builder.associateTag = (value.isNull() ? null : massociateTagParser.parse(value));

                                break;
                                
                                
                            case "testAuthorization" : 
                                builder.testAuthorization = (value.isNull() ? null : mtestAuthorizationParser.parse(value));

                                break;
                                
                                
                            // Unknown keys are ignored, since a tree has no parser position to
                            // move past them.
                            default:

                                /* Do nothing */

                        }
                    } catch (final JsonContractException ex) {
                        // No skipChildren here, as a failed field leaves no stream position to
                        // repair; the failure is logged and iteration moves to the next key.
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing CdpPurchaseVideoRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                
                // validate field asin
                
                {
                    // The tree path applies the same asin check as the streaming path.
                    JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
                }
                return builder.build();
            }

        
        /**
         * Public streaming entry point: the trace is opened before parsing and closed in finally,
         * so it ends even when parseInternal throws.
         */
        @Override @Nonnull
        public CdpPurchaseVideoRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The label ends in Parse here and ParseTree for the tree entry, so traces show which
            // path ran.
            final Object op = serviceTypesProxy.beginTrace("CdpPurchaseVideoRequest:Parse");
            
            try {
                return parseInternal(parser);
                
            } finally {
                // endTrace receives the exact handle that beginTrace returned.
                serviceTypesProxy.endTrace(op);
            }
        }
        
        /**
         * Public tree entry point, traced the same way as the streaming one under its own label.
         */
        @Override @Nonnull
        public CdpPurchaseVideoRequest parse(@Nonnull final JsonNode jsTree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object op = serviceTypesProxy.beginTrace("CdpPurchaseVideoRequest:ParseTree");
            
            try {
                return parseInternal(jsTree);
                
            } finally {
                serviceTypesProxy.endTrace(op);
            }
        }
    }
}
