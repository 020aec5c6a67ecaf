/*
 * Holds a batch request made of an encrypted marketplace id and a list of vcid strings, and parses
 * it from a streaming JsonParser or a JsonNode tree. Each parse path fills the public Builder
 * fields and calls build, which turns a missing, null or failed field into Optional.absent().
 * Per-field JsonContractException failures are reported via ServiceTypesProxy and do not stop the
 * parse, while other IOExceptions propagate to the caller. Every public parse wraps its work in a
 * trace span that is closed in finally.
 */
package com.amazon.atvtransitiontimecodeservice;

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

public class TTSBatchRequest {

    public final Optional<String> encryptedMarketplaceId;
    /**
     * Absent only when vcids was missing, null or failed to parse; any list the ListParser returns
     * is stored as given.
     */
    public final Optional<ImmutableList<String>> vcids;

    private TTSBatchRequest(Builder builder) {
        this.encryptedMarketplaceId = Optional.fromNullable(builder.encryptedMarketplaceId);
        this.vcids = Optional.fromNullable(builder.vcids);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof TTSBatchRequest)) {
            return false;
        }

        TTSBatchRequest other = (TTSBatchRequest) obj;
        // ImmutableList equality is order-sensitive, so the same vcids in a different order make
        // two requests unequal.
        return Objects.equal(this.encryptedMarketplaceId, other.encryptedMarketplaceId)
            && Objects.equal(this.vcids, other.vcids);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(encryptedMarketplaceId, vcids);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("encryptedMarketplaceId", this.encryptedMarketplaceId)
            .add("vcids", this.vcids)
            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<TTSBatchRequest> {

        /**
         * Each list element is parsed by the shared StringParser instance, the same one used for
         * the marketplace id.
         */
        private final ListParser<String> mvcidListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        private final SimpleParsers.StringParser mencryptedMarketplaceIdParser = SimpleParsers.StringParser.INSTANCE; 

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private TTSBatchRequest parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // Parsing must begin on START_OBJECT; checkEqual rejects any other current token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken nextToken = parser.nextToken();
            while (JsonValidator.isInsideObject(nextToken)) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    // Steps onto the value so the parsers below start at its first token, for
                    // vcids the START_ARRAY.
                    nextToken = parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "encryptedMarketplaceId":
                                builder.encryptedMarketplaceId = currentToken == JsonToken.VALUE_NULL ? null : mencryptedMarketplaceIdParser.parse(parser);
                                break;
                            case "vcids":
                                // The ListParser consumes the whole array. Example: {"vcids":
                                // ["a","b"], "encryptedMarketplaceId": null} yields vcids
                                // Optional.of(["a","b"]) and an absent marketplace id; a repeated
                                // key overwrites the earlier value.
                                builder.vcids = currentToken == JsonToken.VALUE_NULL ? null : mvcidListParser.parse(parser);
                                break;
                            default:
                                // Skips an unknown object or array to its end so the loop's
                                // nextToken lands on the next field name; scalars need no
                                // skipping.
                                parser.skipChildren();
                                // Unknown element, forward compatible
                        }
                    } catch (final JsonContractException ex) {
                        // If the failed value left the parser on a start token, this skips to its
                        // matching end; otherwise it does nothing and parsing resumes from the
                        // current position.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, currentName + " failed to parse when parsing TTSBatchRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances past the consumed value, onto the next FIELD_NAME or the object's end.
                nextToken = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private TTSBatchRequest parseInternal(@Nonnull final JsonNode elementRoot)
                throws IOException, JsonContractException {

            // Fails fast on a non-object root before building anything.
            JsonParsingUtils.throwIfNotObject(elementRoot, "TTSBatchRequest");

            final Builder builder = new Builder();

            // Field names come from the already built tree, so unknown entries are ignored without
            // any skipping.
            for (Iterator<String> elements = elementRoot.fieldNames(); elements.hasNext();) {
                final String currentName = elements.next();
                final JsonNode currentElement = elementRoot.get(currentName);
                try {
                    switch (currentName) {
                        case "encryptedMarketplaceId":
                            builder.encryptedMarketplaceId = currentElement.isNull() ? null : mencryptedMarketplaceIdParser.parse(currentElement);
                            break;
                        case "vcids":
                            builder.vcids = currentElement.isNull() ? null : mvcidListParser.parse(currentElement);
                            break;
                        default:
                            // Unknown element, forward compatible
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // The failed field keeps its previous builder value, null by default, so it
                    // ends up absent.
                    ServiceTypesProxy.getInstance().exception(ex, currentName + " failed to parse when parsing TTSBatchRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public TTSBatchRequest parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The span closes in finally even if parsing throws.
            final Object span = serviceTypesProxy.beginTrace("TTSBatchRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(span);
            }
        }
        @Nonnull
        @Override
        public TTSBatchRequest parse(@Nonnull final JsonNode elementRoot)
                throws IOException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object span = serviceTypesProxy.beginTrace("TTSBatchRequest:ParseTree");
            try {
                return parseInternal(elementRoot);
            } finally {
                serviceTypesProxy.endTrace(span);
            }
        }
    }

    /**
     * Public fields written directly by the Parser; build can be called more than once, each call
     * making a new request from the current values.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        public String encryptedMarketplaceId;
        public ImmutableList<String> vcids;

        public TTSBatchRequest build() {
            return new TTSBatchRequest(this);
        }
    }
}
