/*
 * Holds one asset's attributes as an immutable value and reads it from JSON in two ways: token by
 * token from a streaming JsonParser, or from a JsonNode tree that is already built. Both Parser
 * paths fill the public fields of a mutable Builder by matching each JSON field name in a switch,
 * pass over names they do not know, and call build once at the end. The constructor then wraps
 * every builder field in an Optional. A field whose value fails with JsonContractException is
 * reported through ServiceTypesProxy and left unset, so one bad field does not stop the rest of
 * the object from being read. Each public parse call is bracketed by a begin/end trace on the
 * ServiceTypesProxy instance.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.AssetIdType;
import com.amazon.urlvending.types.AssetQuality;
import com.amazon.urlvending.types.AssetType;
import com.amazon.urlvending.types.LanguageFeature;
import com.amazon.urlvending.types.Resolution;
import com.amazon.urlvending.types.SubtitleFormat;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represents an asset.
 * All fields are Optional so the consumer can tell whether a value was present at all.
 */
public class Asset {

    /**
     * Quality of the asset.
     */
    @Deprecated
    public final Optional<AssetQuality> assetQuality;
    public final Optional<AssetIdType> assetIdType;
    public final Optional<SubtitleFormat> subtitleFormat;
    public final Optional<String> policyId;
    /**
     * Bitrate bounds are kept as the raw string read from JSON; nothing in this class converts
     * them to numbers or compares the minimum with the maximum.
     */
    public final Optional<String> assetMinBitrate;
    public final Optional<Resolution> assetResolution;
    public final Optional<String> assetTag;
    /**
     * Stored as the string read from JSON; no duration parsing happens in this class.
     */
    public final Optional<String> iso8601DurationMaximum;
    public final Optional<LanguageFeature> languageFeature;
    public final Optional<String> assetMaxBitrate;
    public final Optional<String> assetId;
    public final Optional<String> assetOfferType;
    /**
     * Type of the asset.
     */
    @Deprecated
    public final Optional<AssetType> assetType;
    public final Optional<String> audioTrackId;
    public final Optional<String> pvid;

    /**
     * Manifest types for live content.
     */
    public final Optional<ImmutableList<String>> liveManifestTypes;

    /**
     * Wraps each builder field in an Optional, so a field that was never set and one set from a
     * JSON null both end up absent. For example, {"assetId":"a1","pvid":null} gives assetId =
     * Optional.of("a1") and pvid absent. Each builder field is read once here, so later
     * assignments to the builder do not change an Asset already built.
     */
    private Asset(@Nonnull final Builder builder) {
        this.assetQuality = Optional.fromNullable(builder.assetQuality);
        this.assetIdType = Optional.fromNullable(builder.assetIdType);
        this.subtitleFormat = Optional.fromNullable(builder.subtitleFormat);
        this.policyId = Optional.fromNullable(builder.policyId);
        this.assetMinBitrate = Optional.fromNullable(builder.assetMinBitrate);
        this.assetResolution = Optional.fromNullable(builder.assetResolution);
        this.assetTag = Optional.fromNullable(builder.assetTag);
        this.iso8601DurationMaximum = Optional.fromNullable(builder.iso8601DurationMaximum);
        this.languageFeature = Optional.fromNullable(builder.languageFeature);
        this.assetMaxBitrate = Optional.fromNullable(builder.assetMaxBitrate);
        this.assetId = Optional.fromNullable(builder.assetId);
        this.assetOfferType = Optional.fromNullable(builder.assetOfferType);
        this.assetType = Optional.fromNullable(builder.assetType);
        this.audioTrackId = Optional.fromNullable(builder.audioTrackId);
        this.pvid = Optional.fromNullable(builder.pvid);
        this.liveManifestTypes = Optional.fromNullable(builder.liveManifestTypes);
    }

