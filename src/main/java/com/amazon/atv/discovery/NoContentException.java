/*
 * Models an error response whose only data is the message and errorCode held by
 * InternalServiceException. Instances are built through a mutable Builder, and the Parser reads
 * them from JSON. The Parser has two entry points, one for a streaming JsonParser and one for a
 * JsonNode tree. Each opens a trace, hands off to the matching parseInternal, which fills a fresh
 * Builder field by field, and closes the trace in a finally block. A field that fails to parse is
 * logged through ServiceTypesProxy and left unset rather than failing the whole object, so the
 * result may lack a message or errorCode.
 */
package com.amazon.atv.discovery;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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

/**
 *  No Content Exception
 */
public class NoContentException extends com.amazon.atv.discovery.InternalServiceException  {
    /**
     * Private, so instances come only from Builder.build(); all state is held and validated by the
     * superclass constructor.
     */
    private NoContentException(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        // Equality adds no fields of its own: after the identity and type checks, the result is
        // whatever InternalServiceException.equals returns.
        if (other == NoContentException.this) {
            // They are the same instance
            return true;
        } else if (!(other instanceof NoContentException)) {
            // other Object is not of type NoContentException (may be null)
            return false;
        }

        NoContentException obj = (NoContentException) other;
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode with one argument behaves like Arrays.hashCode, giving 31 +
        // super.hashCode(); for example, a superclass hash of 5 becomes 36, and objects that are
        // equal still hash alike.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * Adds no fields; message and errorCode are public fields of the inherited builder, which the
     * Parser assigns directly. It is not thread-safe, so each thread should fill and build its own
     * instance.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends com.amazon.atv.discovery.InternalServiceException.Builder {
        @Override
        @Nonnull
        public NoContentException build() {
            return new NoContentException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<NoContentException> {

        /**
         * Singleton string parser shared by both recognised fields.
         */
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private NoContentException parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final NoContentException.Builder mutator = new NoContentException.Builder();
            // Precondition: the caller must already have moved the parser onto the object's
            // opening brace; otherwise checkEqual rejects the input before any field is read.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass starts on the token after the previous value and runs while isInsideObject
            // accepts it. A value parser must leave the parser on the last token of its value so
            // that the next nextToken() lands on the following field name.
            for (JsonToken token = parser.nextToken(); (JsonValidator.isInsideObject(token)); token = parser.nextToken()) {
                if (token == FIELD_NAME) {
                    String name = parser.getCurrentName();
                    // Steps from the field name onto its value, so the null test and the string
                    // parser see the value token rather than the name.
                    token = parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (name) {
                            case "message":
                                // A JSON null is stored as null without calling the string parser;
                                // if the key appears twice, the later value overwrites the earlier
                                // one.
                                mutator.message = currentToken == VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "errorCode":
                                mutator.errorCode = currentToken == VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            default:
                                // For unknown keys, skipChildren jumps over a nested object or
                                // array to its closing token and does nothing on a scalar, which
                                // keeps the loop aligned on the next field.
                                parser.skipChildren();
                                break;
                        }
                    }  catch (JsonContractException ex) {
                        // After a failed field, this skips any nested content left in that value
                        // when the parser still sits on its opening token, so reading resumes at
                        // the next field; the builder field keeps its earlier value, null by
                        // default.
                        parser.skipChildren();
                        // If an exception occurs while reading a field - skip that field
                        ServiceTypesProxy.getInstance().exception(ex, name + " failed to parse when parsing NoContentException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return mutator.build();
        }

        @Nonnull
        private NoContentException parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // The tree variant checks up front that the node is an object; no token alignment is
            // needed because node.get returns the whole value at once.
            JsonParsingUtils.throwIfNotObject(node, "NoContentException");
            final NoContentException.Builder mutator = new NoContentException.Builder();
            for (Iterator<String> iter = node.fieldNames(); iter.hasNext(); ) {
                String name = iter.next();
                JsonNode field = node.get(name);
                try {
                    switch (name) {
                        case "message":
                            mutator.message = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        case "errorCode":
                            mutator.errorCode = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        default:
                            // Unknown keys need no skipping in the tree form and are ignored.
                            break;
                    }
                } catch (JsonContractException ex) {
                    // If an exception occurs while reading a field - skip that field
                    ServiceTypesProxy.getInstance().exception(ex, name + " failed to parse when parsing NoContentException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return mutator.build();
        }

        @Override
        @Nonnull
        public NoContentException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The label separates streaming parses from tree parses; endTrace in finally runs even
            // when parseInternal throws.
            final Object trace = proxy.beginTrace("NoContentException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public NoContentException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("NoContentException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
