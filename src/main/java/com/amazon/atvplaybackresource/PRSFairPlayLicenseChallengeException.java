/*
 * Models an error body explaining why a FairPlay license challenge could not be obtained, as a
 * subtype of PRSDependencyException. Parser converts either a streaming JsonParser or a JsonNode
 * tree into a Builder carrying downstreamReason, errorCode, type and message. build() passes that
 * builder through the private constructor, then PRSDependencyException, then PRSException, where
 * each field becomes an Optional. Fields that fail to parse are reported via ServiceTypesProxy and
 * left out rather than failing the whole object. Both public parse methods run inside a
 * ServiceTypesProxy trace that is closed in a finally block.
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
 * Provides context around why we failed to get a FairPlay license challenge from the downstream service.
 */
public class PRSFairPlayLicenseChallengeException extends PRSDependencyException {
    /**
     * Constructor for FairPlay challenge requests.
     */
    private PRSFairPlayLicenseChallengeException(final @Nonnull PRSFairPlayLicenseChallengeException.Builder builder) {
        // Private, so only the nested Builder can create instances. The chain ends in
        // PRSException, which stores each builder field with Optional.fromNullable.
        super(builder);
    }

    /**
     * Checks whether two instances of PRSFairPlayLicenseChallengeException are equal.
     *
     * @param o the reference object to compare.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        // A plain PRSDependencyException with identical fields fails this test, so it is not equal
        // when compared from this side, although PRSDependencyException.equals accepts this
        // object.
        if (!(o instanceof PRSFairPlayLicenseChallengeException)) {
            return false;
        }

        final PRSFairPlayLicenseChallengeException other = (PRSFairPlayLicenseChallengeException) o;
        // PRSDependencyException.equals in turn defers to PRSException, which compares the four
        // Optional fields.
        return super.equals(o);
    }

    /**
     * Return a hash value of this object.
     */
    @SuppressWarnings("deprecation")
    @Override @Nonnull
    public int hashCode() {
        // Two wrappings stack up: if PRSException hashes to 7, PRSDependencyException yields 31 +
        // 7 = 38, and this method yields 31 + 38 = 69.
        return Objects.hashCode(super.hashCode());
    }

    /**
     * Return the string form of this object.
     */
    @Override @Nonnull
    public String toString() {
        // The helper is empty, so the output is just PRSFairPlayLicenseChallengeException{} with
        // no field values.
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * Builder for PRSFairPlayLicenseChallengeException instances.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PRSDependencyException.Builder {
        //~ Methods ----------------------------------------------------------------------------------------------------

        /**
         * Build a new instance of PRSFairPlayLicenseChallengeException.
         */
        @Override
        public PRSFairPlayLicenseChallengeException build() {
            // Overrides the parent build so that a builder of this type produces this subtype
            // rather than a PRSDependencyException.
            return new PRSFairPlayLicenseChallengeException(this);
        }
    }

    /**
     * Special class for parsing instances of PRSFairPlayLicenseChallengeException objects.
     */
    public static class Parser extends JacksonJsonParserBase<PRSFairPlayLicenseChallengeException> {
        //~ Instance fields --------------------------------------------------------------------------------------------

        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Both string parser fields point at one StringParser singleton.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        //~ Constructors -----------------------------------------------------------------------------------------------

        /**
         * Construct a Parser for PRSFairPlayLicenseChallengeException objects.
         */
        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        //~ Methods ----------------------------------------------------------------------------------------------------

        @Nonnull
        private PRSFairPlayLicenseChallengeException parseInternal(final @Nonnull JsonParser parser) throws IOException,
                                                                                                                  JsonParseException,
                                                                                                                  JsonContractException {
            // Streaming path: fills a fresh builder while JsonValidator reports tokens still
            // inside this object, and builds it when the object closes. Any field that never
            // appears stays null and ends up absent.
            final PRSFairPlayLicenseChallengeException.Builder ret = new PRSFairPlayLicenseChallengeException.Builder();

            // The caller must position the parser on START_OBJECT beforehand. Otherwise this check
            // fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (JsonToken.FIELD_NAME == token) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value token so the null check and the string parser see the
                    // value rather than the name.
                    parser.nextToken();
                    final JsonToken nextToken = parser.getCurrentToken();
                    try {
                        if ("downstreamReason".equals(fieldName)) {
                            // A JSON null skips the string parser and leaves the field null. If a
                            // name repeats, the last occurrence wins.
                            ret.downstreamReason = (nextToken == JsonToken.VALUE_NULL)  ? null : mstringTargetParser
                                                                                                                    .parse(parser);
                            // continue jumps to the loop update, which reads the next token, the
                            // same as falling through.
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
                        // For a failing object or array value, this moves to its end token so the
                        // loop resumes at the next field. For a scalar value it changes nothing.
                        parser.skipChildren();
                        // The exception is reported, not rethrown, so the returned object simply
                        // lacks this field.
                        ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName
                                + " failed to parse when parsing PRSFairPlayLicenseChallengeException so we may drop this "
                                + "from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // For {}, the loop ends immediately and every field is absent after build.
            return ret.build();
        }

        /**
         * Tree path: the same four names are read from an existing JsonNode. Unmatched names fall
         * off the if chain and are ignored, and nested values need no skipping.
         */
        @Nonnull
        private PRSFairPlayLicenseChallengeException parseInternal(final @Nonnull JsonNode node) throws IOException,
                                                                                                                 JsonContractException {
            // Anything other than a JSON object node is rejected up front.
            JsonParsingUtils.throwIfNotObject(node, "PRSFairPlayLicenseChallengeException");
            final PRSFairPlayLicenseChallengeException.Builder ret = new PRSFairPlayLicenseChallengeException.Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The name comes from the node's own field list, so the lookup finds the child. A
                // JSON null is a node with isNull true.
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    if ("downstreamReason".equals(fieldName)) {
                        // Null values are stored as null and become Optional.absent after build.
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
                    // Logs the failure and leaves the field unset; the remaining names are still
                    // processed.
                    ServiceTypesProxy.getInstance().exception(
                        e,
                        fieldName
                            + " failed to parse when parsing PRSFairPlayLicenseChallengeException so we may drop this from "
                            + "the response (if field was required). Will try to continue parsing.");
                }
            }
            return ret.build();
        }

        /* (non-Javadoc)
         * @see
         * com.amazon.avod.util.json.JacksonJsonParserBase#parse(com.fasterxml.jackson.core.JsonParser)
         */
        @Override @Nonnull
        public PRSFairPlayLicenseChallengeException parse(final @Nonnull JsonParser parser) throws IOException,
                                                                                                                 JsonParseException,
                                                                                                                 JsonContractException {
            ServiceTypesProxy prox = ServiceTypesProxy.getInstance();
            // The trace label distinguishes this streaming entry point from the :ParseTree one
            // below.
            Object token = prox.beginTrace("PRSFairPlayLicenseChallengeException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // finally guarantees the trace is ended even if parseInternal throws.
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
        public PRSFairPlayLicenseChallengeException parse(final @Nonnull JsonNode node) throws IOException,
                                                                                                                JsonContractException {
            ServiceTypesProxy prox = ServiceTypesProxy.getInstance();
            // The tree entry point is traced under :ParseTree with the same finally-based cleanup.
            Object token = prox.beginTrace("PRSFairPlayLicenseChallengeException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                prox.endTrace(token);
            }
        }
    }
}
