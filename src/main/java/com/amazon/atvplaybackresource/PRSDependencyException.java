/*
 * Models an error body reporting that a dependency failed, and is the base that
 * PRSFairPlayLicenseChallengeException extends. Parser reads a streaming JsonParser or a JsonNode
 * tree into a Builder that holds downstreamReason, errorCode, type and message, then calls
 * build(). The constructor hands the builder to PRSException, which wraps every field in
 * Optional.fromNullable, so a field missing from the JSON ends up absent. Parse failures on single
 * fields are reported through ServiceTypesProxy and skipped. Each public parse call is bracketed
 * by a ServiceTypesProxy trace.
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
 * Provides context around why a dependency has failed to perform the requested operation on the PRS service.
 */
public class PRSDependencyException extends PRSException {
    /**
     * Constructor for PRS Dependency error.
     */
    protected PRSDependencyException(final @Nonnull PRSDependencyException.Builder builder) {
        // Protected so that subclass builders can be passed up the chain. PRSException reads the
        // four builder fields and stores each as an Optional.
        super(builder);
    }

    /**
     * Checks whether two instances of PRSDependencyException are equal.
     *
     * @param o the reference object to compare.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        // A PRSFairPlayLicenseChallengeException also passes this test, being a subclass.
        if (!(o instanceof PRSDependencyException)) {
            return false;
        }

        final PRSDependencyException other = (PRSDependencyException) o;
        // PRSException.equals compares the four Optional fields, so equal field values make two
        // dependency exceptions equal regardless of the argument's concrete subclass.
        return super.equals(o);
    }

    /**
     * Return a hash value of this object.
     */
    @SuppressWarnings("deprecation")
    @Override @Nonnull
    public int hashCode() {
        // PRSException hashes its four Optionals to some h. Wrapping that in Guava's varargs hash
        // gives 31 + h, for example 38 when h is 7.
        return Objects.hashCode(super.hashCode());
    }

    /**
     * Return the string form of this object.
     */
    @Override @Nonnull
    public String toString() {
        // Prints only PRSDependencyException{} because no fields are added to the helper, unlike
        // PRSException.toString, which lists all four.
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * Builder for PRSDependencyException instances.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PRSException.Builder {
        //~ Methods ----------------------------------------------------------------------------------------------------

        /**
         * Build a new instance of PRSDependencyException.
         */
        @Override
        public PRSDependencyException build() {
            // Returns the dependency subtype so callers keep the narrower type without casting.
            // Subclass builders override this again.
            return new PRSDependencyException(this);
        }
    }

    /**
     * Special class for parsing instances of PRSDependencyException objects.
     */
    public static class Parser extends JacksonJsonParserBase<PRSDependencyException> {
        //~ Instance fields --------------------------------------------------------------------------------------------

        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Same StringParser singleton as the field above, so message is parsed no differently from
         * the other strings.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        //~ Constructors -----------------------------------------------------------------------------------------------

        /**
         * Construct a Parser for PRSDependencyException objects.
         */
        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        //~ Methods ----------------------------------------------------------------------------------------------------

        @Nonnull
        private PRSDependencyException parseInternal(final @Nonnull JsonParser parser) throws IOException,
                                                                                                  JsonParseException,
                                                                                                  JsonContractException {
            // Streaming path: iterates tokens while JsonValidator says they belong to this object,
            // matches each field name against the four known names and fills a fresh builder.
            final PRSDependencyException.Builder ret = new PRSDependencyException.Builder();

            // Fails fast unless the parser is already positioned on START_OBJECT. The caller is
            // responsible for that positioning.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (JsonToken.FIELD_NAME == token) {
                    final String fieldName = parser.getCurrentName();
                    // Advances past the field name so nextToken holds the value token that the
                    // null check inspects.
                    parser.nextToken();
                    final JsonToken nextToken = parser.getCurrentToken();
                    try {
                        if ("downstreamReason".equals(fieldName)) {
                            // A JSON null is kept as null and later becomes Optional.absent in
                            // PRSException. If a name repeats, the last value wins.
                            ret.downstreamReason = (nextToken == JsonToken.VALUE_NULL)  ? null : mstringTargetParser
                                                                                                                    .parse(parser);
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
                        // Skipping matters only when the bad value is an object or array. Without
                        // it, the loop would continue from inside the nested value instead of at
                        // the next field of this object.
                        parser.skipChildren();
                        // The error is reported and swallowed. The field keeps its previous value,
                        // usually null, and the remaining fields are still read.
                        ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName
                                + " failed to parse when parsing PRSDependencyException so we may drop this from the response (if"
                                + " field was required). Will try to continue parsing.");
                    }
                }
            }
            // An empty object {} produces an instance whose four Optionals are all absent.
            return ret.build();
        }

        /**
         * Tree path over a JsonNode: the same four names are matched and other names are ignored
         * silently. No skipping is needed because nested values are already whole nodes.
         */
        @Nonnull
        private PRSDependencyException parseInternal(final @Nonnull JsonNode node) throws IOException,
                                                                                                 JsonContractException {
            // Rejects any node that is not a JSON object before the builder exists.
            JsonParsingUtils.throwIfNotObject(node, "PRSDependencyException");
            final PRSDependencyException.Builder ret = new PRSDependencyException.Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    if ("downstreamReason".equals(fieldName)) {
                        // A null node value is stored as null and becomes Optional.absent once
                        // built.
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
                        continue;
                    }
                } catch (JsonContractException e) {
                    // Only the failing field is lost; the loop continues with the remaining names.
                    ServiceTypesProxy.getInstance().exception(
                        e,
                        fieldName
                            + " failed to parse when parsing PRSDependencyException so we may drop this from the response (if field "
                            + "was required). Will try to continue parsing.");
                }
            }
            return ret.build();
        }

        /* (non-Javadoc)
         * @see
         * com.amazon.avod.util.json.JacksonJsonParserBase#parse(com.fasterxml.jackson.core.JsonParser)
         */
        @Override @Nonnull
        public PRSDependencyException parse(final @Nonnull JsonParser parser) throws IOException,
                                                                                                  JsonParseException,
                                                                                                  JsonContractException {
            ServiceTypesProxy prox = ServiceTypesProxy.getInstance();
            // The :Parse label marks the streaming entry point, while the tree entry point uses
            // :ParseTree.
            Object token = prox.beginTrace("PRSDependencyException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Closing the trace in finally keeps it balanced when parseInternal throws.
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
        public PRSDependencyException parse(final @Nonnull JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy prox = ServiceTypesProxy.getInstance();
            Object token = prox.beginTrace("PRSDependencyException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                // As above, endTrace runs whether or not the tree parse succeeds.
                prox.endTrace(token);
            }
        }
    }
}
