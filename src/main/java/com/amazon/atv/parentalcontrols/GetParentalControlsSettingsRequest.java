package com.amazon.atv.parentalcontrols;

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
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Request that adds an optional list of clients to the inherited customer fields. Instances are
 * only made through Builder.build().
 */
public class GetParentalControlsSettingsRequest extends CustomerRequest {

	public final Optional<ImmutableList<Client>> clients;
	
	/**
	 * Private constructor is meant to be called from Builder::build() method
	 */
	private GetParentalControlsSettingsRequest(@Nonnull final Builder builder) {
		super(builder);
		// A clients value that was never set, or was JSON null, becomes Optional.absent(). Two
		// such requests then compare equal on this field.
		this.clients = Optional.fromNullable(builder.clients);
	}

	@Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof GetParentalControlsSettingsRequest)) { return false; }
        final GetParentalControlsSettingsRequest rhs = (GetParentalControlsSettingsRequest) obj;
        // Both the inherited state and clients must match. An absent list never equals a present
        // empty list.
        return super.equals(rhs) && Objects.equal(this.clients, rhs.clients);
    }
	
	@Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.clients);
    }
    
	@Override
    public String toString() {
        // Only clients is printed here. The inherited marketplaceId and customerId do not appear
        // in this output.
        return MoreObjects.toStringHelper(this)
                                         .add("clients", this.clients)
                                         .toString();
    }

	@NotThreadSafe
    @VisibleForTesting
	public static class Builder extends CustomerRequest.Builder {
		
		/**
		 * May be left null. The constructor wraps it, so a null here means "no clients" rather
		 * than an error.
		 */
		public ImmutableList<Client> clients;
		/**
		 * Makes GetParentalControlsSettingsRequest object from this builder.
		 * @return new GetParentalControlsSettingsRequest object
		 */
		public GetParentalControlsSettingsRequest build() {
			return new GetParentalControlsSettingsRequest(this);
		}
	}
	
	/**
     * This is the parser for the GetParentalControlsSettingsRequest type.
     */
	public static class Parser extends JacksonJsonParserBase<GetParentalControlsSettingsRequest>
	{
	    private final ListParser<Client> mclientListParser;
	    private final SimpleParsers.StringParser mlegacyCustomerIdParser;
	    private final SimpleParsers.StringParser mmarketplaceIdParser;

	    /**
	     * @param objectMapperIn a reference to Jackson
	     */
	    public Parser(@Nonnull final ObjectMapper objectMapperIn)
	    {
	        super(objectMapperIn);
	        // The list parser is built once per Parser and reuses the same ObjectMapper for each
	        // Client element.
	        mclientListParser = ListParser.newParser(new Client.Parser(objectMapperIn));
	        
	        // Both identifiers are read with the shared string parser instance, so no per-parse
	        // state is held here.
	        mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
	        mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
	    }

	    /**
	     * This is the real method to parse the JSON stream.
	     * @param parserIn a reference to a Jackson parser.
	     * @return a fully formed object
	     * @throws IOException an I/O error occurred
	     * @throws JsonParseException a parsing exception occurred
	     * @throws JsonContractException the JSON did not match the expected contract
	     */
	    @Nonnull
	    private GetParentalControlsSettingsRequest parseInternal(@Nonnull final JsonParser parserIn) 
	        throws IOException, JsonParseException, JsonContractException
	    {
	        final GetParentalControlsSettingsRequest.Builder builder = new GetParentalControlsSettingsRequest.Builder();
	        // The caller must leave the parser on the object's opening brace, not on a field name
	        // before it.
	        JsonValidator.checkEqual(JsonToken.START_OBJECT, parserIn.getCurrentToken(), parserIn);
	        JsonToken curToken = parserIn.nextToken(); // on the fields
	        while (JsonValidator.isInsideObject(curToken))
	        {
	            if (curToken == JsonToken.FIELD_NAME)
	            {
	                final String curName = parserIn.getCurrentName();
	                // The value parsers expect the current token to be the value itself, so this
	                // step must come before any parse call.
	                curToken = parserIn.nextToken(); // move to field value
	                final JsonToken fieldValue = parserIn.getCurrentToken();
	                try 
	                {
	                switch (curName)
	                {
	                
	                    case "marketplaceId" :
	                        // A JSON null stores null without calling the value parser. If a key
	                        // appears twice, the last occurrence wins.
	                        builder.marketplaceId = (fieldValue == JsonToken.VALUE_NULL) ? null : mmarketplaceIdParser.parse(parserIn);
	                        break;
	                    
	                    case "clients" :
	                        builder.clients = (fieldValue == JsonToken.VALUE_NULL) ? null : mclientListParser.parse(parserIn);
	                        break;
	                    
	                    case "customerId" :
	                        builder.customerId = (fieldValue == JsonToken.VALUE_NULL) ? null : mlegacyCustomerIdParser.parse(parserIn);
	                        break;
	                    
	                    default:
	                        // Unknown fields are skipped, including any nested object or array
	                        // they hold. This keeps the nextToken call below on the next field
	                        // name. For a scalar value the skip does nothing.
	                        parserIn.skipChildren();
	                        break;
	                
	                }
	                }
	                catch(final JsonContractException e)
	                {
	                    parserIn.skipChildren();
	                    // A contract failure in one field is logged and parsing goes on. That
	                    // field keeps its earlier value, which is null unless it was set before.
	                    ServiceTypesProxy.getInstance().exception(e, curName +
	                            " failed to parse when parsing GetParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
	                }
	            }
	            
	            // Advances past the value just read, to the next field name or the end of the
	            // object.
	            curToken = parserIn.nextToken();
	        }
	        
	        // marketplaceId is the only field checked after the loop. customerId and clients may
	        // stay null.
	        JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
	        return builder.build();
	    }
	    

	    /**
	     * This is the real method to parse the JSON tree.
	     * @param nodeIn a reference to a Jackson JsonNode object
	     * @return a fully formed object
	     * @throws IOException an I/O error occurred
	     * @throws JsonContractException the JSON did not match the expected contract
	     */
	    @Nonnull
	    private GetParentalControlsSettingsRequest parseInternal(@Nonnull final JsonNode nodeIn) throws IOException, JsonContractException
	    {
	        // Tree form: the whole object is already in memory, so unknown fields need no skipping
	        // and fall through to the default case.
	        JsonParsingUtils.throwIfNotObject(nodeIn, "GetParentalControlsSettingsRequest");
	        final GetParentalControlsSettingsRequest.Builder builder = new GetParentalControlsSettingsRequest.Builder();
	        final Iterator<String> it = nodeIn.fieldNames();

	        while(it.hasNext())
	        {
	            final String curName = it.next();
	            final JsonNode subNode = nodeIn.get(curName);
	            try
	            {
	            switch (curName)
	            {
	                case "marketplaceId" :
	        // A null node stores null without calling the value parser, the same as the stream
	        // path.
	        builder.marketplaceId = (subNode.isNull()) ? null : mmarketplaceIdParser.parse(subNode);
	                    break;
	                
	                case "clients" :
	        builder.clients = (subNode.isNull()) ? null : mclientListParser.parse(subNode);
	                    break;
	                
	                case "customerId" :
	        builder.customerId = (subNode.isNull()) ? null : mlegacyCustomerIdParser.parse(subNode);
	                    break;
	                
	                default:
	                    break;
	                
	            }
	            }
	            catch(final JsonContractException e)
	            {
	                // A failed field is logged and the remaining fields are still read.
	                ServiceTypesProxy.getInstance().exception(e, curName +
	                        " failed to parse when parsing GetParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
	            }
	        }
	        
	        // Same required-field rule as the stream path, so both input forms accept and reject
	        // the same documents.
	        JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
	        return builder.build();
	    }
	    

	    /**
	     * Parses the JSON stream.
	     * @param parserIn a reference to a Jackson parser.
	     * @return a fully formed GetParentalControlsSettingsRequest object
	     * @throws IOException an I/O error occurred
	     * @throws JsonParseException a parsing exception occurred
	     * @throws JsonContractException the JSON did not match the expected contract
	     */
	    @Override
	    @Nonnull
	    public GetParentalControlsSettingsRequest parse(@Nonnull final JsonParser parserIn)
	        throws IOException, JsonParseException, JsonContractException
	    {
	        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
	        // The finally block ends the trace even when parsing throws, so every beginTrace is
	        // paired with an endTrace.
	        final Object traceToken = proxy.beginTrace("GetParentalControlsSettingsRequest:Parse");
	        try {
	            return parseInternal(parserIn);
	        } finally {
	            proxy.endTrace(traceToken);
	        }
	    }
	    
	    /**
	     * Parses the treeified JSON stream.
	     * @param nodeIn a reference to a Jackson TreeNode object.
	     * @return a fully formed GetParentalControlsSettingsRequest object
	     * @throws IOException an I/O error occurred
	     * @throws JsonContractException the JSON did not match the expected contract
	     */
	    @Nonnull
	    @Override
	    public GetParentalControlsSettingsRequest parse(@Nonnull final JsonNode nodeIn) throws IOException, JsonContractException
	    {
	        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
	        final Object traceToken = proxy.beginTrace("GetParentalControlsSettingsRequest:ParseTree");
	        try {
	            return parseInternal(nodeIn);
	        } finally {
	            proxy.endTrace(traceToken);
	        }
	    }
	}
}
