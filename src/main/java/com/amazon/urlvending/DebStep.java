/*
 * Holds an optional name and an optional result string, parsed from JSON by a streaming Jackson
 * parser or a JsonNode tree. Each path fills a Builder and calls build, which turns a missing key
 * or an explicit null into Optional.absent. Unrecognized keys are skipped. A field whose value the
 * string parser rejects is reported through ServiceTypesProxy and left unset, and the rest of the
 * object is still read. Both entry points wrap their work in a begin/end trace.
 */
package com.amazon.urlvending;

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
 * Immutable pair of Optionals; equality and hashing cover both fields.
 */
public class DebStep {
    public final Optional<String> name;
    public final Optional<String> result;

    /**
     * The only constructor, called from Builder.build. fromNullable maps a null to absent, so
     * neither field is ever null.
     */
    private DebStep(Builder builder) {
        this.name = Optional.fromNullable(builder.name);
        this.result = Optional.fromNullable(builder.result);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;

        if (obj instanceof DebStep) {
            DebStep o = (DebStep) obj;
            // An absent name matches only another absent name, never an empty string.
            return Objects.equal(this.name, o.name)
                && Objects.equal(this.result, o.result);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.name, this.result);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("name", name)
            .add("result", result)
            .toString();
    }

    /**
     * Mutable, not synchronized. build can be called again after changing fields, and each call
     * yields a separate DebStep.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String name;
        public String result;

        public DebStep build() {
            return new DebStep(this);
        }
    }

    /**
     * Maps one JSON object to a DebStep. Nested values under unknown keys are discarded.
     */
    public static class Parser extends JacksonJsonParserBase<DebStep> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        @Override
        public DebStep parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Ending the trace in finally keeps begin and end paired even when parseInternal
            // throws.
            final Object traceToken = serviceTypesProxy.beginTrace("DebStep:Parse");
            try {
                return this.parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public DebStep parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceTypesProxy.beginTrace("DebStep:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private DebStep parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
        JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on START_OBJECT. checkEqual compares the current token
            // against it before the loop starts.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Runs until isInsideObject rejects a token. Only FIELD_NAME tokens start work.
            for (JsonToken t = jp.nextToken(); JsonValidator.isInsideObject(t); t = jp.nextToken()) {
                if (t == JsonToken.FIELD_NAME) {
                    final String FIELD_NAME = jp.getCurrentName();
                    // Advances from the key to its value token. If "name" appears twice, the
                    // second value overwrites the first.
                    jp.nextToken();
                    JsonToken fieldToken = jp.getCurrentToken();
                    try {
                        switch(FIELD_NAME) {
                        case "name":
                            // A JSON null leaves the field unset instead of calling the string
                            // parser.
                            builder.name = (fieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;

                        case "result":
                            builder.result = (fieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;

                        default:
                            // For an unknown key holding [1,[2]], skipChildren consumes the whole
                            // array. For a scalar it is a no-op, so the loop resumes at the next
                            // key.
                            jp.skipChildren();
                            break;
                        } // switch
                    } catch (final JsonContractException e) {
                        // Skipping here too stops a rejected container value from being read as
                        // fields of this object.
                        jp.skipChildren();
                        // Reporting replaces throwing here, so one bad field does not lose the
                        // whole step.
                        ServiceTypesProxy.getInstance().exception(e, FIELD_NAME +
                                                                         " failed to parse when parsing DebStep so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            } // for loop

            return builder.build();
        }

        @Nonnull
        private DebStep parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not an object with an error naming DebStep.
            JsonParsingUtils.throwIfNotObject(node, "DebStep");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNameIter = node.fieldNames(); fieldNameIter.hasNext();) {
                final String FIELD_NAME = fieldNameIter.next();
                // The value node is taken from the object by its own key.
                final JsonNode valueNode = node.get(FIELD_NAME);
                try {
                    // Keys other than name and result fall through silently. Nothing needs
                    // skipping, because the tree is already in memory.
                    switch(FIELD_NAME) {
                        case "name":
                        builder.name = (valueNode.isNull()) ? null : mStringParser.parse(valueNode);
                        break;

                        case "result":
                        builder.result = (valueNode.isNull()) ? null : mStringParser.parse(valueNode);
                        break;

                    } // switch
                } catch (final JsonContractException e) {
                    // The failed field stays at its previous builder value, and iteration
                    // continues.
                    ServiceTypesProxy.getInstance().exception(e, FIELD_NAME +
                                                                     " failed to parse when parsing DebStep so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Builds from whatever fields were accepted. An empty object gives a DebStep with both
            // fields absent.
            return builder.build();
        }


    }
}
