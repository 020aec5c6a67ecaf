/*
 * Holds an immutable pair of required strings, itemId and source, and builds it from JSON by two
 * routes: a streaming route over a Jackson JsonParser and a tree route over a JsonNode. Both
 * routes fill a mutable Builder field by field, report a field whose value fails to parse and
 * carry on, then run required-field checks and call build(), whose constructor rejects any null
 * left in the builder. The public parse methods wrap each route in a trace begun and ended through
 * ServiceTypesProxy.
 */
package com.amazon.atv.discovery;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class Explanation {
    public final String itemId;

    public final String source;

    private Explanation(@Nonnull final Builder builder) {
        // Preconditions.checkNotNull throws NullPointerException with this message, so no
        // Explanation exists with a null itemId or source; the parser's own required-field checks
        // run before this point.
        itemId = Preconditions.checkNotNull(builder.itemId, "Unexpected null field: itemId");
        source = Preconditions.checkNotNull(builder.source, "Unexpected null field: source");
    }

    @Override
    public boolean equals(@Nullable final Object another) {
        if (another == this) {
            return true;
        }
        if (!(another instanceof Explanation)) {
            return false;
        }

        // Compute the equality of the member fields.
        @Nonnull final Explanation that = (Explanation)another;
        // Objects.equal treats two nulls as equal, though the constructor keeps both fields
        // non-null anyway.
        if (!Objects.equal(itemId, that.itemId) ||
            !Objects.equal(source, that.source)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances always get equal
        // hash codes.
        return Objects.hashCode(itemId,
                                source);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("itemId", itemId)
                .add("source", source)
                .toString();
    }

    /**
     * The parsers assign these public fields directly and call build() once at the end; each parse
     * creates its own builder because the class is marked not thread-safe.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public Builder() {
        }

        public String itemId;
        public String source;

        @Nonnull
        public Explanation build() {
            return new Explanation(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<Explanation> {
        public Parser(@Nonnull final ObjectMapper om) {
            super(om);
        }

        /**
         * Field initializers run right after super(om), so this is set before any parse call; it
         * holds the shared StringParser INSTANCE.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        @Nonnull
        private Explanation parseInternal(@Nonnull final JsonParser _jp) throws IOException, JsonParseException, JsonContractException {
            // Object associated with each parser to hold the intermediate object.
            @Nonnull final Builder builder = new Builder();
            // Note that we assume the object nesting is correctly handled by each specialized parsers, namely,
            // when we enter a safe-to-skip field name, parser will advance to the end of the enclosed
            // object. So the loop here is guaranteed to traverse at the same level as the caller.

            JsonValidator.checkEqual(START_OBJECT, _jp.getCurrentToken(), _jp);

            // For an empty object {} Jackson returns END_OBJECT here, so no field is read and both
            // fields are still null when the required-field checks run.
            JsonToken _token = _jp.nextToken(); // First field name
            while (JsonValidator.isInsideObject(_token)) {
                // The nextToken at the end of the loop relies on each branch leaving the parser on
                // the last token of the value, so it lands on the next field name or the closing
                // brace.
                if (_token == FIELD_NAME) {
                    @Nonnull final String currentName = _jp.getCurrentName();
                    _jp.nextToken(); // Now on value
                    @Nonnull final JsonToken currentToken = _jp.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "itemId":
                                // An explicit JSON null leaves the field null for the checks after
                                // the loop to catch; a repeated key simply overwrites the earlier
                                // value.
                                builder.itemId = currentToken == VALUE_NULL ? null : mStringParser.parse(_jp);
                                break;
                            case "source":
                                builder.source = currentToken == VALUE_NULL ? null : mStringParser.parse(_jp);
                                break;
                            default:
                                // Unknown fields are skipped whole: skipChildren jumps to the end
                                // of a nested object or array and does nothing for a scalar.
                                _jp.skipChildren();
                        }
                    } catch (@Nonnull final JsonContractException jce) {
                        // If the failing value is a nested object or array and the parser still
                        // sits on its opening token, this moves to its end so the loop resumes at
                        // this object's level; the failure is only reported, and the field keeps
                        // whatever it held before.
                        _jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, String.format(
                                "%s failed to parse when parsing Explanation so we may drop this from the response (if field was required). Will try to continue parsing.",
                                currentName));
                    }
                }
                _token = _jp.nextToken();
            }
            // These checks run after the whole object is read, so the required keys may come in
            // any order; {"source":"a","itemId":"b"} and the reverse order both reach build().
            JsonParsingUtils.checkNotNull(builder.itemId, this, "itemId");
            JsonParsingUtils.checkNotNull(builder.source, this, "source");
            return builder.build();
        }

        @Nonnull
        private Explanation parseInternal(@Nonnull final JsonNode _node) throws IOException, JsonContractException {
            // Rejects a non-object node up front; unlike the streaming route no token bookkeeping
            // is needed, since fieldNames() visits each key of the already-built tree.
            JsonParsingUtils.throwIfNotObject(_node, "Explanation");
            // Object associated with each parser to hold the intermediate object.
            @Nonnull final Builder builder = new Builder();

            @Nonnull final Iterator<String> _iterator = _node.fieldNames();
            while (_iterator.hasNext()) {
                @Nonnull final String currentName = _iterator.next();
                @Nonnull final JsonNode currentNode = _node.get(currentName);
                try {
                    switch (currentName) {
                        case "itemId":
                            // Same rule as the streaming route: a JSON null leaves the field null
                            // for the checks after the loop.
                            builder.itemId = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "source":
                            builder.source = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        // Unknown keys need no skipping here because the tree already holds each
                        // value whole.
                        default:
                            // Ignore.
                    }
                } catch (@Nonnull final JsonContractException jce) {
                    // The failure is reported and iteration moves to the next key; the field keeps
                    // its earlier value.
                    ServiceTypesProxy.getInstance().exception(jce, String.format(
                            "%s failed to parse when parsing Explanation so we may drop this from the response (if field was required). Will try to continue parsing.",
                            currentName));
                }
            }
            JsonParsingUtils.checkNotNull(builder.itemId, this, "itemId");
            JsonParsingUtils.checkNotNull(builder.source, this, "source");
            return builder.build();
        }

        @Override
        @Nonnull
        public Explanation parse(@Nonnull final JsonParser _jp) throws IOException, JsonParseException, JsonContractException {
            @Nonnull final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The context from beginTrace must be handed back to endTrace; the finally block ends
            // the trace whether parsing returns or throws.
            @Nonnull final Object context = stp.beginTrace("Explanation:Parse");
            try {
                return parseInternal(_jp);
            } finally {
                stp.endTrace(context);
            }
        }

        @Override
        @Nonnull
        public Explanation parse(@Nonnull final JsonNode _node) throws IOException, JsonContractException {
            @Nonnull final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // Traced under a different name from the streaming route so the two paths can be told
            // apart.
            @Nonnull final Object context = stp.beginTrace("Explanation:ParseTree");
            try {
                return parseInternal(_node);
            } finally {
                stp.endTrace(context);
            }
        }
    }
}
