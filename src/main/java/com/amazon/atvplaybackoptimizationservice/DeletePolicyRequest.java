/*
 * Holds a single required string, name, as an immutable value, built by hand through the Builder
 * or from JSON through the Parser. The Parser reads the JSON either token by token from a
 * JsonParser or from a JsonNode tree. Both paths store the name key into a fresh Builder, report
 * and pass over a name value that fails to parse, ignore every other key, and check name before
 * calling build(). Each parse is wrapped in a trace that a finally block closes.
 */
package com.amazon.atvplaybackoptimizationservice;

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
 * The constructor is private, so instances exist only through Builder.build(), and every instance
 * carries a non-null name.
 */
public class DeletePolicyRequest {
    public final String name;

    private DeletePolicyRequest(final Builder builder) {
        // Throws NullPointerException with this message when the builder's name is null. An empty
        // string is accepted.
        name = Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
    }

    /**
     * Requests are equal exactly when their names are equal, with case mattering.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof DeletePolicyRequest)) {
            return false;
        } else {
            final DeletePolicyRequest other = (DeletePolicyRequest) obj;
            return Objects.equal(name, other.name);
        }
    }

    @Override
    public int hashCode() {
        // Hashes only name, matching what equals compares.
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", name).toString();
    }

    /**
     * <p>Builder class to help with manually created instances of DeletePolicyRequest.</p>
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Stays null until set, and build() fails while it is null.
         */
        public String name;

        /**
         * Creates a new request from the current name on each call. Calling it before name is set
         * throws NullPointerException.
         */
        public DeletePolicyRequest build() {
            return new DeletePolicyRequest(this);
        }
    }

    /**
     * <p>Jackson helper class to help with parsing JSON into DeletePolicyRequest.</p>
     */
    public static class Parser extends JacksonJsonParserBase<DeletePolicyRequest> {
        /**
         * Shared singleton string parser used for the name value.
         */
        private final SimpleParsers.StringParser stringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            stringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * <p>This reads elements of DeletePolicyRequest from a Jackson JSON stream (preferred) to build DeletePolicyRequest.</p>
         * @param parser responsible for turning JSON into local objects
         * @return a new instance of DeletePolicyRequest which is populated according to the provided JSON stream
         *
         * @throws IOException
         * @throws JsonContractException if there's a JSON parsing error, or inconsistency with the expected schema
         */
        @Override
        @Nonnull
        public DeletePolicyRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy metricsProxy = ServiceTypesProxy.getInstance();
            // Opened before reading any token, so the finally block below closes it whether
            // parsing returns or throws.
            final Object requestProfiler = metricsProxy.beginTrace("DeletePolicyRequest:Parse");
            try {
                final Builder builder = new Builder();

                // The caller must already have the parser on the request's START_OBJECT. This
                // method does not advance to it.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                // After a key, the body steps onto its value, and the update moves past it.
                // Example: for {"name":"p1","extra":{"k":2}}, the name case stores "p1" and the
                // default case skips the nested object under extra, so the result has name "p1".
                for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                    if (currentToken == JsonToken.FIELD_NAME) {
                        final String consumerName = parser.getCurrentName();

                        // Steps from the key onto its value, which the case below reads or skips.
                        currentToken = parser.nextToken();

                        switch (consumerName) {

                        case "name":
                            try {
                                // A JSON null sets name to null without calling the string parser.
                                // A repeated name key overwrites any earlier value.
                                builder.name = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                            } catch (final JsonContractException exception) {
                                // For an object or array value, skipChildren moves to its end so
                                // its contents are not read as request keys. Name keeps whatever
                                // value it had before.
                                parser.skipChildren();
                                // Reported rather than thrown, so parsing goes on. A name left
                                // null is then handled by the check after the loop.
                                metricsProxy.exception(exception,
                                        consumerName
                                                + " failed to parse when parsing DeletePolicyRequest so we may drop this from the response (if field was required). "
                                                + "Will try to continue parsing.");
                            }
                            break;

                        default:
                            // Every other key is ignored, and a nested value under it is skipped
                            // whole.
                            parser.skipChildren();
                        }
                    }
                }

                // Checks name through the JSON utilities before build(). Otherwise a missing, null
                // or unparseable name would reach only the constructor's NullPointerException.
                JsonParsingUtils.checkNotNull(builder.name, this, "name");

                return builder.build();

            } finally {
                // Closes the trace on both a normal return and any exception.
                metricsProxy.endTrace(requestProfiler);
            }
        }

        /**
         * <p>This reads elements of DeletePolicyRequest from a Jackson JsonNode tree to build DeletePolicyRequest.</p>
         * @param node responsible for providing the implementation carrying the JSON data
         * @return a new instance of DeletePolicyRequest which is populated according to the provided JSON stream
         * @throws IOException
         * @throws JsonContractException if there's a JSON parsing error, or inconsistency with the expected schema
         */
        @Override
        @Nonnull
        public DeletePolicyRequest parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy metricsProxy = ServiceTypesProxy.getInstance();
            // A separate trace name keeps tree parsing timed apart from stream parsing.
            final Object requestProfiler = metricsProxy.beginTrace("DeletePolicyRequest:ParseTree");
            try {
                // The node's type is checked before any field is read.
                JsonParsingUtils.throwIfNotObject(node, "DeletePolicyRequest");
                final Builder builder = new Builder();

                // The tree holds each value as its own node, so this path needs no skipping after
                // a failure or for unknown keys.
                final Iterator<String> consumerNames = node.fieldNames();

                while (consumerNames.hasNext()) {
                    final String consumerName = consumerNames.next();

                    // An explicit JSON null comes back as a NullNode rather than Java null, which
                    // is what isNull() tests.
                    final JsonNode child = node.get(consumerName);

                    switch (consumerName) {

                    case "name":
                        try {
                            // A null child gives null, and any other child goes to the string
                            // parser.
                            builder.name = child.isNull() ? null : stringParser.parse(child);
                        } catch (final JsonContractException exception) {
                            // A bad name is reported and left unset, and the later check then sees
                            // it as null.
                            metricsProxy.exception(exception,
                                    consumerName
                                            + " failed to parse when parsing DeletePolicyRequest so we may drop this from the response (if field was required). "
                                            + "Will try to continue parsing.");
                        }
                        break;

                    // Unknown keys are ignored.
                    default:
                    }
                }

                // The same check on name as the stream path, made before build().
                JsonParsingUtils.checkNotNull(builder.name, this, "name");

                return builder.build();

            } finally {
                // Closes the tree-parse trace on every exit.
                metricsProxy.endTrace(requestProfiler);
            }
        }
    }

}
