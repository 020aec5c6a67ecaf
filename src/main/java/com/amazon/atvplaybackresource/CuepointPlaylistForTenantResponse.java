/*
 * Holds the reply to a cuepoint playlist request: an optional CuepointPlaylist and an optional
 * PRSException. A mutable Builder collects the two values, and build() wraps each in an Optional.
 * The nested Parser reads a streaming JsonParser or a JsonNode tree and hands each value to a
 * CuepointPlaylist or PRSException parser that it creates once from the same ObjectMapper. A field
 * that fails to parse is reported to ServiceTypesProxy and left unset while parsing goes on.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atv.cuepoint.CuepointPlaylist;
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

/**
 * Nothing here requires exactly one of cuepoints and error: both, either or neither may be
 * present, so code reading a response should test each Optional.
 */
public class CuepointPlaylistForTenantResponse {

    /**
     * Absent when the key was missing, null, or failed to parse.
     */
    public final Optional<CuepointPlaylist> cuepoints;

    /**
     * Set independently of cuepoints; a response can carry an error and a playlist at the same
     * time.
     */
    public final Optional<PRSException> error;

    private CuepointPlaylistForTenantResponse(final Builder builder) {
        // Nulls from the builder become absent Optionals, so neither field is ever null.
        this.cuepoints = Optional.fromNullable(builder.cuepoints);
        this.error = Optional.fromNullable(builder.error);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof CuepointPlaylistForTenantResponse)) {
            return false;
        } else {
            final CuepointPlaylistForTenantResponse other = (CuepointPlaylistForTenantResponse) obj;
            // Equal only when both Optionals match, including the case where both are absent in
            // each response.
            return Objects.equal(this.cuepoints, other.cuepoints)
                && Objects.equal(this.error, other.error);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hashCode(this.cuepoints, this.error);
    }

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(this)
                    .add("cuepoints", this.cuepoints)
                    .add("error", this.error)
                .toString();    
    }

    /**
     * Unvalidated public fields; each build() call makes a new response from the current values.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        public CuepointPlaylist cuepoints;

        public PRSException error;

        /**
         * Create a {@link CuepointPlaylistForTenantResponse} instance with the fields set on the {@link Builder} instance.
         * @return a new instance based on the Builder values
         */
        public CuepointPlaylistForTenantResponse build() {
            return new CuepointPlaylistForTenantResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<CuepointPlaylistForTenantResponse> {
       
        /**
         * Created once in the constructor, so every parse call reuses the same nested parser
         * instances.
         */
        private final CuepointPlaylist.Parser mCuepointPlaylistParser;
        
        private final PRSException.Parser mPRSExceptionParser;
        
        
        /**
         * Passes the same ObjectMapper to the base class and to both nested parsers.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mCuepointPlaylistParser = new CuepointPlaylist.Parser(objectMapper);
            mPRSExceptionParser = new PRSException.Parser(objectMapper);
        }

        /**
         * Streaming path: starts on the object's START_OBJECT and reads tokens until
         * JsonValidator.isInsideObject reports the end of the object.
         */
        @Nonnull
        private CuepointPlaylistForTenantResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();

                    // Moves to the value token so each nested parser starts on the value of its
                    // field.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "cuepoints":
                                // A JSON null skips the nested parser and leaves cuepoints null;
                                // otherwise the playlist parser is given the JsonParser positioned
                                // on the value.
                                builder.cuepoints = (fieldToken == JsonToken.VALUE_NULL ? null : mCuepointPlaylistParser.parse(parser));
                                break;
                            case "error":
                                // Same null handling as cuepoints; a repeated key overwrites the
                                // earlier value.
                                builder.error = (fieldToken == JsonToken.VALUE_NULL ? null : mPRSExceptionParser.parse(parser));
                                break;
                            default:
                                // Unknown key: skipChildren passes over a nested object or array
                                // so the loop lands on the next field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Skips any nested structure at the current token so the loop can resume;
                        // the failed field keeps its earlier value, usually null.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName
                                + " failed to parse when parsing CuepointPlaylistForTenantResponse so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }
            }
            // An object with neither key, such as {}, gives a response with both Optionals absent.
            return builder.build();
        }

        /**
         * Tree path: iterates the object's own keys and ignores unknown ones, so no skipping is
         * needed.
         */
        @Nonnull
        private CuepointPlaylistForTenantResponse parseInternal(@Nonnull final JsonNode objectNode) throws IOException, JsonContractException {
            // Fails before reading any field if the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(objectNode, "CuepointPlaylistForTenantResponse");
            final Builder builder = new Builder();
            
            for (final Iterator<String> itr = objectNode.fieldNames(); itr.hasNext(); ) {
                final String fieldName = itr.next();
                final JsonNode propertyNode = objectNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "cuepoints":
                            // Nested parsers receive the subtree for their key; a null node leaves
                            // the field null.
                            builder.cuepoints = (propertyNode.isNull() ? null : mCuepointPlaylistParser.parse(propertyNode));
                            break;
                        case "error":
                            builder.error = (propertyNode.isNull() ? null : mPRSExceptionParser.parse(propertyNode));
                            break;                        
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is reported and the loop moves on to the next key.
                    ServiceTypesProxy.getInstance().exception(e, fieldName
                            + " failed to parse when parsing CuepointPlaylistForTenantResponse so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * Entry point for streaming input; the trace is ended in finally whether parsing succeeds
         * or throws.
         */
        @Override
        @Nonnull
        public CuepointPlaylistForTenantResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
           final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("CuepointPlaylistForTenantResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Entry point for tree input, traced under a ParseTree name separate from the streaming
         * path.
         */
        @Override
        @Nonnull
        public CuepointPlaylistForTenantResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("CuepointPlaylistForTenantResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
      }
}
