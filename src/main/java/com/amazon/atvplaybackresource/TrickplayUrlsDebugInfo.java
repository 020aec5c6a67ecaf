/*
 * Decodes the JSON form of a DebugInfo that also carries the UrlVendingRequestV2 request and the
 * UrlSets response of a URL vending call, exposing those two as Guava Optionals next to the
 * inherited fields. Its Parser reads either a streaming JsonParser sitting on START_OBJECT or a
 * JsonNode tree. It assigns the inherited input, name and output strings and the two call payloads
 * onto a Builder that extends DebugInfo.Builder. build hands that builder to the DebugInfo
 * constructor first and then wraps the two extra fields. A field that breaks its contract is
 * reported through ServiceTypesProxy and left unset while parsing continues.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.UrlSets;
import com.amazon.urlvending.UrlVendingRequestV2;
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Extends DebugInfo with additional requests & responses to
 *  the Url Vending Service (UVS) that are relevant to trickplay content.
 *
 */
public class TrickplayUrlsDebugInfo extends DebugInfo {
    
    /**
     * The info on the request for getUrlSetsV2API call to UVS.
     * This will be empty if it was not available.
     */
    public final Optional<UrlVendingRequestV2> UrlVendingServiceGetUrlsV2CallRequest;
    
    /**
     * The info on the response for getUrlSetsV2API call from UVS.
     * This will be empty if it was not available.
     */
    public final Optional<UrlSets> UrlVendingServiceGetUrlsV2CallResponse;
    
    /**
     * super(builder) must run first and lets DebugInfo take the inherited fields from the same
     * builder; the two extra fields become Optional.absent() when the builder holds null.
     */
    private TrickplayUrlsDebugInfo(@Nonnull Builder builder) {
        super(builder);

        this.UrlVendingServiceGetUrlsV2CallRequest = Optional.fromNullable(builder.UrlVendingServiceGetUrlsV2CallRequest);
        this.UrlVendingServiceGetUrlsV2CallResponse = Optional.fromNullable(builder.UrlVendingServiceGetUrlsV2CallResponse);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if(!(obj instanceof TrickplayUrlsDebugInfo)) {
            return false;
        }
        final TrickplayUrlsDebugInfo temp = (TrickplayUrlsDebugInfo)obj;
       
        // Requires both superclass equality and a match on the two call fields; a plain DebugInfo
        // with the same inherited values is never equal, because the instanceof test above rejects
        // it.
        return super.equals(obj)
        		&& Objects.equal(this.UrlVendingServiceGetUrlsV2CallRequest, temp.UrlVendingServiceGetUrlsV2CallRequest)
        		&& Objects.equal(this.UrlVendingServiceGetUrlsV2CallResponse, temp.UrlVendingServiceGetUrlsV2CallResponse);
    }

    @Override
    public int hashCode() {
        // Folds super.hashCode() in alongside the two call fields, mirroring equals so that equal
        // objects hash alike.
        return Objects.hashCode(
            super.hashCode(),
            this.UrlVendingServiceGetUrlsV2CallRequest,
            this.UrlVendingServiceGetUrlsV2CallResponse
           );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("UrlVendingServiceGetUrlsV2CallRequest", this.UrlVendingServiceGetUrlsV2CallRequest)
            .add("UrlVendingServiceGetUrlsV2CallResponse", this.UrlVendingServiceGetUrlsV2CallResponse)
            .toString();
    }
    
    /**
     * Keeps one parser per nested type plus a single string parser shared by input, name and
     * output; all are created once in the constructor and reused across calls.
     */
    public static class Parser extends JacksonJsonParserBase<TrickplayUrlsDebugInfo> {
        private final UrlVendingRequestV2.Parser mUrlVendingRequestV2Parser;
        private final UrlSets.Parser mUrlSetsParser;
        
