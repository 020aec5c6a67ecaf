/*
 * Models an error body for a failed concurrency check and builds it from JSON. Parser accepts
 * either a streaming JsonParser or a JsonNode tree, copies the downstreamReason, errorCode, type
 * and message fields into a Builder, and finishes with build(), which is the only way to reach the
 * private constructor. Each public parse call opens a ServiceTypesProxy trace and closes it in a
 * finally block. A field whose value fails to parse is reported through ServiceTypesProxy and left
 * unset, so one bad field does not lose the rest of the object.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Provides context in the case PRS encounters an issue performing concurrency checks.
 */
public class PRSConcurrencyException extends PRSRightsAndPoliciesException {
    /**
     * Constructor for exceptions from PRS.
     */
    private PRSConcurrencyException(final @Nonnull PRSConcurrencyException.Builder builder) {
        // This class adds no state of its own; everything it carries is what the superclass
        // constructor takes from the builder's inherited fields.
        super(builder);
    }

    /**
     * Checks whether two instances of PRSConcurrencyException are equal.
     *
     * @param o the reference object to compare.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        // Only this type and its subclasses pass this check, so a bare superclass instance with
        // identical fields is not equal when compared from this side.
        if (!(o instanceof PRSConcurrencyException)) {
            return false;
        }

        final PRSConcurrencyException other = (PRSConcurrencyException) o;
        return super.equals(o);
    }

    /**
     * Return a hash value of this object.
     */
    @SuppressWarnings("deprecation")
    @Override @Nonnull
    public int hashCode() {
        // Guava's varargs hash over the single superclass hash h gives 31 + h, so a superclass
        // hash of 7 becomes 38. Equal instances share h and therefore still hash alike.
        return Objects.hashCode(super.hashCode());
    }

    /**
     * Return the string form of this object.
     */
    @Override @Nonnull
    public String toString() {
        // No fields are added to the helper, so the result is only the simple class name with
        // empty braces, PRSConcurrencyException{}, and field values are not shown.
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * Builder for PRSConcurrencyException instances.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PRSRightsAndPoliciesException.Builder {
        //~ Methods ----------------------------------------------------------------------------------------------------

        /**
         * Build a new instance of PRSConcurrencyException.
         */
        @Override
        public PRSConcurrencyException build() {
            // The covariant return type lets callers holding this builder receive a
            // PRSConcurrencyException without a cast.
            return new PRSConcurrencyException(this);
        }
    }

    /**
     * Special class for parsing instances of PRSConcurrencyException objects.
     */
    public static class Parser extends JacksonJsonParserBase<PRSConcurrencyException> {
        //~ Instance fields --------------------------------------------------------------------------------------------

        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Both parser fields refer to the same StringParser singleton, so message is read exactly
         * like the other three string fields.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        //~ Constructors -----------------------------------------------------------------------------------------------

        /**
         * Construct a Parser for PRSConcurrencyException objects.
         */
        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        //~ Methods ----------------------------------------------------------------------------------------------------

        @Nonnull
        private PRSConcurrencyException parseInternal(final @Nonnull JsonParser parser) throws IOException,
                                                                                                    JsonParseException,
                                                                                                    JsonContractException {
            // Streaming path: a fresh builder is filled one field at a time while JsonValidator
            // reports that the current token is still inside this object, then built once the
            // object ends. Fields that never appear stay null in the builder.
            final PRSConcurrencyException.Builder ret = new PRSConcurrencyException.Builder();

            // Precondition: the caller must already have advanced onto the object's START_OBJECT
            // token. Any other current token fails here before a field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (JsonToken.FIELD_NAME == token) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the field name onto its value, so the null test and the string
                    // parser below both look at the value token.
                    parser.nextToken();
                    final JsonToken nextToken = parser.getCurrentToken();
                    try {
                        if ("downstreamReason".equals(fieldName)) {
                            // An explicit JSON null is stored as null without invoking the string
                            // parser. If a name appears twice, the later value overwrites the
                            // earlier one.
                            ret.downstreamReason = (nextToken == JsonToken.VALUE_NULL)  ? null : mstringTargetParser
                                                                                                                    .parse(parser);
                            // continue still runs the loop's nextToken update, so it has the same
                            // effect as leaving the if chain.
                            continue;
                        } else if ("errorCode".equals(fieldName)) {
                            ret.errorCode = (nextToken == JsonToken.VALUE_NULL)  ? null : mstringTargetParser.parse(parser);
                            continue;
                        } else if ("type".equals(fieldName)) {
                            ret.type = (nextToken == JsonToken.VALUE_NULL)  ? null : mstringTargetParser.parse(parser);
                            continue;
                        } else if ("message".equals(fieldName)) {
                            ret.message = (nextToken == JsonToken.VALUE_NULL)  ? null : merrorMessageParser.parse(parser);
                            continue;
                        } else {
                            //~ Unknown field so skip it and anything under it.
                            parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // When the failing value is an object or array, skipChildren moves past
                        // its closing token so the next nextToken reaches the following field
                        // name. On a scalar value it leaves the position unchanged.
                        parser.skipChildren();
                        // The error is reported, not rethrown. The field keeps whatever it held
                        // before, normally null, and parsing continues.
                        ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName
                                + " failed to parse when parsing PRSConcurrencyException so we may drop this from the response (if"
                                + " field was required). Will try to continue parsing.");
                    }
                }
            }
            // An empty object {} reaches this point straight away and yields an instance with
            // every field unset.
            return ret.build();
        }

