/*
 * Reads a playback fragment from JSON, either by streaming tokens from a Jackson JsonParser or by
 * walking a JsonNode tree that has already been built. Both paths fill the inherited builder's
 * version and validUntil strings. A field whose value fails to parse is logged and dropped, and
 * parsing carries on. Version is checked once all fields are read, and then build is called. The
 * public parse methods wrap the internal ones in a trace span. The class adds no state of its own,
 * so equality and field storage come from PlaybackFragment.
 */
package com.amazon.atv.title.v1.fragment.playback.v4;

import com.amazon.atv.title.v1.PlaybackFragment;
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

public class PlaybackFragmentV4 extends PlaybackFragment {
    /**
     * The constructor is private, so instances come only from Builder.build, which passes the
     * builder up to the base class.
     */
    private PlaybackFragmentV4(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) { return true; }
        // Any object that is not a PlaybackFragmentV4 is rejected here, before the base comparison
        // runs.
        if (!(o instanceof PlaybackFragmentV4)) { return false; }
        PlaybackFragmentV4 other = (PlaybackFragmentV4) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Guava hashes a single element as 31 plus its hash, so a base hash of 7 gives 38.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the output is just the simple class name with
        // empty braces, for example PlaybackFragmentV4{}.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * Builder for {@link PlaybackFragmentV4}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PlaybackFragment.Builder {

        /**
         * The version and validUntil fields are inherited from PlaybackFragment.Builder; this
         * subclass only supplies the concrete type built.
         */
        public PlaybackFragmentV4 build() {
            return new PlaybackFragmentV4(this);
        }
    }

    /**
     * Parser for a {@link PlaybackFragmentV4}.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackFragmentV4> {
        /**
         * Both fields hold the same shared StringParser singleton and keep no per-call state.
         */
        private final SimpleParsers.StringParser mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private PlaybackFragmentV4 parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            PlaybackFragmentV4.Builder builder = new PlaybackFragmentV4.Builder();

            // Precondition: the caller must already have advanced the parser onto the object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass reads one token. The loop stops when JsonValidator.isInsideObject no
            // longer accepts the token.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // This moves from the field name onto its value, so the parsers below start at
                    // the value token.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "version":
                                // A JSON null is stored as null without calling the string parser.
                                // If a field appears twice, the later value overwrites the earlier
                                // one.
                                builder.version = currentToken == JsonToken.VALUE_NULL ? null : mFragmentVersionParser.parse(parser);
                                break;
                            case "validUntil":
                                builder.validUntil = currentToken == JsonToken.VALUE_NULL ? null : mValidUntilTimestampParser.parse(parser);
                                break;
                            default:
                                // Unknown fields are skipped whole. For {"extra":{"a":1}} the
                                // parser jumps to the matching END_OBJECT, so the next nextToken
                                // lands on the following field name.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException ex) {
                        // If the failure left the parser on a container start, this skips its
                        // remaining tokens so the loop can resume at the next field.
                        parser.skipChildren();
                        // The error is reported and parsing continues. The failed field keeps
                        // whatever value it held before, null if it was not seen yet.
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing PlaybackFragmentV4 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // check for missing required fields after parsing
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            // validUntil may still be null here, since only version is checked.
            return builder.build();
        }

        @Nonnull
        private PlaybackFragmentV4 parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The tree path checks the node type up front, while the streaming path checks the
            // start token.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackFragmentV4");
            PlaybackFragmentV4.Builder builder = new PlaybackFragmentV4.Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode value = node.get(fieldName);
                try {
                    // There is no default branch. Unknown fields are ignored, and the tree needs
                    // no skipping because every node is already in memory.
                    switch (fieldName) {
                        case "version":
                            builder.version = value.isNull() ? null : mFragmentVersionParser.parse(value);
                            break;
                        case "validUntil":
                            builder.validUntil = value.isNull() ? null : mValidUntilTimestampParser.parse(value);
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Unlike the streaming path, there is no stream position to repair, so logging
                    // alone is enough before moving to the next field name.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing PlaybackFragmentV4 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // check for missing required fields after parsing
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }

        @Nonnull
        @Override
        public PlaybackFragmentV4 parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // This trace label tells streaming parses apart from the tree parses, which use
            // ParseTree.
            final Object traceHandle = instance.beginTrace("PlaybackFragmentV4:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Closing the span in finally ends the trace even when parseInternal throws.
                instance.endTrace(traceHandle);
            }
        }

        @Nonnull
        @Override
        public PlaybackFragmentV4 parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // The trace handle from beginTrace must be passed back to endTrace on this same proxy
            // instance.
            final Object traceHandle = instance.beginTrace("PlaybackFragmentV4:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                instance.endTrace(traceHandle);
            }
        }
    }
}
