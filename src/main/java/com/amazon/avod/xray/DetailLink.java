/*
 * Holds one required title id read from JSON, with equality, hashing and printing all based on
 * that id, plus a nested Parser that builds it from either a streaming JsonParser or a JsonNode
 * tree. Both parse paths fill a mutable Builder key by key, ignore unknown keys, and report a
 * value that fails to parse before moving on. They then check that titleId is present and call
 * build, which passes through the private constructor's own null check. The public parse methods
 * wrap each path in a begin/end trace.
 */
package com.amazon.avod.xray;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class DetailLink {

    /**
     * Only the private constructor assigns this, after a null check, so every built instance holds
     * a non-null id.
     */
    public final String titleId;

    /**
     * Calling build before titleId is set, for example new Builder().build(), throws
     * NullPointerException with the field name in its message.
     */
    private DetailLink(@Nonnull DetailLink.Builder builder) {
        titleId = Preconditions.checkNotNull(builder.titleId, "Unexpected null field: titleId");
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        @Nonnull
        public String titleId;

        @Nonnull
        public DetailLink build() {
            return new DetailLink(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof DetailLink)) {
            return false;
        }

        DetailLink other = (DetailLink) o;
        // The hash below uses the same single field, so links with equal ids are equal and hash
        // alike.
        return Objects.equal(this.titleId, other.titleId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(titleId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("titleId", titleId).toString();
    }

    public static class Parser extends JacksonJsonParserBase<DetailLink> {

        @Nonnull private final SimpleParsers.StringParser mStringParser;

        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Expects the current token to be the object's START_OBJECT. The loop runs until
         * JsonValidator.isInsideObject rejects a token, which leaves the parser on that closing
         * token.
         */
        @Nonnull
        private DetailLink parseInternal(final @Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final DetailLink.Builder builder = new DetailLink.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();

            // A pass does work only when it starts on a FIELD_NAME; tokens of any other kind are
            // passed over by the nextToken at the bottom.
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps onto the value, so the switch reads it and skipChildren has the
                    // value's opening token to act on.
                    token = jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "titleId":
                                // An explicit JSON null stores null, which then fails the required
                                // check after the loop. If the key repeats, the last occurrence
                                // decides the value.
                                builder.titleId = value == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            default:
                                // An object or array value under an unknown key is skipped to its
                                // matching end, so the bottom nextToken lands on the next field
                                // name; a scalar value is left alone.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Skips whatever is left of the bad value, then reports and keeps parsing,
                        // so titleId keeps whatever it held before this key.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing DetailLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = jp.nextToken();
            }

            // Runs after every key has been read, so an id that was missing, null, or failed to
            // parse and was only reported above is caught here, before build applies its own
            // Preconditions check.
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            return builder.build();
        }

        /**
         * Applies the same rules to a tree that has already been read. Nothing is consumed from a
         * stream here, so unknown or failed keys need no skipping.
         */
        @Nonnull
        private DetailLink parseInternal(final @Nonnull JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "DetailLink");

            final DetailLink.Builder builder = new DetailLink.Builder();

            final Iterator<String> itr = root.fieldNames();
            while (itr.hasNext()) {
                final String fieldName = itr.next();
                final JsonNode value = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "titleId":
                            builder.titleId = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing DetailLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            return builder.build();
        }

        @Override
        @Nonnull
        public DetailLink parse(final @Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The token from beginTrace goes back to endTrace in the finally block, so the trace
            // is closed even when parsing throws.
            final Object token = proxy.beginTrace("DetailLink:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public DetailLink parse(final @Nonnull JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Uses its own trace name so tree parsing can be told apart from streaming parsing.
            final Object token = proxy.beginTrace("DetailLink:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
