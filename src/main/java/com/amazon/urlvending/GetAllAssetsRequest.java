/*
 * Holds an optional nested GetAssetsRequest together with an optional tenantId string, and reads
 * both from JSON as a token stream or as a JsonNode tree. The nested request is handed to a
 * GetAssetsRequest.Parser made once in the constructor with the same ObjectMapper, and tenantId
 * goes to the shared string parser. Either path fills a Builder and then builds once, so any field
 * that is missing, null or fails with JsonContractException ends up absent. Such a failure is
 * logged through ServiceTypesProxy instead of stopping the parse. The public parse methods only
 * add a named trace around the private parseInternal overloads.
 */
package com.amazon.urlvending;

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

public class GetAllAssetsRequest {
    /**
     * Absent when the key was missing, held JSON null, or the nested parser threw
     * JsonContractException; a failure there drops the whole nested request, not just part of it.
     */
    @Nonnull
    public final Optional<GetAssetsRequest> getAssetsRequest;
    
    @Nonnull
    public final Optional<String> tenantId;
    
    
    /**
     * Wraps each builder value with fromNullable; the nested GetAssetsRequest reference is stored
     * as it is, not rebuilt.
     */
    private GetAllAssetsRequest(final Builder builder) {
        this.getAssetsRequest = Optional.fromNullable(builder.getAssetsRequest);
        this.tenantId = Optional.fromNullable(builder.tenantId);
    }
    
    
    @Override
    public boolean equals(final Object o) {
        // Same instance is equal at once; otherwise both Optionals are compared by content, which
        // relies on GetAssetsRequest's own equals for the nested value.
        if (o != this) {
            if (!(o instanceof GetAllAssetsRequest)) { return false; }
            final GetAllAssetsRequest other = (GetAllAssetsRequest) o;
            return Objects.equal(this.getAssetsRequest, other.getAssetsRequest)
                && Objects.equal(this.tenantId, other.tenantId);
        }
        return true;
    }
    
    
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects hash alike.
        return Objects.hashCode(
            this.getAssetsRequest,
            this.tenantId);
    }
    
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("getAssetsRequest", this.getAssetsRequest)
            .add("tenantId", this.tenantId)
            .toString();
    }
    
    
    /**
     * Mutable staging area used by both parseInternal overloads; null fields become absent, and
     * each build call gives a new object from the current values.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        //CHECKSTYLE:OFF
        public GetAssetsRequest getAssetsRequest;
        public String tenantId;
        //CHECKSTYLE:ON
        
        public GetAllAssetsRequest build() {
            return new GetAllAssetsRequest(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<GetAllAssetsRequest> {
        
        /**
         * Built once per parser with the same ObjectMapper and reused for every nested request
         * this parser reads.
         */
        private final GetAssetsRequest.Parser mGetAssetsRequestParser;
        private final SimpleParsers.StringParser mStringParser;
        
        public Parser(@Nonnull final ObjectMapper jsonMapper) {
            super(jsonMapper);
            this.mGetAssetsRequestParser = new GetAssetsRequest.Parser(jsonMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        @Nonnull
        private GetAllAssetsRequest parseInternal(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser is on this object's START_OBJECT token when parsing begins.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the field name onto the value; valueToken repeats that token so a
                    // null value can be spotted before any sub-parser runs.
                    token = parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    switch (fieldName) {
                        case "getAssetsRequest":
                            try {
                                // For a non-null value the nested parser reads the whole
                                // sub-object from the stream, which must then leave the parser
                                // where the nextToken at the loop's end can step to this object's
                                // next field.
                                builder.getAssetsRequest = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : this.mGetAssetsRequestParser.parse(parser);
                            } catch (final JsonContractException e) {
                                // The error is logged, not rethrown, so getAssetsRequest keeps its
                                // earlier value, which is null unless a repeated key set it.
                                // skipChildren jumps over the rest of the sub-object if the parser
                                // still sits on its START_OBJECT, and does nothing on a scalar.
                                parser.skipChildren();
                                ServiceTypesProxy.getInstance().exception(e, fieldName
                                    + " failed to parse when parsing GetAllAssetsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                            break;
                        case "tenantId":
                            try {
                                builder.tenantId = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : this.mStringParser.parse(parser);
                            } catch (final JsonContractException e) {
                                parser.skipChildren();
                                ServiceTypesProxy.getInstance().exception(e, fieldName
                                    + " failed to parse when parsing GetAllAssetsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                            break;
                        default:
                            // Unknown keys, including nested objects or arrays under them, are
                            // skipped whole, so their inner keys are never matched against this
                            // object's names.
                            parser.skipChildren();
                            break;
                    }
                }
                // Only JsonContractException is caught in the switch; IOException and
                // JsonParseException end the whole parse.
                token = parser.nextToken();
            }
            return builder.build();
        }
        
        @Nonnull
        private GetAllAssetsRequest parseInternal(@Nonnull final JsonNode rootNode)
        throws IOException, JsonContractException {
            // Tree form: the root must be a JSON object, and the type name labels the failure.
            JsonParsingUtils.throwIfNotObject(rootNode, "GetAllAssetsRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = rootNode.fieldNames();
            
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // Present for every name from fieldNames, since both come from the same node.
                final JsonNode valueNode = rootNode.get(fieldName);
                
                switch (fieldName) {
                    case "getAssetsRequest":
                        try {
                            // The nested request is parsed from its own subtree, so a failure
                            // inside it cannot disturb how the remaining fields here are read.
                            builder.getAssetsRequest = valueNode.isNull()
                                ? null
                                : this.mGetAssetsRequestParser.parse(valueNode);
                        } catch (final JsonContractException e) {
                            // Logged and skipped without repositioning, since nothing is consumed
                            // when reading a tree.
                            ServiceTypesProxy.getInstance().exception(e, fieldName
                                + " failed to parse when parsing GetAllAssetsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    case "tenantId":
                        try {
                            builder.tenantId = valueNode.isNull()
                                ? null
                                : this.mStringParser.parse(valueNode);
                        } catch (final JsonContractException e) {
                            ServiceTypesProxy.getInstance().exception(e, fieldName
                                + " failed to parse when parsing GetAllAssetsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    // Unknown names are ignored, as the streaming path ignores them.
                    default:
                        break;
                }
            }
            return builder.build();
        }
        
        @Override
        @Nonnull
        public GetAllAssetsRequest parse(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes even if parsing throws; "Parse" marks
            // the streaming path and "ParseTree" the tree path.
            final Object token = tracer.beginTrace("GetAllAssetsRequest:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                tracer.endTrace(token);
            }
        }
        
        @Override
        @Nonnull
        public GetAllAssetsRequest parse(@Nonnull final JsonNode node)
        throws IOException, JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
            final Object token = tracer.beginTrace("GetAllAssetsRequest:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                tracer.endTrace(token);
            }
        }
        
    }
}
