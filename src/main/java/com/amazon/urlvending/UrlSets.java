/*
 * Reads a JSON object of nine optional fields into an immutable value whose members are Optionals.
 * The fields are three id strings, an Asset, lists of DebStep, SubtitleUrl and AudioTrackMetadata,
 * a map from UrlSetsMapKey to UrlSet, and a key-type string. The nested Parser builds one
 * sub-parser per field type in its constructor and hands each field value to the matching one. The
 * urlSetsMap branch reaches UrlSet.Parser through a MapParser, so nested UrlSet values are
 * finished before this Builder is built. Both entry points trace the call, fill a fresh Builder
 * and call build. A field that fails with JsonContractException is reported and skipped while the
 * other fields are still read.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.UrlSetsMapKey;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class UrlSets {

    /********** Begin fields section **********/
    public final Optional<String> defaultAudioTrackId;

    /**
     * Read by Asset.Parser. It is absent when the key is missing or null, and also when parsing
     * throws JsonContractException, unless an earlier duplicate key already set it.
     */
    public final Optional<Asset> asset;

    public final Optional<String> fulfillmentSessionId;

    /**
     * Each value is a complete UrlSet produced by UrlSet.Parser, keyed by a UrlSetsMapKey
     * constant.
     */
    public final Optional<ImmutableMap<UrlSetsMapKey, UrlSet>> urlSetsMap;

    public final Optional<String> masterSessionId;

    /**
     * For this list and the two below, a JSON null and a missing key both give absent; only a
     * non-null value is handed to its ListParser.
     */
    public final Optional<ImmutableList<DebStep>> debInfo;

    public final Optional<ImmutableList<SubtitleUrl>> subtitleUrls;

    public final Optional<ImmutableList<AudioTrackMetadata>> audioTrackMetadataList;

    /**
     * A plain string; nothing here checks it against the UrlSetsMapKey constants that key
     * urlSetsMap.
     */
    public final Optional<String> urlSetsMapKeyType;
    /********** End fields section **********/

    private UrlSets(@Nonnull final Builder builder) {
        // Private, so Builder.build is the only way in. Every builder field passes through
        // Optional.fromNullable, so a null reference maps to absent and anything else to present.
        this.defaultAudioTrackId = Optional.fromNullable(builder.defaultAudioTrackId);
        this.asset = Optional.fromNullable(builder.asset);
        this.fulfillmentSessionId = Optional.fromNullable(builder.fulfillmentSessionId);
        this.urlSetsMap = Optional.fromNullable(builder.urlSetsMap);
        this.masterSessionId = Optional.fromNullable(builder.masterSessionId);
        this.debInfo = Optional.fromNullable(builder.debInfo);
        this.subtitleUrls = Optional.fromNullable(builder.subtitleUrls);
        this.audioTrackMetadataList = Optional.fromNullable(builder.audioTrackMetadataList);
        this.urlSetsMapKeyType = Optional.fromNullable(builder.urlSetsMapKeyType);

    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof UrlSets)) {
            return false;
        }

        final UrlSets other = (UrlSets)obj;
        // Field-by-field comparison of the Optional wrappers across all nine fields. Two instances
        // built from identical builders compare equal; an absent field never equals a present one.
        return     Objects.equal(this.defaultAudioTrackId, other.defaultAudioTrackId)
                && Objects.equal(this.asset, other.asset)
                && Objects.equal(this.fulfillmentSessionId, other.fulfillmentSessionId)
                && Objects.equal(this.urlSetsMap, other.urlSetsMap)
                && Objects.equal(this.masterSessionId, other.masterSessionId)
                && Objects.equal(this.debInfo, other.debInfo)
                && Objects.equal(this.subtitleUrls, other.subtitleUrls)
                && Objects.equal(this.audioTrackMetadataList, other.audioTrackMetadataList)
                && Objects.equal(this.urlSetsMapKeyType, other.urlSetsMapKeyType)
                ;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the nine fields that equals compares, so equal instances share a hash
        // code.
        return Objects.hashCode(this.defaultAudioTrackId,
                this.asset,
                this.fulfillmentSessionId,
                this.urlSetsMap,
                this.masterSessionId,
                this.debInfo,
                this.subtitleUrls,
                this.audioTrackMetadataList,
                this.urlSetsMapKeyType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("defaultAudioTrackId", defaultAudioTrackId)
                .add("asset", asset)
                .add("fulfillmentSessionId", fulfillmentSessionId)
                .add("urlSetsMap", urlSetsMap)
                .add("masterSessionId", masterSessionId)
                .add("debInfo", debInfo)
                .add("subtitleUrls", subtitleUrls)
                .add("audioTrackMetadataList", audioTrackMetadataList)
                .add("urlSetsMapKeyType", urlSetsMapKeyType)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String defaultAudioTrackId;
        public Asset asset;
        public String fulfillmentSessionId;
        public ImmutableMap<UrlSetsMapKey, UrlSet> urlSetsMap;
        public String masterSessionId;
        public ImmutableList<DebStep> debInfo;
        public ImmutableList<SubtitleUrl> subtitleUrls;
        public ImmutableList<AudioTrackMetadata> audioTrackMetadataList;
        public String urlSetsMapKeyType;

        public UrlSets build() {
            return new UrlSets(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<UrlSets> {

        // Complex parsers
        private final Asset.Parser mAssetParser;

        // Collection parsers
        private final ListParser<DebStep> mDebInfoParser;
        private final ListParser<SubtitleUrl> mSubtitleUrlListParser;
        private final ListParser<AudioTrackMetadata> mAudioTrackMetadataListParser;

        // Simple parsers
        private final MapParser<UrlSetsMapKey, UrlSet> mUrlSetsMapParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Every sub-parser is created here once with the shared ObjectMapper. This includes the
         * UrlSet.Parser nested inside the UrlSetsMapKey-keyed MapParser. The Builder itself is
         * created per call in parseInternal, so no field values carry over between parses.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            // Complex parsers
            mAssetParser = new Asset.Parser(objectMapper);

            // Collection parsers
            mDebInfoParser = ListParser.newParser(new DebStep.Parser(objectMapper));
            // Wraps the element parser in a ListParser so that each array entry is handed to
            // SubtitleUrl.Parser.
            mSubtitleUrlListParser = ListParser.newParser(new SubtitleUrl.Parser(objectMapper));
            mAudioTrackMetadataListParser = ListParser.newParser(new AudioTrackMetadata.Parser(objectMapper));

            // Simple parsers
            mUrlSetsMapParser = MapParser.newParser(
                EnumParser.newParser(UrlSetsMapKey.class),
                new UrlSet.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private UrlSets parseInternal(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must have the parser sitting on START_OBJECT; checkEqual tests the
            // current token before the first nextToken.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            JsonToken token = p.nextToken();

            while (JsonValidator.isInsideObject(token)) {
                // Only FIELD_NAME tokens start work. Any other token reaching this point is
                // ignored and the nextToken at the bottom moves on.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = p.getCurrentName();

                    // Moves onto the value, so the null test and the chosen sub-parser both start
                    // from the value's first token.
                    p.nextToken();
                    final JsonToken tokenAfterFieldName = p.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "defaultAudioTrackId":
                                // Worked example: for
                                // {"masterSessionId":"a","masterSessionId":null}, the first pair
                                // stores "a" and the second overwrites it with null, so the result
                                // is absent. Later duplicates always replace earlier ones.
                                builder.defaultAudioTrackId = (tokenAfterFieldName == JsonToken.VALUE_NULL) ? null : mStringParser.parse(p);
                                break;
                            case "asset":
                                builder.asset = (tokenAfterFieldName == JsonToken.VALUE_NULL) ? null : mAssetParser.parse(p);
                                break;
                            case "fulfillmentSessionId":
                                builder.fulfillmentSessionId = (tokenAfterFieldName == JsonToken.VALUE_NULL) ? null : mStringParser.parse(p);
                                break;
                            case "urlSetsMap":
                                // A null urlSetsMap skips the map parser entirely. Otherwise the
                                // whole map, including each nested UrlSet, is read before control
                                // returns here.
                                builder.urlSetsMap = (tokenAfterFieldName == JsonToken.VALUE_NULL) ? null : mUrlSetsMapParser.parse(p);
                                break;
                            case "masterSessionId":
                                builder.masterSessionId = (tokenAfterFieldName == JsonToken.VALUE_NULL) ? null : mStringParser.parse(p);
                                break;
                            case "debInfo":
                                builder.debInfo = (tokenAfterFieldName == JsonToken.VALUE_NULL) ? null : mDebInfoParser.parse(p);
                                break;
                            case "subtitleUrls":
                                builder.subtitleUrls = (tokenAfterFieldName == JsonToken.VALUE_NULL) ? null : mSubtitleUrlListParser.parse(p);
                                break;
                            case "audioTrackMetadataList":
                                builder.audioTrackMetadataList = (tokenAfterFieldName == JsonToken.VALUE_NULL) ? null : mAudioTrackMetadataListParser.parse(p);
                                break;
                            case "urlSetsMapKeyType":
                                builder.urlSetsMapKeyType = (tokenAfterFieldName == JsonToken.VALUE_NULL) ? null : mStringParser.parse(p);
                                break;
                            default:
                                // Unknown keys are skipped. For an object or array value,
                                // skipChildren advances to its matching close token; a scalar
                                // needs no movement, since the value token is already the last
                                // one.
                                p.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // After a contract failure the current token may still open an object or
                        // array. skipChildren moves past it so the next nextToken reaches the
                        // following field, and the failed builder field keeps whatever it held
                        // before.
                        p.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing UrlSets " +
                                "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Advances past the value just handled; the loop ends when isInsideObject no
                // longer accepts the token.
                token = p.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private UrlSets parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Tree input must be an object node; anything else is rejected before the Builder is
            // created.
            JsonParsingUtils.throwIfNotObject(node, "UrlSets");

            final Builder builder = new Builder();
            // Visits only the names present in the node, so keys missing from the JSON are never
            // assigned and become absent after build.
            final Iterator<String> iter = node.fieldNames();
            while (iter.hasNext()) {
                final String fieldName = iter.next();
                final JsonNode jsonNode = node.get(fieldName);

                try {
                    // There is no default case: unrecognised names match nothing and are ignored,
                    // which in tree form needs no skipping.
                    switch (fieldName) {
                        case "defaultAudioTrackId":
                            builder.defaultAudioTrackId = (jsonNode.isNull()) ? null : mStringParser.parse(jsonNode);
                            break;
                        case "asset":
                            builder.asset = (jsonNode.isNull()) ? null : mAssetParser.parse(jsonNode);
                            break;
                        case "fulfillmentSessionId":
                            builder.fulfillmentSessionId = (jsonNode.isNull()) ? null : mStringParser.parse(jsonNode);
                            break;
                        case "urlSetsMap":
                            // For a JSON null the map parser is not called and the field ends up
                            // absent; a non-null node is handed whole to mUrlSetsMapParser.
                            builder.urlSetsMap = (jsonNode.isNull()) ? null : mUrlSetsMapParser.parse(jsonNode);
                            break;
                        case "masterSessionId":
                            builder.masterSessionId = (jsonNode.isNull()) ? null : mStringParser.parse(jsonNode);
                            break;
                        case "debInfo":
                            builder.debInfo = (jsonNode.isNull()) ? null : mDebInfoParser.parse(jsonNode);
                            break;
                        case "subtitleUrls":
                            builder.subtitleUrls = (jsonNode.isNull()) ? null : mSubtitleUrlListParser.parse(jsonNode);
                            break;
                        case "audioTrackMetadataList":
                            builder.audioTrackMetadataList = (jsonNode.isNull()) ? null : mAudioTrackMetadataListParser.parse(jsonNode);
                            break;
                        case "urlSetsMapKeyType":
                            builder.urlSetsMapKeyType = (jsonNode.isNull()) ? null : mStringParser.parse(jsonNode);
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only the failing field is lost; the loop continues with the next name from
                    // the iterator, and other exception types still propagate.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing UrlSets " +
                            "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public UrlSets parse(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();

            // The finally block guarantees endTrace runs even when parseInternal throws, so the
            // trace opened here is always closed.
            final Object metric = proxy.beginTrace("UrlSets:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(metric);
            }
        }

        @Nonnull
        @Override
        public UrlSets parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();

            // The tree form uses its own trace name, so the two paths can be told apart in
            // recorded traces.
            final Object metric = proxy.beginTrace("UrlSets:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(metric);
            }
        }
    }
}
