/*
 * Reads a JSON object with boolean fields "purchase" and "parentalControls" into an immutable pair
 * of primitives, from either a streaming JsonParser or a JsonNode tree. IntlPin's parser calls
 * this one for its "usages" field. Both paths write into a Builder whose fields start false and
 * build once after the loop, so a flag is true only when parsePrimitiveBoolean returned true for
 * it. A null or unparsable flag throws a JsonContractException that is caught per field and
 * reported through ServiceTypesProxy; that flag stays false while the other one still parses.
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

public class IntlPinUsages {

    /**
     * Holds the parsed flag; false covers an explicit false as well as a missing, null or failed
     * field.
     */
    public final boolean purchase;
    public final boolean parentalControls;

    /**
     * Copies the primitives, so the instance cannot change once built.
     */
    private IntlPinUsages(Builder builder) {
        purchase = builder.purchase;
        parentalControls = builder.parentalControls;
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof IntlPinUsages)) {
            return false;
        }
        IntlPinUsages rhs = (IntlPinUsages)object;
        // Two instances are equal only when both flags match; e.g. purchase true with
        // parentalControls false differs from the reverse.
        return Objects.equal(purchase, rhs.purchase)
            && Objects.equal(parentalControls, rhs.parentalControls);
    }

    @Override
    public int hashCode() {
        // Combines the boxed flags in field order, so swapped values usually give a different
        // hash.
        return Objects.hashCode(purchase, parentalControls);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("purchase", purchase)
            .add("parentalControls", parentalControls)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Java's default false is the value used for any flag the input does not set.
         */
        public boolean purchase;
        public boolean parentalControls;

        public IntlPinUsages build() {
            return new IntlPinUsages(this);
        }
    }

    /**
     * Holds no member parsers; both flags go through the static
     * SimpleParsers.parsePrimitiveBoolean.
     */
    public static class Parser extends JacksonJsonParserBase<IntlPinUsages> {

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private IntlPinUsages parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must already have moved the parser onto START_OBJECT; IntlPin's parser
            // does this with nextToken after reading the field name.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
            // When this method returns, the parser is left on the token that ended the loop, and a
            // calling parser's own nextToken moves on from there.
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken effectiveToken = parser.getCurrentToken();
                    try {
                        switch(currentFieldName) {
                            case "purchase":
                                // Null is checked before parsePrimitiveBoolean is called; e.g.
                                // {"purchase":null,"parentalControls":true} yields purchase false,
                                // parentalControls true and one report for purchase.
                                if (effectiveToken == VALUE_NULL) {
                                    throw new JsonContractException("primitive field purchase can't be null");
                                }
                                builder.purchase = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "parentalControls":
                                if (effectiveToken == VALUE_NULL) {
                                    throw new JsonContractException("primitive field parentalControls can't be null");
                                }
                                builder.parentalControls = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            default:
                                // Skips unknown nested objects or arrays whole; unknown scalars
                                // are passed by the loop's next nextToken.
                                parser.skipChildren();
                        }
                    }
                    catch (JsonContractException jce) {
                        // The loop carries on after the report, so one bad flag does not drop the
                        // other.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, currentFieldName
                                + " failed to parse when parsing IntlPinUsages so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        @Nonnull
        private IntlPinUsages parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Runs before any field is read and outside the try, so a failure here ends the tree
            // parse.
            JsonParsingUtils.throwIfNotObject(tree, "IntlPinUsages");
            final Builder builder = new Builder();

            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentFieldName = fieldNames.next();
                JsonNode currentNode = tree.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "purchase":
                            // Applies the same null rule as the streaming path, so both overloads
                            // agree on the same input.
                            if (currentNode.isNull()) {
                                throw new JsonContractException("primitive field purchase can't be null");
                            }
                            builder.purchase = SimpleParsers.parsePrimitiveBoolean(currentNode);
                            break;
                        case "parentalControls":
                            if (currentNode.isNull()) {
                                throw new JsonContractException("primitive field parentalControls can't be null");
                            }
                            builder.parentalControls = SimpleParsers.parsePrimitiveBoolean(currentNode);
                            break;
                        default:
                            // Ignore unknown types
                    }
                }
                catch (JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce, currentFieldName
                            + " failed to parse when parsing IntlPinUsages so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public IntlPinUsages parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Each trace is ended in the finally block, whether parseInternal returns or throws.
            final Object trace = proxy.beginTrace("IntlPinUsages:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public IntlPinUsages parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("IntlPinUsages:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
