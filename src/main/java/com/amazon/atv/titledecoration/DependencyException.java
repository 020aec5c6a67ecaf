/*
 * Represents an error reported by a dependency as an immutable value with one optional message,
 * read from JSON. The nested Parser either streams tokens from a JsonParser or walks a JsonNode
 * tree. Both paths fill a Builder and freeze it through the private constructor. Only the
 * "message" key is read; other keys are skipped. A JsonContractException on that field is reported
 * via ServiceTypesProxy and swallowed, so parsing still returns an object with the message absent.
 * The class does not extend Throwable; it only carries data.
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
 * Represents an exception from a dependency.
 * 
 * 
 */
public class DependencyException {
    /**
     * The exception message
     */
    @Nonnull
    public final Optional<String> message;

    /**
     * The constructor is private, so instances come only from Builder.build. A null message
     * becomes Optional.absent().
     */
    private DependencyException(@Nonnull final Builder builder) {
        message = Optional.fromNullable(builder.message);
    }

    /**
     * Equality depends only on message. {} and {"message":null} both parse to an absent message
     * and compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof DependencyException)) {
            return false;
        } else {
            final DependencyException other = (DependencyException) obj;
            return Objects.equal(message, other.message);
        }
    }

    /**
     * Hashes the same single field that equals compares.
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
     * Holds the message as a nullable field. Each build call reads the value current at that time.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String message;

        public DependencyException build() {
            return new DependencyException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<DependencyException> {
        /**
         * Field parsers
         */
        private final SimpleParsers.StringParser mMessageParser;

        /**
         * Constructor for the parser.
         *
         * @param mapper the ObjectMapper to use
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Uses the shared string parser INSTANCE. The mapper is only passed on to the base
            // class.
            mMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private DependencyException parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final DependencyException.Builder builder = new DependencyException.Builder();

            String currFieldName;
            JsonToken currToken;

            // Parsing object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // The parser must already be on START_OBJECT, which checkEqual enforces. This moves to
            // the first token inside the object.
            currToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currToken)) {
                if (currToken == JsonToken.FIELD_NAME) {
                    currFieldName = parser.getCurrentName();
                    // Moves from the key onto its value, the position the null check and the
                    // string parser expect.
                    currToken = parser.nextToken();

                    try {
                        switch (currFieldName) {
                            case "message":
                                // For {"message":"timeout","retry":true}, message becomes
                                // "timeout" and "retry" falls to the default branch. A repeated
                                // "message" key overwrites the earlier value.
                                builder.message = currToken == JsonToken.VALUE_NULL ? null : mMessageParser.parse(parser);
                                break;
                            default:
                                // skipChildren passes over a nested object or array whole and does
                                // nothing for a scalar. Either way the nextToken below reaches the
                                // next key or the closing brace.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // When the parser still sits on the bad value's opening token, this skips
                        // the rest of it. message keeps its earlier value since the assignment
                        // never ran.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currFieldName
                                + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");

                    }
                }

                // Steps past the value just handled. Tokens other than FIELD_NAME are passed over
                // here alone.
                currToken = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private DependencyException parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {

            // Parsing json object
            JsonParsingUtils.throwIfNotObject(jsonNode, "DependencyException");
            final DependencyException.Builder builder = new DependencyException.Builder();

            // Visits only keys present in the tree. A missing "message" leaves the builder field
            // null, and the built object holds an absent message.
            final Iterator<String> fields = jsonNode.fieldNames();
            String currFieldName;
            JsonNode currField;

            while (fields.hasNext()) {
                currFieldName = fields.next();
                currField = jsonNode.get(currFieldName);

                try {
                    switch (currFieldName) {
                        case "message":
                            // An explicit JSON null is kept as null without calling the string
                            // parser.
                            builder.message = currField.isNull() ? null : mMessageParser.parse(currField);
                            break;
                        default:
                            // Do nothing.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The tree is already fully read, so nothing needs skipping. The error is
                    // reported and the next key is handled.
                    ServiceTypesProxy.getInstance().exception(e, currFieldName
                            + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * The trace started here is always ended in the finally block, even if parsing throws.
         */
        @Nonnull
        @Override
        public DependencyException parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object token = st.beginTrace("DependencyException:Parse");

            try {
                return parseInternal(parser);
            } finally {
                st.endTrace(token);
            }

        }

        /**
         * The tree entry point uses the same trace pattern with its own label.
         */
        @Nonnull
        @Override
        public DependencyException parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object token = st.beginTrace("DependencyException:ParseTree");

            try {
                return parseInternal(jsonNode);
            } finally {
                st.endTrace(token);
            }

        }
    }
}