        /**
         * Tree path: reads the same four fields from an already-built JsonNode, so no token
         * positioning or skipping of nested values is needed.
         */
        @Nonnull
        private PRSConcurrencyException parseInternal(final @Nonnull JsonNode node) throws IOException,
                                                                                                   JsonContractException {
            // Arrays, strings and other non-object nodes are rejected before a builder is created.
            JsonParsingUtils.throwIfNotObject(node, "PRSConcurrencyException");
            final PRSConcurrencyException.Builder ret = new PRSConcurrencyException.Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The name comes from the node's own field list, so this lookup finds the child. A
                // JSON null arrives as a node whose isNull is true.
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    if ("downstreamReason".equals(fieldName)) {
                        ret.downstreamReason = (fieldValue.isNull()) ? null : mstringTargetParser.parse(fieldValue);
                        continue;
                    } else if ("errorCode".equals(fieldName)) {
                        ret.errorCode = (fieldValue.isNull()) ? null : mstringTargetParser.parse(fieldValue);
                        continue;
                    } else if ("type".equals(fieldName)) {
                        ret.type = (fieldValue.isNull()) ? null : mstringTargetParser.parse(fieldValue);
                        continue;
                    } else if ("message".equals(fieldName)) {
                        ret.message = (fieldValue.isNull()) ? null : merrorMessageParser.parse(fieldValue);
                        // Any other field name falls through the chain and is ignored without a
                        // report.
                        continue;
                    }
                } catch (JsonContractException e) {
                    // A failed field is reported and stays unset, and iteration continues with the
                    // next name.
                    ServiceTypesProxy.getInstance().exception(
                        e,
                        fieldName
                            + " failed to parse when parsing PRSConcurrencyException so we may drop this from the response (if "
                            + "field was required). Will try to continue parsing.");
                }
            }
            return ret.build();
        }

        /* (non-Javadoc)
         * @see
         * com.amazon.avod.util.json.JacksonJsonParserBase#parse(com.fasterxml.jackson.core.JsonParser)
         */
        @Override @Nonnull
        public PRSConcurrencyException parse(final @Nonnull JsonParser parser) throws IOException,
                                                                                                    JsonParseException,
                                                                                                    JsonContractException {
            ServiceTypesProxy prox = ServiceTypesProxy.getInstance();
            // The label ends in :Parse here and :ParseTree in the tree variant, so traces show
            // which input form was parsed.
            Object token = prox.beginTrace("PRSConcurrencyException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // endTrace sits in finally so the trace opened above is closed even when parsing
                // throws IOException or JsonContractException.
                prox.endTrace(token);
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.amazon.avod.util.json.JacksonJsonParserBase#parse(com.fasterxml.
         * jackson.databind.JsonNode)
         */
        @Override @Nonnull
        public PRSConcurrencyException parse(final @Nonnull JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy prox = ServiceTypesProxy.getInstance();
            Object token = prox.beginTrace("PRSConcurrencyException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                prox.endTrace(token);
            }
        }
    }
}
