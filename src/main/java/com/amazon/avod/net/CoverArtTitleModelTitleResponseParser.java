/*
 * Reads one cover-art title from a Jackson token stream into a CoverArtTitleModel. The
 * stream-based parse walks the title object's fields and, for each field name found in
 * FIELD_PARSERS, hands the shared JsonParser and a single builder to that field's FieldParser. The
 * FieldParser consumes the value and writes into the builder. Fields with no entry are stepped
 * over whole. Every FieldParser is entered with the parser on its FIELD_NAME token and must leave
 * it on the last token of that field's value. The outer loop's next call to nextToken then lands
 * on the following field.
 */
package com.amazon.avod.net;

import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.titlemodel.TitleImageUrls;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Parser for a single cover-art title object.
 */
public class CoverArtTitleModelTitleResponseParser implements JacksonJsonParser<CoverArtTitleModel> {
    /**
     * Static, shared by all instances, and keyed by exact JSON field name. A JSON field with no
     * key here is skipped without error, so supporting a new field only needs a FieldParser and an
     * entry in this map.
     */
    private static final ImmutableMap<String, FieldParser> FIELD_PARSERS = ImmutableMap.<String, FieldParser>builder()
            .put("titleId", new AsinParser())
            .put("title", new TitleParser())
            .put("ancestorTitles", new AncestorTitlesParser())
            .put("synopsis", new SynopsisParser())
            .put("contentType", new ContentTypeParser())
            .put("formats", new FormatsParser())
            .put("heroUrl", new HeroImageUrlParser())
            .put("adult", new IsAdultParser())
            .put("amazonRating", new RatingsParser())
            .build();

    /**
     * Builds the model from whatever fields are present. A missing field simply leaves that
     * builder property unset, and build() decides what happens then.
     */
    @Nonnull
    @Override
    public CoverArtTitleModel parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        final CoverArtTitleModel.Builder coverArtTitleModelBuilder = CoverArtTitleModel.newBuilder();
        // Precondition: the caller has already positioned the parser on the title object's
        // START_OBJECT; any other current token fails here before anything is read.
        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

