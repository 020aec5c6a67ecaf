/*
 * Holds three required strings read from JSON: a product type, an application id and an asin.
 * Equality, hashing and toString cover all three fields. A nested Parser builds an instance from a
 * streaming JsonParser or from a JsonNode tree. Both paths assign builder fields as matching keys
 * appear and report, then skip, a value that fails to parse. After the keys are read, they require
 * all three fields to be non-null and call build, whose constructor checks the same three again.
 * The public parse methods put each path inside a trace that always ends.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class ExternalApplicationLink {

    /**
     * All three are required; the constructor below refuses to build if any of them is null.
     */
    public final String productType;
    public final String applicationId;
    public final String asin;

    /**
     * Checks run in field order. For example, a builder with productType and asin set but
     * applicationId left null throws NullPointerException naming applicationId, and asin is never
     * checked.
     */
    private ExternalApplicationLink(@Nonnull ExternalApplicationLink.Builder builder) {
        productType = Preconditions.checkNotNull(builder.productType, "Unexpected null field: productType");
        applicationId = Preconditions.checkNotNull(builder.applicationId, "Unexpected null field: applicationId");
        asin = Preconditions.checkNotNull(builder.asin, "Unexpected null field: asin");
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        @Nonnull
        public String productType;
        @Nonnull
        public String applicationId;
        @Nonnull
        public String asin;

        @Nonnull
        public ExternalApplicationLink build() {
            return new ExternalApplicationLink(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof ExternalApplicationLink)) {
            return false;
        }

        ExternalApplicationLink other = (ExternalApplicationLink) o;
        // Every field must match, and hashCode below combines the same three fields, so equal
        // links always share a hash.
        return Objects.equal(this.productType, other.productType)
            && Objects.equal(this.applicationId, other.applicationId)
            && Objects.equal(this.asin, other.asin);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(productType, applicationId, asin);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("productType", productType)
            .add("applicationId", applicationId)
            .add("asin", asin)
            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<ExternalApplicationLink> {

        @Nonnull private final SimpleParsers.StringParser mStringParser;

        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * The parser must be on the object's START_OBJECT. Keys may come in any order, and each
         * one updates only its own builder field.
         */
        @Nonnull
        private ExternalApplicationLink parseInternal(final @Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ExternalApplicationLink.Builder builder = new ExternalApplicationLink.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();

            // Only FIELD_NAME tokens lead to work; the nextToken at the bottom moves past anything
            // else.
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Advances from the key to its value before the switch, so each case and
                    // skipChildren see the value's first token.
                    token = jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "productType":
                                // A JSON null sets the field to null rather than leaving it
                                // untouched, so a later null for a repeated key cancels an earlier
                                // string.
                                builder.productType = value == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "applicationId":
                                builder.applicationId = value == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "asin":
                                builder.asin = value == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            default:
                                // For an unknown key holding an object or array, this skips to its
                                // matching end so the loop resumes at the next key; scalars need
                                // nothing.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Skips the rest of the failed value and reports it. The field keeps its
                        // prior value, which is null if the key had not appeared before.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing ExternalApplicationLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = jp.nextToken();
            }

            // These run after the loop, so a field whose value was reported as unparsable above
            // still stops the object here if it never got a string.
            JsonParsingUtils.checkNotNull(builder.productType, this, "productType");
            JsonParsingUtils.checkNotNull(builder.applicationId, this, "applicationId");
            JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
            return builder.build();
        }

        /**
         * Same key handling over a tree that has already been read. Unknown keys fall through to
         * the empty default because there is no stream position to keep in step.
         */
        @Nonnull
        private ExternalApplicationLink parseInternal(final @Nonnull JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "ExternalApplicationLink");

            final ExternalApplicationLink.Builder builder = new ExternalApplicationLink.Builder();

            final Iterator<String> itr = root.fieldNames();
            while (itr.hasNext()) {
                final String fieldName = itr.next();
                // The name has just come from fieldNames, so get returns that field's node and not
                // a missing one.
                final JsonNode value = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "productType":
                            builder.productType = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "applicationId":
                            builder.applicationId = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "asin":
                            builder.asin = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // There is no stream to skip in a tree; the loop just moves on to the next
                    // name.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing ExternalApplicationLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.productType, this, "productType");
            JsonParsingUtils.checkNotNull(builder.applicationId, this, "applicationId");
            JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
            return builder.build();
        }

        @Override
        @Nonnull
        public ExternalApplicationLink parse(final @Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block pairs endTrace with this beginTrace even when parseInternal
            // throws.
            final Object token = proxy.beginTrace("ExternalApplicationLink:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public ExternalApplicationLink parse(final @Nonnull JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A separate trace name marks the tree path.
            final Object token = proxy.beginTrace("ExternalApplicationLink:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