    /**
     * Two Assets are equal when all sixteen Optional fields match, and absent equals absent, so
     * two assets with nothing set are equal; the deprecated fields still take part.
     */
    @Override
    public boolean equals(@Nullable final Object o) {
         if (o == this) {
            return true;
        }
        if (!(o instanceof Asset)) {
            return false;
        }
        Asset that = (Asset)o;
        return (
            Objects.equal(this.assetQuality, that.assetQuality)
            && Objects.equal(this.assetIdType, that.assetIdType)
            && Objects.equal(this.subtitleFormat, that.subtitleFormat)
            && Objects.equal(this.policyId, that.policyId)
            && Objects.equal(this.assetMinBitrate, that.assetMinBitrate)
            && Objects.equal(this.assetResolution, that.assetResolution)
            && Objects.equal(this.assetTag, that.assetTag)
            && Objects.equal(this.iso8601DurationMaximum, that.iso8601DurationMaximum)
            && Objects.equal(this.languageFeature, that.languageFeature)
            && Objects.equal(this.assetMaxBitrate, that.assetMaxBitrate)
            && Objects.equal(this.assetId, that.assetId)
            && Objects.equal(this.assetOfferType, that.assetOfferType)
            && Objects.equal(this.assetType, that.assetType)
            && Objects.equal(this.audioTrackId, that.audioTrackId)
            && Objects.equal(this.pvid, that.pvid)
            && Objects.equal(this.liveManifestTypes, that.liveManifestTypes)
        );
    }

    /**
     * Hashes the same sixteen fields that equals compares, so equal assets share a hash code;
     * adding or removing a field means changing equals, hashCode and toString together.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.assetQuality,
                this.assetIdType,
                this.subtitleFormat,
                this.policyId,
                this.assetMinBitrate,
                this.assetResolution,
                this.assetTag,
                this.iso8601DurationMaximum,
                this.languageFeature,
                this.assetMaxBitrate,
                this.assetId,
                this.assetOfferType,
                this.assetType,
                this.audioTrackId,
                this.pvid,
                this.liveManifestTypes
        );
    }

    /**
     * Each field is printed as its Optional, so absent values show as Optional.absent() instead of
     * being left out.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("assetQuality", this.assetQuality)
                .add("assetIdType", this.assetIdType)
                .add("subtitleFormat", this.subtitleFormat)
                .add("policyId", this.policyId)
                .add("assetMinBitrate", this.assetMinBitrate)
                .add("assetResolution", this.assetResolution)
                .add("assetTag", this.assetTag)
                .add("iso8601DurationMaximum", this.iso8601DurationMaximum)
                .add("languageFeature", this.languageFeature)
                .add("assetMaxBitrate", this.assetMaxBitrate)
                .add("assetId", this.assetId)
                .add("assetOfferType", this.assetOfferType)
                .add("assetType", this.assetType)
                .add("audioTrackId", this.audioTrackId)
                .add("pvid", this.pvid)
                .add("liveManifestTypes", this.liveManifestTypes)
                .toString();
    }

    /**
     * Mutable holder that the parsers write into, where null in any field means absent. It does no
     * checks, so build works on an empty builder and may be called more than once, each call
     * giving a new Asset from the field values at that moment. Not for sharing across threads.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        @Deprecated
        public AssetQuality assetQuality;
        public AssetIdType assetIdType;
        public SubtitleFormat subtitleFormat;
        public String policyId;
        public String assetMinBitrate;
        public Resolution assetResolution;
        public String assetTag;
        public String iso8601DurationMaximum;
        public LanguageFeature languageFeature;
        public String assetMaxBitrate;
        public String assetId;
        public String assetOfferType;
        @Deprecated
        public AssetType assetType;
        public String audioTrackId;
        public String pvid;
        public ImmutableList<String> liveManifestTypes;

        @Nonnull
        public Asset build() {
            return new Asset(this);
        }
    }

    /**
     * Parser for Asset.
     */
    public static class Parser extends JacksonJsonParserBase<Asset> {

