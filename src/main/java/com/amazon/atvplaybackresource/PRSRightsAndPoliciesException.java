/*
 * Defines a fieldless exception type built from the shared PRSException builder, plus a JSON
 * parser for it. Its constructor is protected and its Builder is not final, so
 * PRSTermsAndConditionsException can extend both. Parser reads either a streaming JsonParser or a
 * JsonNode tree. Both routes fill a fresh Builder from the keys type, message, errorCode and
 * downstreamReason, then call build(). Each public parse is wrapped in a ServiceTypesProxy trace.
 * A value that fails to parse is logged and skipped, and parsing goes on.
 */
package com.amazon.atvplaybackresource;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

@SuppressWarnings({"unused", "PMD.ImplicitFunctionalInterface"})
public class PRSRightsAndPoliciesException extends com.amazon.atvplaybackresource.PRSException {

    // Protected rather than private so the subclass PRSTermsAndConditionsException can pass its
    // own Builder up through super(builder).
    protected PRSRightsAndPoliciesException(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object another) {
        if (another == this) {
            return true;
        }
        // A PRSTermsAndConditionsException also passes this test, since it is a subclass; the
        // comparison then falls to PRSException.equals.
        if (!(another instanceof PRSRightsAndPoliciesException)) {
            return false;
        }
        final PRSRightsAndPoliciesException other = (PRSRightsAndPoliciesException)another;
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Equals 31 + super.hashCode() because Guava hashes the single argument as a one-element
        // array; for example 0 becomes 31.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // The helper receives no fields, so the output is just PRSRightsAndPoliciesException{}
        // with no message or code.
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    // The subclass Builder extends this one, reusing the same inherited fields that the parsers
    // assign directly.
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends com.amazon.atvplaybackresource.PRSException.Builder {

        @Override
        public PRSRightsAndPoliciesException build() {
            return new PRSRightsAndPoliciesException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PRSRightsAndPoliciesException> {

        /**
         * Both references hold the same StringParser.INSTANCE; message is read through one, the
         * other keys through the other.
         */
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mstringTargetParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser merrorMessageParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public PRSRightsAndPoliciesException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace opened here is closed in finally whether parseInternal returns or throws.
            final Object trace = proxy.beginTrace("PRSRightsAndPoliciesException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private PRSRightsAndPoliciesException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on START_OBJECT; otherwise this check fails and nothing
            // is parsed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken t = parser.nextToken(); JsonValidator.isInsideObject(t); t = parser.nextToken()) {
                if (t == JsonToken.FIELD_NAME) {
                    final String field = parser.getCurrentName();
                    // Advances from the key to its value; VALUE_NULL stores null and bypasses the
                    // string parser.
                    t = parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (field) {
                            case "type":
                                // Each match overwrites the builder field, so when a key appears
                                // twice the later good value wins.
                                builder.type = valueToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;
                            case "message":
                                builder.message = valueToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(parser);
                                break;
                            case "errorCode":
                                builder.errorCode = valueToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;
                            case "downstreamReason":
                                builder.downstreamReason = valueToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;

                            default:
                                // For an unknown key, skipChildren moves past a nested object or
                                // array to its end token, or leaves a scalar in place, keeping the
                                // loop aligned on keys.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // A failed value is skipped the same way and reported to the proxy; the
                        // field keeps its earlier builder value and the next key is read.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, field + " failed to parse when parsing PRSRightsAndPoliciesException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Keys absent from the input stay as the new Builder left them; an empty object still
            // builds an instance.
            return builder.build();
        }

        @Override
        @Nonnull
        public PRSRightsAndPoliciesException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("PRSRightsAndPoliciesException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private PRSRightsAndPoliciesException parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Fails fast when the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(node, "PRSRightsAndPoliciesException");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldIt = node.fieldNames(); fieldIt.hasNext();) {
                final String field =  fieldIt.next();
                final JsonNode valueNode = node.get(field);
                try {
                    switch (field) {
                        case "type":
                            builder.type = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                            break;
                        case "message":
                            builder.message = valueNode.isNull() ? null : merrorMessageParser.parse(valueNode);
                            break;
                        case "errorCode":
                            builder.errorCode = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                            break;
                        case "downstreamReason":
                            builder.downstreamReason = valueNode.isNull() ? null : mstringTargetParser.parse(valueNode);
                            break;

                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // With an in-memory tree there is nothing to skip; the failure is only
                    // reported and the next field name is taken from the iterator.
                    ServiceTypesProxy.getInstance().exception(e, field + " failed to parse when parsing PRSRightsAndPoliciesException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }
    }
}
