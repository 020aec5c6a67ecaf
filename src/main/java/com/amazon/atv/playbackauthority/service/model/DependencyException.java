/*
 * Represents a dependency failure as a ServiceException subtype and reads it from JSON through a
 * nested Parser. The only field handled here is message, which is stored in the inherited builder.
 * The Parser fills it from either a streaming JsonParser or a JsonNode tree, logs fields that
 * break their contract and keeps going, and runs no required-field check before building. Equality
 * and hashing go to ServiceException, and each public parse call runs inside a trace that a
 * finally block closes.
 */
package com.amazon.atv.playbackauthority.service.model;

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
import javax.annotation.concurrent.NotThreadSafe;

public class DependencyException extends ServiceException {
    /**
     * All state lives in the superclass, so the builder is handed up unchanged.
     */
    private DependencyException(Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj == this) {
            result = true;
        } else if (!(obj instanceof DependencyException)) {
            result = false;
        } else {
            DependencyException other = (DependencyException) obj;
            // Once the type check passes, equality comes entirely from ServiceException, so only
            // what the superclass compares matters.
            result = super.equals(obj);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Wraps the superclass hash, so objects that are equal under super.equals still share a
        // hash code.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the output is the class name with empty braces and
        // no field values, message included.
        return MoreObjects.toStringHelper(this).toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends ServiceException.Builder {
        @Override
        public DependencyException build() {
            return new DependencyException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<DependencyException> {
        
        /**
         * A shared string parser, assigned once per Parser and reused for every message value.
         */
        private final SimpleParsers.StringParser mexceptionMessageParser;


        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mexceptionMessageParser = SimpleParsers.StringParser.INSTANCE;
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
        private DependencyException parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            DependencyException.Builder target = new DependencyException.Builder();
            // Checks that the parser sits on the object's opening brace, which the loop below
            // relies on.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (JsonToken.FIELD_NAME == token) {
                    final String fieldName = parser.getCurrentName();

                    // Skip the FIELD_NAME.
                    parser.nextToken();
                    // The value's first token, read after stepping over the field name.
                    final JsonToken currentToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "message":
                                // A JSON null sets message to null. Any other value goes through
                                // the string parser, and if that raises a contract error, the
                                // catch below logs it and message stays unset.
                                target.message = currentToken == JsonToken.VALUE_NULL ? null : mexceptionMessageParser.parse(parser);
                                break;
                            default:
                                // Any other field is skipped whole: skipChildren jumps past an
                                // object or array and does nothing for a scalar.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Skips what remains of the failed value if the parser is still on its
                        // opening token, so parsing carries on with the next field.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing DependencyException so we may drop this from "
                                    + "the response (if field was required). Will try to continue parsing."
                        );
                    }
                }
                // Advances to the next field name or to the end of the object.
                token = parser.nextToken();
            }

            // Nothing is checked after the loop, so an input of {} reaches build with message
            // still null.
            return target.build();
        }

        /**
         * parse a tree of JsonNodes into a DependencyException
         * 
         * @param tree nonnull
         * @throws IOException
         * @throws JsonContractException if the json is not correctly formatted.
         * @return nonnull
         */
        @Nonnull
        private DependencyException parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Refuses a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "DependencyException");

            DependencyException.Builder target = new DependencyException.Builder();
            for (final Iterator<String> fieldIter = tree.fieldNames(); fieldIter.hasNext();) {
                final String fieldName = fieldIter.next();
                final JsonNode child = tree.get(fieldName);

                try {
                    // Fields other than message fall through the switch and are ignored; a tree
                    // needs no skipping.
                    switch (fieldName) {
                        case "message":
                            target.message = child.isNull() ? null : mexceptionMessageParser.parse(child);
                            break;
                    }
                } catch (JsonContractException e) {
                    // Logs the failure and continues. Field names in a tree are unique, so message
                    // remains null here.
                    ServiceTypesProxy.getInstance().exception(
                        e,
                        fieldName + " failed to parse when parsing DependencyException so we may drop this from "
                                + "the response (if field was required). Will try to continue parsing."
                    );
                }
            }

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
        public DependencyException parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy metrics = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes whether parsing returns or
            // throws.
            Object trace = metrics.beginTrace("DependencyException:Parse");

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
        public DependencyException parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            ServiceTypesProxy metrics = ServiceTypesProxy.getInstance();
            Object trace = metrics.beginTrace("DependencyException:ParseTree");

            try {
                return parseInternal(tree);
            } finally {
                metrics.endTrace(trace);
            }
        }
    }
}