        // Only FIELD_NAME tokens are acted on at this level. Values are consumed inside the
        // dispatch, so the loop sees the next field name or the object's closing token.
        for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
            if (currentToken == JsonToken.FIELD_NAME) {
                final String fieldName = parser.getCurrentName().intern();
                final FieldParser fieldParser = FIELD_PARSERS.get(fieldName);

                if (fieldParser != null) {
                    fieldParser.parse(parser, coverArtTitleModelBuilder);
                } else {
                    // skipChildren jumps over a nested object or array in one step and does
                    // nothing for a scalar, so an unknown field of any shape is passed over
                    // cleanly.
                    parser.nextToken();  // Move to the value and skip it
                    parser.skipChildren();
                }
            }
        }

        return coverArtTitleModelBuilder.build();
    }

    /**
     * Only stream parsing is implemented; calling this tree-based variant always throws
     * UnsupportedOperationException.
     */
    @Nonnull
    @Override
    public CoverArtTitleModel parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
        throw new UnsupportedOperationException("Node parsing is not supported by this parser");
    }

    /**
     * Interface defining a method that parses individual JSON values from the title object level.
     */
    private interface FieldParser {
        /**
         * Called with the parser on the field's FIELD_NAME; implementations may throw IOException
         * or JsonContractException when the value is not of the shape they expect.
         */
        void parse(@Nonnull final JsonParser parser, final CoverArtTitleModel.Builder builder) throws IOException, JsonContractException;
    }

    private abstract static class SimpleStringParser implements FieldParser {
        abstract void parse(@Nonnull final String value, @Nonnull final CoverArtTitleModel.Builder builder);

        public void parse(@Nonnull final JsonParser parser, final CoverArtTitleModel.Builder builder) throws IOException, JsonContractException {
            // The value is read with getText, so a scalar that is not a string still arrives as
            // its textual form rather than failing.
            parser.nextToken();  // Skip field name to point it to value
            parse(parser.getText(), builder);
        }
    }

    private static class AsinParser extends SimpleStringParser {
        @Override
        public void parse(@Nonnull final String value, final CoverArtTitleModel.Builder builder) {
            builder.setAsin(value);
        }
    }

    private static class ContentTypeParser extends SimpleStringParser {
        @Override
        public void parse(@Nonnull final String value, final CoverArtTitleModel.Builder builder) {
            // The raw string is mapped through ContentType.lookup; what an unrecognised value
            // yields is decided there.
            builder.setContentType(ContentType.lookup(value));
        }
    }

    /**
     * One ImagesParser is created per FormatsParser and reused for every "images" field met while
     * walking the formats array.
     */
    private static class FormatsParser implements FieldParser {
        private final ImagesParser mImagesParser = new ImagesParser();

        @Override
        public void parse(@Nonnull final JsonParser parser, final CoverArtTitleModel.Builder builder) throws IOException, JsonContractException {
            // Steps through every token until JsonValidator reports the array has ended. Field
            // names inside the array's objects are therefore seen here, and only "images" is
            // handed on; any other field's value is skipped.
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideArray(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName().intern();

                    switch (fieldName) {
                        case "images":
                            mImagesParser.parse(parser, builder);
                            break;
                        default:
                            parser.nextToken();
                            parser.skipChildren();
                            break;
                    }
                }
            }
        }
    }

    private static class IsAdultParser implements FieldParser {
        @Override
        public void parse(@Nonnull final JsonParser parser, final CoverArtTitleModel.Builder builder) throws IOException, JsonContractException {
            parser.nextToken();
            // getBooleanValue only accepts a JSON true or false, so a string or number in "adult"
            // makes parsing fail with an IOException.
            builder.setIsAdultContent(parser.getBooleanValue());
        }
    }

    private static class ImagesParser implements FieldParser {
        @Override
        public void parse(@Nonnull final JsonParser parser, final CoverArtTitleModel.Builder builder) throws IOException, JsonContractException {
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideArray(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName().intern();
                    // Moves from the field name onto its value before the switch, so "uri" can be
                    // read with getText and other values can be skipped with skipChildren.
                    parser.nextToken();

                    switch (fieldName) {
                        case "uri":
                            final String coverArtUri = parser.getText();
                            builder.setRawImageUrl(coverArtUri);
                            // The same URI is stored twice, both as the raw image URL and as the
                            // TITLE entry of a fresh TitleImageUrls. Each "uri" met replaces both
                            // values, so the last one in the formats wins.
                            builder.setTitleImageUrls(
                                    new TitleImageUrls.Builder().addImageUrl(TitleImageUrls.ImageUrlType.TITLE, coverArtUri).build());
                            break;
                        default:
                            parser.skipChildren();
                            break;
                    }
                }
            }
        }
    }

    private static class RatingsParser implements FieldParser {
        @Override
        public void parse(@Nonnull final JsonParser parser, final CoverArtTitleModel.Builder builder) throws IOException, JsonContractException {
            Optional<Integer> ratingsCount = Optional.absent();
            Optional<Double> averageRating = Optional.absent();

            // Walks the amazonRating object, keeping the last "rating" as a double and the last
            // "count" as an int. Other fields are skipped.
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName().intern();
                    parser.nextToken();

                    switch (fieldName) {
                        case "rating":
                            averageRating = Optional.of(parser.getDoubleValue());
                            break;
                        case "count":
                            ratingsCount = Optional.of(parser.getIntValue());
                            break;
                        default:
                            parser.skipChildren();
                            break;
                    }
                }
            }

            // Both parts must be present or neither is stored. For example, {"rating": 4.5} with
            // no "count" leaves both builder values untouched.
            if (averageRating.isPresent() && ratingsCount.isPresent()) {
                builder.setAmazonAverageRating(averageRating.get());
                builder.setAmazonRatingsCount(ratingsCount.get());
            }
        }
    }

    private static class HeroImageUrlParser extends SimpleStringParser {
        @Override
        public void parse(@Nonnull final String value, final CoverArtTitleModel.Builder builder) {
            builder.setHeroImageUrl(value);
        }
    }

    private static class SynopsisParser extends SimpleStringParser {
        @Override
        public void parse(@Nonnull final String value, final CoverArtTitleModel.Builder builder) {
            builder.setSynopsis(Optional.of(value));
        }
    }

    private static class TitleParser extends SimpleStringParser {
        @Override
        public void parse(@Nonnull final String value, final CoverArtTitleModel.Builder builder) {
            builder.setTitle(value);
            builder.setDescription(value);  // The title also serves as the description
        }
    }

    /**
     * Each ancestor object is folded into a title and a content type. When that object closes, its
     * title is offered as the series title if the type is "series", compared case-insensitively.
     * For example, [{"title":"Show","contentType":"SERIES"},{"title":"Season
     * 1","contentType":"season"}] sets the series title to "Show". The season entry is ignored.
     */
    private static class AncestorTitlesParser implements FieldParser {
        @Override
        public void parse(@Nonnull final JsonParser parser, final CoverArtTitleModel.Builder builder) throws IOException, JsonContractException {
            String title = null;
            String contentType = null;

            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideArray(currentToken); currentToken = parser.nextToken()) {
                // END_OBJECT marks the end of one ancestor, so its collected values are judged
                // here. A series entry with no "title" still calls setSeriesTitle, passing
                // Optional.absent().
                if (currentToken == JsonToken.END_OBJECT) {
                    if ("series".equalsIgnoreCase(contentType)) {
                        builder.setSeriesTitle(Optional.fromNullable(title));
                    }
                    // Reset so that a later ancestor without a title or type cannot inherit values
                    // from the previous one.
                    title = null;
                    contentType = null;
                }

                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName().intern();
                    parser.nextToken();

                    switch (fieldName) {
                        case "title":
                            title = parser.getText();
                            break;
                        case "contentType":
                            contentType = parser.getText();
                            break;
                        default:
                            parser.skipChildren();
                            break;
                    }
                }
            }
        }
    }
}
