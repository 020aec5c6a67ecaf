/*
 * Holds one client's parental-control flags (whether ratings restrictions apply and whether adult
 * content is allowed) together with the Client they describe, and builds that from JSON. Each
 * parse entry point opens a trace span and hands off to a matching parseInternal. One walks a
 * streaming JsonParser token by token; the other reads field names from an already-built JsonNode
 * tree. Both fill a fresh Builder, log and skip any field whose parse raises
 * JsonContractException, check the required values after the loop and then call build.
 */
package com.amazon.atv.parentalcontrols;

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

/**
 * Parental controls settings for a specific client.
 */
public class ClientParentalControlsSettings {

    /** Internal storage for the value of the field "client". */
    public final Client client;

    /**
     * Indicates whether the specified client is restricted from playing content
     * based on rating restrictions.
     */
    public final boolean ratingsRestricted;

    /** Internal storage for the value of the field "adultAllowed". */
    public final boolean adultAllowed;

    /**
     * Construct an immutable {@code ClientParentalControlsSettings} (via a {@link Builder}).
     */
    private ClientParentalControlsSettings(Builder builder) {
        // Guava's checkNotNull throws NullPointerException when the builder's client was never
        // set, so no instance can exist without a client. The two booleans need no check because
        // an unset builder field is simply false.
        this.client = Preconditions.checkNotNull(builder.client,
                "Unexpected null field: client");
        this.ratingsRestricted = builder.ratingsRestricted;
        this.adultAllowed = builder.adultAllowed;
    }

