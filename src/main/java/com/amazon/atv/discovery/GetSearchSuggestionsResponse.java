/*
 * Holds one required Widget of search suggestions and turns JSON into it. The nested Parser has
 * two public entry points, one for a streaming JsonParser and one for a JsonNode tree. Each wraps
 * its work in a trace opened and closed through ServiceTypesProxy, then hands off to a matching
 * parseInternal overload. That overload fills a Builder field by field, skips unknown fields, and
 * reports a field that fails with JsonContractException without stopping. It then checks
 * searchSuggestions before calling build().
 */
package com.amazon.atv.discovery;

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
 * Builder: {@link GetSearchSuggestionsResponse.Builder}
 * Parser: {@link GetSearchSuggestionsResponse.Parser}
 */
public class GetSearchSuggestionsResponse {
    //IMMUTABLE
    public final Widget searchSuggestions;
    
    private GetSearchSuggestionsResponse(@Nonnull final Builder builder) {
       // Parsed responses reach this only after JsonParsingUtils.checkNotNull, so a null here
       // comes from a hand-filled Builder.
       searchSuggestions = Preconditions.checkNotNull(builder.searchSuggestions, "Unexpected null field: searchSuggestions");
    }

    public boolean equals(final Object obj) {  
        if(obj == this) { 
            return true;
        } else if(!(obj instanceof GetSearchSuggestionsResponse)) {
            return false;
        }
        
        final GetSearchSuggestionsResponse rhs = (GetSearchSuggestionsResponse)obj;

        return Objects.equal(searchSuggestions, rhs.searchSuggestions);
        
    }

    public int hashCode() {
        return Objects.hashCode(
        searchSuggestions);
    }

    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("searchSuggestions", searchSuggestions)
            .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Reassigning this after build() does not change responses already built, because the
         * constructor copies the reference.
         */
        public Widget searchSuggestions;

        @Nonnull public GetSearchSuggestionsResponse build() {
            return new GetSearchSuggestionsResponse(this);
        }
    
        public Builder() {}

    }

    public static class Parser extends JacksonJsonParserBase<GetSearchSuggestionsResponse> {

        /**
         * Created once per Parser and reused for every parse call, so a Parser carries the same
         * state across calls.
         */
        private final Widget.Parser mWidgetParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mWidgetParser = new Widget.Parser(objectMapper);
        }

        @Nonnull
        @Override
        public GetSearchSuggestionsResponse parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block closes the trace even when parsing throws, so each beginTrace has
            // a matching endTrace.
            final Object parseTrace = proxy.beginTrace("GetSearchSuggestionsResponse:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                    proxy.endTrace(parseTrace);
            }
        }

        @Nonnull
        @Override
        public GetSearchSuggestionsResponse parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // This uses a separate trace label from the streaming path, so tree and stream parsing
            // are timed apart.
            final Object parseTrace = proxy.beginTrace("GetSearchSuggestionsResponse:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                    proxy.endTrace(parseTrace);
            }
        }
        
        @Nonnull
        private GetSearchSuggestionsResponse parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new GetSearchSuggestionsResponse.Builder();
            // The caller must leave the parser on the object's opening brace; checkEqual enforces
            // this before any field is read.
            final JsonToken token = jsonParser.getCurrentToken();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, token, jsonParser);

            // The loop advances one token at a time until isInsideObject reports the object has
            // closed. Only FIELD_NAME tokens are acted on, because each value is consumed inside
            // the switch.
            for (JsonToken insideToken = jsonParser.nextToken(); JsonValidator.isInsideObject(insideToken); insideToken = jsonParser.nextToken()) {
                if (insideToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Moves from the key to its value, so the chosen sub-parser or skipChildren
                    // starts on the value's first token.
                    jsonParser.nextToken();
                    final JsonToken valueToken = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                        case "searchSuggestions":
                            // A JSON null leaves the field null, which then fails the check after
                            // the loop. If the key repeats, the last value wins.
                            builder.searchSuggestions = valueToken == JsonToken.VALUE_NULL ? null : mWidgetParser.parse(jsonParser);
                            break;
                        default:
                            // On an object or array, skipChildren jumps to the matching close so
                            // the next nextToken lands on the following key. On a scalar it does
                            // nothing.
                            jsonParser.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException e) {
                        // Tries to move past what is left of the failed value so the loop can pick
                        // up at the next key.
                        jsonParser.skipChildren();
                        // Only JsonContractException is absorbed here; IOException and
                        // JsonParseException escape and end the whole parse.
                        ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing GetSearchSuggestionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Catches both an absent key and an explicit null, including one left null by a failed
            // Widget parse.
            JsonParsingUtils.checkNotNull(builder.searchSuggestions, this, "searchSuggestions");

            return builder.build();
        }

        @Nonnull
        private GetSearchSuggestionsResponse parseInternal(@Nonnull final JsonNode getSearchSuggestionsResponseRoot) throws IOException, JsonContractException {
            // A non-object root, such as an array or a string, is refused before any field is
            // read.
            JsonParsingUtils.throwIfNotObject(getSearchSuggestionsResponseRoot, "GetSearchSuggestionsResponse");

            final Builder builder = new GetSearchSuggestionsResponse.Builder();

            // Tree nodes allow random access, so an unknown field needs no skipping, unlike the
            // streaming loop.
            for (final Iterator<String> it = getSearchSuggestionsResponseRoot.fieldNames(); it.hasNext();) {
                final String field = it.next();
                final JsonNode value = getSearchSuggestionsResponseRoot.get(field);
                try {
                    switch (field) {
                    case "searchSuggestions":
                        builder.searchSuggestions = value.isNull() ? null : mWidgetParser.parse(value);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException e) {
                    // The failed field stays as it was, normally null, and the check below then
                    // decides whether the response can be built.
                    ServiceTypesProxy.getInstance().exception(
                        e,
                        field + " failed to parse when parsing GetSearchSuggestionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.searchSuggestions, this, "searchSuggestions");

            return builder.build();
        }

    }
}
