/*
 * Turns a JSON object into a BadSchemeConfiguration exception value and reads only its "message"
 * key. Parser takes either a streaming JsonParser or a ready JsonNode tree. Both paths wrap their
 * work in a ServiceTypesProxy trace, fill a fresh Builder and finish with Builder.build, which
 * hands the builder to the DecorationException constructor. A value that fails with
 * JsonContractException is reported through ServiceTypesProxy and parsing goes on, so the result
 * can carry a null message. Equality, hashing and toString add no state beyond what
 * DecorationException holds.
 */
package com.amazon.atv.titledecoration;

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
 * The type-safe Java representation of the {@code BadSchemeConfiguration} type.
 */
public class BadSchemeConfiguration extends DecorationException {

    /**
     * Protected, so subclasses can also be made from a DecorationException.Builder; here only
     * Builder.build calls it.
     */
    protected BadSchemeConfiguration(BadSchemeConfiguration.Builder builder) {
        super(builder);
    }

    // Equals

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Instances of subclasses also pass this instanceof test, and null fails it and returns
        // false.
        if (!(obj instanceof BadSchemeConfiguration)) {
            return false;
        }
        final BadSchemeConfiguration other = (BadSchemeConfiguration) obj;
        // All state lives in DecorationException, so the result is whatever its equals decides.
        return super.equals(obj);
    }

    // HashCode

    @Override
    public int hashCode() {
        // Guava's Objects.hashCode over one value gives 31 plus that value's hash; a superclass
        // hash of 5 yields 36, so objects that are equal still hash equally.
        return Objects.hashCode(super.hashCode());
    }

    // ToString

    @Override
    public String toString() {
        // No fields are added, so this prints only the simple class name with empty braces,
        // BadSchemeConfiguration{}, and the inherited message does not appear.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * Carries values only in the inherited DecorationException.Builder fields, and each parse call
     * creates its own instance.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
            extends DecorationException.Builder {

        @Override
        public BadSchemeConfiguration build() {
            return new BadSchemeConfiguration(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<BadSchemeConfiguration> {

        @Override
        @Nonnull
        public BadSchemeConfiguration parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // Ending the trace in the finally block closes it even when parseInternal throws.
            final Object traceToken = typesProxy.beginTrace("BadSchemeConfiguration:Parse");
            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(traceToken);
            }
        }

        /**
         * Works like the streaming overload but takes a JsonNode tree and uses its own trace name.
         */
        @Override
        @Nonnull
        public BadSchemeConfiguration parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = typesProxy.beginTrace("BadSchemeConfiguration:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                typesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private BadSchemeConfiguration parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final BadSchemeConfiguration.Builder builder = new BadSchemeConfiguration.Builder();

            // The caller must leave the parser on the object's START_OBJECT token, and anything
            // else is rejected before a field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Tokens other than field names are passed over, and each name is followed by a step
            // onto its value so the value parser starts at the right token.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                parser.nextToken();
                final JsonToken value = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                         case "message":
                            // A JSON null leaves message null without calling the string parser,
                            // and a repeated "message" key overwrites the earlier value.
                            builder.message = (value == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                            break;
                        default :
                            // Jackson's skipChildren consumes a whole nested object or array under
                            // an unknown key, so its inner field names are not read as fields of
                            // this object; on a scalar it does nothing.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Skipping here passes over a failed object or array value before the loop
                    // advances, so one bad field does not throw off the rest.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing BadSchemeConfiguration so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        private BadSchemeConfiguration parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // A root that is not an object is rejected before any builder is made.
            JsonParsingUtils.throwIfNotObject(rootNode, "BadSchemeConfiguration");
            final BadSchemeConfiguration.Builder builder = new BadSchemeConfiguration.Builder();

            for (final Iterator<String> it = rootNode.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode node = rootNode.get(fieldName);

                try {
                    switch(fieldName) {
                         case "message":
                            builder.message = (node.isNull() ? null : mStringParser.parse(node));
                            break;
                        // Reading a tree needs no skipping, so unknown keys are simply ignored.
                        default :
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing BadSchemeConfiguration so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * The shared StringParser singleton, which both parse paths use for "message".
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }
    }
}
