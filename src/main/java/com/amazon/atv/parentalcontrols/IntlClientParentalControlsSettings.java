/*
 * Holds a client's parental-controls setting: a ratingsRestricted flag and a required Client,
 * together with a Parser that builds it from streaming JSON or a JsonNode tree. Parsing fills a
 * Builder key by key, logs and skips any field that fails, checks client, and then calls build().
 * The constructor rejects a null client with NullPointerException. Each parse entry point opens a
 * ServiceTypesProxy trace and ends it in a finally block.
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class IntlClientParentalControlsSettings {
    /**
     * False when the JSON omits the key, because the builder's primitive defaults to false.
     */
    public final boolean ratingsRestricted;
    @Nonnull
    public final Client client;

    /**
     * Reads the builder's values at call time; the Client reference is shared with the builder.
     */
    private IntlClientParentalControlsSettings(@Nonnull final IntlClientParentalControlsSettings.Builder builder) {
        this.ratingsRestricted = builder.ratingsRestricted;
        this.client = Preconditions.checkNotNull(builder.client, "Unexpected null field: client");
    }

    /**
     * Compares the flag and the client; Objects.equal autoboxes the boolean before comparing.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IntlClientParentalControlsSettings)) {
            return false;
        }
        final IntlClientParentalControlsSettings other = (IntlClientParentalControlsSettings)obj;
        return Objects.equal(ratingsRestricted, other.ratingsRestricted) &&
               Objects.equal(client, other.client);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ratingsRestricted, client);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("ratingsRestricted", ratingsRestricted)
            .add("client", client)
            .toString();
    }

    /**
     * Starts with ratingsRestricted false and client null; the parser overwrites only the fields
     * present in the JSON.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public boolean ratingsRestricted;
        @Nullable
        public Client client;

        public Builder() {
        }

        @Nonnull
        public IntlClientParentalControlsSettings build() {
            return new IntlClientParentalControlsSettings(this);
        }
    }

    /**
     * Creates its Client parser once and reuses it for every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<IntlClientParentalControlsSettings> {
        private final Client.Parser mClientParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mClientParser = new Client.Parser(objectMapper);
        }

        /**
         * Streaming entry point: the parser must already be on the object's START_OBJECT token.
         */
        @Override
        @Nonnull
        public IntlClientParentalControlsSettings parse(@Nonnull final JsonParser jsonParser) throws
            IOException,
            JsonParseException,
            JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object token = serviceTypesProxy.beginTrace(IntlClientParentalControlsSettings.class.getSimpleName() + ":Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public IntlClientParentalControlsSettings parse(@Nonnull final JsonNode jsonNode) throws
            IOException,
            JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object token = serviceTypesProxy.beginTrace(IntlClientParentalControlsSettings.class.getSimpleName() + ":ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        /**
         * Example: for {"ratingsRestricted":null,"client":{...}} the null raises a
         * JsonContractException inside the try. The catch logs it, ratingsRestricted stays false,
         * and client is still parsed from the following tokens.
         */
        @Nonnull
        private IntlClientParentalControlsSettings parseInternal(@Nonnull final JsonParser jsonParser) throws
            IOException,
            JsonParseException,
            JsonContractException {
            final IntlClientParentalControlsSettings.Builder buildObj = new IntlClientParentalControlsSettings.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            JsonToken parserToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(parserToken)) {
                if (parserToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();

                    parserToken = jsonParser.nextToken();
                    final JsonToken fieldToken = jsonParser.getCurrentToken();
                    // A field that fails to parse is reported and skipped so the remaining fields still get parsed.
                    try {
                        switch (fieldName) {
                            case "ratingsRestricted":
                                // A JSON null cannot fill a primitive, so it becomes a contract
                                // failure that the catch below logs, leaving the default false.
                                if (fieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field ratingsRestricted can't be null");
                                } else {
                                    buildObj.ratingsRestricted = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                }
                                break;
                            case "client":
                                // A null client is stored as null and is caught by the
                                // required-field check after the loop.
                                buildObj.client = fieldToken == JsonToken.VALUE_NULL ? null : mClientParser.parse(jsonParser);
                                break;
                            default:
                                // Skips unrecognized keys, including nested objects or arrays, so
                                // the next nextToken lands on the following field.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Skips the value's remaining contents when the current token still opens
                        // an object or array, then logs the failure.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " +
                            IntlClientParentalControlsSettings.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                parserToken = jsonParser.nextToken();
            }

            JsonParsingUtils.checkNotNull(Boolean.valueOf(buildObj.ratingsRestricted), this, "ratingsRestricted");
            // Checked before build(), whose constructor would otherwise throw NullPointerException
            // when client is missing or null.
            JsonParsingUtils.checkNotNull(buildObj.client, this, "client");

            return buildObj.build();
        }

        /**
         * Tree path: visits every key of the node. Unknown keys fall through the switch untouched,
         * and null handling matches the streaming path.
         */
        @Nonnull
        private IntlClientParentalControlsSettings parseInternal(@Nonnull final JsonNode jsonNode) throws
            IOException,
            JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "IntlClientParentalControlsSettings");

            final IntlClientParentalControlsSettings.Builder buildObj = new IntlClientParentalControlsSettings.Builder();

            for (final Iterator<String> fields = jsonNode.fieldNames(); fields.hasNext();) {
                final String fieldName = fields.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                // A field that fails to parse is reported and skipped so the remaining fields still get parsed.
                try {
                    switch (fieldName) {
                        case "ratingsRestricted":
                            // As in the streaming path, a null primitive is turned into a logged
                            // contract failure, and the flag keeps false.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field ratingsRestricted can't be null");
                            } else {
                                buildObj.ratingsRestricted = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            }
                            break;
                        case "client":
                            buildObj.client = fieldValue.isNull() ? null : mClientParser.parse(fieldValue);
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " +
                            IntlClientParentalControlsSettings.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(Boolean.valueOf(buildObj.ratingsRestricted), this, "ratingsRestricted");
            JsonParsingUtils.checkNotNull(buildObj.client, this, "client");

            return buildObj.build();
        }
    }
}
