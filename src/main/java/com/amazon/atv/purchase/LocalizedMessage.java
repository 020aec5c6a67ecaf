/*
 * Represents a message identified by a required messageId, with an optional map of string
 * arguments and an optional preformatted text, and reads it from JSON. Builder holds raw values;
 * build wraps the optional ones with Optional.fromNullable and rejects a null messageId. Parser
 * reads the same three fields from a token stream or a parsed tree through a private parseInternal
 * per form, each run wrapped in a named trace. Errors on single fields are reported and those
 * fields left unset, but the object is still rejected when messageId ends up null.
 */
package com.amazon.atv.purchase;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class LocalizedMessage {

    /**
     * Absent when the builder held no map; when present, the map's keys and values are strings.
     */
    public final Optional<ImmutableMap<String, String>> messageArgs;

    public final Optional<String> formattedMessage;

    /**
     * Required: never null on a built instance, because the constructor rejects null.
     */
    public final String messageId;


    /**
     * Constructor
     */
    private LocalizedMessage(final Builder builder) {
        this.messageArgs = Optional.fromNullable(builder.messageArgs);
        this.formattedMessage = Optional.fromNullable(builder.formattedMessage);
        // Preconditions.checkNotNull throws NullPointerException with the given message when
        // messageId is null, so an incomplete builder cannot produce an instance.
        this.messageId = Preconditions.checkNotNull(builder.messageId, "Unexpected null field: messageId");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {

            return true;
        } else if (!(obj instanceof LocalizedMessage)) {

            return false;
        }
        final LocalizedMessage rhs = (LocalizedMessage)obj;
        // All three fields take part; Optionals compare as absent-equals-absent, and present maps
        // compare by their entries.
        return Objects.equal(this.messageArgs, rhs.messageArgs)
        && Objects.equal(this.formattedMessage, rhs.formattedMessage)
        && Objects.equal(this.messageId, rhs.messageId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(messageArgs, formattedMessage, messageId);
    }

    @Override
    public String toString() {
        return MoreObjects
            .toStringHelper(this)
            .add("messageArgs", messageArgs)
            .add("formattedMessage", formattedMessage)
            .add("messageId", messageId)
            .toString();
    }

    /**
     * Mutable and unsynchronized; build must only be called after messageId is set, or it throws.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        public ImmutableMap<String, String> messageArgs;
        public String formattedMessage;
        public String messageId;

        /**
         * Creates an immutable {@link com.amazon.atv.purchase.LocalizedMessage} from this builder
         */
        @Nonnull
        public LocalizedMessage build() {
            return new LocalizedMessage(this);
        }

    }

    /**
     * A class for parsing {@link LocalizedMessage}s
     */
    public static class Parser extends JacksonJsonParserBase<LocalizedMessage> {


        /**
         * Parses a JSON object whose keys and values are both read as strings into an
         * ImmutableMap.
         */
        private final MapParser<String, String> mErrorMessageArgsParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        private final SimpleParsers.StringParser mFormattedErrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mErrorMessageIdParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private LocalizedMessage parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            LocalizedMessage.Builder builder = new LocalizedMessage.Builder();
            // The parser must already be on the object's opening token; this check does not
            // advance it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String currentField = parser.getCurrentName();
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (currentField) {
                            case "messageArgs":
                                // The map parser reads the whole nested object; a JSON null stores
                                // null, which build turns into an absent Optional.
                                builder.messageArgs = currentToken == JsonToken.VALUE_NULL ? null : mErrorMessageArgsParser.parse(parser);
                                break;
                            case "formattedMessage":
                                builder.formattedMessage = currentToken == JsonToken.VALUE_NULL ? null : mFormattedErrorMessageParser.parse(parser);
                                break;
                            case "messageId":
                                // An explicit null or a failed parse leaves messageId null, which
                                // the check after the loop then catches.
                                builder.messageId = currentToken == JsonToken.VALUE_NULL ? null : mErrorMessageIdParser.parse(parser);
                                break;
                            // Skips an unknown object or array value entirely so its inner fields
                            // are not mistaken for fields of this message.
                            default: parser.skipChildren();
                        }
                    } catch (JsonContractException jce) {
                        // If a field such as messageArgs fails partway, skipping from its start
                        // token keeps the loop aligned with this object's own fields.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, currentField + " failed to parse when parsing LocalizedMessage so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Checked here by JsonParsingUtils before build, whose constructor would otherwise
            // reject the null id with a NullPointerException. For example,
            // {"formattedMessage":"Hi"} reads fine but reaches this check with messageId null.
            JsonParsingUtils.checkNotNull(builder.messageId, this, "messageId");
            return builder.build();
        }

        @Nonnull
        private LocalizedMessage parseInternal(@Nonnull final JsonNode object) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(object, "LocalizedMessage");
            LocalizedMessage.Builder builder = new LocalizedMessage.Builder();
            // Unknown keys fall through the empty default, since tree access needs no skipping.
            for (final Iterator<String> iterator = object.fieldNames(); iterator.hasNext();) {
                final String key = iterator.next();
                final JsonNode value = object.get(key);
                try {
                    switch (key) {
                        case "messageArgs":
                            builder.messageArgs = value.isNull() ? null : mErrorMessageArgsParser.parse(value);
                            break;
                        case "formattedMessage":
                            builder.formattedMessage = value.isNull() ? null : mFormattedErrorMessageParser.parse(value);
                            break;
                        case "messageId":
                            builder.messageId = value.isNull() ? null : mErrorMessageIdParser.parse(value);
                            break;
                        default:
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce, key + " failed to parse when parsing LocalizedMessage so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The same required-field check as the stream form;
            // {"messageId":"m1","messageArgs":{"k":"v"}} passes it with messageArgs present as
            // {k=v} and formattedMessage absent.
            JsonParsingUtils.checkNotNull(builder.messageId, this, "messageId");
            return builder.build();
        }

        @Nonnull
        @Override
        public LocalizedMessage parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // The trace begun here is ended in the finally with its token, even if the
            // required-field check throws.
            final Object token = typesProxy.beginTrace("LocalizedMessage:Parse");
            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(token);
            }
        }

        @Nonnull
        @Override
        public LocalizedMessage parse(@Nonnull final JsonNode objectNode) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            final Object token = typesProxy.beginTrace("LocalizedMessage:ParseTree");
            try {
                return parseInternal(objectNode);
            } finally {
                typesProxy.endTrace(token);
            }
        }

    }
}
