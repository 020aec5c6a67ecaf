/*
 * Parses a getDataByTransform response body by decoding the bytes as UTF-8, requiring a top-level
 * JSON object, and handing the parser to the subclass's parse(JsonParser) when the "resource"
 * field is reached. The result is null if no "resource" field appears or reading throws an
 * IOException.
 */
package com.amazon.avod.core.parser.mobileservices;

import com.amazon.avod.http.Parser;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * Provides the base Parser implementation for getDataByTransform responses
 */
public abstract class GetDataByTransformResponseParser<T> implements Parser<T> {
    
    private static final Charset RESPONSE_BODY_CHARSET = Charsets.UTF_8;
    
    @Override
    public T parse(@Nonnull final Request<T> _request,
                     @Nonnull final Headers _responseHeaders,
                     @Nonnull final byte[] _responseBody) {
        T parseResult = null;
        try {
            final String jsonResponseBody = new String(_responseBody, RESPONSE_BODY_CHARSET);
            final JsonParser jsonParser = JacksonJsonFactoryCache.JSON_FACTORY.createParser(jsonResponseBody);
            jsonParser.nextToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            
            JsonToken token = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName().intern();
                    if (fieldName.equals("metadata")) {
                        jsonParser.nextToken();
                        // Moves onto the metadata value and skips it whole, so field names nested
                        // inside it are not mistaken for top-level ones.
                        jsonParser.skipChildren();
                    } else if (fieldName.equals("resource")) {
                        // The subclass receives the parser still on the "resource" field name and
                        // must advance to the value itself; the break means any fields after it
                        // are never read.
                        parseResult = parse(jsonParser);
                        break;
                    }
                }
                
                token = jsonParser.nextToken();
            }
        } catch (final IOException ioe) {
            // Failures are logged rather than thrown, so callers see a null result.
            DLog.exceptionf(ioe, "Unable to parse getDataByTransform response");
        }
        return parseResult;
    }
    
    protected abstract T parse(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException;
    
}
