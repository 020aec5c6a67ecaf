/*
 * Holds whether an asset can be consumed, plus the list of reasons it cannot, and builds that
 * value from JSON through a nested Parser. The Parser reads either a streaming JsonParser or an
 * already built JsonNode tree. Both routes fill a mutable Builder field by field, log any field
 * that breaks its contract and go on, then check that the reason list was set before Builder.build
 * creates the immutable object. Each public parse call wraps its private worker in a
 * ServiceTypesProxy trace that a finally block closes.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * <p>If the asset can be consumed or not. Describes the reason if not</p>
 */
public class Consumability {
    /**
     * Because the builder field is a primitive, this stays false when the JSON leaves the field
     * out or its value fails to parse.
     */
    public final boolean isConsumable;
    /**
     * Never null once built, because the constructor rejects a null list.
     */
    public final ImmutableList<NotConsumableReason> notConsumableReasons;

    private Consumability(Builder builder) {
        isConsumable = builder.isConsumable;
        // Throws NullPointerException with this message if the builder's list was never set, so
        // callers must fill it before calling build.
        notConsumableReasons = Preconditions.checkNotNull(builder.notConsumableReasons, "Unexpected null field: notConsumableReasons");
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj == this) {
            result = true;
        } else if (!(obj instanceof Consumability)) {
            result = false;
        } else {
            Consumability other = (Consumability) obj;
            // Both fields take part, and ImmutableList equality follows element order, so the same
            // reasons in a different order make two values unequal.
            result = Objects.equal(isConsumable, other.isConsumable)
                    && Objects.equal(notConsumableReasons, other.notConsumableReasons);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, so equal objects get equal hash
        // codes.
        return Objects.hashCode(isConsumable, notConsumableReasons);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("isConsumable", isConsumable)
            .add("notConsumableReasons", notConsumableReasons)
            .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public boolean isConsumable;
        public ImmutableList<NotConsumableReason> notConsumableReasons;

        public Consumability build() {
            return new Consumability(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<Consumability> {
        
        /**
         * Built once per Parser from the same ObjectMapper and reused for every
         * notConsumableReasons value that this Parser reads.
         */
        private final ListParser<NotConsumableReason> mNotConsumableReasonsParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mNotConsumableReasonsParser = ListParser.newParser(new NotConsumableReason.Parser(objectMapper));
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
        private Consumability parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Consumability.Builder target = new Consumability.Builder();
            // Checks that the caller left the parser on the object's opening brace, as the loop
            // below assumes.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            // Each pass handles at most one field, and the loop runs until the validator reports
            // that the object has ended.
            while (JsonValidator.isInsideObject(token)) {
                if (JsonToken.FIELD_NAME == token) {
                    final String fieldName = parser.getCurrentName();

                    // Skip the FIELD_NAME.
                    parser.nextToken();
                    // Read after stepping past the name, so this is the value's first token and
                    // not the FIELD_NAME.
                    final JsonToken currentToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "isConsumable":
                                // A JSON null cannot be stored in a primitive boolean, so it
                                // becomes a contract error that the catch below logs, and
                                // isConsumable keeps its false default. For example,
                                // {"isConsumable": null, "notConsumableReasons": []} still yields
                                // a Consumability with false and an empty list.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field isConsumable can't be null");
                                } else {
                                    target.isConsumable = SimpleParsers.parsePrimitiveBoolean(parser);
                                }
                                break;
                            case "notConsumableReasons":
                                // A JSON null leaves the list null, and the check after the loop
                                // then rejects it.
                                target.notConsumableReasons = currentToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mNotConsumableReasonsParser.parse(parser);
                                break;
                            default:
                                // Unknown fields are passed over. skipChildren jumps to the end of
                                // an object or array value and does nothing on a scalar.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Moves past the rest of a failed value when the parser still sits on its
                        // opening token, so the loop resumes at the next field instead of
                        // abandoning the whole object.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing Consumability so we may drop this from "
                                    + "the response (if field was required). Will try to continue parsing."
                        );
                    }
                }
                // Each branch above ends on the value's last token, so this step lands on the next
                // field name or on the closing brace.
                token = parser.nextToken();
            }

            JsonParsingUtils.checkNotNull(target.isConsumable, this, "isConsumable");
            // Catches a missing or null reason list here, before build, whose own check would
            // otherwise throw NullPointerException.
            JsonParsingUtils.checkNotNull(target.notConsumableReasons, this, "notConsumableReasons");

            return target.build();
        }

        /**
         * parse a tree of JsonNodes into a Consumability
         * 
         * @param tree nonnull
         * @throws IOException
         * @throws JsonContractException if the json is not correctly formatted.
         * @return nonnull
         */
        @Nonnull
        private Consumability parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Refuses a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "Consumability");

            Consumability.Builder target = new Consumability.Builder();
            for (final Iterator<String> fieldIter = tree.fieldNames(); fieldIter.hasNext();) {
                final String fieldName = fieldIter.next();
                final JsonNode child = tree.get(fieldName);

                try {
                    // There is no default case because an unknown field is simply ignored: the
                    // tree is already fully read, so there is no stream position to move past it.
                    switch (fieldName) {
                        case "isConsumable":
                            if (child.isNull()) {
                                throw new JsonContractException("primitive field isConsumable can't be null");
                            } else {
                                target.isConsumable = SimpleParsers.parsePrimitiveBoolean(child);
                            }
                            break;
                        case "notConsumableReasons":
                            target.notConsumableReasons = child.isNull()
                                    ? null
                                    : mNotConsumableReasonsParser.parse(child);
                            break;
                    }
                } catch (JsonContractException e) {
                    // Unlike the streaming path there is nothing to skip; the loop just moves on
                    // to the next field name.
                    ServiceTypesProxy.getInstance().exception(
                        e,
                        fieldName + " failed to parse when parsing Consumability so we may drop this from "
                                + "the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            JsonParsingUtils.checkNotNull(target.isConsumable, this, "isConsumable");
            JsonParsingUtils.checkNotNull(target.notConsumableReasons, this, "notConsumableReasons");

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
        public Consumability parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy metrics = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes even when parsing throws.
            Object trace = metrics.beginTrace("Consumability:Parse");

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
        public Consumability parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            ServiceTypesProxy metrics = ServiceTypesProxy.getInstance();
            Object trace = metrics.beginTrace("Consumability:ParseTree");

            try {
                return parseInternal(tree);
            } finally {
                metrics.endTrace(trace);
            }
        }
    }
}
