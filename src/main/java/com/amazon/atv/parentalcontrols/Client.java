package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Defines a client, i.e. a specific device or website.
 */
public class Client {

    /** Internal storage for the value of the field "clientId". */
    public final Optional<String> clientId;

    /** Internal storage for the value of the field "deviceId". */
    public final Optional<String> deviceId;

    /** Internal storage for the value of the field "type". */
    public final ClientType type;

    /** Internal storage for the value of the field "deviceTypeId". */
    public final Optional<String> deviceTypeId;

    /**
     * Construct an immutable {@code Client} (via a {@link Builder}).
     */
    private Client(Builder builder) {
        // A missing field and an explicit JSON null both become Optional.absent(), so equals and
        // hashCode cannot tell the two cases apart.
        this.clientId = Optional.fromNullable(builder.clientId);
        this.deviceId = Optional.fromNullable(builder.deviceId);
        // type is the only required field. Building with a null type throws NullPointerException
        // with this message. The parsers check type before calling build, so in practice this
        // fires only for hand-built instances.
        this.type = Preconditions.checkNotNull(builder.type,
                "Unexpected null field: type");
        this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
    }

    /**
     * Compares all four fields, and two absent Optionals count as equal. hashCode must stay in
     * step with this list.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Client)) {
            return false;
        }
        Client other = (Client) object;
        return (Objects.equal(this.clientId, other.clientId))
                && (Objects.equal(this.deviceId, other.deviceId))
                && (Objects.equal(this.type, other.type))
                && (Objects.equal(this.deviceTypeId, other.deviceTypeId));
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal clients hash alike.
        return Objects.hashCode(
                clientId,
                deviceId,
                type,
                deviceTypeId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("clientId", clientId)
                .add("deviceId", deviceId)
                .add("type", type)
                .add("deviceTypeId", deviceTypeId)
                .toString();
    }

    /**
     * A Parser for the {@link Client} object.
     */
    public static class Parser
            extends JacksonJsonParserBase<Client> {

        /** Parser for the "type" field. */
        private final EnumParser<ClientType> mclientTypeParser = EnumParser.newParser(ClientType.class);

        /** Parser for the "clientId" field. */
        private final SimpleParsers.StringParser mclientIdParser = SimpleParsers.StringParser.INSTANCE;

        /** Parser for the "deviceId" field. */
        private final SimpleParsers.StringParser mdeviceIdParser = SimpleParsers.StringParser.INSTANCE;

        /** Parser for the "deviceTypeId" field. */
        private final SimpleParsers.StringParser mdeviceTypeIdParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Constructs a Parser for the {@link Client} object.
         *
         * @param objectMapper Object mapper used to create ObjectNodes from streams and strings.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private Client parseInternal(@Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException
        {
            final Client.Builder builder = new Client.Builder();
            // The caller must leave the parser on this object's opening brace. This method then
            // reads tokens up to the matching close.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Each pass starts at a field name or at the token that closes this object. The loop
            // stops once the token is no longer inside the object.
            for(JsonToken token = jsonParser.nextToken();
                    JsonValidator.isInsideObject(token);
                    token = jsonParser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = jsonParser.getCurrentName();
                    // Moves onto the value so the field parsers start at its first token. The
                    // value's token type is kept for the null checks below.
                    jsonParser.nextToken();
                    final JsonToken currentToken = jsonParser.getCurrentToken();
                    // A JsonContractException from one field is reported and parsing goes on. That
                    // field keeps whatever the builder already held, normally null.
                    try {
                        switch (currentFieldName) {
                            // For each field an explicit JSON null stores null, which the
                            // constructor turns into absent. A repeated key overwrites the earlier
                            // value, so the last one wins.
                            case "clientId":
                            // ------------------------------------------------- clientId
                            {
                                // ------------------------------------------------------------------------- clientId
                                builder.clientId = currentToken == JsonToken.VALUE_NULL ? null : mclientIdParser.parse(jsonParser);
                                break;
                            }
                            case "deviceId":
                            // ------------------------------------------------- deviceId
                            {
                                // ------------------------------------------------------------------------- deviceId
                                builder.deviceId = currentToken == JsonToken.VALUE_NULL ? null : mdeviceIdParser.parse(jsonParser);
                                break;
                            }
                            // A null or unparseable type leaves builder.type null, and the
                            // required-field check after the loop rejects it.
                            case "type":
                            // ------------------------------------------------- type
                            {
                                // ------------------------------------------------------------------------- type
                                builder.type = currentToken == JsonToken.VALUE_NULL ? null : mclientTypeParser.parse(jsonParser);
                                break;
                            }
                            case "deviceTypeId":
                            // ------------------------------------------------- deviceTypeId
                            {
                                // ------------------------------------------------------------------------- deviceTypeId
                                builder.deviceTypeId = currentToken == JsonToken.VALUE_NULL ? null : mdeviceTypeIdParser.parse(jsonParser);
                                break;
                            }
                            // skipChildren moves past a nested object or array so the next
                            // nextToken lands on the following field name. For a scalar value it
                            // does nothing.
                            default:
                            {
                                // skip children of unknown object fields
                                jsonParser.skipChildren();
                            }
                        }
                    } catch (final JsonContractException jsonContractException) {
                        jsonParser.skipChildren();
                        // Many Json parse errors are recoverable (e.g. failed to parse a dependent class, can be caught above)
                        // so report exception. This error log will help us resolve parsing errors.
                        ServiceTypesProxy.getInstance().exception(jsonContractException,
                                currentFieldName + " failed to parse when parsing Client so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Runs after the loop, so a type whose parse error was swallowed above still fails
            // here.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
        
        @Nonnull
        private Client parseInternal(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is looked up.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Client");
            final Client.Builder builder = new Client.Builder();
            Iterator<String> fieldNameItr = jsonNode.fieldNames();
            while (fieldNameItr.hasNext()) {
                JsonNode actualValueNode = null;
                final String currentName = fieldNameItr.next();
                // The name came from this node's own fieldNames, so get returns a node here and
                // never null.
                actualValueNode = jsonNode.get(currentName);
                try {
                    switch (currentName) {
                        // ------------------------------------------------- clientId
                        case "clientId": {
                            // ------------------------------------------------------------------------- clientId
                            builder.clientId = actualValueNode.isNull() ? null 
                                    : mclientIdParser.parse(actualValueNode);
                            break;
                        }
                        // ------------------------------------------------- deviceId
                        case "deviceId": {
                            // ------------------------------------------------------------------------- deviceId
                            builder.deviceId = actualValueNode.isNull() ? null 
                                    : mdeviceIdParser.parse(actualValueNode);
                            break;
                        }
                        // ------------------------------------------------- type
                        case "type": {
                            // ------------------------------------------------------------------------- type
                            builder.type = actualValueNode.isNull() ? null 
                                    : mclientTypeParser.parse(actualValueNode);
                            break;
                        }
                        // ------------------------------------------------- deviceTypeId
                        case "deviceTypeId": {
                            // ------------------------------------------------------------------------- deviceTypeId
                            builder.deviceTypeId = actualValueNode.isNull() ? null 
                                    : mdeviceTypeIdParser.parse(actualValueNode);
                            break;
                        }
                        // Unknown fields are ignored. A tree needs no skipping.
                        default:
                            break;
                    }
                } catch (final JsonContractException jsonContractException) {
                    // Many Json parse errors are recoverable (e.g. failed to parse a dependent class, can be caught above)
                    // so report exception. This error log will help us resolve parsing errors.
                    ServiceTypesProxy.getInstance().exception(jsonContractException, currentName + " failed to parse when parsing Client "
                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        @Override
        @Nonnull
        public Client parse(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Both parse entry points wrap parsing in a trace, and the finally block ends it on
            // success and on every exception. The labels tell the streaming path ("Client:Parse")
            // from the tree path ("Client:ParseTree").
            final Object txn = serviceTypesProxy.beginTrace("Client:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(txn);
            }
        }

        @Override
        @Nonnull
        public Client parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object txn = serviceTypesProxy.beginTrace("Client:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(txn);
            }
        }
    }

    /**
     * {@code Builder} will help to construct an immutable {@link Client} instance.
     * Note that builder instances are <b>not</b> thread-safe.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /** Internal storage for the value of the field "clientId". */
        public String clientId;

        /** Internal storage for the value of the field "deviceId". */
        public String deviceId;

        /** Internal storage for the value of the field "type". */
        public ClientType type;

        /** Internal storage for the value of the field "deviceTypeId". */
        public String deviceTypeId;

        /**
         * Constructs an immutable instance of {@link Client}.
         */
        public Client build() {
            // Each call creates a new immutable Client from the builder's current values. The
            // builder can be changed and reused afterwards.
            return new Client(this);
        }
    }
}
