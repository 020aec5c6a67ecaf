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

/**
 * Immutable data class describing the HDCP Constraint requested by the playback license.
 */
public class WidevineLicenseHdcpConstraint {
    /**
     * Absent when the field is missing, is an explicit JSON null, or failed to parse. No range
     * check is applied, so zero or negative pixel counts are kept as given.
     */
    public final Optional<Integer> hdcpEnforcementResolutionPixels;

    /**
     * Never null on a built instance, because the constructor rejects a builder without hdcp.
     */
    public final Hdcp hdcp;

    /**
     * Required fields are checked here as well as in the parser, so a Builder used directly in
     * tests still cannot produce an instance without hdcp. Guava's checkNotNull throws
     * NullPointerException with the given message.
     */
    private WidevineLicenseHdcpConstraint(final Builder builder) {
        hdcpEnforcementResolutionPixels = Optional.fromNullable(builder.hdcpEnforcementResolutionPixels);
        hdcp = Preconditions.checkNotNull(builder.hdcp, "Unexpected null field: hdcp");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof WidevineLicenseHdcpConstraint)) {
            return false;
        }
        final WidevineLicenseHdcpConstraint that = (WidevineLicenseHdcpConstraint) other;

        // Optional compares by contents, so two absent values are equal. This matches the fields
        // hashed below.
        return Objects.equal(hdcpEnforcementResolutionPixels, that.hdcpEnforcementResolutionPixels)
                && Objects.equal(hdcp, that.hdcp);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(hdcpEnforcementResolutionPixels, hdcp);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("hdcpEnforcementResolutionPixels", hdcpEnforcementResolutionPixels)
                .add("hdcp", hdcp)
                .toString();
    }

    /**
     * Builder class for {@link WidevineLicenseHdcpConstraint}
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Plain nullable slots where null means "not set". build() reads them at call time, so
         * changing the builder afterwards does not affect instances already built.
         */
        public Integer hdcpEnforcementResolutionPixels;
        public Hdcp hdcp;

        public WidevineLicenseHdcpConstraint build() {
            return new WidevineLicenseHdcpConstraint(this);
        }
    }

    /**
     * Parser for building {@link WidevineLicenseHdcpConstraint} instances from {@link com.fasterxml.jackson.core.JsonParser}s.
     */
    public static class Parser extends JacksonJsonParserBase<WidevineLicenseHdcpConstraint> {

        /**
         * Created once per Parser and reused for every parse call.
         */
        private final EnumParser<Hdcp> mHdcpParser = EnumParser.newParser(Hdcp.class);
        private final SimpleParsers.IntegerParser mHdcpEnforcementResolutionPixelsParser = SimpleParsers.IntegerParser.INSTANCE;

        /**
         * Create a new WidevineLicenseHdcpConstraint parser that parses data using the specified mapper instance.
         *
         * @param mapper The mapper to use for constructing internal use parsers.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private WidevineLicenseHdcpConstraint parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The streaming parser must already sit on the object's opening token. Advancing to it
            // is the caller's job.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Tokens other than field names at this level are ignored. Each value is consumed
                // inside this branch so that the next nextToken() lands on the following field
                // name or on the end of the object.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken(); // will return JsonToken.VALUE_*
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "hdcpEnforcementResolutionPixels":
                                // An explicit JSON null is treated the same as a missing field. If
                                // a key repeats, the later value overwrites the earlier one.
                                builder.hdcpEnforcementResolutionPixels = valueToken == JsonToken.VALUE_NULL ? null : mHdcpEnforcementResolutionPixelsParser.parse(parser);
                                break;
                            case "hdcp":
                                builder.hdcp = valueToken == JsonToken.VALUE_NULL ? null : mHdcpParser.parse(parser);
                                break;
                            default:
                                // skipChildren steps over a nested object or array of an unknown
                                // field, so its inner tokens are not read as fields of this
                                // object. For a scalar value it does nothing.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        parser.skipChildren();
                        // The error is reported and swallowed so one bad field does not abort the
                        // whole object. The builder field keeps its previous value, which is null
                        // unless a repeated key set it earlier.
                        ServiceTypesProxy.getInstance()
                                .exception(e, fieldName + " failed to parse when parsing WidevineLicenseHdcpConstraint so we may drop this from the response (if "
                                               + "field was required). Will try to continue parsing.");
                    }
                }
            }
            // This runs after the loop because a missing, null or unparseable hdcp only leaves the
            // builder field unset. It also runs before build(), so this check is reached ahead of
            // the constructor's NullPointerException.
            JsonParsingUtils.checkNotNull(builder.hdcp, this, "hdcp");
            return builder.build();
        }

        @Nonnull
        private WidevineLicenseHdcpConstraint parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Tree input is checked for being an object up front, while the streaming path checks
            // the current token instead.
            JsonParsingUtils.throwIfNotObject(jsonNode, "WidevineLicenseHdcpConstraint");
            final Builder builder = new Builder();
            for (final Iterator<String> i = jsonNode.fieldNames(); i.hasNext();) {
                final String entryField = i.next();
                final JsonNode entryValue = jsonNode.get(entryField); // Field is always presented from fieldNames() all the time.
                try {
                    switch (entryField) {
                        case "hdcpEnforcementResolutionPixels":
                            builder.hdcpEnforcementResolutionPixels = entryValue.isNull() ? null : mHdcpEnforcementResolutionPixelsParser.parse(entryValue);
                            break;
                        case "hdcp":
                            // Same null and error rules as the streaming parse. Unknown fields
                            // need no skipping because the tree has already been read in full.
                            builder.hdcp = entryValue.isNull() ? null : mHdcpParser.parse(entryValue);
                            break;
                        default:
                            // ignore unknown fields
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance()
                            .exception(e, entryField + " failed to parse when parsing WidevineLicenseHdcpConstraint so we may drop this from the response (if "
                                           + "field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.hdcp, this, "hdcp");
            return builder.build();
        }

        /**
         * Parse an instance of WidevineLicenseHdcpConstraint from a JsonParser.
         *
         * @param parser A JsonParser instance which points to the current value.
         * @return The WidevineLicenseHdcpConstraint instance.
         * @throws IOException When a low-level I/O problem occurs on the underlying parsing operations.
         * @throws JsonParseException A low level parsing exception.
         * @throws JsonContractException Thrown if the contents of the response does not meet our model requirements, e.g. missing required fields, or if
         *      this value is malformed or unable to parse.
         */
        @Nonnull
        @Override 
        public WidevineLicenseHdcpConstraint parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // endTrace sits in finally so that every beginTrace is paired, even when parsing
            // throws. The "Parse" and "ParseTree" labels tell the two input forms apart.
            final Object nativeHandle = typesProxy.beginTrace("WidevineLicenseHdcpConstraint:Parse");
            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(nativeHandle);
            }
        }

        /**
         * Parse an instance of WidevineLicenseHdcpConstraint from the current tree node.
         *
         * @param jsonNode A tree node instance which represents the current value.
         * @return The WidevineLicenseHdcpConstraint instance.
         * @throws IOException When a low-level I/O problem occurs on the underlying parsing operations.
         * @throws JsonContractException Thrown if the contents of the response does not meet our model requirements, e.g. missing required fields, or if
         *      this value is malformed or unable to parse.
         */
        @Nonnull
        @Override
        public WidevineLicenseHdcpConstraint parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            final Object nativeHandle = typesProxy.beginTrace("WidevineLicenseHdcpConstraint:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                typesProxy.endTrace(nativeHandle);
            }
        }

    }
}
