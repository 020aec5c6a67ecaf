/*
 * Holds the outcome of decorating one title: an optional title ID and an optional decorated Title,
 * both read from a JSON object. The nested Parser reads "titleId" with the shared string parser
 * and "title" with a Title.Parser, and ignores other keys. It offers a streaming-token path and a
 * JsonNode tree path that fill the same Builder. Each field is caught on its own, so a contract
 * error in one is reported via ServiceTypesProxy and leaves only that field absent.
 */
package com.amazon.atv.titledecoration;

import com.amazon.atv.title.Title;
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
 * 
 * The result of decorating a single title.
 * 
 * 
 */
public class DecorationResult {
    /**
     * ID of the title
     */
    @Nonnull
    public final Optional<String> titleId;

    /**
     * decorated title
     */
    @Nonnull
    public final Optional<Title> title;

    /**
     * Wraps each nullable builder field in Optional.fromNullable, so null becomes absent. The two
     * fields are independent: either, both or neither may be present.
     */
    private DecorationResult(@Nonnull final Builder builder) {
        titleId = Optional.fromNullable(builder.titleId);
        title = Optional.fromNullable(builder.title);
    }

    /**
     * Two results are equal only when both titleId and title match, with absent matching absent.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof DecorationResult)) {
            return false;
        } else {
            final DecorationResult other = (DecorationResult) obj;
            return Objects.equal(titleId, other.titleId)
                    && Objects.equal(title, other.title);
        }
    }

    /**
     * Hashes the same two fields that equals compares, keeping the hash consistent with equality.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(titleId, title);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("titleId", titleId)
                .add("title", title)
                .toString();
    }

    /**
     * The Builder collects both fields as nullable values. build reads whatever they hold at call
     * time and can be called more than once.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String titleId;
        public Title title;

        public DecorationResult build() {
            return new DecorationResult(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<DecorationResult> {
        /**
         * Field parsers
         */
        private final Title.Parser mTitleParser;
        /**
         * The title parser is created per instance with the mapper. The titleId parser is the
         * shared string INSTANCE.
         */
        private final SimpleParsers.StringParser mTitleIdParser;

        /**
         * Constructor for the parser.
         *
         * @param mapper the ObjectMapper to use
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mTitleParser = new Title.Parser(mapper);
            mTitleIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private DecorationResult parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final DecorationResult.Builder builder = new DecorationResult.Builder();

            String currFieldName;
            JsonToken currToken;

            // Parsing object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // The parser must start on START_OBJECT, as checkEqual enforces. This step moves to
            // the first key or past an empty object's contents.
            currToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currToken)) {
                if (currToken == JsonToken.FIELD_NAME) {
                    currFieldName = parser.getCurrentName();
                    // Advancing from the key puts the parser on the value, where the null check
                    // and the nested parsers begin.
                    currToken = parser.nextToken();

                    try {
                        switch (currFieldName) {
                            case "titleId":
                                // A JSON null leaves titleId null. A repeated key overwrites the
                                // earlier value.
                                builder.titleId = currToken == JsonToken.VALUE_NULL ? null : mTitleIdParser.parse(parser);
                                break;
                            case "title":
                                // The whole nested object is handed to Title.Parser. For
                                // {"titleId":"t-1","title":null}, titleId is "t-1" and title ends
                                // up absent.
                                builder.title = currToken == JsonToken.VALUE_NULL ? null : mTitleParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are skipped. skipChildren passes over a nested
                                // object or array and leaves scalars as they are, so the nextToken
                                // below reaches the next key.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // For {"titleId":"t-1","title":X} where X throws a JsonContractException,
                        // titleId stays "t-1" and title stays unset. skipChildren moves past X
                        // when the parser is still on its opening token.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currFieldName
                                + " failed to parse when parsing DecorationResult so we may drop this from the response (if field was required). Will try to continue parsing.");

                    }
                }

                // Steps past the value just handled. Non-FIELD_NAME tokens are passed over here
                // alone.
                currToken = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private DecorationResult parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {

            // Parsing json object
            JsonParsingUtils.throwIfNotObject(jsonNode, "DecorationResult");
            final DecorationResult.Builder builder = new DecorationResult.Builder();

            final Iterator<String> fields = jsonNode.fieldNames();
            String currFieldName;
            JsonNode currField;

            while (fields.hasNext()) {
                currFieldName = fields.next();
                // Visits only keys present in the node. A missing key leaves its builder field
                // null and the built result absent for that field.
                currField = jsonNode.get(currFieldName);

                try {
                    switch (currFieldName) {
                        case "titleId":
                            // isNull is true only for an explicit JSON null, which skips the
                            // string parser.
                            builder.titleId = currField.isNull() ? null : mTitleIdParser.parse(currField);
                            break;
                        case "title":
                            // The nested Title is parsed from its own subtree through
                            // Title.Parser's JsonNode entry point.
                            builder.title = currField.isNull() ? null : mTitleParser.parse(currField);
                            break;
                        default:
                            // Do nothing.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // No skipping is needed because the tree is fully built. The failing field is
                    // reported and the loop goes on.
                    ServiceTypesProxy.getInstance().exception(e, currFieldName
                            + " failed to parse when parsing DecorationResult so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * The trace opened here is closed in the finally block whether parsing returns or throws.
         */
        @Nonnull
        @Override
        public DecorationResult parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object token = st.beginTrace("DecorationResult:Parse");

            try {
                return parseInternal(parser);
            } finally {
                st.endTrace(token);
            }

        }

        /**
         * The tree path follows the same trace pattern under its own label.
         */
        @Nonnull
        @Override
        public DecorationResult parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object token = st.beginTrace("DecorationResult:ParseTree");

            try {
                return parseInternal(jsonNode);
            } finally {
                st.endTrace(token);
            }

        }
    }
}
