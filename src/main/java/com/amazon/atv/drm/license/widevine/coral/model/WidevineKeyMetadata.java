/*
 * Holds one key's metadata: an id string, a key type and an optional HDCP constraint, and builds
 * it from JSON. Both public parse methods trace the call and delegate to a private parseInternal.
 * That method fills a Builder, reports and passes over any field whose value fails to parse, and
 * requires id and keyType before calling build. The key type is read by an EnumParser over
 * WidevineKeyType, and the constraint by a nested WidevineLicenseHdcpConstraint.Parser that uses
 * this parser's ObjectMapper.
 */
package com.amazon.atv.drm.license.widevine.coral.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class WidevineKeyMetadata {

    @Nonnull
    public final String id;

    @Nonnull
    public final WidevineKeyType keyType;

    /**
     * Absent when the JSON omits hdcp, sets it to null, or gives a value that fails to parse; id
     * and keyType are never null once built.
     */
    @Nonnull
    public final Optional<WidevineLicenseHdcpConstraint> hdcp;

    /**
     * Checks id before keyType, so when both are null the NullPointerException message names id.
     */
    private WidevineKeyMetadata(final Builder builder) {
        id = Preconditions.checkNotNull(
            builder.id,
            "Unexpected null field: id");
        keyType = Preconditions.checkNotNull(
            builder.keyType,
            "Unexpected null field: keyType");
        hdcp = Optional.fromNullable(builder.hdcp);
    }

    @Override
    public boolean equals(final Object o) {
        // Returns true at once for the same instance and false for null or another type; otherwise
        // it compares id, keyType and hdcp with null-tolerant Objects.equal.
        boolean result = true;
        if (o != this) {
            if (!(o instanceof WidevineKeyMetadata)) {
                result = false;
            } else {
                final WidevineKeyMetadata that = (WidevineKeyMetadata) o;
                result = Objects.equal(this.id, that.id)
                && Objects.equal(this.keyType, that.keyType)
                && Objects.equal(this.hdcp, that.hdcp);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal metadata objects hash alike.
        return Objects.hashCode(
            this.id,
            this.keyType,
            this.hdcp);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("keyType", keyType)
            .add("hdcp", hdcp)
            .toString();
    }

    /**
     * Public fields let the parser or a test assign values directly; build reads them as they
     * stand and does no copying.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String id;
        public WidevineKeyType keyType;
        public WidevineLicenseHdcpConstraint hdcp;

        public WidevineKeyMetadata build() {
            return new WidevineKeyMetadata(this);
        }
    }

    /**Parser which can simply parse a {@link WidevineKeyMetadata}*/
    public static class Parser extends JacksonJsonParserBase<WidevineKeyMetadata> {

        private final WidevineLicenseHdcpConstraint.Parser mWidevineLicenseHdcpConstraintParser;
        private final SimpleParsers.StringParser mWidevineKeyIdParser;
        private final com.amazon.avod.util.json.EnumParser<WidevineKeyType> mWidevineKeyTypeParser;

        /**
         * The string parser is a shared singleton, while the enum parser and the constraint parser
         * are created once per Parser instance.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mWidevineLicenseHdcpConstraintParser = new WidevineLicenseHdcpConstraint.Parser(objectMapper);
            mWidevineKeyIdParser = SimpleParsers.StringParser.INSTANCE;
            mWidevineKeyTypeParser = EnumParser.newParser(WidevineKeyType.class);
        }

        @Nonnull
        private WidevineKeyMetadata parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Requires the caller to have placed the parser on START_OBJECT; the loop below then
            // walks the object's tokens until JsonValidator reports the object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // After this call the current token is the first token of the field's value,
                    // which the value parser or skipChildren then consumes.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "id":
                                // A JSON null for id stores null, which the required check below
                                // then rejects; a later duplicate id key replaces an earlier one.
                                builder.id = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mWidevineKeyIdParser.parse(parser);
                                break;
                            case "keyType":
                                // If the enum parser throws JsonContractException for this value,
                                // the catch below leaves keyType as it was, and a still-null
                                // keyType then fails the required check.
                                builder.keyType = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mWidevineKeyTypeParser.parse(parser);
                                break;
                            case "hdcp":
                                builder.hdcp = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mWidevineLicenseHdcpConstraintParser.parse(parser);
                                break;
                            default:
                                // Skips an unknown field's value: a nested object or array is
                                // passed over up to its closing token, and a scalar needs no
                                // skipping.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Consumes the rest of the failed value when the parser still sits on its
                        // opening token, so parsing can go on with the next field.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance()
                            .exception(e, fieldName + " failed to parse when parsing "
                            + "WidevineKeyMetadata so we may drop this from the "
                            + "response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Only id and keyType are required; hdcp may stay null and becomes Optional.absent()
            // in the constructor.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.keyType, this, "keyType");
            return builder.build();
        }

        @Nonnull
        private WidevineKeyMetadata parseInternal(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            // The tree form rejects a non-object root before the loop. Each field is looked up by
            // name, so unknown fields are ignored without any skipping.
            JsonParsingUtils.throwIfNotObject(root, "WidevineKeyMetadata");
            final Builder builder = new Builder();

            for (final Iterator<String> iter = root.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                final JsonNode valueNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "id":
                            // A null node stores null in place of calling the string parser; a
                            // field missing from the tree is never visited and stays null.
                            builder.id = valueNode.isNull()
                                ? null
                                : mWidevineKeyIdParser.parse(valueNode);
                            break;
                        case "keyType":
                            builder.keyType = valueNode.isNull()
                                ? null
                                : mWidevineKeyTypeParser.parse(valueNode);
                            break;
                        case "hdcp":
                            builder.hdcp = valueNode.isNull()
                                ? null
                                : mWidevineLicenseHdcpConstraintParser.parse(valueNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance()
                        .exception(e, fieldName + " failed to parse when parsing"
                        + " WidevineKeyMetadata so we may drop this from the"
                        + " response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required checks as the streaming path, so both entry points reject an object
            // without a usable id or keyType.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.keyType, this, "keyType");
            return builder.build();
        }

        @Override
        @Nonnull
        public WidevineKeyMetadata parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy servicesProxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally, so it ends even when parseInternal throws.
            final Object traceCookie = servicesProxy.beginTrace("WidevineKeyMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                servicesProxy.endTrace(traceCookie);
            }
        }

        @Override
        @Nonnull
        public WidevineKeyMetadata parse(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            final ServiceTypesProxy servicesProxy = ServiceTypesProxy.getInstance();
            // The ParseTree label marks tree-based parses in the trace output.
            final Object traceCookie = servicesProxy.beginTrace("WidevineKeyMetadata:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                servicesProxy.endTrace(traceCookie);
            }
        }
    }
}
