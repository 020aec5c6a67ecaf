/*
 * Models an error body with one optional "message" string and reads it from JSON, either by
 * streaming a Jackson JsonParser or by walking a JsonNode tree. Both public parse overloads trace
 * their call through ServiceTypesProxy and hand off to a private parseInternal. Each parseInternal
 * fills a new Builder and ignores every field other than "message". A field-level
 * JsonContractException is reported rather than thrown, so the builder keeps null and the object
 * ends up with Optional.absent(). Calls to build() never fail, since no field is required.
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable.
 */
public class NotFoundException {
    /**
     * Absent for a missing "message", an explicit null, or a value the string parser rejected.
     */
    public final Optional<String> message;

    private NotFoundException(@Nonnull final Builder builder) {
        // No null check is made; a null builder message simply becomes Optional.absent().
        this.message = Optional.<String>fromNullable(builder.message);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
           return true;
        }

        if (!(o instanceof NotFoundException)) {
            return false;
        }

        NotFoundException other = (NotFoundException)o;
        return Objects.equal(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public String toString() {
        // Prints the Optional itself, so an absent message shows as Optional.absent() rather than
        // null.
        return MoreObjects.toStringHelper(this)
            .add("message", message)
            .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String message;

        public NotFoundException build() {
            return new NotFoundException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<NotFoundException> {
        /**
         * The shared singleton string parser, used for the "message" value in both parse paths.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private NotFoundException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final NotFoundException.Builder builder = new NotFoundException.Builder();

            // Ensure we're calling parse() with a case class
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            for (JsonToken token = jp.nextToken();
                    JsonValidator.isInsideObject(token);
                    token = jp.nextToken()) {
                // Only field names are handled; once the value is consumed or skipped, the next
                // nextToken moves to the following field or to the end of the object.
                if (token == JsonToken.FIELD_NAME) {
                    final String name = jp.getCurrentName();
                    jp.nextToken();
                    final JsonToken curToken = jp.getCurrentToken();

                    try {
                        switch (name) {
                            case "message": {
                                // For "message":"Not here" the string parser returns that text;
                                // for "message":null it is not called and the field stays null.
                                builder.message = (curToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : merrorMessageParser.parse(jp)
                                ;
                                break;
                            }
                            default: {
                                // An unknown array or object value is skipped whole; a scalar
                                // needs no skipping.
                                jp.skipChildren();
                            }
                        }
                    } catch (final JsonContractException e) {
                        // Done before reporting, so the loop does not resume inside a partly read
                        // value while the parser still sits on its opening token.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing NotFoundException"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private NotFoundException parseInternal(@Nonnull final JsonNode tree) throws IOException,
                JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "NotFoundException");

            final NotFoundException.Builder builder = new NotFoundException.Builder();

            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String name = fieldNames.next();
                // tree.get(name) is non-null here because name came from this tree's own field
                // names.
                final JsonNode node = tree.get(name);
                try {
                    switch (name) {
                        case "message": {
                            builder.message = (node.isNull())
                                ? null
                                : merrorMessageParser.parse(node)
                                ;
                            break;
                        }
                        // Other fields are ignored without any work, as the tree needs no
                        // skipping.
                        default: {}
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing NotFoundException"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public NotFoundException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
            JsonContractException {

            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object traceToken = st.beginTrace("NotFoundException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Ends the trace even when parseInternal throws, so every beginTrace has a
                // matching endTrace.
                st.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public NotFoundException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {

            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            final Object traceToken = st.beginTrace("NotFoundException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                st.endTrace(traceToken);
            }
        }
    }
}