        private final SimpleParsers.StringParser mstringTargetParser;
        
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mUrlVendingRequestV2Parser = new UrlVendingRequestV2.Parser(mapper);
            this.mUrlSetsParser = new UrlSets.Parser(mapper);
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private TrickplayUrlsDebugInfo parseInternal(@Nonnull final JsonParser parser) 
                throws IOException, JsonParseException, JsonContractException {
            final TrickplayUrlsDebugInfo.Builder builder = new TrickplayUrlsDebugInfo.Builder();

            // Precondition: the stream must be positioned on START_OBJECT; the loop then handles
            // each FIELD_NAME and stops once isInsideObject rejects a token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (JsonToken.FIELD_NAME == token) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value, so the VALUE_NULL check and the sub-parser begin at
                    // the value's first token.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
                    try {
                        // Mixes the inherited keys input, name and output with the two call keys.
                        // Each case ends in continue, which restarts the for loop and bypasses
                        // skipChildren, while a later duplicate key overwrites the earlier value.
                        switch(fieldName)
                        {
                            // A JSON null is stored as null rather than parsed, so it reads the
                            // same as a missing key: an absent Optional on the built object.
                            case "UrlVendingServiceGetUrlsV2CallRequest":
                                builder.UrlVendingServiceGetUrlsV2CallRequest =
                                    currentToken == JsonToken.VALUE_NULL
                                    ? null
                                    : this.mUrlVendingRequestV2Parser.parse(parser);
                            	continue;
                            // input, name and output are strings assigned onto fields inherited
                            // from DebugInfo.Builder, and all three are read with the same shared
                            // string parser.
                            case "input":
                                builder.input =
                                    currentToken == JsonToken.VALUE_NULL
                                    ? null
                                    : this.mstringTargetParser.parse(parser);
                            	continue;
                            case "name":
                                builder.name =
                                    currentToken == JsonToken.VALUE_NULL
                                    ? null
                                    : this.mstringTargetParser.parse(parser);
                            	continue;
                            case "UrlVendingServiceGetUrlsV2CallResponse":
                                builder.UrlVendingServiceGetUrlsV2CallResponse =
                                    currentToken == JsonToken.VALUE_NULL
                                    ? null
                            	    : this.mUrlSetsParser.parse(parser);
                            	continue;
                            case "output":
                                builder.output =
                                    currentToken == JsonToken.VALUE_NULL
                                    ? null
                                    : this.mstringTargetParser.parse(parser);
                            	continue;
                        }

                        // Only unrecognised names reach this call: an object or array value is
                        // skipped to its matching end token, a scalar needs nothing, and the loop
                        // then resumes at the next field.
                        parser.skipChildren();
                    } catch (final JsonContractException e) {
                        // On a contract failure the value is skipped and the error goes to
                        // ServiceTypesProxy with the field name. The builder field keeps its
                        // earlier value, which is null if it was never set.
                        parser.skipChildren();
                        final String message = fieldName + " failed to parse when parsing TrickplayUrlsDebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.";
                        ServiceTypesProxy.getInstance().exception(e, message);
                    }
                }
            }
            
            // Returns an object even if every field failed, so failures show up only as fields
            // left unset, never as an exception from this loop.
            return builder.build();
        }

        /**
         * Tree variant: throwIfNotObject rejects a non-object node before anything is built.
         * Fields come in the node's own order, and because each value is a complete subtree,
         * unknown names need no skipping.
         */
        @Nonnull
        private TrickplayUrlsDebugInfo parseInternal(@Nonnull final JsonNode node) 
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "TrickplayUrlsDebugInfo");
            final TrickplayUrlsDebugInfo.Builder builder = new TrickplayUrlsDebugInfo.Builder();

            for (final Iterator<String> iter = node.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                final JsonNode fieldValue = node.get(fieldName);

                try {
                    switch(fieldName)
                    {
                        case "UrlVendingServiceGetUrlsV2CallRequest":
                            builder.UrlVendingServiceGetUrlsV2CallRequest =
                                fieldValue.isNull()
	                                ? null
	                                : this.mUrlVendingRequestV2Parser.parse(fieldValue);
                        	continue;
                        case "input":
                            builder.input =
                                fieldValue.isNull()
	                                ? null
	                                : this.mstringTargetParser.parse(fieldValue);
                        	continue;
                        case "name":
                            builder.name =
                                fieldValue.isNull()
	                                ? null
	                                : this.mstringTargetParser.parse(fieldValue);
                        	continue;
                        case "UrlVendingServiceGetUrlsV2CallResponse":
                            builder.UrlVendingServiceGetUrlsV2CallResponse =
                                fieldValue.isNull()
	                                ? null
	                                : this.mUrlSetsParser.parse(fieldValue);
                        	continue;
                        case "output":
                            builder.output =
                                fieldValue.isNull()
	                                ? null
	                                : this.mstringTargetParser.parse(fieldValue);
                        	continue;
                    }
                } catch (final JsonContractException e) {
                    // Same recovery as the streaming path: report the error and move to the next
                    // name, with no token skipping because nothing is being streamed.
                    final String message = fieldName + " failed to parse when parsing TrickplayUrlsDebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.";
                    ServiceTypesProxy.getInstance().exception(e, message);
                }
            }

            return builder.build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public TrickplayUrlsDebugInfo parse(@Nonnull final JsonParser parser) 
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace even if parseInternal throws, so each beginTrace is
            // paired with an endTrace.
            final Object traceContext = proxy.beginTrace("TrickplayUrlsDebugInfo:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(traceContext);
            }
        }


        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public TrickplayUrlsDebugInfo parse(@Nonnull final JsonNode node) 
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();

            // Tree parses are traced under a distinct name from streaming parses.
            final Object traceContext = proxy.beginTrace("TrickplayUrlsDebugInfo:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(traceContext);
            }
        }
    }

    /**
     * A builder for {@code TrickplayUrlsDebugInfo}s.
     * This class is not thread safe.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends DebugInfo.Builder {
        /**
         * Public fields let the parsers assign directly; a null here becomes Optional.absent() in
         * the built object.
         */
        public UrlVendingRequestV2 UrlVendingServiceGetUrlsV2CallRequest;
        public UrlSets UrlVendingServiceGetUrlsV2CallResponse;
        
        @Override
        @Nonnull
        public TrickplayUrlsDebugInfo build() {
            // Overrides build so that this builder, even when held as a DebugInfo.Builder,
            // produces a TrickplayUrlsDebugInfo carrying both the inherited and the call fields.
            return new TrickplayUrlsDebugInfo(this);
        }
    }
}
