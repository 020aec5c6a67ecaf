/*
 * Extracts the new profile's id from a profile-creation response body. The HTTP-level parse
 * ignores the request and headers and hands the raw bytes to the inherited streaming parse, which
 * drives the nested Jackson stream parser.
 */
package com.amazon.avod.profile.network;

import com.amazon.avod.http.Parser;
import com.amazon.avod.json.StreamableJsonParser;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import javax.annotation.Nonnull;

import okhttp3.Headers;

public class ProfileCreationResponseParser extends StreamableJsonParser<String> implements Parser<String> {
    private static final String PROFILE_ID_FIELD_NAME = "profileId";

    ProfileCreationResponseParser() {
        super(new ProfileCreationResponseJsonParser());
    }

    @Override
    public String parse(@Nonnull final Request request, @Nonnull final Headers headers, @Nonnull final byte[] data)
            throws Exception {
        return parse(data);
    }

    private static class ProfileCreationResponseJsonParser implements JacksonJsonStreamParser<String> {
        @Nonnull
        @Override
        public String parse(@Nonnull final JsonParser jParser) throws IOException, JsonContractException {
            // The parser must already sit on the opening brace and profileId must be the very
            // first field; a body like {"other":1,"profileId":"x"} fails the state check even
            // though the id is present.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jParser.getCurrentToken(), jParser);
            JsonToken token = jParser.nextToken();
            JsonValidator.checkEqual(JsonToken.FIELD_NAME, token, jParser);
            JsonValidator.checkState(PROFILE_ID_FIELD_NAME.equals(jParser.getCurrentName()),
                    jParser,
                    "Profile Id is missing");
            // Move from the field name to its value
            jParser.nextToken();
            // Returns the text of the value token after profileId without checking its type; any
            // later fields are left unread.
            return jParser.getText();
        }
    }
}
