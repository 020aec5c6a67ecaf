/*
 * Models a decoration error as an immutable value with one optional message, read from JSON either
 * by streaming tokens or from a JsonNode tree. The nested Parser reads the "message" key with the
 * shared string parser, ignores every other key and builds the result through the Builder. A
 * contract error on the field is reported via ServiceTypesProxy rather than thrown, so the parse
 * still returns an object, with the message absent. The class does not extend Throwable; it is a
 * plain data holder.
 */
package com.amazon.atv.titledecoration;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * 
 * An exception during decoration.
 * 
 * 
 */
public class DecorationException {
    /**
     * The exception message
     */
    @Nonnull
    public final Optional<String> message;

    /**
     * The constructor is protected, so a subclass can call it with a Builder. A null message
     * becomes Optional.absent().
     */
    protected DecorationException(@Nonnull final Builder builder) {
        message = Optional.fromNullable(builder.message);
    }

    /**
     * Equality depends only on message. Objects parsed from {} and from {"message":null} both hold
     * an absent message, so they are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof DecorationException)) {
            return false;
        } else {
            final DecorationException other = (DecorationException) obj;
            return Objects.equal(message, other.message);
        }
    }

    /**
     * Hashes the same field that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("message", message)
                .toString();
    }

    /**
     * The Builder holds the message as a nullable field. build can be called repeatedly, and each
     * call reads the current value.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String message;

        public DecorationException build() {
            return new DecorationException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<DecorationException> {
        /**
         * Field parsers
         */
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Constructor for the parser.
         *
         * @param mapper the ObjectMapper to use
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Uses the shared INSTANCE rather than creating a new string parser. The mapper is
            // only passed to the base class.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private DecorationException parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final DecorationException.Builder builder = new DecorationException.Builder();

            String currFieldName;
            JsonToken currToken;

            // Parsing object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // checkEqual requires the parser to start on START_OBJECT. This call then steps to the
            // first token inside the object.
            currToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currToken)) {
                if (currToken == JsonToken.FIELD_NAME) {
                    currFieldName = parser.getCurrentName();
                    // Moves from the key onto its value, where the null check and the string
                    // parser expect to start.
                    currToken = parser.nextToken();

                    try {
                        switch (currFieldName) {
                            case "message":
                                // For {"message":"boom","code":5}, message becomes "boom" and
                                // "code" goes to the default branch. A repeated "message" key
                                // overwrites the earlier value.
                                builder.message = currToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            default:
                                // skipChildren passes over a nested object or array whole and
                                // leaves a scalar alone. Either way the nextToken below reaches
                                // the next key or the closing brace.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Skipping here moves past the rest of the value when the parser still
                        // sits on its opening token. message keeps its previous value because the
                        // failed parse never assigned it.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currFieldName
                                + " failed to parse when parsing DecorationException so we may drop this from the response (if field was required). Will try to continue parsing.");

                    }
                }

                // Steps past the value just read. Tokens other than FIELD_NAME are passed over by
                // this line alone.
                currToken = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private DecorationException parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {

            // Parsing json object
            JsonParsingUtils.throwIfNotObject(jsonNode, "DecorationException");
            final DecorationException.Builder builder = new DecorationException.Builder();

            // Visits only keys present in the tree. A missing "message" leaves the builder field
            // null, so the built object holds an absent message.
            final Iterator<String> fields = jsonNode.fieldNames();
            String currFieldName;
            JsonNode currField;

            while (fields.hasNext()) {
                currFieldName = fields.next();
                currField = jsonNode.get(currFieldName);

                try {
                    switch (currFieldName) {
                        case "message":
                            // An explicit JSON null is stored as null without calling the string
                            // parser.
                            builder.message = currField.isNull() ? null : mStringParser.parse(currField);
                            break;
                        default:
                            // Do nothing.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The tree is already fully read, so nothing needs skipping. The failure is
                    // reported and the next key is handled.
                    ServiceTypesProxy.getInstance().exception(e, currFieldName
                            + " failed to parse when parsing DecorationException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * The trace opened here is always closed in the finally block, even when parsing throws.
         */
        @Nonnull
        @Override
        public DecorationException parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object token = st.beginTrace("DecorationException:Parse");

            try {
                return parseInternal(parser);
            } finally {
                st.endTrace(token);
            }

        }

        /**
         * The tree-based entry point follows the same trace pattern with its own label.
         */
        @Nonnull
        @Override
        public DecorationException parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object token = st.beginTrace("DecorationException:ParseTree");

            try {
                return parseInternal(jsonNode);
            } finally {
                st.endTrace(token);
            }

        }
    }
}
