/*
 * Turns a similar-titles response of the form
 * {"message":{"body":{"titles":[...],"listTitle":"..."}}} into a GetSimilaritiesResponse. Parsing
 * descends one level per method, from parse to parseMessage to parseBody, each starting on its
 * object's START_OBJECT and skipping unrelated fields. The title array is read by a ListParser
 * built on CoverArtTitleModelTitleResponseParser. Each level fails with a contract error if its
 * required child is absent.
 */
package com.amazon.avod.net;

import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.GetSimilaritiesResponse;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Parses {@link GetSimilaritiesResponse} JSON into a {@link GetSimilaritiesResponse} object.
 */
public class GetSimilaritiesResponseParser implements JacksonJsonStreamParser<GetSimilaritiesResponse> {

    /**
     * Reads the "titles" array into an immutable list of CoverArtTitleModel, one element per array
     * entry.
     */
    private final ListParser<CoverArtTitleModel> mCoverArtTitleModelListParser;

    public GetSimilaritiesResponseParser() {
        this(ListParser.newParser(new CoverArtTitleModelTitleResponseParser()));
    }

    /**
     * Package-visible so another list parser can be supplied, for example in tests. A null
     * argument is rejected immediately by checkNotNull.
     */
    GetSimilaritiesResponseParser(@Nonnull final ListParser<CoverArtTitleModel> coverArtTitleModelListParser) {
        mCoverArtTitleModelListParser = Preconditions.checkNotNull(coverArtTitleModelListParser, "coverArtTitleModelListParser");
    }

    @Nonnull
    @Override
    public GetSimilaritiesResponse parse(final JsonParser parser) throws IOException, JsonContractException {
        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

        GetSimilaritiesResponse result = null;

        // Each matching field name overwrites result, so if "message" appears more than once the
        // last occurrence is the one returned.
        for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
            if (currentToken == JsonToken.FIELD_NAME) {
                final String fieldName = parser.getCurrentName().intern();
                parser.nextToken();

                switch (fieldName) {
                    case "message":
                        result = parseMessage(parser);
                        break;
                    default:
                        parser.skipChildren();
                        break;
                }
            }
        }

        // A top-level object with no "message" field fails here rather than returning null.
        JsonValidator.checkState(result != null, parser, "Expected message in response but none was present");
        return result;
    }

    @Nonnull
    public GetSimilaritiesResponse parseBody(final JsonParser parser) throws IOException, JsonContractException {
        Optional<String> descriptionText = Optional.absent();
        ImmutableList<CoverArtTitleModel> titleModels = null;

        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

        for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
            if (currentToken == JsonToken.FIELD_NAME) {
                final String fieldName = parser.getCurrentName().intern();
                parser.nextToken();

                switch (fieldName) {
                    case "titles":
                        titleModels = mCoverArtTitleModelListParser.parse(parser);
                        break;
                    case "listTitle":
                        // The list heading is read as text and carried into the response as its
                        // description.
                        descriptionText = Optional.of(parser.getText());
                        break;
                    default:
                        parser.skipChildren();
                        break;
                }
            }
        }

        // An empty "titles" array passes this check and gives a response with an empty list; only
        // a missing field fails.
        JsonValidator.checkState(titleModels != null, parser, "Expected title list in response but none was present");
        return new GetSimilaritiesResponse(titleModels, descriptionText);
    }

    @Nonnull
    public GetSimilaritiesResponse parseMessage(final JsonParser parser) throws IOException, JsonContractException {
        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

        GetSimilaritiesResponse result = null;

        for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
            if (currentToken == JsonToken.FIELD_NAME) {
                final String fieldName = parser.getCurrentName().intern();
                parser.nextToken();

                switch (fieldName) {
                    case "body":
                        result = parseBody(parser);
                        break;
                    default:
                        parser.skipChildren();
                        break;
                }
            }
        }

        JsonValidator.checkState(result != null, parser, "Expected body in response but none was present");
        return result;
    }
}
