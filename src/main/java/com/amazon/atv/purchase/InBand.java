/*
 * Holds two optional string identifiers, a payment method id and an authentication source id, and
 * reads them from JSON. A caller sets the public fields of Builder and calls build, which wraps
 * each value with Optional.fromNullable so that null becomes absent. Parser accepts a token stream
 * or an already parsed tree, wraps each run in a named trace, and hands off to a matching
 * parseInternal that fills a fresh Builder. A field that fails to parse is reported and left
 * unset, and the rest of the object is still read.
 */
package com.amazon.atv.purchase;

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

public class InBand {

    /**
     * Absent when the builder held null, so a missing JSON field and an explicit JSON null give
     * the same result.
     */
    public final Optional<String> paymentMethodId;
    public final Optional<String> authenticationSourceId;


    /**
     * Constructor
     */
    private InBand(final Builder builder) {
        this.paymentMethodId = Optional.fromNullable(builder.paymentMethodId);
        this.authenticationSourceId = Optional.fromNullable(builder.authenticationSourceId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {

            return true;
        } else if (!(obj instanceof InBand)) {

            return false;
        }
        final InBand rhs = (InBand)obj;
        // Compares the Optionals, so two absent values match and two present values match only
        // when their strings are equal.
        return Objects.equal(this.paymentMethodId, rhs.paymentMethodId)
        && Objects.equal(this.authenticationSourceId, rhs.authenticationSourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(paymentMethodId, authenticationSourceId);
    }

    @Override
    public String toString() {
        return MoreObjects
            .toStringHelper(this)
            .add("paymentMethodId", paymentMethodId)
            .add("authenticationSourceId", authenticationSourceId)
            .toString();
    }

    /**
     * Mutable staging area whose fields may be set in any order or left null; build reads their
     * current values each time, so the builder can be changed and built again.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        public String paymentMethodId;
        public String authenticationSourceId;

        /**
         * Creates an immutable {@link com.amazon.atv.purchase.InBand} from this builder
         */
        @Nonnull
        public InBand build() {
            return new InBand(this);
        }

    }

    /**
     * A class for parsing {@link InBand}s
     */
    public static class Parser extends JacksonJsonParserBase<InBand> {


        private final SimpleParsers.StringParser mpaymentMethodIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mauthenticationSourceIdParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private InBand parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            InBand.Builder builder = new InBand.Builder();
            // The parser must already sit on the object's opening token, because this check reads
            // the current token instead of advancing to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Tokens other than FIELD_NAME are ignored; for each field name the code steps onto
            // the value and dispatches, and the loop's nextToken then moves on.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String currentField = parser.getCurrentName();
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (currentField) {
                            case "paymentMethodId":
                                // A JSON null stores null without calling the string parser. If
                                // parsing throws, the assignment never happens and any earlier
                                // value stays; a repeated key overwrites the earlier one.
                                builder.paymentMethodId = currentToken == JsonToken.VALUE_NULL ? null : mpaymentMethodIdParser.parse(parser);
                                break;
                            case "authenticationSourceId":
                                builder.authenticationSourceId = currentToken == JsonToken.VALUE_NULL ? null : mauthenticationSourceIdParser.parse(parser);
                                break;
                            // For an unknown field holding an object or array, skipChildren jumps
                            // to its closing token so its nested fields are not read as fields of
                            // this object; for a scalar it does nothing.
                            default: parser.skipChildren();
                        }
                    } catch (JsonContractException jce) {
                        // Skips a failed nested value if the parser still rests on its start
                        // token, then reports the error and carries on with the next field.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, currentField + " failed to parse when parsing InBand so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // For example, {"paymentMethodId":"p1","extra":{"a":1}} yields paymentMethodId present
            // as "p1" and authenticationSourceId absent.
            return builder.build();
        }

        @Nonnull
        private InBand parseInternal(@Nonnull final JsonNode object) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(object, "InBand");
            InBand.Builder builder = new InBand.Builder();
            // The tree gives direct access to each value, so unknown keys need no skipping and the
            // default case does nothing.
            for (final Iterator<String> iterator = object.fieldNames(); iterator.hasNext();) {
                final String key = iterator.next();
                final JsonNode value = object.get(key);
                try {
                    switch (key) {
                        case "paymentMethodId":
                            builder.paymentMethodId = value.isNull() ? null : mpaymentMethodIdParser.parse(value);
                            break;
                        case "authenticationSourceId":
                            builder.authenticationSourceId = value.isNull() ? null : mauthenticationSourceIdParser.parse(value);
                            break;
                        default:
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce, key + " failed to parse when parsing InBand so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public InBand parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // The finally ends the trace with the token beginTrace returned, even when parsing
            // throws.
            final Object token = typesProxy.beginTrace("InBand:Parse");
            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(token);
            }
        }

        @Nonnull
        @Override
        public InBand parse(@Nonnull final JsonNode objectNode) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            final Object token = typesProxy.beginTrace("InBand:ParseTree");
            try {
                return parseInternal(objectNode);
            } finally {
                typesProxy.endTrace(token);
            }
        }

    }
}