        /**
         * Sub-parsers for the enum, string and list fields, created once per Parser and used by
         * both parseInternal overloads; any JsonContractException they throw is caught per field.
         */
        private final EnumParser<Resolution> mResolutionParser  = EnumParser.newParser(Resolution.class);
        private final EnumParser<AssetQuality> mAssetQualityParser  = EnumParser.newParser(AssetQuality.class);
        private final EnumParser<LanguageFeature> mLanguageFeatureParser  = EnumParser.newParser(LanguageFeature.class);
        private final EnumParser<AssetIdType> mAssetIdTypeParser  = EnumParser.newParser(AssetIdType.class);
        /**
         * Reads liveManifestTypes as a JSON array, handing each element to the shared
         * StringParser.
         */
        private final ListParser<String> mLiveManifestTypeListParser  = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        private final EnumParser<SubtitleFormat> mSubtitleFormatParser  = EnumParser.newParser(SubtitleFormat.class);
        private final EnumParser<AssetType> mAssetTypeParser  = EnumParser.newParser(AssetType.class);
        private final SimpleParsers.StringParser mStringParser  = SimpleParsers.StringParser.INSTANCE;

        /**
         * The mapper goes only to JacksonJsonParserBase; this class does not use it directly.
         */
        public Parser(final @Nonnull ObjectMapper mapper) {
            super(mapper);
        }
        /**
         * Streaming path: the caller's parser must already sit on the object's START_OBJECT token.
         * The loop handles only FIELD_NAME tokens and stops at the first token for which
         * isInsideObject returns false.
         */
        @SuppressWarnings("unused")
        @Nonnull
        private Asset parseInternal(@Nonnull final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            for (JsonToken token = p.nextToken(); JsonValidator.isInsideObject(token); token = p.nextToken()) {
                // Only a FIELD_NAME starts a field; any other token met here is passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = p.getCurrentName();
                // Moves from the name to its value, so every case below starts with the parser on
                // the value token, and fieldToken lets a JSON null be caught before any sub-parser
                // sees it.
                p.nextToken();
                JsonToken fieldToken = p.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "assetQuality":
                        // A JSON null is stored as null without calling the sub-parser and later
                        // becomes an absent Optional; each case below follows the same pattern. If
                        // a field name appears twice, the later value replaces the earlier one.
                        builder.assetQuality = fieldToken == JsonToken.VALUE_NULL ? null : mAssetQualityParser.parse(p);
                        break;
                    case "assetIdType":
                        builder.assetIdType = fieldToken == JsonToken.VALUE_NULL ? null : mAssetIdTypeParser.parse(p);
                        break;
                    case "subtitleFormat":
                        builder.subtitleFormat = fieldToken == JsonToken.VALUE_NULL ? null : mSubtitleFormatParser.parse(p);
                        break;
                    case "policyId":
                        builder.policyId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                        break;
                    case "assetMinBitrate":
                        builder.assetMinBitrate = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                        break;
                    case "assetResolution":
                        builder.assetResolution = fieldToken == JsonToken.VALUE_NULL ? null : mResolutionParser.parse(p);
                        break;
                    case "assetTag":
                        builder.assetTag = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                        break;
                    case "iso8601DurationMaximum":
                        builder.iso8601DurationMaximum = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                        break;
                    case "languageFeature":
                        builder.languageFeature = fieldToken == JsonToken.VALUE_NULL ? null : mLanguageFeatureParser.parse(p);
                        break;
                    case "assetMaxBitrate":
                        builder.assetMaxBitrate = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                        break;
                    case "assetId":
                        builder.assetId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                        break;
                    case "assetOfferType":
                        builder.assetOfferType = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                        break;
                    case "assetType":
                        builder.assetType = fieldToken == JsonToken.VALUE_NULL ? null : mAssetTypeParser.parse(p);
                        break;
                    case "audioTrackId":
                        builder.audioTrackId = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                        break;
                    case "pvid":
                        builder.pvid = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                        break;
                    case "liveManifestTypes":
                        builder.liveManifestTypes = fieldToken == JsonToken.VALUE_NULL ? null : mLiveManifestTypeListParser.parse(p);
                        break;
                    default:
                        // For an unknown field, skipChildren passes over a nested object or array
                        // as a whole and does nothing for a scalar, so inner names are never
                        // matched by this switch. For example, "extra":{"assetId":"x"} leaves
                        // assetId unset.
                        p.skipChildren();
                        break;
                    }
                } catch (final JsonContractException e) {
                    // After a failed value, the parser is moved past it if it still sits on a
                    // container start. The error is then reported and the loop goes on, and the
                    // builder field keeps whatever it held before, usually null.
                    p.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Asset so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // An Asset is built even when fields failed or none were present; an empty object {}
            // gives an Asset with all sixteen fields absent.
            return builder.build();
        }
        /**
         * Tree path: the whole value is already in memory, so no token positioning is needed, and
         * unknown fields are simply not handled by the switch.
         */
        @SuppressWarnings("unused")
        @Nonnull
        private Asset parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // A node that is not an object, such as an array or a string, is rejected before any
            // field is read.
            JsonParsingUtils.throwIfNotObject(node, "Asset");
            Builder builder = new Builder();
            for (Iterator<String> iter = node.fieldNames(); iter.hasNext();) {
                String fieldName = iter.next();
                // Not null here, because the name comes from the node's own field list; a JSON
                // null arrives as a node for which isNull is true.
                JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "assetQuality":
                            builder.assetQuality = fieldNode.isNull() ? null : mAssetQualityParser.parse(fieldNode);
                            break;
                        case "assetIdType":
                            builder.assetIdType = fieldNode.isNull() ? null : mAssetIdTypeParser.parse(fieldNode);
                            break;
                        case "subtitleFormat":
                            builder.subtitleFormat = fieldNode.isNull() ? null : mSubtitleFormatParser.parse(fieldNode);
                            break;
                        case "policyId":
                            builder.policyId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "assetMinBitrate":
                            builder.assetMinBitrate = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "assetResolution":
                            builder.assetResolution = fieldNode.isNull() ? null : mResolutionParser.parse(fieldNode);
                            break;
                        case "assetTag":
                            builder.assetTag = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "iso8601DurationMaximum":
                            builder.iso8601DurationMaximum = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "languageFeature":
                            builder.languageFeature = fieldNode.isNull() ? null : mLanguageFeatureParser.parse(fieldNode);
                            break;
                        case "assetMaxBitrate":
                            builder.assetMaxBitrate = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "assetId":
                            builder.assetId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "assetOfferType":
                            builder.assetOfferType = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "assetType":
                            builder.assetType = fieldNode.isNull() ? null : mAssetTypeParser.parse(fieldNode);
                            break;
                        case "audioTrackId":
                            builder.audioTrackId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "pvid":
                            builder.pvid = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "liveManifestTypes":
                            builder.liveManifestTypes = fieldNode.isNull() ? null : mLiveManifestTypeListParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // No skipping is needed after a failure in a tree; the error is reported, this
                    // field stays unset, and the next name is taken.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Asset so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
        /**
         * Performs validation and constructs an instance of Asset from the passed in parser.
         *
         * @param p
         *            the JsonParser from which to de-serialize an Asset
         * @return the newly built Asset instance de-serialized from the passed in
         *         parser
         */
        @Override
        @Nonnull
        public Asset parse(@Nonnull final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            // The trace begins before parsing and ends in finally, so it closes even when
            // parseInternal throws; the handle from beginTrace is the one passed to endTrace.
            final ServiceTypesProxy r = ServiceTypesProxy.getInstance();
            final Object requestHandle = r.beginTrace("Asset:Parse");
            try {
                return parseInternal(p);
            } finally {
                r.endTrace(requestHandle);
            }
        }
        /**
         * Performs validation and constructs an instance of Asset from the passed in
         * JsonNode.
         *
         * @param node
         *            the JsonNode from which to de-serialize an Asset
         * @return the newly built Asset instance de-serialized from the passed in
         *         JsonNode
         */
        @Override
        @Nonnull
        public Asset parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy r = ServiceTypesProxy.getInstance();
            // Tree parsing uses its own trace name, so it can be told apart from the streaming
            // path.
            final Object requestHandle = r.beginTrace("Asset:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                r.endTrace(requestHandle);
            }
        }

    }

}
