/*
 * Holds a license's constraints, made up of one optional HDCP constraint, and reads them from JSON
 * through two traced parse methods. Neither parseInternal has a required field. So once the input
 * is an object, an empty object, a null hdcp, or an hdcp that fails to parse all yield an instance
 * whose hdcp is absent. The nested WidevineLicenseHdcpConstraint.Parser is built from the same
 * ObjectMapper passed to this Parser.
 */
package com.amazon.atv.drm.license.widevine.coral.model;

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
import javax.annotation.concurrent.NotThreadSafe;

public class WidevineLicenseConstraints {

    /**
     * Absent whenever the JSON gave no usable hdcp value; the Optional itself is never null.
     */
    @Nonnull
    public final Optional<WidevineLicenseHdcpConstraint> hdcp;

    /**
     * Has no null checks, so a Builder with nothing set still builds.
     */
    private WidevineLicenseConstraints(final Builder builder) {
        hdcp = Optional.fromNullable(builder.hdcp);
    }

    @Override
    public boolean equals(final Object o) {
        // The same instance is equal at once; otherwise the other object must be of this type and
        // have an equal hdcp Optional.
        boolean result = true;
        if (o != this) {
            if (!(o instanceof WidevineLicenseConstraints)) {
                result = false;
            } else {
                final WidevineLicenseConstraints that = (WidevineLicenseConstraints) o;
                result = Objects.equal(this.hdcp, that.hdcp);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Guava's Objects.hashCode hashes a one-element array, giving 31 plus the field's hash.
        // For example, an hdcp Optional hashing to 5 gives 36, not 5.
        return Objects.hashCode(this.hdcp);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("hdcp", hdcp)
            .toString();
    }

    /**
     * A single public field is read by build as is; instances are meant for one thread at a time.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public WidevineLicenseHdcpConstraint hdcp;

        public WidevineLicenseConstraints build() {
            return new WidevineLicenseConstraints(this);
        }
    }

    /**Parser which can simply parse a {@link WidevineLicenseConstraints}*/
    public static class Parser extends JacksonJsonParserBase<WidevineLicenseConstraints> {

        private final WidevineLicenseHdcpConstraint.Parser mWidevineLicenseHdcpConstraintParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Uses the ObjectMapper given to this Parser, so nested HDCP constraints are read with
            // the same Jackson settings.
            mWidevineLicenseHdcpConstraintParser = new WidevineLicenseHdcpConstraint.Parser(objectMapper);
        }

        @Nonnull
        private WidevineLicenseConstraints parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must place the parser on START_OBJECT first, and JsonValidator checks
            // this before the loop starts.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Reads one token per pass and acts only on field names; each value is consumed inside
            // the branch, so the loop moves from field to field.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the field's value so the nested parser, or skipChildren, starts
                    // at its first token.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "hdcp":
                                // A JSON null stores null in place of calling the nested parser; a
                                // repeated hdcp key overwrites the earlier one.
                                builder.hdcp = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mWidevineLicenseHdcpConstraintParser.parse(parser);
                                break;
                            default:
                                // Any field other than hdcp is skipped, including a nested object
                                // or array, up to its closing token.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Consumes the rest of a failed hdcp value when the parser is still on its
                        // opening token; hdcp keeps its previous value, and parsing goes on.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance()
                            .exception(e, fieldName + " failed to parse when parsing "
                            + "WidevineLicenseConstraints so we may drop this from the "
                            + "response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Builds with no required-field checks, so an object with no hdcp still gives an
            // instance.
            return builder.build();
        }

        @Nonnull
        private WidevineLicenseConstraints parseInternal(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            // Throws through JsonParsingUtils when the root is not an object; after that, fields
            // are looked up by name in the tree.
            JsonParsingUtils.throwIfNotObject(root, "WidevineLicenseConstraints");
            final Builder builder = new Builder();

            for (final Iterator<String> iter = root.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                final JsonNode valueNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "hdcp":
                            // isNull is true only for an explicit JSON null; a missing hdcp key is
                            // never visited and leaves hdcp null.
                            builder.hdcp = valueNode.isNull()
                                ? null
                                : mWidevineLicenseHdcpConstraintParser.parse(valueNode);
                            break;
                        default:
                            // Other field names are ignored; the tree needs no skipping to move to
                            // the next field.
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance()
                        .exception(e, fieldName + " failed to parse when parsing"
                        + " WidevineLicenseConstraints so we may drop this from the"
                        + " response (if field was required). Will try to continue parsing.");
                }
            }
            // Same result rules as the streaming path: absent hdcp unless a value parsed
            // successfully.
            return builder.build();
        }

        @Override
        @Nonnull
        public WidevineLicenseConstraints parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy servicesProxy = ServiceTypesProxy.getInstance();
            // The finally block closes this trace whether parsing returns or throws.
            final Object traceCookie = servicesProxy.beginTrace("WidevineLicenseConstraints:Parse");
            try {
                return parseInternal(parser);
            } finally {
                servicesProxy.endTrace(traceCookie);
            }
        }

        @Override
        @Nonnull
        public WidevineLicenseConstraints parse(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            final ServiceTypesProxy servicesProxy = ServiceTypesProxy.getInstance();
            // The ParseTree label separates tree-based parses from streaming ones in the trace
            // output.
            final Object traceCookie = servicesProxy.beginTrace("WidevineLicenseConstraints:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                servicesProxy.endTrace(traceCookie);
            }
        }
    }
}
