/*
 * Holds a single timecode and turns JSON into it. The nested Parser reads either a streaming
 * JsonParser or a JsonNode tree. Each public parse opens a ServiceTypesProxy trace, delegates to
 * the matching private parseInternal, and ends the trace in a finally block. Both paths fill a
 * Builder field by field and finish with build(), which hands the builder to the private
 * constructor.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class PlaybackLink {

    /**
     * Primitive, so a link built from a builder whose timecode was never set carries 0 rather than
     * null.
     */
    public final long timecode;

    /**
     * Main constructor
     */
    private PlaybackLink(Builder builder) {
        // Copies the value, so later writes to the builder's public field do not change an already
        // built link.
        timecode = builder.timecode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PlaybackLink)) {
            return false;
        }
        PlaybackLink that = (PlaybackLink) o;
        // Equality rests on timecode alone, matching hashCode, so two links with the same timecode
        // are equal and hash alike.
        return Objects.equal(timecode, that.timecode);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode boxes the long into a one-element varargs array, so the result equals
        // Arrays.hashCode of that array, not Long.hashCode of the value.
        return Objects.hashCode(timecode);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("timecode", timecode).toString();
    }

    /**
     * PlaybackLink parser
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackLink> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * NEVER CALL THIS INTERNAL METHOD. Call parse instead, which wraps this inside a
         * trace.
         */
        @Nonnull
        private PlaybackLink parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must already have positioned the parser on the object's opening brace
            // before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken t = parser.nextToken();
            String fname;
            while (JsonValidator.isInsideObject(t)) {
                if (t == JsonToken.FIELD_NAME) {
                    fname = parser.getCurrentName();
                    // Moves from the field name onto its value, so the field parsers below start
                    // on the value token.
                    t = parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch(fname) {
                        case "timecode":
                            // A JSON null cannot be stored in a primitive. The throw is caught
                            // below and logged, and timecode keeps its earlier value (0 if none).
                            // For {"timecode": 5, "timecode": null} the result keeps 5. With
                            // repeated readable keys the last one wins.
                            if (fieldToken == JsonToken.VALUE_NULL) { throw new JsonContractException("primitive field timecode can't be null"); }
                            builder.timecode = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        default:
                            // Unknown fields are skipped. skipChildren jumps over a nested object
                            // or array, so the nextToken at the bottom of the loop lands on the
                            // following field name. For a scalar value it does nothing.
                            parser.skipChildren();
                        }
                    } catch (JsonContractException jce) {
                        // A failing field does not abort the object. Its children are skipped, the
                        // error is reported through ServiceTypesProxy, and the loop moves on to
                        // the next field.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fname + " failed to parse when parsing PlaybackLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Steps past the current value, or past a non-field token, so the loop condition
                // sees the next field name or the end of the object.
                t = parser.nextToken();
            }
            JsonParsingUtils.checkNotNull(builder.timecode, this, "timecode");
            return builder.build();
        }

        /**
         * NEVER CALL THIS INTERNAL METHOD. Call parse instead, which wraps this inside a
         * trace.
         */
        @Nonnull
        private PlaybackLink parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "PlaybackLink");
            Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fname = fieldNames.next();
                // The tree path needs no skipping: each field's subtree is fetched directly by
                // name, and unknown names fall through the empty default.
                final JsonNode fieldToken = node.get(fname);
                try {
                    switch(fname) {
                    case "timecode":
                        // Same null rule as the streaming path. The exception is caught and
                        // logged, and timecode keeps its earlier value.
                        if (fieldToken.isNull()) { throw new JsonContractException("primitive field timecode can't be null"); }
                        builder.timecode = SimpleParsers.parsePrimitiveLong(fieldToken);
                        break;
                    default:
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce, fname + " failed to parse when parsing PlaybackLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.timecode, this, "timecode");
            return builder.build();
        }

        @Override
        @Nonnull
        public PlaybackLink parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes whether parseInternal returns or throws.
            Object transaction = stp.beginTrace("PlaybackLink:Parse");
            try {
               return parseInternal(parser);
            } finally {
                stp.endTrace(transaction);
            }
        }

        @Override
        @Nonnull
        public PlaybackLink parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // A separate trace name, ParseTree, keeps tree parsing apart from streaming parsing in
            // the traces.
            Object transaction = stp.beginTrace("PlaybackLink:ParseTree");
            try {
               return parseInternal(node);
            } finally {
                stp.endTrace(transaction);
            }
        }
    }

    /**
     * Builder class for PlaybackLink
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public long timecode;

        /**
         * Main constructor
         */
        public Builder() {
        }

        public PlaybackLink build() {
            // Passes itself to the private constructor, which copies the value. The builder can
            // then be changed or reused without affecting the returned link.
            return new PlaybackLink(this);
        }
    }
}
