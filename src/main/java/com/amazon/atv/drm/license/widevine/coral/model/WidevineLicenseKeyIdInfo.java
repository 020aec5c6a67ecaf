package com.amazon.atv.drm.license.widevine.coral.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable value made of final fields, an Optional and an ImmutableList.
 */
public class WidevineLicenseKeyIdInfo {
    /**
     * Absent when the field is missing, is an explicit JSON null, or failed to parse.
     */
    public final Optional<String> hdcpTestKeyId;
    /**
     * Required, but only null is rejected, so an empty list is allowed. Equality is
     * order-sensitive, so the same ids in a different order give unequal instances.
     */
    public final ImmutableList<String> contentKeyIds;

    private WidevineLicenseKeyIdInfo(final Builder builder) {
        hdcpTestKeyId = Optional.fromNullable(builder.hdcpTestKeyId);
        // The list is stored as handed over. Since it is an ImmutableList, later changes to the
        // builder cannot alter it.
        contentKeyIds = Preconditions.checkNotNull(builder.contentKeyIds, "Unexpected null field: contentKeyIds");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof WidevineLicenseKeyIdInfo)) {
            return false;
        }
        final WidevineLicenseKeyIdInfo that = (WidevineLicenseKeyIdInfo) other;

        // Optional and ImmutableList both compare by contents, consistent with hashCode.
        return Objects.equal(hdcpTestKeyId, that.hdcpTestKeyId)
                && Objects.equal(contentKeyIds, that.contentKeyIds);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(hdcpTestKeyId, contentKeyIds);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("hdcpTestKeyId", hdcpTestKeyId)
                .add("contentKeyIds", contentKeyIds)
                .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String hdcpTestKeyId;
        public ImmutableList<String> contentKeyIds;

        public WidevineLicenseKeyIdInfo build() {
            return new WidevineLicenseKeyIdInfo(this);
        }
    }

    /**
     * Parser for building {@link WidevineLicenseKeyIdInfo} instances from {@link com.fasterxml.jackson.core.JsonParser}s.
     */
    public static class Parser extends JacksonJsonParserBase<WidevineLicenseKeyIdInfo> {
        /**
         * The list parser and the single-id parser use the same string element parser. Both are
         * created once per Parser instance.
         */
        private final ListParser<String> mWidevineKeyIdCollectionParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        private final SimpleParsers.StringParser mWidevineKeyIdParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Create a new WidevineLicenseKeyIdInfo parser that parses data using the specified mapper instance.
         *
         * @param mapper The mapper to use for constructing internal use parsers.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private WidevineLicenseKeyIdInfo parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the streaming parser is positioned on the object's opening token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value, so the branches below read the
                    // value and not the name.
                    parser.nextToken(); // will return JsonToken.VALUE_*
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "hdcpTestKeyId":
                                builder.hdcpTestKeyId = valueToken == JsonToken.VALUE_NULL ? null : mWidevineKeyIdParser.parse(parser);
                                break;
                            case "contentKeyIds":
                                // A JSON null leaves contentKeyIds unset, and the required-field
                                // check after the loop handles it.
                                builder.contentKeyIds = valueToken == JsonToken.VALUE_NULL ? null : mWidevineKeyIdCollectionParser.parse(parser);
                                break;
                            default:
                                // Steps over nested content of unknown fields so it is not read as
                                // fields of this object.
                                parser.skipChildren();
                                break;
                        }
                    } catch(final JsonContractException e) {
                        parser.skipChildren();
                        // Swallowed so the remaining fields are still read. The failed field keeps
                        // its previous value, normally null.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing WidevineLicenseKeyIdInfo so we may drop this "
                                + "from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Runs after the loop because a null or failed contentKeyIds only leaves the builder
            // field unset. hdcpTestKeyId is optional and is not checked.
            JsonParsingUtils.checkNotNull(builder.contentKeyIds, this, "contentKeyIds");
            return builder.build();
        }

        @Nonnull
        private WidevineLicenseKeyIdInfo parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects non-object nodes before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "WidevineLicenseKeyIdInfo");
            final Builder builder = new Builder();
            for (final Iterator<String> i = jsonNode.fieldNames(); i.hasNext();) {
                final String entryField = i.next();
                final JsonNode entryValue = jsonNode.get(entryField); // Field is always presented from fieldNames() all the time.
                try {
                    switch (entryField) {
                        case "hdcpTestKeyId":
                            builder.hdcpTestKeyId = entryValue.isNull() ? null : mWidevineKeyIdParser.parse(entryValue);
                            break;
                        case "contentKeyIds":
                            // Same null and error rules as the streaming parse. Unknown fields are
                            // simply not visited.
                            builder.contentKeyIds = entryValue.isNull() ? null : mWidevineKeyIdCollectionParser.parse(entryValue);
                            break;
                        default:
                            // ignore unknown fields
                            break;
                    }
                } catch(final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, entryField + " failed to parse when parsing WidevineLicenseKeyIdInfo so we may drop this "
                            + "from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.contentKeyIds, this, "contentKeyIds");
            return builder.build();
        }

        /**
         * Parse an instance of WidevineLicenseKeyIdInfo from a JsonParser.
         *
         * @param parser A JsonParser instance which points to the current value.
         * @return The WidevineLicenseKeyIdInfo instance.
         * @throws IOException When a low-level I/O problem occurs on the underlying parsing operations.
         * @throws JsonParseException A low level parsing exception.
         * @throws JsonContractException Thrown if the contents of the response does not meet our model requirements, e.g. missing required fields, or if
         *      this value is malformed or unable to parse.
         */
        @Nonnull
        @Override
        public WidevineLicenseKeyIdInfo parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // endTrace in finally keeps begin and end paired even when parsing throws.
            final Object nativeHandle = typesProxy.beginTrace("WidevineLicenseKeyIdInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(nativeHandle);
            }
        }

        /**
         * Parse an instance of WidevineLicenseKeyIdInfo from the current tree node.
         *
         * @param jsonNode A tree node instance which represents the current value.
         * @return The WidevineLicenseKeyIdInfo instance.
         * @throws IOException When a low-level I/O problem occurs on the underlying parsing operations.
         * @throws JsonContractException Thrown if the contents of the response does not meet our model requirements, e.g. missing required fields, or if
         *      this value is malformed or unable to parse.
         */
        @Nonnull
        @Override
        public WidevineLicenseKeyIdInfo parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            final Object nativeHandle = typesProxy.beginTrace("WidevineLicenseKeyIdInfo:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                typesProxy.endTrace(nativeHandle);
            }
        }
    }
}
