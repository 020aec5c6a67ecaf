package com.amazon.atv.featureconfig.fedrecs;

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

/**
 * Immutable result of parsing a dummy JSON object, whose only field is autoplayConfig. Instances
 * come from Builder or Parser, since the constructor is private.
 */
public class dummy {

    @Nonnull
    public final Optional<AutoPlayConfig> autoplayConfig;

    private dummy(@Nonnull final Builder builder) {
        // fromNullable turns both an unset builder field and an explicit JSON null into
        // Optional.absent(), so autoplayConfig itself is never null and equals and hashCode need
        // no null handling.
        autoplayConfig = Optional.fromNullable((builder.autoplayConfig));
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof dummy)) {
            return false;
        }

        final dummy config = (dummy) obj;

        // Optional compares the wrapped values, so two instances that both lack autoplayConfig are
        // equal.
        return Objects.equal(autoplayConfig, config.autoplayConfig);
    }

    @Override
    public int hashCode() {

        return Objects.hashCode(autoplayConfig);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("autoplayConfig", autoplayConfig)
                .toString();
    }

    /* ----------- BUILDER classes ---------------------- */

    /**
     * Builder object for access to mutable state during parsing prior to creating an immutable dummy
     * object.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public AutoPlayConfig autoplayConfig;

        /**
         * Returns the dummy object.
         */
        @Nonnull
        public dummy build() {
            return new dummy(this);
        }
    }

    /**
     * A class capable of parsing instances of dummy. This class uses {@link JsonParser} or
     * {@link JsonNode} to parse through the JSON content and figure out which field name is encountered.
     * Depending on the field name encountered, corresponding parser uses appropriate parsers for each
     * sub-objects of the parent object and constructs a builder object of type {@link Builder} object. Once
     * the tree is completely parsed, it will call {@link Builder#build()} method to get the object graph
     * constructed up the chain.
     */
    public static class Parser extends JacksonJsonParserBase<dummy> {
        @Nonnull
        private final AutoPlayConfig.Parser mAutoPlayConfigParser;

        /**
         * Instantiates a parser with {@code ObjectMapper}.
         *
         * @param mapper Instance of {@code ObjectMapper}
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // One nested parser is made per Parser and reused for every autoplayConfig value,
            // sharing the same mapper.
            mAutoPlayConfigParser =  new AutoPlayConfig.Parser(mapper);
        }

        /**
         * This method will try to build the object from the {@link JsonParser} stream using {@code
         * JsonParser}.
         */
        @Nonnull
        private dummy parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // Construct the builder object that we can pass down later on to construct the object.
            final Builder builder = new Builder();

            // The caller must leave jp on the object's opening brace, because parsing starts from
            // that token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // we are in main object
            for (JsonToken t = jp.nextToken(); JsonValidator.isInsideObject(t); t = jp.nextToken()) {
                // Only field names start work; each value is consumed inside the switch before the
                // loop advances again.
                if (t != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // advance
                jp.nextToken();
                // After the advance this is the field's value token. A JSON null is caught here so
                // it never reaches the nested parser. A repeated key overwrites the earlier value.
                final JsonToken currentToken = jp.getCurrentToken();
                // A contract failure in one field is reported and parsing goes on with the next
                // field. The builder keeps its earlier value, which stays null unless the key
                // appeared before, so a failed autoplayConfig ends up absent.
                try {
                    switch (fieldName) {
                        case "autoplayConfig":
                            builder.autoplayConfig =
                                    currentToken == JsonToken.VALUE_NULL ?
                                            null : mAutoPlayConfigParser.parse(jp);
                            break;
                        default:
                            // Unknown fields are passed over. skipChildren moves past a nested
                            // object or array so the next token read is the following field name,
                            // and does nothing for a scalar.
                            jp.skipChildren();
                    }
                }
                catch (final JsonContractException jce) {
                    jp.skipChildren();
                    // Append a more specific error message
                    ServiceTypesProxy.getInstance()
                                    .exception(jce,
                                            fieldName
                                                    + " failed to parse when parsing dummy so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Once we have the builder object, return back the instance of dummy object.
            return builder.build();
        }

        /**
         * Parses the provided {@link JsonNode} to constructs its corresponding {@link dummy} object using
         * a chain of delegated parsers.
         */
        @Nonnull
        private dummy parseInternal(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            // Throw exception if the root token (i.e., the node itself) is not an object
            JsonParsingUtils.throwIfNotObject(root, "dummy");

            final Builder builder = new Builder();
            for (final Iterator<String> fnItr = root.fieldNames(); fnItr.hasNext(); ) {
                final String fieldName = fnItr.next();
                // The tree is already fully read, so unknown fields need no skipping and fall
                // through the empty default.
                final JsonNode fieldValue = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "autoplayConfig":
                            builder.autoplayConfig =
                                    fieldValue.isNull() ?
                                            null : mAutoPlayConfigParser.parse(fieldValue);
                            break;
                        default:
                    }
                }
                catch (final JsonContractException jce) {
                    // Append a more specific error message
                    ServiceTypesProxy.getInstance()
                            .exception(jce,
                                    fieldName
                                            + " failed to parse when parsing dummy so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Once we have the builder object, return back the instance of dummy object.
            return builder.build();
        }

        /**
         * Parses sub-fields of {@link dummy} object using corresponding delegated parsers.
         */
        @Override
        @Nonnull
        public dummy parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // This will help us in determining how much time it is been taken to parse the JSONNode
            // value for a response field.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace runs in finally so the trace scope is closed even when parsing throws.
            final Object scope = proxy.beginTrace("dummy:Parse");
            try {
                return parseInternal(jp);
            }
            finally {
                proxy.endTrace(scope);
            }
        }

        /**
         * Parses sub-fields of {@link dummy} object using corresponding delegated parsers.
         */
        @Override
        @Nonnull
        public dummy parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // This will help us in determining how much time it is been taken to parse the JSONNode
            // value for a response field.
            final Object scope = proxy.beginTrace("dummy:ParseTree");
            try {
                return parseInternal(node);
            }
            finally {
                proxy.endTrace(scope);
            }
        }
    }
}
