/*
 * Defines an exception type that extends PRSRightsAndPoliciesException without adding fields, plus
 * a JSON parser that builds it. Its Builder extends the parent's Builder, so build() yields this
 * narrower type while filling the same inherited fields. Parser reads a streaming JsonParser or a
 * JsonNode tree, copying type, message, errorCode and downstreamReason into a fresh Builder. It
 * finishes with build(). Public parse calls are traced through ServiceTypesProxy. A field whose
 * value fails to parse is reported and left unset, and the remaining fields are still read.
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
public class PRSTermsAndConditionsException extends com.amazon.atvplaybackresource.PRSRightsAndPoliciesException {

    // Private, so only this class's Builder.build() creates instances; the builder is handed up
    // through the protected parent constructor.
    private PRSTermsAndConditionsException(@Nonnull Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object another) {
        if (another == this) {
            return true;
        }
        // No subclass of this type appears here; a match is passed on to the parent's equals,
        // which rechecks its own type before reaching PRSException.equals.
        if (!(another instanceof PRSTermsAndConditionsException)) {
            return false;
        }
        final PRSTermsAndConditionsException other = (PRSTermsAndConditionsException)another;
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // The parent hash is itself 31 plus the PRSException hash, so this adds 31 again; a base
        // hash of 0 becomes 31 and then 992.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // Only the class name and empty braces are printed, PRSTermsAndConditionsException{}, and
        // none of the inherited values.
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    // Inherits its fields through PRSRightsAndPoliciesException.Builder, and build() returns this
    // subclass rather than the parent type.
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends com.amazon.atvplaybackresource.PRSRightsAndPoliciesException.Builder {

        @Override
        public PRSTermsAndConditionsException build() {
            return new PRSTermsAndConditionsException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PRSTermsAndConditionsException> {

        /**
         * Both fields are the same shared StringParser.INSTANCE, so message and the other three
         * keys are parsed the same way.
         */
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mstringTargetParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser merrorMessageParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public PRSTermsAndConditionsException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Ended in finally so the trace is closed even if parseInternal throws.
            final Object trace = proxy.beginTrace("PRSTermsAndConditionsException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private PRSTermsAndConditionsException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must position the parser on START_OBJECT first; a different current token
            // makes this check fail.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken t = parser.nextToken(); JsonValidator.isInsideObject(t); t = parser.nextToken()) {
                if (t == JsonToken.FIELD_NAME) {
                    final String field = parser.getCurrentName();
                    // Steps to the value token; a JSON null stores null directly instead of
                    // calling the string parser.
                    t = parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (field) {
                            case "type":
                                // Assignment overwrites, so a repeated key ends with its last
                                // value that parsed.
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
                                // skipChildren moves a nested object or array to its matching end
                                // token and is a no-op on scalars, so the next loop step reaches
                                // the next key.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // On failure, any nested value is skipped, the error goes to the proxy,
                        // and the field keeps its prior builder value while parsing continues.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, field + " failed to parse when parsing PRSTermsAndConditionsException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Keys that never appeared stay as the new Builder had them; an empty object yields a
            // valid instance.
            return builder.build();
        }

        @Override
        @Nonnull
        public PRSTermsAndConditionsException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("PRSTermsAndConditionsException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private PRSTermsAndConditionsException parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Stops at once unless the node is a JSON object.
            JsonParsingUtils.throwIfNotObject(node, "PRSTermsAndConditionsException");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldIt = node.fieldNames(); fieldIt.hasNext();) {
                final String field =  fieldIt.next();
                final JsonNode valueNode = node.get(field);
                try {
                    switch (field) {
                        case "type":
                            // isNull handles an explicit JSON null; any other value goes to the
                            // string parser, which may raise JsonContractException.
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
                    // Reported and skipped; the tree needs no repositioning, so iteration simply
                    // continues with the next field name.
                    ServiceTypesProxy.getInstance().exception(e, field + " failed to parse when parsing PRSTermsAndConditionsException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }
    }
}
