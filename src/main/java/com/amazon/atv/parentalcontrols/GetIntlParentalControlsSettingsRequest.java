/*
 * Holds an immutable request with an optional list of Client values on top of the
 * InternationalCustomerRequest base, and reads it from JSON. The Parser reads either a streaming
 * JsonParser or a JsonNode tree through a ListParser over Client.Parser, and fills a Builder. A
 * field that fails with JsonContractException is logged and left unset. This parser checks no
 * required fields of its own, so a missing, null or failed clients value becomes an absent
 * Optional rather than an error.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import javax.annotation.concurrent.NotThreadSafe;

public class GetIntlParentalControlsSettingsRequest extends InternationalCustomerRequest {
    
    
    /**
     * Absent when the builder's list is null, which covers a field that was omitted, an explicit
     * JSON null, or a list that failed to parse.
     */
    public final Optional<ImmutableList<Client>> clients;
    
    
    private GetIntlParentalControlsSettingsRequest(Builder builder) {
        super(builder);
        // fromNullable turns a null list into Optional.absent(), so this constructor adds no
        // failure of its own.
        clients = Optional.fromNullable(builder.clients);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof GetIntlParentalControlsSettingsRequest)) {
            return false;
        }
        GetIntlParentalControlsSettingsRequest other = (GetIntlParentalControlsSettingsRequest) o;
        // Base-class fields are compared first, and Optional equality makes two absent lists
        // equal.
        return super.equals(other) && 
                Objects.equal(this.clients, other.clients);
    }

    @Override
    public int hashCode() {
        // The base hash is included so the hash agrees with equals, which compares the inherited
        // fields as well.
        return Objects.hashCode(super.hashCode(), clients);
    }

    @Override
    public String toString() {
        // Only clients is printed, and the inherited fields are left out.
        return MoreObjects.toStringHelper(this)
                .add("clients", clients)
                .toString();
    }
    
    
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends InternationalCustomerRequest.Builder {
        
        /**
         * Null means no clients, and build() turns this into an absent Optional instead of
         * failing.
         */
        public ImmutableList<Client> clients;
        
        public GetIntlParentalControlsSettingsRequest build() {
            return new GetIntlParentalControlsSettingsRequest(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<GetIntlParentalControlsSettingsRequest> {
        private final ListParser<Client> mclientListParser;
        
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
           
            // One ListParser wrapped around Client.Parser is created here and reused for each
            // parse.
            mclientListParser = ListParser.newParser(new Client.Parser(mapper));
           
        }
        
        @Nonnull
        private GetIntlParentalControlsSettingsRequest parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final GetIntlParentalControlsSettingsRequest.Builder builder = new GetIntlParentalControlsSettingsRequest.Builder();
            JsonToken token;
            
            // Parsing starts with the stream already on the object's opening brace, and any other
            // token is rejected.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        
            for (token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                
                final String fieldName = parser.getCurrentName();
        
                parser.nextToken();
                token = parser.getCurrentToken();
        
                try {
                    switch(fieldName) {
                        case "clients":
                            // A JSON null and an omitted field both end as an absent Optional, so
                            // the two cannot be told apart after parsing.
                            builder.clients = token == JsonToken.VALUE_NULL ? null : mclientListParser.parse(parser);
                            break;
                        
                        default:
                            // skipChildren passes over unknown nested objects or arrays whole, so
                            // their keys never reach this switch.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // The rest of a list that failed partway is skipped, so the loop goes on with
                    // this object's next key. The clients field then stays null.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetIntlParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        
            // There is no required-field check before building, because clients may be absent.
            return builder.build();
        }
        
        @Nonnull 
        private GetIntlParentalControlsSettingsRequest parseInternal(@Nonnull JsonNode parser) throws IOException, JsonContractException {
            // A node that is not an object is rejected before the fields are walked.
            JsonParsingUtils.throwIfNotObject(parser, "GetIntlParentalControlsSettingsRequest");
            
            final GetIntlParentalControlsSettingsRequest.Builder builder = new GetIntlParentalControlsSettingsRequest.Builder();
            JsonNode node;
            Iterator<String> fieldsIter = parser.fieldNames();
            String fieldName;
    
            while (fieldsIter.hasNext()) {
                fieldName = fieldsIter.next();
                node = parser.get(fieldName);
        
                try {
                    switch(fieldName) {
                        case "clients":
                            builder.clients = node.isNull() ? null : mclientListParser.parse(node);
                            break;
                        
                        default:
                            // Unknown fields are ignored, because the full tree is already in
                            // memory and nothing has to be consumed.
                            break;
                    }
                } catch (JsonContractException e) {
                    // After a logged failure the field stays null, and the request builds with
                    // clients absent.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetIntlParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
    
            return builder.build();
        }
        
        @Override
        @Nonnull
        public GetIntlParentalControlsSettingsRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = serviceTypesProxy.beginTrace("GetIntlParentalControlsSettingsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // The finally block ends the trace even when parsing throws.
                serviceTypesProxy.endTrace(traceHandle);
            }
        }
        
        @Override
        @Nonnull
        public GetIntlParentalControlsSettingsRequest parse(@Nonnull final JsonNode parser) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = serviceTypesProxy.beginTrace("GetIntlParentalControlsSettingsRequest:ParseTree");
            try {
                // The tree path runs under its own "ParseTree" trace name, apart from the
                // streaming "Parse" trace.
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }
    }
}
