/*
 * Holds test overrides as an immutable value read from JSON; it has one optional Boolean,
 * skipConcurrency. Parser fills a Builder from either a streaming JsonParser or a JsonNode tree,
 * then build() wraps the value with Optional.fromNullable. It uses a shared BooleanParser for the
 * one known key and ignores all other keys. A null, missing or failing value leaves the flag
 * absent, because contract errors are reported through ServiceTypesProxy instead of stopping the
 * parse. Each public parse call runs inside a trace span.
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

public class TestOverrides {
    /**
     * Has three states, Optional.of(true), Optional.of(false) or absent, and absent is distinct
     * from false.
     */
    @Nonnull
    public final Optional<Boolean> skipConcurrency;

    private TestOverrides(@Nonnull final Builder builder) {
        // A null builder field becomes absent, so this field itself is never null.
        this.skipConcurrency = Optional.fromNullable(builder.skipConcurrency);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof TestOverrides)) {
            return false;
        }

        final TestOverrides other = (TestOverrides) obj;
        // Equality rests on the single field, so {"skipConcurrency":true} and
        // {"skipConcurrency":true,"other":1} parse to equal objects because unknown keys are
        // dropped.
        return Objects.equal(this.skipConcurrency, other.skipConcurrency);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(skipConcurrency);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("skipConcurrency", skipConcurrency)
                .toString();
    }

    /**
     * This builder does not check if required fields (if any) are set when build() is called.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Boxed so that null can mean unset.
         */
        public Boolean skipConcurrency;

        @Nonnull
        public TestOverrides build() {
            return new TestOverrides(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TestOverrides> {

        private final SimpleParsers.BooleanParser mbooleanTargetParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mbooleanTargetParser = SimpleParsers.BooleanParser.INSTANCE;
        }

        @Nonnull
        private TestOverrides parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must leave the parser on this object's START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves to the value token so the BooleanParser starts on the value itself.
                    parser.nextToken();

                    final JsonToken cToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "skipConcurrency":
                                // {"skipConcurrency":true} stores TRUE, while
                                // {"skipConcurrency":null} stores null and yields an absent flag.
                                builder.skipConcurrency = (cToken == JsonToken.VALUE_NULL) ? null : mbooleanTargetParser.parse(parser);
                                break;

                            default:
                                // Every other key is skipped, including nested objects and arrays,
                                // so the loop stays aligned on field names.
                                parser.skipChildren();
                        }
                    }
                    catch (JsonContractException ex) {
                        // Skips any remaining structure of the failed value, then reports the
                        // error and moves on, leaving the flag at its earlier value.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing TestOverrides so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private TestOverrides parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Throws unless the node is an object.
            JsonParsingUtils.throwIfNotObject(node, "TestOverrides");

            final Builder builder = new Builder();

            for (final Iterator<String> fieldNameItr = node.fieldNames(); fieldNameItr.hasNext(); ) {
                final String fieldName = fieldNameItr.next();
                final JsonNode elementNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "skipConcurrency":
                            // A NullNode gives an absent flag, matching the streaming path.
                            builder.skipConcurrency = elementNode.isNull() ? null : mbooleanTargetParser.parse(elementNode);
                            break;

                        default:
                    }
                }
                catch (JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing TestOverrides so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public TestOverrides parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block always ends this span, even when parsing throws.
            final Object handle = proxy.beginTrace("TestOverrides:Parse");
            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(handle);
            }
        }

        @Override
        @Nonnull
        public TestOverrides parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A different span name marks the tree path.
            final Object handle = proxy.beginTrace("TestOverrides:ParseTree");
            try {
                return parseInternal(node);
            }
            finally {
                proxy.endTrace(handle);
            }
        }
    }
}
