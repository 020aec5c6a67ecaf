package com.amazon.atv.title.v1.fragment.playback.v3;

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

/**
 * This class adds no fields. All state, including version and validUntil, lives in
 * PlaybackFragment.
 */
public class PlaybackFragmentV3 extends PlaybackFragment {

    private PlaybackFragmentV3 (final @Nonnull Builder builder) {
        super(builder);
    }

    /**
     * Checks if this object logically equals another object (including all superclass fields)
     *
     * @param other - Object to compare to. Must also be a PlaybackFragmentV3.
     *
     * @return boolean - true if the objects match, false if the object does not match or it is
     *                   not compatible with this object.
     */
    @Override
    public boolean equals(final Object other) {
        boolean equal = false;
        if (other == this) {
            equal = true;
        } else if (!(other instanceof PlaybackFragmentV3)) {
            equal = false;
        } else {
            final PlaybackFragmentV3 that = (PlaybackFragmentV3) other;
            // Comparison is delegated entirely to the superclass, since this class holds no state
            // of its own.
            equal = super.equals(other);
        }
        return equal;
    }

    /**
     * Hashes this object (including all superclass fields)
     *
     * @return int - Hashed object
     */
    @Override
    public int hashCode() {
        // The hash is derived only from super.hashCode(), in line with equals, which compares only
        // superclass state.
        return Objects.hashCode(super.hashCode());
    }

    /**
     * Returns a human-readable form of this object. Useful for logging.
     *
     * @return String - Human-readable form of this object
     */
    @Override
    public String toString() {
        // Only the class name is printed. Superclass fields such as version and validUntil do not
        // appear.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * The version and validUntil fields set by the parsers are inherited from
     * PlaybackFragment.Builder.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PlaybackFragment.Builder {
        /**
         * Builds a new instance of the PlaybackFragmentV3 with the fields set
         * on the builder.
         *
         * @return PlaybackFragmentV3 - A valid, immutable PlaybackFragmentV3 object
         */
        public PlaybackFragmentV3 build() {
            return new PlaybackFragmentV3(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PlaybackFragmentV3> {

        /**
         * Both fields use the same shared StringParser instance. validUntil is kept as the raw
         * string and not converted to a time here.
         */
        private final SimpleParsers.StringParser mFragmentVersionParser =
                SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mValidUntilTimestampParser =
                SimpleParsers.StringParser.INSTANCE;

        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);

        }

        /**
         * Stream parsing. Start from the current token.
         *
         * @param jsonParser - The parser to pull data from
         *
         * @return PlaybackFragmentV3 - Parsed object
         */
        @Nonnull
        @Override
        public PlaybackFragmentV3 parse(final @Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("PlaybackFragmentV3:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Parse the current element as a tree.
         *
         * @param jsonTree - Incoming object from parent parser
         *
         * @return PlaybackFragmentV3 - Parsed object
         */
        @Nonnull
        @Override
        public PlaybackFragmentV3 parse(final @Nonnull JsonNode jsonTree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("PlaybackFragmentV3:ParseTree");
            try {
                return parseInternal(jsonTree);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private PlaybackFragmentV3 parseInternal(final @Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final PlaybackFragmentV3.Builder builder = new PlaybackFragmentV3.Builder();
            // The caller must leave the parser on START_OBJECT. The first nextToken() below is
            // expected to be a field name or END_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            for (JsonToken currentToken = jsonParser.nextToken();
                    JsonValidator.isInsideObject(currentToken);
                    currentToken = jsonParser.nextToken()) {

                // Iterate the keys
                if (currentToken == JsonToken.FIELD_NAME) {

                    // Get key and advance
                    final String key = jsonParser.getCurrentName();
                    // This moves onto the value token. VALUE_NULL is checked so a JSON null stores
                    // null without calling the string parser.
                    jsonParser.nextToken();
                    final JsonToken nextToken = jsonParser.getCurrentToken();

                    // Set the value iff finds and parse. Catch here to catch parser exception
                    try {
                        switch (key) {
                            case "version":
                                builder.version = nextToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mFragmentVersionParser.parse(jsonParser);
                                break;
                            case "validUntil":
                                builder.validUntil = nextToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mValidUntilTimestampParser.parse(jsonParser);
                                break;
                            default:
                                // This skips unknown object or array values so the loop resumes at
                                // the next field. Scalars are stepped over by the next
                                // nextToken().
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        jsonParser.skipChildren();
                        // A failed field is logged and left as it was, and parsing continues. For
                        // version this leads to rejection by the check after the loop. IOException
                        // propagates.
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        proxy.exception(e, key + " failed to parse when parsing PlaybackFragmentV3 so we "
                                + "may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }
            }

            // version is required, so a missing, null or unparseable version rejects the fragment.
            // validUntil is not checked and may stay null.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Nonnull
        private PlaybackFragmentV3 parseInternal(final @Nonnull JsonNode jsonTree)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonTree, "PlaybackFragmentV3");

            final PlaybackFragmentV3.Builder builder = new PlaybackFragmentV3.Builder();
            final Iterator<String> it = jsonTree.fieldNames();
            while (it.hasNext()) {
                final String key = it.next();
                final JsonNode node = jsonTree.get(key);

                // Set the value iff finds and parse. Catch here to catch parser exception
                try {
                    // There is no default branch. Unknown keys in the tree are ignored.
                    switch (key) {
                        case "version":
                            builder.version = node.isNull() ? null : mFragmentVersionParser.parse(node);
                            break;
                        case "validUntil":
                            builder.validUntil = node.isNull() ? null : mValidUntilTimestampParser.parse(node);
                            break;
                    }
                } catch (JsonContractException e) {
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, key + " failed to parse when parsing PlaybackFragmentV3 so we "
                            + "may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            // This is the same required check on version as the stream path. validUntil remains
            // optional.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }
    }
}
