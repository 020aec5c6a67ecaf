/*
 * Wraps an optional IntlPinInfoLegacyUsages, read from the JSON field "legacyUsages", in an
 * immutable holder, and parses it from a streaming JsonParser or from a JsonNode tree. Either path
 * fills a Builder and then builds. The nested object goes to an IntlPinInfoLegacyUsages.Parser
 * made from the same ObjectMapper, and that parser opens its own trace inside this one. Other
 * fields are ignored, and a contract exception that escapes the nested parser is reported through
 * ServiceTypesProxy and leaves legacyUsages absent.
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class IntlPinInfoMetadata {

    @Nonnull
    public final Optional<IntlPinInfoLegacyUsages> legacyUsages;

    private IntlPinInfoMetadata(Builder builder) {
        // fromNullable turns the builder's null into absent, so this field itself is never null.
        legacyUsages = Optional.fromNullable(builder.legacyUsages);
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof IntlPinInfoMetadata)) {
            return false;
        }
        IntlPinInfoMetadata rhs = (IntlPinInfoMetadata)object;
        // Compares through Optional, which compares the wrapped IntlPinInfoLegacyUsages by its own
        // equals.
        return Objects.equal(legacyUsages, rhs.legacyUsages);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(legacyUsages);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("legacyUsages", legacyUsages)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Null until a parse sets it; a JSON null also stores null here.
         */
        public IntlPinInfoLegacyUsages legacyUsages;

        public IntlPinInfoMetadata build() {
            return new IntlPinInfoMetadata(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<IntlPinInfoMetadata> {
        /**
         * Created once in the constructor and reused for each nested legacyUsages object.
         */
        private final IntlPinInfoLegacyUsages.Parser mIntlPinInfoLegacyUsagesParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mIntlPinInfoLegacyUsagesParser = new IntlPinInfoLegacyUsages.Parser(objectMapper);
        }

        @Nonnull
        private IntlPinInfoMetadata parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Steps onto the value, so the null check and the nested parser both start at
                    // the value token; the nested parser checks that this token is START_OBJECT.
                    parser.nextToken();
                    final JsonToken effectiveToken = parser.getCurrentToken();
                    try {
                        switch(currentFieldName) {
                            case "legacyUsages":
                                // A JSON null skips the nested parser entirely; e.g.
                                // {"legacyUsages":null} gives an absent legacyUsages and no
                                // report.
                                builder.legacyUsages = (effectiveToken == VALUE_NULL) ? null : mIntlPinInfoLegacyUsagesParser.parse(parser);
                                break;
                            default:
                                // Skips an unknown object or array value in one step, so its inner
                                // field names are not read as fields of this object.
                                parser.skipChildren();
                        }
                    }
                    catch (JsonContractException jce) {
                        // Tries to step past the rest of a failed value; skipChildren moves only
                        // when the current token opens an object or array.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, currentFieldName
                                + " failed to parse when parsing IntlPinInfoMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        @Nonnull
        private IntlPinInfoMetadata parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "IntlPinInfoMetadata");
            final Builder builder = new Builder();

            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentFieldName = fieldNames.next();
                JsonNode currentNode = tree.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "legacyUsages":
                            // Hands the child node to the nested parser's tree overload, which
                            // first calls throwIfNotObject on it.
                            builder.legacyUsages = (currentNode.isNull()) ? null : mIntlPinInfoLegacyUsagesParser.parse(currentNode);
                            break;
                        default:
                            // Ignore unknown types
                    }
                }
                catch (JsonContractException jce) {
                    // Names the failed field in the report; legacyUsages keeps its earlier value,
                    // which is null unless an earlier field set it.
                    ServiceTypesProxy.getInstance().exception(jce, currentFieldName
                            + " failed to parse when parsing IntlPinInfoMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public IntlPinInfoMetadata parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, even if the nested parse throws.
            final Object trace = proxy.beginTrace("IntlPinInfoMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public IntlPinInfoMetadata parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The tree overload uses the trace name "IntlPinInfoMetadata:ParseTree", distinct from
            // the streaming one.
            final Object trace = proxy.beginTrace("IntlPinInfoMetadata:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
