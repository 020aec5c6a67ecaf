/*
 * Builds an immutable value of twelve string fields, two of them required, from JSON read either
 * as a Jackson token stream or as an already-built JsonNode tree. Both Parser paths fill the same
 * mutable Builder field by field. They report and skip any field whose value fails to parse, then
 * check the two required fields before build() wraps the other ten in Guava Optionals. Each public
 * parse entry point runs inside a ServiceTypesProxy trace that is closed even when parsing throws.
 */
package com.amazon.atvplaybackoptimizationservice;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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

public class Asset {

    public final Optional<String> bitrateAdaption;

    public final Optional<String> videoQuality;

    /**
     * Required, so never null on a built instance: the constructor rejects a null here and in
     * streamingTechnology.
     */
    public final String videoMaterialType;

    public final Optional<String> hdrFormat;

    public final Optional<String> contentId;

    public final Optional<String> encode;

    public final Optional<String> audioQuality;

    public final Optional<String> requestedAsin;

    public final Optional<String> titleId;

    public final Optional<String> drm;

    public final String streamingTechnology;

    public final Optional<String> globalTitleId;

    /**
     * Optional.fromNullable turns a null builder value into Optional.absent().
     * Preconditions.checkNotNull throws a NullPointerException naming the field if either required
     * value is null, so a Builder with only optional fields set cannot be built.
     */
    private Asset(final Builder builder) {
        bitrateAdaption = Optional.fromNullable(builder.bitrateAdaption);
        videoQuality = Optional.fromNullable(builder.videoQuality);
        videoMaterialType = Preconditions.checkNotNull(builder.videoMaterialType, "Unexpected null field: videoMaterialType");
        hdrFormat = Optional.fromNullable(builder.hdrFormat);
        contentId = Optional.fromNullable(builder.contentId);
        encode = Optional.fromNullable(builder.encode);
        audioQuality = Optional.fromNullable(builder.audioQuality);
        requestedAsin = Optional.fromNullable(builder.requestedAsin);
        titleId = Optional.fromNullable(builder.titleId);
        drm = Optional.fromNullable(builder.drm);
        streamingTechnology = Preconditions.checkNotNull(builder.streamingTechnology, "Unexpected null field: streamingTechnology");
        globalTitleId = Optional.fromNullable(builder.globalTitleId);

    }

    /**
     * Two assets are equal when all twelve fields match; Optional fields compare by presence and
     * content, so an absent value equals only another absent value.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Asset)) {
            return false;
        }
        final Asset rhs = (Asset)obj;
        return Objects.equal(this.bitrateAdaption, rhs.bitrateAdaption)
                && Objects.equal(this.videoQuality, rhs.videoQuality)
                && Objects.equal(this.videoMaterialType, rhs.videoMaterialType)
                && Objects.equal(this.hdrFormat, rhs.hdrFormat)
                && Objects.equal(this.contentId, rhs.contentId)
                && Objects.equal(this.encode, rhs.encode)
                && Objects.equal(this.audioQuality, rhs.audioQuality)
                && Objects.equal(this.requestedAsin, rhs.requestedAsin)
                && Objects.equal(this.titleId, rhs.titleId)
                && Objects.equal(this.drm, rhs.drm)
                && Objects.equal(this.streamingTechnology, rhs.streamingTechnology)
                && Objects.equal(this.globalTitleId, rhs.globalTitleId);

    }

    /**
     * Hashes the same twelve fields that equals compares, so equal assets get equal hash codes; a
     * field added to one of the two methods must be added to the other.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(bitrateAdaption, videoQuality, videoMaterialType, hdrFormat, contentId, encode, audioQuality, requestedAsin, titleId, drm, streamingTechnology, globalTitleId);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("bitrateAdaption", bitrateAdaption)
                .add("videoQuality", videoQuality)
                .add("videoMaterialType", videoMaterialType)
                .add("hdrFormat", hdrFormat)
                .add("contentId", contentId)
                .add("encode", encode)
                .add("audioQuality", audioQuality)
                .add("requestedAsin", requestedAsin)
                .add("titleId", titleId)
                .add("drm", drm)
                .add("streamingTechnology", streamingTechnology)
                .add("globalTitleId", globalTitleId)
                .toString();

    }

    /**
     * Its public fields are written directly by the parsers and all start as null. build() can be
     * called more than once, each call making a new Asset from the values set at that moment.
     */
    @NotThreadSafe

