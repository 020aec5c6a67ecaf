/*
 * Maps a JSON object with two boolean fields, legacyRoku and legacyWeb, onto an immutable value
 * class, read either from a streaming JsonParser or from a JsonNode tree. Both parser paths copy
 * each recognised field into a mutable Builder and build once after the last field. Because the
 * fields are primitives, a missing, null or unparsable field leaves its default false rather than
 * an absent value, so after parsing, false and "not sent" cannot be told apart. A null or other
 * contract failure is caught per field and reported through ServiceTypesProxy, and parsing
 * continues with the next field.
 */
package com.amazon.atv.parentalcontrols;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class IntlPinInfoLegacyUsages {

    /**
     * False when the JSON said false, but also when the field was missing, null, or failed to
     * parse.
     */
    public final boolean legacyRoku;
    public final boolean legacyWeb;

    /**
     * Copies the two primitives, so later changes to the builder do not reach this instance.
     */
    private IntlPinInfoLegacyUsages(Builder builder) {
        legacyRoku = builder.legacyRoku;
        legacyWeb = builder.legacyWeb;
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof IntlPinInfoLegacyUsages)) {
            return false;
        }
        IntlPinInfoLegacyUsages rhs = (IntlPinInfoLegacyUsages)object;
        // Objects.equal boxes both booleans before comparing; the result is the same as == on the
        // primitives.
        return Objects.equal(legacyRoku, rhs.legacyRoku)
            && Objects.equal(legacyWeb, rhs.legacyWeb);
    }

    @Override
    public int hashCode() {
        // Hashes the two boxed booleans in this order, using the same fields as equals.
        return Objects.hashCode(legacyRoku, legacyWeb);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("legacyRoku", legacyRoku)
            .add("legacyWeb", legacyWeb)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Starts false, Java's default for boolean, and stays so unless a parse assigns it.
         */
        public boolean legacyRoku;
        public boolean legacyWeb;

        public IntlPinInfoLegacyUsages build() {
            return new IntlPinInfoLegacyUsages(this);
        }
    }

    /**
     * Holds no nested parser, since both fields are scalars read with SimpleParsers.
     */
    public static class Parser extends JacksonJsonParserBase<IntlPinInfoLegacyUsages> {

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private IntlPinInfoLegacyUsages parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken effectiveToken = parser.getCurrentToken();
                    try {
                        switch(currentFieldName) {
                            case "legacyRoku":
                                // A JSON null can't go into a primitive, so it is raised as a
                                // contract failure, which the catch below reports while the field
                                // keeps false. Example: {"legacyRoku":null,"legacyWeb":true} gives
                                // legacyRoku false, legacyWeb true and one report.
                                if (effectiveToken == VALUE_NULL) {
                                    throw new JsonContractException("primitive field legacyRoku can't be null");
                                }
                                builder.legacyRoku = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "legacyWeb":
                                if (effectiveToken == VALUE_NULL) {
                                    throw new JsonContractException("primitive field legacyWeb can't be null");
                                }
                                builder.legacyWeb = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            default:
                                // Unknown fields are skipped whole when they open an object or
                                // array; scalar ones are passed by the loop's next nextToken.
                                parser.skipChildren();
                        }
                    }
                    catch (JsonContractException jce) {
                        // For a scalar value the parser is not on a start token, so this does
                        // nothing and the loop moves on to the next field.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, currentFieldName
                                + " failed to parse when parsing IntlPinInfoLegacyUsages so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        @Nonnull
        private IntlPinInfoLegacyUsages parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Runs before the builder exists and outside the try, so a failure here is not handled
            // by the per-field recovery.
            JsonParsingUtils.throwIfNotObject(tree, "IntlPinInfoLegacyUsages");
            final Builder builder = new Builder();

            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentFieldName = fieldNames.next();
                JsonNode currentNode = tree.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "legacyRoku":
                            // Applies the same null rule as the streaming path, so both overloads
                            // give equal results for the same JSON.
                            if (currentNode.isNull()) {
                                throw new JsonContractException("primitive field legacyRoku can't be null");
                            }
                            builder.legacyRoku = SimpleParsers.parsePrimitiveBoolean(currentNode);
                            break;
                        case "legacyWeb":
                            if (currentNode.isNull()) {
                                throw new JsonContractException("primitive field legacyWeb can't be null");
                            }
                            builder.legacyWeb = SimpleParsers.parsePrimitiveBoolean(currentNode);
                            break;
                        default:
                            // Ignore unknown types
                    }
                }
                catch (JsonContractException jce) {
                    // The tree needs no skipping after a failure, because the next field is
                    // fetched by name.
                    ServiceTypesProxy.getInstance().exception(jce, currentFieldName
                            + " failed to parse when parsing IntlPinInfoLegacyUsages so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public IntlPinInfoLegacyUsages parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace name differs from the tree overload's "IntlPinInfoLegacyUsages:ParseTree".
            final Object trace = proxy.beginTrace("IntlPinInfoLegacyUsages:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Runs whether parseInternal returns or throws, so each beginTrace here is matched
                // by one endTrace.
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public IntlPinInfoLegacyUsages parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("IntlPinInfoLegacyUsages:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
