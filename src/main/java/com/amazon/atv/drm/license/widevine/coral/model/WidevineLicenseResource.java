/*
 * Holds a Widevine license as raw bytes together with its metadata, and reads it from JSON either
 * as a token stream or from a JsonNode tree. Each public parse wraps the matching parseInternal in
 * a ServiceTypesProxy trace. parseInternal fills a Builder field by field, and any field that
 * fails with JsonContractException is reported and skipped. Both required fields are then checked,
 * and build hands the Builder to the private constructor. That constructor rejects null for either
 * field, so every built instance has both set.
 */
package com.amazon.atv.drm.license.widevine.coral.model;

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
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * The representation of a Widevine license including its metadata.
 */
public class WidevineLicenseResource {

    /**
     * The raw license bytes. It is guaranteed to be non-null.
     */
    public final ByteBuffer license;

    /**
     * Represents the metadata describing the {@link WidevineLicenseResource#license}.
     * It is guaranteed to be non-null.
     */
    public final WidevineLicenseMetadata metadata;

    /**
     * This constructor is private, use {@link Builder} to instantiate.
     */
    private WidevineLicenseResource(@Nonnull final Builder builder) {
        // Metadata is checked before license, so when both are null the NullPointerException
        // message names metadata. The builder's ByteBuffer reference is stored as given, so its
        // contents and position are shared with whoever else holds that buffer.
        this.metadata = Preconditions.checkNotNull(builder.metadata, "Unexpected null field: metadata");
        this.license = Preconditions.checkNotNull(builder.license, "Unexpected null field: license");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof WidevineLicenseResource)) {
            return false;
        }
        final WidevineLicenseResource other = (WidevineLicenseResource)obj;
        // ByteBuffer equality and hash depend on the bytes between position and limit, so reading
        // from license changes whether two resources compare equal and what hashCode returns.
        return Objects.equal(metadata, other.metadata)
                && Objects.equal(license, other.license);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(metadata, license);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("metadata", metadata)
                .add("license", license)
                .toString();
    }

    /**
     * Use this to create associated instance of
     * {@link WidevineLicenseResource}.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * See {@link WidevineLicenseResource#metadata}.
         */
        public WidevineLicenseMetadata metadata;

        /**
         * See {@link WidevineLicenseResource#license}.
         */
        public ByteBuffer license;

        /**
         * Call the final build method to create the target instance.
         *
         * @return a new instance of {@link WidevineLicenseResource}.
         */
        public WidevineLicenseResource build() {
            // Each call makes a new resource from the builder's current fields; the builder is
            // left unchanged and can be reused.
            return new WidevineLicenseResource(this);
        }
    }

    /**
     * Delegates the metadata object to WidevineLicenseMetadata.Parser and the license value to
     * SimpleParsers.BlobParser; keys other than metadata and license are ignored.
     */
    public static class Parser extends JacksonJsonParserBase<WidevineLicenseResource>
    {
        private final WidevineLicenseMetadata.Parser mWidevineLicenseMetadataParser;
        private final SimpleParsers.BlobParser mWidevineLicenseParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mWidevineLicenseMetadataParser = new WidevineLicenseMetadata.Parser(objectMapper);
            mWidevineLicenseParser = SimpleParsers.BlobParser.INSTANCE;
        }
        
        @Nonnull
        private WidevineLicenseResource parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already stand on the object's opening brace; the loop below advances
            // token by token until JsonValidator.isInsideObject reports that the object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the field name onto its value, so the sub-parsers and
                    // skipChildren start on the value's first token.
                    token = parser.nextToken();
                    final JsonToken fieldValueToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "metadata":
                               // An explicit JSON null leaves the field null, which the required
                               // checks after the loop then catch; a repeated key overwrites the
                               // earlier value.
                               builder.metadata = fieldValueToken == JsonToken.VALUE_NULL ? null : mWidevineLicenseMetadataParser.parse(parser);
                               break;
                            case "license":
                               builder.license = fieldValueToken == JsonToken.VALUE_NULL ? null : mWidevineLicenseParser.parse(parser);
                               break;
                            default:
                               // For example, with an unknown key extra whose value is {"a":1},
                               // skipChildren jumps to the matching closing brace, so a is not
                               // read as a field of this object.
                               parser.skipChildren();
                               break;
                        }
                    } catch (final JsonContractException e) {
                         // The JsonContractException is reported through ServiceTypesProxy instead
                         // of thrown, so one bad field does not stop the rest of the object.
                         // skipChildren passes over the value if the parser still stands on its
                         // opening object or array token.
                         parser.skipChildren();
                         ServiceTypesProxy.getInstance().exception(
                                 e,
                                 fieldName + " failed to parse when parsing WidevineLicenseResource so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // A field that was absent, JSON null or failed to parse is still null here. Both
            // fields are checked with this parser and the field name before build, whose
            // constructor would otherwise throw NullPointerException.
            JsonParsingUtils.checkNotNull(builder.metadata, this, "metadata");
            JsonParsingUtils.checkNotNull(builder.license, this, "license");

            return builder.build();
        }
        
        @Nonnull
        private WidevineLicenseResource parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // Same field rules as the streaming variant, but over a node already fully read, so
            // unknown keys and failed values need no skipping.
            JsonParsingUtils.throwIfNotObject(root, "WidevineLicenseResource");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = root.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = root.get(fieldName);

                try {
                    switch (fieldName) {
                        case "metadata":
                           builder.metadata = fieldValue.isNull() ? null : mWidevineLicenseMetadataParser.parse(fieldValue);
                           break;
                        case "license":
                           builder.license = fieldValue.isNull() ? null : mWidevineLicenseParser.parse(fieldValue);
                           break;
                        default:
                           break;
                    }
                } catch (final JsonContractException e) {
                     ServiceTypesProxy.getInstance().exception(
                             e,
                             fieldName + " failed to parse when parsing WidevineLicenseResource so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.metadata, this, "metadata");
            JsonParsingUtils.checkNotNull(builder.license, this, "license");

            return builder.build();
        }

        @Override
        @Nonnull
        public WidevineLicenseResource parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
             // The token from beginTrace is closed in the finally block, so the trace ends even
             // when parsing throws. The tree path uses the distinct name ParseTree.
             final ServiceTypesProxy sp = ServiceTypesProxy.getInstance();
             final Object trace = sp.beginTrace("WidevineLicenseResource:Parse"); 
             try {
                 return parseInternal(parser);
             } finally {
                 sp.endTrace(trace);
             }
        }
        
        @Override
        @Nonnull
        public WidevineLicenseResource parse(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy sp = ServiceTypesProxy.getInstance();
            final Object trace = sp.beginTrace("WidevineLicenseResource:ParseTree"); 
            try {
                return parseInternal(root);
            } finally {
                sp.endTrace(trace);
            }
        }
    }
}
