/*
 * Holds a single flag, showCountdownTimer, and reads it from JSON through a nested Parser with a
 * streaming path and a tree path. Because the flag is a primitive boolean, a missing key, a JSON
 * null or a value that fails to parse all leave the Builder's default of false. The null and
 * failure cases are also logged through ServiceTypesProxy. No field is required, so an empty
 * object parses to an instance whose flag is false. Each public parse call is wrapped in a named
 * trace.
 */
package com.amazon.atv.cuepoint;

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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class CuepointPlaylistMetadata {

    private CuepointPlaylistMetadata(@Nonnull final Builder builder) {
        // Copies the primitive as is. When the Builder's field was never assigned, this is Java's
        // default of false.
        showCountdownTimer = builder.showCountdownTimer;
    }


    /**
    * Whether or not to show a countdown timer.
    */
    public final boolean showCountdownTimer;

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CuepointPlaylistMetadata)) {
            return false;
        }
        final CuepointPlaylistMetadata other = (CuepointPlaylistMetadata) obj;
        // Objects.equal boxes both booleans, so this is plain value equality; hashCode boxes the
        // same value the same way.
        return Objects.equal(showCountdownTimer, other.showCountdownTimer);
    }

    @Override 
    public int hashCode() {
        return Objects.hashCode(showCountdownTimer);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("showCountdownTimer", showCountdownTimer)
            .toString();
    }



   @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Starts false, which is the value any input without a usable flag ends up with.
         */
        public boolean showCountdownTimer;

        @Nonnull
        public CuepointPlaylistMetadata build() {
            return new CuepointPlaylistMetadata(this);
        }
    }

    /**
     * Parser for {@link CuepointPlaylistMetadata}.
     */
    public static class Parser extends JacksonJsonParserBase<CuepointPlaylistMetadata> {


        /**
         * No sub-parser fields are needed, because the only value is read with the static
         * SimpleParsers.parsePrimitiveBoolean.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private CuepointPlaylistMetadata parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on this object's START_OBJECT token. The loop then reads
            // tokens until isInsideObject rejects one, acting only on field names.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value token, so the null check and the boolean reader below
                    // see the value and not the key.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
                    switch (fieldName) {
                        case "showCountdownTimer": {
                            try {
                                // A null cannot be stored in a boolean, so it is turned into a
                                // contract failure and handled by the catch below, leaving the
                                // flag unchanged. For example, {"showCountdownTimer":null} yields
                                // false plus one logged exception.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field showCountdownTimer can't be null");
                                }
                                // Any JsonContractException thrown by the boolean reader also
                                // lands in the catch below. A repeated key overwrites the earlier
                                // value, so the last valid occurrence wins.
                                builder.showCountdownTimer = SimpleParsers.parsePrimitiveBoolean(parser);
                            } catch (JsonContractException e) {
                                // Skips the rest of a non-scalar value, such as an object given
                                // where a boolean was expected, so the loop can resume at the next
                                // key.
                                parser.skipChildren();
                                ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing CuepointPlaylistMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                            break;
                        }
                        default: {
                            // Unknown keys are skipped together with any nested content.
                            parser.skipChildren();
                        }
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private CuepointPlaylistMetadata parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "CuepointPlaylistMetadata");
            final Builder builder = new Builder();
            for (Iterator<String> itr = node.fieldNames(); itr.hasNext();) {
                final String fieldName = itr.next();
                final JsonNode valueNode = node.get(fieldName);
                switch (fieldName) {
                    case "showCountdownTimer": {
                        try {
                            // Same null rule as the streaming path: the null becomes a logged
                            // failure and the flag keeps its previous value.
                            if (valueNode.isNull()) {
                                throw new JsonContractException("primitive field showCountdownTimer can't be null");
                            }
                            builder.showCountdownTimer = SimpleParsers.parsePrimitiveBoolean(valueNode);
                        } catch (JsonContractException e) {
                            ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing CuepointPlaylistMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    }
                    default: {
                        //ignore
                    }
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public CuepointPlaylistMetadata parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace runs in finally, so the trace closes even if parseInternal throws, for
            // example on a missing START_OBJECT.
            final Object handle = proxy.beginTrace("CuepointPlaylistMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Nonnull
        @Override
        public CuepointPlaylistMetadata parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object handle = proxy.beginTrace("CuepointPlaylistMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(handle);
            }
        }
    }
}
