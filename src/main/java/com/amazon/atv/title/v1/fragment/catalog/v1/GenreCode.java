/*
 * GenreCode holds an optional string code and an optional integer level read from a JSON object.
 * Its Parser accepts either a streaming JsonParser or a JsonNode tree, fills a Builder and calls
 * build(), which wraps each value in an Optional. Unknown keys are ignored, and a value that fails
 * to parse is reported through ServiceTypesProxy while parsing continues with the next key.
 */
package com.amazon.atv.title.v1.fragment.catalog.v1;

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
 * Genre code structure.
 */
public class GenreCode {
    /**
     * Each value is absent when its key is missing, is an explicit null, or failed to parse.
     */
    public final Optional<String> code;
    public final Optional<Integer> level;

    private GenreCode(Builder builder) {
        this.code = Optional.fromNullable(builder.code);
        this.level = Optional.fromNullable(builder.level);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GenreCode)) {
            return false;
        }
        GenreCode rhs = (GenreCode) o;
        // Equality and hashCode both use code and level, so two instances that are both empty are
        // equal.
        return Objects.equal(this.code, rhs.code) &&
            Objects.equal(this.level, rhs.level);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
            code,
            level
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("code", code)
            .add("level", level)
            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<GenreCode> {

        /**
         * Both parsers are shared singleton instances held for the Parser's lifetime and used on
         * both input paths.
         */
        private final SimpleParsers.IntegerParser mNullableIntegerParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mNullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private GenreCode parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The streaming parser must already be on the object's opening brace when this method
            // is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // The loop walks tokens until JsonValidator.isInsideObject says the object has ended,
            // acting only on FIELD_NAME tokens.
            for (JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jsonParser.getCurrentName();
                    // This advances from the key to its value so that the value parsers begin on
                    // the right token.
                    jsonParser.nextToken();
                    JsonToken fieldToken = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "code":
                                builder.code = (JsonToken.VALUE_NULL == fieldToken) ? null : this.mStringParser.parse(jsonParser);
                                break;
                            case "level":
                                // A null token leaves level null and therefore absent. Any other
                                // value goes to the integer parser, and if that parser throws
                                // JsonContractException, level keeps its earlier value.
                                builder.level = (JsonToken.VALUE_NULL == fieldToken) ? null : this.mNullableIntegerParser.parse(jsonParser);
                                break;
                            default:
                                // skipChildren passes over nested arrays or objects under an
                                // unknown key, so the loop stays aligned with this object's own
                                // keys.
                                jsonParser.skipChildren();

                        }
                    } catch (JsonContractException jce) {
                        // When the failed value is still at its opening bracket, this skip leaves
                        // the parser on that value's closing token, so the next nextToken reaches
                        // the next key.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, (fieldName + " failed to parse when parsing GenreCode so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }
            // A repeated key overwrites the builder field, so the last occurrence is the one kept.
            return builder.build();
        }

        @Nonnull
        private GenreCode parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // A node that is not an object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "GenreCode");
            Builder builder = new Builder();
            // Keys are visited one at a time by name, and each value is taken as a complete
            // subtree.
            for (Iterator<String> fieldIter = jsonNode.fieldNames(); fieldIter.hasNext(); ) {
                String fieldName = fieldIter.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "code":
                            builder.code = (fieldNode.isNull()) ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case "level":
                            builder.level = (fieldNode.isNull()) ? null : this.mNullableIntegerParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    // A failure here only reports the exception; the remaining keys are still
                    // read.
                    ServiceTypesProxy.getInstance().exception(jce, (fieldName + " failed to parse when parsing GenreCode so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public GenreCode parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block even when parsing throws.
            Object trace = stProxy.beginTrace("GenreCode:Parse");

            try {
                return parseInternal(jsonParser);
            } finally {
                stProxy.endTrace(trace);

            }
         }

        @Nonnull
        @Override
        public GenreCode parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            // The tree path uses its own trace label, separate from the streaming path's label.
            Object trace = stProxy.beginTrace("GenreCode:ParseTree");

            try {
                return parseInternal(jsonNode);
            } finally {
                stProxy.endTrace(trace);

            }
         }
    }

    /**
     * The builder is mutable and not thread-safe, and its fields are read only when build() runs.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String code;
        public Integer level;

        public GenreCode build() {
            return new GenreCode(this);
        }
    }
}
