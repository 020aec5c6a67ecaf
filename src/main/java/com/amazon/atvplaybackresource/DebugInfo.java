/*
 * Holds three optional strings, input, name and output, read from a JSON object either as a token
 * stream or as an already-built JsonNode tree. Both Parser routes fill a mutable Builder field by
 * field. Each route turns a JSON null, or a value that fails to parse, into an unset field, and
 * ignores names it does not know. Builder.build then wraps each value with Optional.fromNullable,
 * so an unset field becomes Optional.absent(). The public parse methods open a trace span around
 * the matching private parseInternal and close it even when parsing throws.
 */
package com.amazon.atvplaybackresource;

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

public class DebugInfo {

    /**
     * Absent when the key was missing, held JSON null or failed to parse; afterwards these three
     * cases cannot be told apart.
     */
    public final Optional<String> input;
    public final Optional<String> name;
    public final Optional<String> output;

    /**
     * Reads each builder field once at construction, so assigning new values to the builder later
     * does not change this instance.
     */
    protected DebugInfo(@Nonnull final Builder builder) {
        this.input = Optional.fromNullable(builder.input);
        this.name = Optional.fromNullable(builder.name);
        this.output = Optional.fromNullable(builder.output);
    }

    public static class Parser extends JacksonJsonParserBase<DebugInfo> {
        /**
         * One StringParser instance is shared by all three fields.
         */
        private final SimpleParsers.StringParser mstringTargetParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private DebugInfo parseInternal (@Nonnull final com.fasterxml.jackson.core.JsonParser jp) throws IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final Builder builder = new Builder();

            // The parser must already sit on the object's opening brace, so a caller holding a
            // freshly created JsonParser has to advance it once before calling parse.
            JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Relies on every branch leaving the parser on the last token of the value it read, so
            // that the next nextToken lands on the following field name or on the closing brace.
            for ( com.fasterxml.jackson.core.JsonToken jToken = jp.nextToken();
                  JsonValidator.isInsideObject(jToken);
                  jToken = jp.nextToken()
                ) {
                if (jToken == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    String fieldname = jp.getCurrentName();
                    // Steps from the field name onto its value, so the null test and the value
                    // parser both start on the value token.
                    jp.nextToken();

                    com.fasterxml.jackson.core.JsonToken nextToken = jp.getCurrentToken();
                    try {
                        switch (fieldname) {
                            case "input":
                                // A JSON null is stored as null without calling the string parser,
                                // so {"input":null} leaves input absent after build. If a key
                                // repeats, the later value overwrites the earlier one.
                                builder.input = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "name":
                                builder.name = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "output":
                                builder.output = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            // On an object or array value, skipChildren jumps to the matching
                            // closing token, and on a scalar it does nothing, so {"extra":{"a":1}}
                            // is passed over as one unit.
                            default:
                                // This parser will ignore any field name it's not familiar with
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException jce) {
                        // If the failure left the parser on an opening brace or bracket, this
                        // skips the rest of that value. The field keeps its previous value,
                        // normally null, and the loop goes on.
                        jp.skipChildren();
                        // Reports the exception and does not rethrow, so a single bad field does
                        // not fail the whole DebugInfo.
                        ServiceTypesProxy.getInstance().exception(jce, fieldname + " failed to parse when parsing DebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private DebugInfo parseInternal (@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // The tree route checks the node type up front instead of checking a start token.
            JsonParsingUtils.throwIfNotObject(jsonNode, "DebugInfo");
            final Builder builder = new Builder();

            // A tree object yields each name once, so the last-value-wins case of the streaming
            // route cannot arise here.
            Iterator<String> fieldnames = jsonNode.fieldNames();
            while (fieldnames.hasNext()) {
                String fieldname = fieldnames.next();

                JsonNode childNode = jsonNode.get(fieldname);
                try {
                    switch (fieldname) {
                        case "input":
                            builder.input = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "name":
                            builder.name = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "output":
                            builder.output = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        // Nothing needs skipping, because the tree is already fully built and
                        // unknown children are simply never read.
                        default:
                            // This parser will ignore any field name it's not familiar with
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // Same report-and-continue handling as the streaming route; the field stays
                    // unset.
                    ServiceTypesProxy.getInstance().exception(jce, fieldname + " failed to parse when parsing DebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public DebugInfo parse(@Nonnull final com.fasterxml.jackson.core.JsonParser jp) throws IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace name differs from the tree route's "DebugInfo:ParseTree", so the two kinds
            // of input can be told apart in traces.
            Object traceHandle = serviceTypesProxy.beginTrace("DebugInfo:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Runs whether parseInternal returns or throws, so each trace that was begun is
                // also ended.
                serviceTypesProxy.endTrace(traceHandle);
            }
        }

        @Override
        @Nonnull
        public DebugInfo parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object traceHandle = serviceTypesProxy.beginTrace("DebugInfo:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String input;
        public String name;
        public String output;

        @Nonnull
        public DebugInfo build() {
            return new DebugInfo(this);
        }
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DebugInfo)) {
            return false;
        }
        final DebugInfo obj = (DebugInfo)other;
        // Compares the Optional wrappers, so two absent fields count as equal and present fields
        // compare by string content.
        return
            Objects.equal(this.input, obj.input) &&
            Objects.equal(this.name, obj.name) &&
            Objects.equal(this.output, obj.output);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects always get equal
        // hash codes.
        return Objects.hashCode(this.input, this.name, this.output);
    }

    @Override
    public String toString() {
        // Prints the Optional wrappers, e.g. DebugInfo{input=Optional.of(x),
        // name=Optional.absent(), output=Optional.absent()}.
        return MoreObjects.toStringHelper(this)
            .add("input", this.input)
            .add("name", this.name)
            .add("output", this.output)
            .toString();
    }
}