    @VisibleForTesting
    public static class Builder {

        public String bitrateAdaption;

        public String videoQuality;

        public String videoMaterialType;

        public String hdrFormat;

        public String contentId;

        public String encode;

        public String audioQuality;

        public String requestedAsin;

        public String titleId;

        public String drm;

        public String streamingTechnology;

        public String globalTitleId;

        public Builder() {
        }

        public Asset build() {
            return new Asset(this);
        }

    }

    /**
     * Turns JSON into an Asset from either a streaming JsonParser or a JsonNode tree; the
     * ObjectMapper is only handed to the base class here.
     */
    public static class Parser extends JacksonJsonParserBase<Asset> {

        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;


        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streaming path: the parser must already sit on the object's START_OBJECT token. Known
         * fields are assigned as they appear, so if a key repeats the last occurrence wins,
         * because each match simply overwrites the builder field.
         */
        @Nonnull
        private Asset parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Asset.Builder builder = new Asset.Builder();
            JsonToken token;
            token = jp.getCurrentToken();
            // Fails at once if the current token is not the start of an object, so callers must
            // position the parser on it before calling parse.
            JsonValidator.checkEqual(START_OBJECT, token, jp);
            for (token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value so the switch sees the value token;
                    // a VALUE_NULL sets the field to null instead of calling the string parser.
                    jp.nextToken();
                    token = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "bitrateAdaption":
                                builder.bitrateAdaption = (token == VALUE_NULL) ? null : this.stringParser.parse(jp);
                                break;
                            case "videoQuality":
                                builder.videoQuality = (token == VALUE_NULL) ? null : this.stringParser.parse(jp);
                                break;
                            case "videoMaterialType":
                                // A null is accepted at this point, but it leaves the required
                                // field unset, so an exception is thrown before an Asset is
                                // returned.
                                builder.videoMaterialType = (token == VALUE_NULL) ? null : this.stringParser.parse(jp);
                                break;
                            case "hdrFormat":
                                builder.hdrFormat = (token == VALUE_NULL) ? null : this.stringParser.parse(jp);
                                break;
                            case "contentId":
                                builder.contentId = (token == VALUE_NULL) ? null : this.stringParser.parse(jp);
                                break;
                            case "encode":
                                builder.encode = (token == VALUE_NULL) ? null : this.stringParser.parse(jp);
                                break;
                            case "audioQuality":
                                builder.audioQuality = (token == VALUE_NULL) ? null : this.stringParser.parse(jp);
                                break;
                            case "requestedAsin":
                                builder.requestedAsin = (token == VALUE_NULL) ? null : this.stringParser.parse(jp);
                                break;
                            case "titleId":
                                builder.titleId = (token == VALUE_NULL) ? null : this.stringParser.parse(jp);
                                break;
                            case "drm":
                                builder.drm = (token == VALUE_NULL) ? null : this.stringParser.parse(jp);
                                break;
                            case "streamingTechnology":
                                builder.streamingTechnology = (token == VALUE_NULL) ? null : this.stringParser.parse(jp);
                                break;
                            case "globalTitleId":
                                builder.globalTitleId = (token == VALUE_NULL) ? null : this.stringParser.parse(jp);
                                break;
                            default:
                                // Unknown keys are ignored: skipChildren consumes a nested object
                                // or array so the loop resumes after it, and does nothing for a
                                // scalar value.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException jsonContractException) {
                        // After a failed field, skipping any object or array the value opened
                        // keeps the token stream in step for the next field name; the builder
                        // field keeps whatever it held before.
                        jp.skipChildren();
                        // The failure is reported and parsing goes on, so a bad optional field
                        // costs only that field, while a bad required field is caught by the
                        // checks after the loop.
                        ServiceTypesProxy.getInstance().exception(jsonContractException, fieldName + " failed to parse when parsing Asset so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Required fields are checked only after every field is read, so their position in the
            // object does not matter; build() below also rejects a null for either one.
            JsonParsingUtils.checkNotNull(builder.videoMaterialType, this, "videoMaterialType");
            JsonParsingUtils.checkNotNull(builder.streamingTechnology, this, "streamingTechnology");


            return builder.build();
        }

        /**
         * Tree path: the field rules match the streaming path, but the JSON is already read, so
         * there is no token position to keep in step and unknown keys need no skipping.
         */
        @Nonnull
        private Asset parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "Asset");
            Asset.Builder builder = new Asset.Builder();
            Iterator<String> fields = tree.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                // A JSON null arrives as a node for which isNull() is true, not as a Java null,
                // which is why each case tests value.isNull().
                JsonNode value = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "bitrateAdaption":
                        builder.bitrateAdaption = value.isNull() ? null : this.stringParser.parse(value);
                        break;
                        case "videoQuality":
                        builder.videoQuality = value.isNull() ? null : this.stringParser.parse(value);
                        break;
                        case "videoMaterialType":
                        builder.videoMaterialType = value.isNull() ? null : this.stringParser.parse(value);
                        break;
                        case "hdrFormat":
                        builder.hdrFormat = value.isNull() ? null : this.stringParser.parse(value);
                        break;
                        case "contentId":
                        builder.contentId = value.isNull() ? null : this.stringParser.parse(value);
                        break;
                        case "encode":
                        builder.encode = value.isNull() ? null : this.stringParser.parse(value);
                        break;
                        case "audioQuality":
                        builder.audioQuality = value.isNull() ? null : this.stringParser.parse(value);
                        break;
                        case "requestedAsin":
                        builder.requestedAsin = value.isNull() ? null : this.stringParser.parse(value);
                        break;
                        case "titleId":
                        builder.titleId = value.isNull() ? null : this.stringParser.parse(value);
                        break;
                        case "drm":
                        builder.drm = value.isNull() ? null : this.stringParser.parse(value);
                        break;
                        case "streamingTechnology":
                        builder.streamingTechnology = value.isNull() ? null : this.stringParser.parse(value);
                        break;
                        case "globalTitleId":
                        builder.globalTitleId = value.isNull() ? null : this.stringParser.parse(value);
                        break;
                        default:
                    }
                } catch (JsonContractException jsonContractException) {
                    // With no tokens to skip, a failed field is only reported and the loop moves
                    // to the next name.
                    ServiceTypesProxy.getInstance().exception(jsonContractException, fieldName + " failed to parse when parsing Asset so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // For example {"drm":"x"}, which lacks both videoMaterialType and streamingTechnology,
            // never yields an Asset, because at the latest build() throws on the null
            // videoMaterialType.
            JsonParsingUtils.checkNotNull(builder.videoMaterialType, this, "videoMaterialType");
            JsonParsingUtils.checkNotNull(builder.streamingTechnology, this, "streamingTechnology");

            return builder.build();
        }

        /**
         * Opens an "Asset:Parse" trace and delegates to the streaming parser. The trace ends in
         * finally, so it closes whether parsing returns or throws.
         */
        @Override
        @Nonnull
        public Asset parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypesProxy.beginTrace("Asset:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        /**
         * Traced as "Asset:ParseTree" so tree parses can be told apart from streaming ones; the
         * trace is ended on both return and exception.
         */
        @Override
        @Nonnull
        public Asset parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypesProxy.beginTrace("Asset:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }

}
