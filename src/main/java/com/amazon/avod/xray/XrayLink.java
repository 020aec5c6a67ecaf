/*
 * Holds a link made of nine string values and parses it from JSON. Parser fills a Builder from
 * either a streaming JsonParser or a JsonNode tree, logs and passes over any field whose value
 * fails to parse, and then checks widgetId, pageType, serviceToken and pageId before build(). The
 * private constructor keeps those four as plain non-null strings. It wraps the other five,
 * pageSize, itemId, sectionType, startIndex and instanceId, in Guava Optional, which is absent
 * when the value was missing or JSON null. equals, hashCode and toString all cover the same nine
 * fields.
 */
package com.amazon.avod.xray;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class XrayLink {

    /**
     * Absent when the JSON had no pageSize or held null. A present value is kept as text, not as a
     * number.
     */
    public final com.google.common.base.Optional<String> pageSize;
    /**
     * One of four required fields, with pageType, serviceToken and pageId; the constructor throws
     * if any of them is null.
     */
    public final String widgetId;
    public final com.google.common.base.Optional<String> itemId;
    public final com.google.common.base.Optional<String> sectionType;
    public final String pageType;
    public final String serviceToken;
    /**
     * Stored as a string like pageSize, and absent when missing or null.
     */
    public final com.google.common.base.Optional<String> startIndex;
    public final com.google.common.base.Optional<String> instanceId;
    public final String pageId;

    /**
     * To be used only to generate fixture data in tests
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Every builder field is a plain nullable string; the constructor decides which ones
         * become Optional and which must be present.
         */
        public String pageSize;
        public String widgetId;
        public String itemId;
        public String sectionType;
        public String pageType;
        public String serviceToken;
        public String startIndex;
        public String instanceId;
        public String pageId;

        /**
         * Throws NullPointerException if any of the four required fields is still null.
         */
        public XrayLink build() {
            return new XrayLink(this);
        }
    }

    /**
     * Parser implementation for this class
     */
    public static class Parser extends JacksonJsonParserBase<XrayLink> {
        /**
         * The only value parser needed, since every field of the link is a string.
         */
        private final SimpleParsers.StringParser mStringParser;

        /** Generates a parser to use with the given {@link ObjectMapper} */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private XrayLink parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder =  new Builder();

            // The caller must leave the parser on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Stops when the object closes and passes over any token that isn't a field name.
            for (JsonToken t = jp.nextToken(); JsonValidator.isInsideObject(t); t = jp.nextToken()) {
                if (t != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Advances from the name onto its value before dispatching on the name.
                jp.nextToken();

                final JsonToken fieldToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "pageSize":
                            // Every field follows this rule: a JSON null stores null in the
                            // builder. The constructor turns that into Optional.absent() for the
                            // five optional fields, and for a required field the null is left to
                            // the checks after the loop.
                            builder.pageSize = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "widgetId":
                            builder.widgetId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "itemId":
                            builder.itemId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "sectionType":
                            builder.sectionType = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "pageType":
                            builder.pageType = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "serviceToken":
                            builder.serviceToken = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "startIndex":
                            builder.startIndex = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "instanceId":
                            builder.instanceId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "pageId":
                            builder.pageId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        default:
                            // Unknown fields are skipped whole, so their nested keys aren't read
                            // as link fields.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Skips any remaining nested content of a failed value when the parser still
                    // sits on its start token. The error is then logged and parsing continues with
                    // the next field, so one bad field doesn't end the parse.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName +
                            " failed to parse when parsing XrayLink so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            // Runs only after the loop, so field order doesn't matter and a repeated name keeps
            // its last value. The five optional fields are not checked and may stay null.
            JsonParsingUtils.checkNotNull(builder.widgetId, this, "widgetId");
            JsonParsingUtils.checkNotNull(builder.pageType, this, "pageType");
            JsonParsingUtils.checkNotNull(builder.serviceToken, this, "serviceToken");
            JsonParsingUtils.checkNotNull(builder.pageId, this, "pageId");
            return builder.build();
        }

        @Nonnull
        private XrayLink parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            // Tree input must be an object node, which matches the START_OBJECT check of the
            // streaming path.
            JsonParsingUtils.throwIfNotObject(jn, "XrayLink");

            final Builder builder =  new Builder();

            // Walks the node's field names directly; unknown names reach default and are ignored
            // with no skipping.
            for (final Iterator<String> iter = jn.fieldNames(); iter.hasNext(); ) {
                final String fieldName = iter.next();
                // A JSON null comes back as a null node, which isNull() detects, not as a Java
                // null.
                final JsonNode value = jn.get(fieldName);
                try {
                    switch (fieldName) {
                        case "pageSize":
                            builder.pageSize = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "widgetId":
                            builder.widgetId = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "itemId":
                            builder.itemId = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "sectionType":
                            builder.sectionType = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "pageType":
                            builder.pageType = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "serviceToken":
                            builder.serviceToken = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "startIndex":
                            builder.startIndex = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "instanceId":
                            builder.instanceId = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "pageId":
                            builder.pageId = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Logged and ignored so the remaining fields still get parsed; the required
                    // checks below then run on whatever the builder holds.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +
                            " failed to parse when parsing XrayLink so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.widgetId, this, "widgetId");
            JsonParsingUtils.checkNotNull(builder.pageType, this, "pageType");
            JsonParsingUtils.checkNotNull(builder.serviceToken, this, "serviceToken");
            JsonParsingUtils.checkNotNull(builder.pageId, this, "pageId");
            return builder.build();
        }

        @Nonnull
        @Override
        public XrayLink parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace opens here and closes in finally, so it ends even when parseInternal
            // throws.
            final Object _dataFlowTraceContext = serviceTypesProxy.beginTrace("XrayLink:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(_dataFlowTraceContext);
            }
        }

        @Nonnull
        @Override
        public XrayLink parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Same tracing under a separate name for tree input.
            final Object _dataFlowTraceContext = serviceTypesProxy.beginTrace("XrayLink:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                serviceTypesProxy.endTrace(_dataFlowTraceContext);
            }
        }
    }

    private XrayLink(final Builder builder) {
        // fromNullable turns a null builder value into Optional.absent(), so a missing pageSize
        // and an explicit JSON null look the same afterwards.
        this.pageSize = Optional.fromNullable(builder.pageSize);
        // Guava's checkNotNull throws NullPointerException with this message when the value is
        // null. pageType, serviceToken and pageId below follow the same rule.
        this.widgetId = Preconditions.checkNotNull(builder.widgetId, "Unexpected null field: widgetId");
        this.itemId = Optional.fromNullable(builder.itemId);
        this.sectionType = Optional.fromNullable(builder.sectionType);
        this.pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
        this.serviceToken = Preconditions.checkNotNull(builder.serviceToken, "Unexpected null field: serviceToken");
        this.startIndex = Optional.fromNullable(builder.startIndex);
        this.instanceId = Optional.fromNullable(builder.instanceId);
        this.pageId = Preconditions.checkNotNull(builder.pageId, "Unexpected null field: pageId");
    }

    @Override
    public boolean equals(final Object other) {
        boolean result = true;

        // The same instance is equal at once, and null or any non-XrayLink is not. Otherwise all
        // nine fields must match. Optionals compare equal when both are absent or both hold equal
        // strings.
        if (other != this) {
            if (!(other instanceof XrayLink)) {
                result = false;
            } else {
                XrayLink otherXrayLink = (XrayLink)other;
                if (!Objects.equal(this.pageSize, otherXrayLink.pageSize) || !Objects.equal(this.widgetId, otherXrayLink.widgetId) || !Objects.equal(this.itemId, otherXrayLink.itemId) || !Objects.equal(this.sectionType, otherXrayLink.sectionType) || !Objects.equal(this.pageType, otherXrayLink.pageType) || !Objects.equal(this.serviceToken, otherXrayLink.serviceToken) || !Objects.equal(this.startIndex, otherXrayLink.startIndex) || !Objects.equal(this.instanceId, otherXrayLink.instanceId) || !Objects.equal(this.pageId, otherXrayLink.pageId)) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal links hash alike.
        return Objects.hashCode(this.pageSize, this.widgetId, this.itemId, this.sectionType, this.pageType, this.serviceToken, this.startIndex, this.instanceId, this.pageId);
    }

    @Override
    public String toString() {
        // Prints all nine fields. The optional ones show as absent or as their wrapped values.
        return MoreObjects.toStringHelper(this).add("pageSize", this.pageSize).add("widgetId", this.widgetId).add("itemId", this.itemId).add("sectionType", this.sectionType).add("pageType", this.pageType).add("serviceToken", this.serviceToken).add("startIndex", this.startIndex).add("instanceId", this.instanceId).add("pageId", this.pageId).toString();
    }

}
