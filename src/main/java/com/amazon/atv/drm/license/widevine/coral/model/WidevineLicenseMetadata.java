package com.amazon.atv.drm.license.widevine.coral.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable data class wrapping all relevant elements of Playback license metadata.
 */
public class WidevineLicenseMetadata {
    /**
     * Deprecated, yet still parsed and carried. Absent when missing, null, or failed to parse.
     */
    @Deprecated
    public final Optional<WidevineLicenseConstraints> constraints;

    /**
     * Required, but only null is rejected, so an empty list is accepted.
     */
    public final ImmutableList<WidevineKeyMetadata> keyMetadata;

    /**
     * Deprecated but still required. Both the constructor and the parser reject a missing keyIds,
     * so a payload must still carry it.
     */
    @Deprecated
    public final WidevineLicenseKeyIdInfo keyIds;

    private WidevineLicenseMetadata(final Builder builder) {
        constraints = Optional.fromNullable(builder.constraints);
        // keyMetadata is checked before keyIds, so when both are missing the keyMetadata message
        // is the one raised.
        keyMetadata = Preconditions.checkNotNull(builder.keyMetadata, "Unexpected null field: keyMetadata");
        keyIds = Preconditions.checkNotNull(builder.keyIds, "Unexpected null field: keyIds");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof WidevineLicenseMetadata)) {
            return false;
        }
        final WidevineLicenseMetadata that = (WidevineLicenseMetadata) other;

        // Nested values compare through their own equals, so two instances are equal only when
        // their key id info and key metadata lists match element by element and in order.
        return Objects.equal(constraints, that.constraints)
                && Objects.equal(keyMetadata, that.keyMetadata)
                && Objects.equal(keyIds, that.keyIds);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(constraints, keyMetadata, keyIds);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("constraints", constraints)
                .add("keyMetadata", keyMetadata)
                .add("keyIds", keyIds)
                .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Nullable slots where null means "not set". The required ones are enforced only when
         * build() runs.
         */
        @Deprecated
        public WidevineLicenseConstraints constraints;
        public ImmutableList<WidevineKeyMetadata> keyMetadata;
        @Deprecated
        public WidevineLicenseKeyIdInfo keyIds;

        public WidevineLicenseMetadata build() {
            return new WidevineLicenseMetadata(this);
        }
    }

    /**
     * Parser for building {@link WidevineLicenseMetadata} instances from {@link com.fasterxml.jackson.core.JsonParser}s.
     */
    public static class Parser extends JacksonJsonParserBase<WidevineLicenseMetadata> {
        private final WidevineLicenseConstraints.Parser mWidevineLicenseConstraintsParser;
        private final ListParser<WidevineKeyMetadata> mWidevineKeyMetadataListParser;
        private final WidevineLicenseKeyIdInfo.Parser mWidevineLicenseKeyIdInfoParser;

        /**
         * Create a new WidevineLicenseMetadata parser that parses data using the specified mapper instance.
         *
         * @param mapper The mapper to use for constructing internal use parsers.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Nested parsers are built once from the same mapper and reused for every object. The
            // key id parser's trace span nests inside this parser's span.
            mWidevineLicenseConstraintsParser = new WidevineLicenseConstraints.Parser(mapper);
            mWidevineKeyMetadataListParser = ListParser.newParser(new WidevineKeyMetadata.Parser((mapper)));
            mWidevineLicenseKeyIdInfoParser = new WidevineLicenseKeyIdInfo.Parser(mapper);
        }

        @Nonnull
        private WidevineLicenseMetadata parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the streaming parser is positioned on the object's opening token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken(); // will return JsonToken.VALUE_*
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "constraints":
                                // Each nested parser consumes its whole value, so the loop's next
                                // token is the following field. A JsonContractException raised
                                // inside a nested parser is caught below, leaving that field unset
                                // instead of aborting this object.
                                builder.constraints = valueToken == JsonToken.VALUE_NULL ? null : mWidevineLicenseConstraintsParser.parse(parser);
                                break;
                            case "keyMetadata":
                                builder.keyMetadata = valueToken == JsonToken.VALUE_NULL ? null : mWidevineKeyMetadataListParser.parse(parser);
                                break;
                            case "keyIds":
                                builder.keyIds = valueToken == JsonToken.VALUE_NULL ? null : mWidevineLicenseKeyIdInfoParser.parse(parser);
                                break;
                            default:
                                // Steps over nested content of unknown fields so it is not read as
                                // fields of this object.
                                parser.skipChildren();
                                break;
                        }
                    } catch(final JsonContractException e) {
                        parser.skipChildren();
                        // Swallowed so the remaining fields are still read. A failed required
                        // field then surfaces at the checks after the loop.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing WidevineLicenseMetadata so we may drop this "
                                + "from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // These run after the loop because null or failed required fields only leave builder
            // fields unset. constraints is optional and is not checked.
            JsonParsingUtils.checkNotNull(builder.keyMetadata, this, "keyMetadata");
            JsonParsingUtils.checkNotNull(builder.keyIds, this, "keyIds");
            return builder.build();
        }

        @Nonnull
        private WidevineLicenseMetadata parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects non-object nodes before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "WidevineLicenseMetadata");
            final Builder builder = new Builder();
            for (final Iterator<String> i = jsonNode.fieldNames(); i.hasNext();) {
                final String entryField = i.next();
                final JsonNode entryValue = jsonNode.get(entryField); // Field is always presented from fieldNames() all the time.
                try {
                    switch (entryField) {
                        case "constraints":
                            builder.constraints = entryValue.isNull() ? null : mWidevineLicenseConstraintsParser.parse(entryValue);
                            break;
                        case "keyMetadata":
                            // Same null and error rules as the streaming parse. Unknown fields are
                            // simply not visited.
                            builder.keyMetadata = entryValue.isNull() ? null : mWidevineKeyMetadataListParser.parse(entryValue);
                            break;
                        case "keyIds":
                            builder.keyIds = entryValue.isNull() ? null : mWidevineLicenseKeyIdInfoParser.parse(entryValue);
                            break;
                        default:
                            // ignore unknown fields
                            break;
                    }
                } catch(final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, entryField + " failed to parse when parsing WidevineLicenseMetadata so we may drop this "
                            + "from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.keyMetadata, this, "keyMetadata");
            JsonParsingUtils.checkNotNull(builder.keyIds, this, "keyIds");
            return builder.build();
        }

        /**
         * Parse an instance of WidevineLicenseMetadata from a JsonParser.
         *
         * @param parser A JsonParser instance which points to the current value.
         * @return The WidevineLicenseMetadata instance.
         * @throws IOException When a low-level I/O problem occurs on the underlying parsing operations.
         * @throws JsonParseException A low level parsing exception.
         * @throws JsonContractException Thrown if the contents of the response does not meet our model requirements, e.g. missing required fields, or if
         *      this value is malformed or unable to parse.
         */
        @Nonnull
        @Override
        public WidevineLicenseMetadata parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // endTrace in finally keeps begin and end paired even when a nested parser throws.
            final Object nativeHandle = typesProxy.beginTrace("WidevineLicenseMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(nativeHandle);
            }
        }

        /**
         * Parse an instance of WidevineLicenseMetadata from the current tree node.
         *
         * @param jsonNode A tree node instance which represents the current value.
         * @return The WidevineLicenseMetadata instance.
         * @throws IOException When a low-level I/O problem occurs on the underlying parsing operations.
         * @throws JsonContractException Thrown if the contents of the response does not meet our model requirements, e.g. missing required fields, or if
         *      this value is malformed or unable to parse.
         */
        @Nonnull
        @Override
        public WidevineLicenseMetadata parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            final Object nativeHandle = typesProxy.beginTrace("WidevineLicenseMetadata:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                typesProxy.endTrace(nativeHandle);
            }
        }
    }
}
