/*
 * Turns a JSON object, streamed through a Jackson JsonParser or as a JsonNode tree, into an
 * immutable SelectUrlsResult with one optional TitleMetadata. The parser reads only the
 * "titleMetadata" key, hands its value to a TitleMetadata.Parser and ignores every other key. A
 * JsonContractException on that key is reported through ServiceTypesProxy rather than thrown, so
 * the result then has titleMetadata absent. This parser also handles every value in
 * SelectUrlsResponse's results map.
 */
package com.amazon.urlvending;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class SelectUrlsResult {

    /**
     * Holds one TitleMetadata.Parser created from the same ObjectMapper, used by both parse paths.
     */
    public static class Parser extends JacksonJsonParserBase<SelectUrlsResult> {

        private final TitleMetadata.Parser mTitleMetadataParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mTitleMetadataParser = new TitleMetadata.Parser(objectMapper);

        }

        /**
         * Requires the current token to be START_OBJECT, which checkEqual checks. It then reads
         * key by key until JsonValidator.isInsideObject reports the object has ended. So {} and
         * {"other": 1} both give titleMetadata absent.
         */
        @Nonnull
        private SelectUrlsResult parseInternal(@Nonnull final JsonParser p) throws
                IOException, JsonParseException, JsonContractException {
            final Builder value = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            JsonToken token = p.nextToken();

            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = p.getCurrentName();
                    // Moves to the value's first token, where the TitleMetadata parser starts
                    // reading.
                    p.nextToken();
                    final JsonToken currentToken = p.getCurrentToken();
                    try {
                        switch (fieldName) {
                        case "titleMetadata":
                            // optional type TitleMetadata
                            value.titleMetadata = currentToken == JsonToken.VALUE_NULL ? null : mTitleMetadataParser.parse(p);
                            break;
                        default:
                            // Any other key is passed over; an object or array value is skipped to
                            // its closing token so the next nextToken reaches the next key.
                            p.skipChildren();

                        }
                    } catch (final JsonContractException e) {
                        // titleMetadata stays as it was, normally null. skipChildren steps past
                        // the value if the parser is still on its opening token, and the failure
                        // is reported instead of thrown.
                        p.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SelectUrlsResult so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = p.nextToken();
            }
            return value.build();
        }

        /**
         * Tree path: a non-object node is rejected first, then only "titleMetadata" is parsed. Its
         * failures are reported and other keys are ignored, with no skipping because each value is
         * its own subtree.
         */
        @Nonnull
        private SelectUrlsResult parseInternal(@Nonnull final JsonNode node) throws
                IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "SelectUrlsResult");
            final Builder value = new Builder();

            final Iterator<String> fieldIterator = node.fieldNames();
            while (fieldIterator.hasNext()) {
                final String fieldName = fieldIterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                    case "titleMetadata":
                        // optional type TitleMetadata
                        value.titleMetadata = fieldNode.isNull() ? null : mTitleMetadataParser.parse(fieldNode);
                        break;
                    default: // NOPMD
                        // ignore unknown fields.

                    }
                } catch (final JsonContractException e) {
                    // Reported the same way as in the streaming path, then the remaining field
                    // names are still read.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SelectUrlsResult so we may drop this from the response (if field was required). Will try to continue parsing.");

                }
            }
            return value.build();
        }

        /**
         * Parses the supplied Json into a SelectUrlsResult, using the given {@link JsonParser}.
         *
         * @param p a {@link JsonParser} with current token {@link JsonToken#START_OBJECT}.
         * @return a new instance.
         * @throws IOException
         * @throws JsonParseException
         * @throws JsonContractException
         */
        @Override
        @Nonnull
        public SelectUrlsResult parse(@Nonnull final JsonParser p) throws
                IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // Ended in finally, so the trace closes even when parsing throws.
            final Object trace = instance.beginTrace("SelectUrlsResult:Parse");
            try {
                return parseInternal(p);
            } finally {
                instance.endTrace(trace);
            }
        }

        /**
         * Parses the supplied Json tree into a SelectUrlsResult.
         *
         * @param node the json tree
         * @return a new instance.
         * @throws IOException
         * @throws JsonContractException
         */
        @Override
        @Nonnull
        public SelectUrlsResult parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // Same trace handling, under the "ParseTree" label.
            final Object trace = instance.beginTrace("SelectUrlsResult:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                instance.endTrace(trace);
            }
        }

    }

    /**
     * Never null; absent when the key was missing, null or failed to parse.
     */
    @Nonnull
    public final Optional<TitleMetadata> titleMetadata;

    private SelectUrlsResult(@Nonnull final Builder builder) {
        this.titleMetadata = Optional.fromNullable(builder.titleMetadata);
    }

    /**
     * Returns true if both objects are of the same type and have the same property values. May
     * be overridden in subclass as necessary.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SelectUrlsResult)) {
            return false;
        }

        final SelectUrlsResult that = (SelectUrlsResult) o;
        // Equal when both titleMetadata Optionals are absent or both hold equal values.
        return Objects.equal(this.titleMetadata, that.titleMetadata)
                ;
    }

    /**
     * Returns the hashcode for this object. May be overridden in subclass
     * as necessary.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(titleMetadata);
    }

    /**
     * Returns a string representation of this object. May be overridden in
     * subclass as necessary.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("titleMetadata", titleMetadata)
                .toString();
    }

    /**
     * Mutable holder with a public field so tests can set it directly. It starts null, which the
     * built result reports as absent.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public TitleMetadata titleMetadata;


        public SelectUrlsResult build() {
            // Each call makes a new SelectUrlsResult from the field's current value.
            return new SelectUrlsResult(this);
        }

    }

}