    /**
     * Two settings are equal when their Client objects are equal and both flags match.
     * Client.equals compares clientId, deviceId, type and deviceTypeId, and the booleans are
     * autoboxed for Objects.equal.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof ClientParentalControlsSettings)) {
            return false;
        }
        ClientParentalControlsSettings other = (ClientParentalControlsSettings) object;
        return (Objects.equal(this.client, other.client))
                && (Objects.equal(this.ratingsRestricted, other.ratingsRestricted))
                && (Objects.equal(this.adultAllowed, other.adultAllowed));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                client,
                ratingsRestricted,
                adultAllowed);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("client", client)
                .add("ratingsRestricted", ratingsRestricted)
                .add("adultAllowed", adultAllowed)
                .toString();
    }

    /**
     * A Parser for the {@link ClientParentalControlsSettings} object.
     */
    public static class Parser
            extends JacksonJsonParserBase<ClientParentalControlsSettings> {

        /** Parser for the "client" field. */
        private final Client.Parser mClientParser;

        /**
         * Constructs a Parser for the {@link ClientParentalControlsSettings} object.
         *
         * @param objectMapper Object mapper used to create ObjectNodes from streams and strings.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The nested parser shares this parser's ObjectMapper and is built once, so every
            // "client" field in every parse reuses it.
            mClientParser = new Client.Parser(objectMapper);
        }

        @Nonnull
        private ClientParentalControlsSettings parseInternal(@Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException
        {
            // A new Builder per call keeps parses independent. Fields never seen in the input stay
            // at their defaults: null for client and false for both flags.
            final ClientParentalControlsSettings.Builder builder = new ClientParentalControlsSettings.Builder();
            // The parser must already sit on the object's opening brace when this method is
            // called, and the check runs before any token is consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Each pass moves to the next token, and the loop runs while
            // JsonValidator.isInsideObject accepts it; only FIELD_NAME tokens are acted on.
            for(JsonToken token = jsonParser.nextToken();
                    JsonValidator.isInsideObject(token);
                    token = jsonParser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = jsonParser.getCurrentName();
                    // Advances from the field name onto its value, so the value parsers below
                    // start on that token and currentToken can be tested for JSON null.
                    jsonParser.nextToken();
                    final JsonToken currentToken = jsonParser.getCurrentToken();
                    try {
                        switch (currentFieldName) {
                            // A JSON null leaves client unset rather than calling the nested
                            // parser. A JsonContractException from the nested Client parser, such
                            // as one for a missing type, is caught below, so client also stays
                            // null in that case.
                            case "client":
                            // ------------------------------------------------- client
                            {
                                // ------------------------------------------------------------------------- client
                                builder.client = currentToken == JsonToken.VALUE_NULL ? null : mClientParser.parse(jsonParser);
                                break;
                            }
                            case "ratingsRestricted":
                            // ------------------------------------------------- ratingsRestricted
                            {
                                // ------------------------------------------------------------------------- ratingsRestricted
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    // A null cannot fill a primitive boolean, so it becomes a
                                    // contract exception that the catch below logs, and the flag
                                    // keeps its prior value. Example: {"ratingsRestricted": null,
                                    // "adultAllowed": true} yields ratingsRestricted false and
                                    // adultAllowed true.
                                    throw new JsonContractException("primitive field ratingsRestricted can't be null");
                                }
                                builder.ratingsRestricted = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            }
                            case "adultAllowed":
                            // ------------------------------------------------- adultAllowed
                            {
                                // ------------------------------------------------------------------------- adultAllowed
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field adultAllowed can't be null");
                                }
                                builder.adultAllowed = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            }
                            // Unknown fields are skipped. For an object or array value,
                            // skipChildren jumps to its matching end token so the next nextToken
                            // lands on the following field; for a scalar it does nothing.
                            default:
                            {
                                // skip children of unknown object fields
                                jsonParser.skipChildren();
                            }
                        }
                    } catch (final JsonContractException jsonContractException) {
                        // skipChildren only moves the parser while it is still on a START_OBJECT
                        // or START_ARRAY token. The exception is then reported through
                        // ServiceTypesProxy, and the loop goes on with the next token instead of
                        // failing the whole object.
                        jsonParser.skipChildren();
                        // Many Json parse errors are recoverable (e.g. failed to parse a dependent class, can be caught above)
                        // so report exception. This error log will help us resolve parsing errors.
                        ServiceTypesProxy.getInstance().exception(jsonContractException,
                                currentFieldName + " failed to parse when parsing ClientParentalControlsSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Required values are checked only after every field has been read, so field order in
            // the input does not matter. A client dropped by a caught error or by a null value
            // reaches this check unset.
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            // ratingsRestricted and adultAllowed are primitives, so these calls receive autoboxed
            // values, which are false when the fields were absent.
            JsonParsingUtils.checkNotNull(builder.ratingsRestricted, this, "ratingsRestricted");
            JsonParsingUtils.checkNotNull(builder.adultAllowed, this, "adultAllowed");
            // build goes through the constructor, which throws NullPointerException if client is
            // still null.
            return builder.build();
        }
        
        @Nonnull
        private ClientParentalControlsSettings parseInternal(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            // The tree must be a JSON object; throwIfNotObject rejects anything else before a
            // Builder is made.
            JsonParsingUtils.throwIfNotObject(jsonNode, "ClientParentalControlsSettings");
            final ClientParentalControlsSettings.Builder builder = new ClientParentalControlsSettings.Builder();
            // Iterates the names present in the tree and looks each value up with get. The tree
            // already holds each value whole, so unknown names need no skipping and the default
            // case just breaks.
            Iterator<String> fieldNameItr = jsonNode.fieldNames();
            while (fieldNameItr.hasNext()) {
                JsonNode actualValueNode = null;
                final String currentName = fieldNameItr.next();
                actualValueNode = jsonNode.get(currentName);
                try {
                    switch (currentName) {
                        // ------------------------------------------------- client
                        case "client": {
                            // ------------------------------------------------------------------------- client
                            builder.client = actualValueNode.isNull() ? null 
                                    : mClientParser.parse(actualValueNode);
                            break;
                        }
                        // ------------------------------------------------- ratingsRestricted
                        case "ratingsRestricted": {
                            // ------------------------------------------------------------------------- ratingsRestricted
                            if (actualValueNode.isNull()) {
                                // Same rule for a null primitive as the streaming path, but here
                                // the exception is logged and continue moves on to the next name.
                                throw new JsonContractException("primitive field ratingsRestricted can't be null");
                            }
                            builder.ratingsRestricted = SimpleParsers.parsePrimitiveBoolean(actualValueNode);
                            break;
                        }
                        // ------------------------------------------------- adultAllowed
                        case "adultAllowed": {
                            // ------------------------------------------------------------------------- adultAllowed
                            if (actualValueNode.isNull()) {
                                throw new JsonContractException("primitive field adultAllowed can't be null");
                            }
                            builder.adultAllowed = SimpleParsers.parsePrimitiveBoolean(actualValueNode);
                            break;
                        }
                        default:
                            break;
                    }
                } catch (final JsonContractException jsonContractException) {
                    // Many Json parse errors are recoverable (e.g. failed to parse a dependent class, can be caught above)
                    // so report exception. This error log will help us resolve parsing errors.
                    ServiceTypesProxy.getInstance().exception(jsonContractException, currentName + " failed to parse when parsing ClientParentalControlsSettings "
                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.ratingsRestricted, this, "ratingsRestricted");
            JsonParsingUtils.checkNotNull(builder.adultAllowed, this, "adultAllowed");
            return builder.build();
        }

        @Override
        @Nonnull
        public ClientParentalControlsSettings parse(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace label ends in Parse for the streaming path and ParseTree for the tree
            // path, so the two can be told apart.
            final Object txn = serviceTypesProxy.beginTrace("ClientParentalControlsSettings:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                // Ending the trace in finally closes the span even when parsing throws.
                serviceTypesProxy.endTrace(txn);
            }
        }

        @Override
        @Nonnull
        public ClientParentalControlsSettings parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object txn = serviceTypesProxy.beginTrace("ClientParentalControlsSettings:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(txn);
            }
        }
    }

    /**
     * {@code Builder} will help to construct an immutable {@link ClientParentalControlsSettings} instance.
     * Note that builder instances are <b>not</b> thread-safe.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /** Internal storage for the value of the field "client". */
        public Client client;

        /**
         * Indicates whether the specified client is restricted from playing content
         * based on rating restrictions.
         */
        public boolean ratingsRestricted;

        /** Internal storage for the value of the field "adultAllowed". */
        public boolean adultAllowed;

        /**
         * Constructs an immutable instance of {@link ClientParentalControlsSettings}.
         */
        public ClientParentalControlsSettings build() {
            // Each call builds a new instance from the builder's current values.
            return new ClientParentalControlsSettings(this);
        }
    }
}
