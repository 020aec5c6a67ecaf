/*
 * Immutable value holding an optional reason string and an optional immutable list of Message,
 * with a Builder, a streaming Generator, and a Parser that accepts a token stream or a JsonNode
 * tree. The list is read and written by ListParser and ListGenerator wrapped around Message's own
 * parser and generator, so each element goes through Message's code. Parsing fills the Builder,
 * and build() wraps the fields in Optional, so a missing key and a JSON null both become absent.
 * Generation writes only present fields, reason first and then messages.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListGenerator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Both fields are public final Optionals and never null; equality, hashing and toString use only
 * these two.
 */
public class OnDeviceDownloadActionData {
    public final Optional<String> reason;
    public final Optional<ImmutableList<Message>> messages;

    /**
     * Only a null builder field becomes absent, so an empty messages list stays present; absent
     * and empty are unequal, and only absent drops the key from the output.
     */
    private OnDeviceDownloadActionData(Builder builder) {
        this.reason = Optional.fromNullable(builder.reason);
        this.messages = Optional.fromNullable(builder.messages);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OnDeviceDownloadActionData)) {
            return false;
        }
        OnDeviceDownloadActionData other = (OnDeviceDownloadActionData) o;
        // Optional equality compares contents, and ImmutableList equality goes element by element
        // in order, so the same Messages in a different order are not equal.
        return Objects.equal(reason, other.reason)
                && Objects.equal(messages, other.messages);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(reason, messages);
    }
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("reason", reason)
                .add("messages", messages)
                .toString();
    }

    /**
     * Mutable holder that the parsers assign directly; messages is typed ImmutableList, so a list
     * built elsewhere must be converted before it is set.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String reason;
        public ImmutableList<Message> messages;

        
        public OnDeviceDownloadActionData build() {
            return new OnDeviceDownloadActionData(this);
        }
    }

    /**
     * A {@link JacksonJsonGenerator} for {@link com.amazon.av.clientdownloadservice.OnDeviceDownloadActionData} instances.
     */
    public static class Generator implements JacksonJsonGenerator<OnDeviceDownloadActionData> {
        private final SimpleGenerators.StringGenerator mstringTypeGenerator;
        /**
         * Each list element is written by the wrapped Message.Generator created here.
         */
        private final ListGenerator<Message> mMessageListGenerator;

        public Generator() {
             this.mstringTypeGenerator = SimpleGenerators.StringGenerator.INSTANCE; 
             this.mMessageListGenerator = ListGenerator.newGenerator(new Message.Generator()); 
        }

        @Override
        public void generate(@Nonnull final OnDeviceDownloadActionData onDeviceDownloadActionData,
                             @Nonnull final JsonGenerator jsonGen)
                throws IOException {
            // Opens and closes the object around writeFields, which emits only the key/value
            // pairs.
            jsonGen.writeStartObject();
            writeFields(onDeviceDownloadActionData, jsonGen);
            jsonGen.writeEndObject();
        }

        public void writeFields(@Nonnull final OnDeviceDownloadActionData onDeviceDownloadActionData,
                                     @Nonnull final JsonGenerator jsonGen)
                throws IOException {
            // Absent fields are omitted rather than written as null, so an instance with both
            // fields absent comes out as an empty object.
            if (onDeviceDownloadActionData.reason.isPresent()) {
                jsonGen.writeFieldName(Fields.REASON);
                mstringTypeGenerator.generate(onDeviceDownloadActionData.reason.get(), jsonGen);
            }
            if (onDeviceDownloadActionData.messages.isPresent()) {
                jsonGen.writeFieldName(Fields.MESSAGES);
                mMessageListGenerator.generate(onDeviceDownloadActionData.messages.get(), jsonGen);
            }

        }

    }

    /** A {@link JacksonJsonParserBase} for the {@link OnDeviceDownloadActionData} class. */
    public static class Parser extends JacksonJsonParserBase<OnDeviceDownloadActionData> {
        private final ListParser<Message> mMessageListParser;
        private final SimpleParsers.StringParser mstringTypeParser;

        

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The ObjectMapper goes to the base class and to the Message parser that ListParser
            // applies to each element.
            this.mMessageListParser = ListParser.newParser(new Message.Parser(objectMapper)); 
            this.mstringTypeParser = SimpleParsers.StringParser.INSTANCE; 
        }

        /**
         * Requires the parser to be on the object's START_OBJECT token; it reads keys until
         * isInsideObject rejects a token and leaves the parser on that token.
         */
        @Nonnull
        private OnDeviceDownloadActionData parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final OnDeviceDownloadActionData.Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            JsonToken jsonToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(jsonToken)) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Moves from the key to its value, so the null check and the value parsers
                    // both see the value's first token.
                    jsonParser.nextToken();
                    final JsonToken fieldToken = jsonParser.getCurrentToken();
                    try {
                            switch (fieldName) {
                            case Fields.REASON:
                                builder.reason = (fieldToken == JsonToken.VALUE_NULL) ? null : mstringTypeParser.parse(jsonParser);
                                break;
                            case Fields.MESSAGES:
                                // For messages, the value parser reads a whole list; an explicit
                                // null skips it and leaves messages absent, and a repeated key
                                // overwrites the earlier list.
                                builder.messages = (fieldToken == JsonToken.VALUE_NULL) ? null : mMessageListParser.parse(jsonParser);
                                break;
                            // Unknown keys are passed over: skipChildren jumps a nested object or
                            // array to its end and leaves a scalar in place for the next nextToken
                            // to step past.
                            default: {
                                jsonParser.skipChildren();
                            }
                        }
                    } catch (JsonContractException jce) {
                        // A bad field is reported through ServiceTypesProxy and left unset, and
                        // the loop carries on; skipChildren passes over the rest of the value if
                        // the parser is still on its opening token.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse"
                                + " when parsing OnDeviceDownloadActionData so we may drop this from the response"
                                + " (if field was required). Will try to continue parsing.");
                    }
                }
                jsonToken = jsonParser.nextToken();
            }
            return builder.build();
        }

        /**
         * Tree variant: it iterates the field names of an already built node, so there is no token
         * position to manage; keys outside the switch are ignored because the switch has no
         * default.
         */
        @Nonnull
        private OnDeviceDownloadActionData parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "OnDeviceDownloadActionData");
            final OnDeviceDownloadActionData.Builder builder = new Builder();
            final Iterator<String> iterator = jsonNode.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                    case Fields.REASON:
                        // isNull() matches only an explicit JSON null, which leaves the field
                        // absent.
                        builder.reason = fieldNode.isNull() ? null : mstringTypeParser.parse(fieldNode);
                        break;
                    case Fields.MESSAGES:
                        builder.messages = fieldNode.isNull() ? null : mMessageListParser.parse(fieldNode);
                        break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse"
                            + " when parsing OnDeviceDownloadActionData so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Traces the streaming parse and ends the trace in finally, even when parseInternal
         * throws.
         */
        @Nonnull
        @Override
        public OnDeviceDownloadActionData parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypes.beginTrace("OnDeviceDownloadActionData:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypes.endTrace(trace);
            }
        }

        /**
         * Same tracing around the tree parse, under its own trace name.
         */
        @Nonnull
        @Override
        public OnDeviceDownloadActionData parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypes.beginTrace("OnDeviceDownloadActionData:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypes.endTrace(trace);
            }
        }
    }

    /**
     * Key names shared by Generator and Parser, so written and accepted names stay the same.
     */
    private static class Fields {
        public static final String REASON = "reason";
        public static final String MESSAGES = "messages";
    }
}
