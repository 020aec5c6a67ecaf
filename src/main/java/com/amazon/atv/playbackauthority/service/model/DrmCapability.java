/*
 * Describes one DRM capability by its required DrmType and reads it from JSON through a nested
 * Parser. The Parser takes a streaming JsonParser or a JsonNode tree and maps the type field
 * through an enum parser into a mutable Builder. It logs fields that fail their contract and steps
 * over them, then requires type to be present before building the immutable object. Each public
 * parse call runs inside a trace that a finally block ends.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.atv.playbackauthority.service.DrmType;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
 * <p>The type of DRM scheme described by this object</p>
 */
public class DrmCapability {
    /**
     * Never null in a built object.
     */
    public final DrmType type;

    private DrmCapability(Builder builder) {
        // Throws NullPointerException with this message when the builder's type was never set. The
        // Parser's own check runs first so that parsed input fails with a contract error instead.
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj == this) {
            result = true;
        } else if (!(obj instanceof DrmCapability)) {
            result = false;
        } else {
            DrmCapability other = (DrmCapability) obj;
            // Enum constants are single instances, so this comes down to comparing the two types
            // by identity.
            result = Objects.equal(type, other.type);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("type", type)
            .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Starts null, and build fails until it is set.
         */
        public DrmType type;

        public DrmCapability build() {
            return new DrmCapability(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<DrmCapability> {
        
        /**
         * Turns a JSON value into a DrmType constant. It is created once per Parser for the
         * DrmType class and reused.
         */
        private final EnumParser<DrmType> mDrmTypeParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mDrmTypeParser = EnumParser.newParser(DrmType.class);
        }

        /**
         * does the real work of parsing from a streaming parser
         *
         * @param parser a JsonParser positioned on the START_OBJECT token
         * @throws IOException
         * @throws JsonParseException
         * @throws JsonContractException if the json is not correctly formatted.
         * @return nonnull
         */
        @Nonnull
        private DrmCapability parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            DrmCapability.Builder target = new DrmCapability.Builder();
            // Checks that the parser is on the object's opening brace, which the loop below
            // assumes.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (JsonToken.FIELD_NAME == token) {
                    final String fieldName = parser.getCurrentName();

                    // Skip the FIELD_NAME.
                    parser.nextToken();
                    // Read after stepping past the field name, so this is the value's own token.
                    final JsonToken currentToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "type":
                                // A JSON null leaves type null without any log. If the enum parser
                                // raises a contract error, the catch below logs it and type also
                                // stays null. Either way, the check after the loop rejects the
                                // object.
                                target.type = currentToken == JsonToken.VALUE_NULL ? null : mDrmTypeParser.parse(parser);
                                break;
                            default:
                                // Unrecognised fields are skipped: skipChildren jumps past an
                                // object or array and does nothing on a scalar.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Moves past the rest of a failed value when the parser is still on its
                        // opening token, so the next field can be read.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing DrmCapability so we may drop this from "
                                    + "the response (if field was required). Will try to continue parsing."
                        );
                    }
                }
                // Advances to the next field name or to the object's end.
                token = parser.nextToken();
            }

            // Turns a missing, null or unparsed type into a parser failure before build. For
            // example, {"type": null, "other": 1} logs nothing for type, skips other, and fails
            // here.
            JsonParsingUtils.checkNotNull(target.type, this, "type");

            return target.build();
        }

        /**
         * parse a tree of JsonNodes into a DrmCapability
         * 
         * @param tree nonnull
         * @throws IOException
         * @throws JsonContractException if the json is not correctly formatted.
         * @return nonnull
         */
        @Nonnull
        private DrmCapability parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Refuses a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "DrmCapability");

            DrmCapability.Builder target = new DrmCapability.Builder();
            for (final Iterator<String> fieldIter = tree.fieldNames(); fieldIter.hasNext();) {
                final String fieldName = fieldIter.next();
                final JsonNode child = tree.get(fieldName);

                try {
                    // Fields other than type fall through and are ignored; a tree has no stream
                    // position to skip.
                    switch (fieldName) {
                        case "type":
                            target.type = child.isNull() ? null : mDrmTypeParser.parse(child);
                            break;
                    }
                } catch (JsonContractException e) {
                    // Logs and continues with the next field name. A failed type stays null and is
                    // rejected by the check below.
                    ServiceTypesProxy.getInstance().exception(
                        e,
                        fieldName + " failed to parse when parsing DrmCapability so we may drop this from "
                                + "the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            JsonParsingUtils.checkNotNull(target.type, this, "type");

            return target.build();
        }

        /**
         * converts the parser into an instance of the target class
         * @param parser nonnull
         * @throws JsonContractException
         * @throws JsonParseException
         * @throws IOException
         * @return nonnull
         */
        @Nonnull @Override
        public DrmCapability parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy metrics = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes even when parseInternal
            // throws.
            Object trace = metrics.beginTrace("DrmCapability:Parse");

            try {
                return parseInternal(parser);
            } finally {
                metrics.endTrace(trace);
            }
        }

        /**
         * converts a tree to an instance of the target class
         * @param tree nonnull
         * @throws JsonContractException
         * @throws IOException
         * @return nonnull
         */
        @Nonnull @Override
        public DrmCapability parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            ServiceTypesProxy metrics = ServiceTypesProxy.getInstance();
            Object trace = metrics.beginTrace("DrmCapability:ParseTree");

            try {
                return parseInternal(tree);
            } finally {
                metrics.endTrace(trace);
            }
        }
    }
}
