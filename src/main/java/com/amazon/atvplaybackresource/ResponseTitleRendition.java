/*
 * Holds the rendition details of one title from a service response as thirteen immutable Optional
 * fields, and builds them from JSON. The nested Parser reads either a streaming JsonParser or a
 * JsonNode tree. Both paths fill a mutable Builder field by field, turning a missing key or a JSON
 * null into null, then call build(), whose private constructor wraps each value with
 * Optional.fromNullable. Nested values go to AuditPing, TimeShift and SelectedEntitlement parsers
 * made from the same ObjectMapper, and to enum parsers. A field that breaks its contract is
 * reported through ServiceTypesProxy and keeps its earlier value, normally null, so one bad value
 * does not fail the whole object.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.AudioQuality;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackdevice.types.VideoQuality;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import static com.amazon.avod.util.json.JsonValidator.isInsideObject;
import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

/**
 * ResponseTitleRendition is part of the service response.
 * 
 * It provides various meta data about a content item (disclaimerText, audioQuality, videoQuality, ...)
 */
public class ResponseTitleRendition {
    
    /**
     * Like every field below, this is never null itself: it is Optional.absent() when the JSON
     * left the key out or sent null for it.
     */
    @Nonnull
    public final Optional<String> disclaimerText;
    @Nonnull
    public final Optional<AudioQuality> audioQuality;
    /**
     * Kept as the raw JSON string; nothing in this class reads it as a time.
     */
    @Nonnull
    public final Optional<String> deleteAssetAfter;
    @Nonnull
    public final Optional<VideoQuality> videoQuality;
    @Nonnull
    public final Optional<VideoMaterialType> videoMaterialType;
    /**
     * Present only when an auditPings array was sent; each element was read by an AuditPing.Parser
     * through a ListParser.
     */
    @Nonnull
    public final Optional<ImmutableList<AuditPing>> auditPings;
    @Nonnull
    public final Optional<TimeShift> timeShift;
    @Nonnull
    public final Optional<String> contentId;
    /**
      *  details for the current entitlement.
      */
    @Nonnull
    public final Optional<SelectedEntitlement> selectedEntitlement;
    @Nonnull
    public final Optional<String> titleId;
    /**
      *  describes the Audio track id to use.
      */
    @Nonnull
    public final Optional<String> audioTrackId;
    /**
     * Read by SimpleParsers.LongParser and boxed, so absent and zero stay distinct.
     */
    @Nonnull
    public final Optional<Long> liveLookbackSec;
    @Nonnull
    public final Optional<String> asin;

    /**
     * Copies each nullable builder value into an Optional. A key the JSON omitted and one it sent
     * as null both end up absent and cannot be told apart afterwards. The builder is not kept
     * after construction.
     */
    private ResponseTitleRendition(@Nonnull final Builder builder) {
        disclaimerText = Optional.fromNullable(builder.disclaimerText);
        audioQuality = Optional.fromNullable(builder.audioQuality);
        deleteAssetAfter = Optional.fromNullable(builder.deleteAssetAfter);
        videoQuality = Optional.fromNullable(builder.videoQuality);
        videoMaterialType = Optional.fromNullable(builder.videoMaterialType);
        auditPings = Optional.fromNullable(builder.auditPings);
        timeShift = Optional.fromNullable(builder.timeShift);
        contentId = Optional.fromNullable(builder.contentId);
        selectedEntitlement = Optional.fromNullable(builder.selectedEntitlement);
        titleId = Optional.fromNullable(builder.titleId);
        audioTrackId = Optional.fromNullable(builder.audioTrackId);
        liveLookbackSec = Optional.fromNullable(builder.liveLookbackSec);
        asin = Optional.fromNullable(builder.asin);
    }
    
    /**
     * Value equality over all thirteen Optional fields. Absent equals absent, so two renditions
     * parsed from {} are equal. A field added to the class must also be added here and to
     * hashCode, or equal objects could hash differently.
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof ResponseTitleRendition)) {
            return false;
        }
        final ResponseTitleRendition that = (ResponseTitleRendition) object;
        return Objects.equal(disclaimerText, that.disclaimerText) &&
               Objects.equal(audioQuality, that.audioQuality) &&
               Objects.equal(deleteAssetAfter, that.deleteAssetAfter) &&
               Objects.equal(videoQuality, that.videoQuality) &&
               Objects.equal(videoMaterialType, that.videoMaterialType) &&
               Objects.equal(auditPings, that.auditPings) &&
               Objects.equal(timeShift, that.timeShift) &&
               Objects.equal(contentId, that.contentId) &&
               Objects.equal(selectedEntitlement, that.selectedEntitlement) &&
               Objects.equal(titleId, that.titleId) &&
               Objects.equal(audioTrackId, that.audioTrackId) &&
               Objects.equal(liveLookbackSec, that.liveLookbackSec) &&
               Objects.equal(asin, that.asin);
    }
    
    /**
     * Hashes the same thirteen fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(disclaimerText, audioQuality, deleteAssetAfter, videoQuality, videoMaterialType, auditPings, timeShift, contentId, selectedEntitlement, titleId, audioTrackId, liveLookbackSec, asin);
    }
    
    /**
     * Absent fields print as Optional.absent(), so the output shows which keys were missing or
     * null.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("disclaimerText", disclaimerText)
            .add("audioQuality", audioQuality)
            .add("deleteAssetAfter", deleteAssetAfter)
            .add("videoQuality", videoQuality)
            .add("videoMaterialType", videoMaterialType)
            .add("auditPings", auditPings)
            .add("timeShift", timeShift)
            .add("contentId", contentId)
            .add("selectedEntitlement", selectedEntitlement)
            .add("titleId", titleId)
            .add("audioTrackId", audioTrackId)
            .add("liveLookbackSec", liveLookbackSec)
            .add("asin", asin)
            .toString();
    }
    
    /**
     * Builder builds ResponseTitleRendition objects.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        /**
         * Public nullable fields that Parser assigns directly; null here becomes Optional.absent()
         * in the built object. If a key appears twice in the JSON, the later assignment wins.
         */
        @Nullable
        public String disclaimerText;
        @Nullable
        public AudioQuality audioQuality;
        @Nullable
        public String deleteAssetAfter;
        @Nullable
        public VideoQuality videoQuality;
        @Nullable
        public VideoMaterialType videoMaterialType;
        /**
         * The built object wraps this same list reference in its Optional.
         */
        @Nullable
        public ImmutableList<AuditPing> auditPings;
        @Nullable
        public TimeShift timeShift;
        @Nullable
        public String contentId;
        @Nullable
        public SelectedEntitlement selectedEntitlement;
        @Nullable
        public String titleId;
        @Nullable
        public String audioTrackId;
        @Nullable
        public Long liveLookbackSec;
        @Nullable
        public String asin;
        
        /**
         * Reads the current field values into a new instance whose fields are final. The builder
         * may be changed and built again, and earlier results keep the references they captured.
         * Its fields are plain public fields with no synchronization.
         */
        @Nonnull
        public ResponseTitleRendition build() {
            return new ResponseTitleRendition(this);
        }
    }
    
    /**
     * Parses ResponseTitleRendition objects
     */
    public static class Parser extends JacksonJsonParserBase<ResponseTitleRendition> {
        
        /**
         * Parses every element of an auditPings array with one AuditPing.Parser sharing this
         * parser's ObjectMapper.
         */
        private final ListParser<AuditPing> mAuditPingListParser;
        private final EnumParser<VideoMaterialType> mvideoMaterialTypeParser;
        private final EnumParser<VideoQuality> mvideoQualityParser;
        
        private final SelectedEntitlement.Parser mSelectedEntitlementParser;
        
        private final TimeShift.Parser mTimeShiftParser;
        
        /**
         * All StringParser fields point at the same INSTANCE; disclaimerText and deleteAssetAfter
         * both use this one.
         */
        private final SimpleParsers.StringParser mstringTargetParser =
            SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mcontentIdParser =
            SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mtitleIdParser =
            SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser maudioTrackIdParser =
            SimpleParsers.StringParser.INSTANCE;
        /**
         * Reads liveLookbackSec as a Long.
         */
        private final SimpleParsers.LongParser mlongTargetParser =
            SimpleParsers.LongParser.INSTANCE;
        private final SimpleParsers.StringParser masinParser =
            SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<AudioQuality> maudioQualityParser;
        
        /**
         * Builds each nested and enum parser once, so repeated parse calls reuse them. The same
         * mapper goes to the base class and to each nested object parser.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mAuditPingListParser = ListParser.newParser(new AuditPing.Parser(mapper));
            this.mvideoMaterialTypeParser =
                EnumParser.newParser(VideoMaterialType.class);
            this.mvideoQualityParser =
                EnumParser.newParser(VideoQuality.class);
            this.mSelectedEntitlementParser = new SelectedEntitlement.Parser(mapper);
            this.mTimeShiftParser = new TimeShift.Parser(mapper);
            this.maudioQualityParser =
                EnumParser.newParser(AudioQuality.class);
        }
        
        /**
         * Does the actual parsing from a streaming JSON parser.
         */
        @Nonnull
        private ResponseTitleRendition parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                                                                                                                                  JsonContractException {
            ResponseTitleRendition.Builder output = new ResponseTitleRendition.Builder();
            // The caller must already have moved the parser onto this object's START_OBJECT token;
            // checkEqual rejects any other current token before a field is read.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
            // Each value must be fully consumed inside the loop body, by a field parser or by
            // skipChildren. That way the next token is the following field name or this object's
            // closing token, and isInsideObject ends the loop there.
            for (JsonToken token = parser.nextToken(); isInsideObject(token); token = parser.nextToken()) {
                if (token == FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value, so the VALUE_NULL test and the field parsers both
                    // start at the value's first token.
                    token = parser.nextToken();
                    try {
                        switch (fieldName) {
                            case "disclaimerText":
                                // A JSON null leaves the field null without calling the parser;
                                // any other token is handed to the string parser. For example,
                                // "disclaimerText":null gives absent, and "disclaimerText":"x"
                                // gives Optional.of("x").
                                output.disclaimerText = token == VALUE_NULL ? null :
                                    mstringTargetParser.parse(parser);
                                break;
                            case "audioQuality":
                                output.audioQuality = token == VALUE_NULL ? null :
                                    maudioQualityParser.parse(parser);
                                break;
                            case "deleteAssetAfter":
                                output.deleteAssetAfter = token == VALUE_NULL ? null :
                                    mstringTargetParser.parse(parser);
                                break;
                            case "videoQuality":
                                output.videoQuality = token == VALUE_NULL ? null :
                                    mvideoQualityParser.parse(parser);
                                break;
                            case "videoMaterialType":
                                output.videoMaterialType = token == VALUE_NULL ? null :
                                    mvideoMaterialTypeParser.parse(parser);
                                break;
                            case "auditPings":
                                // The list parser consumes the whole array, so [{...},{...}]
                                // yields a two-element list and the loop resumes after the closing
                                // bracket.
                                output.auditPings = token == VALUE_NULL ? null :
                                    mAuditPingListParser.parse(parser);
                                break;
                            case "timeShift":
                                output.timeShift = token == VALUE_NULL ? null :
                                    mTimeShiftParser.parse(parser);
                                break;
                            case "contentId":
                                output.contentId = token == VALUE_NULL ? null :
                                    mcontentIdParser.parse(parser);
                                break;
                            case "selectedEntitlement":
                                // SelectedEntitlement.Parser checks for START_OBJECT itself, which
                                // works because nextToken above has already moved onto the value.
                                output.selectedEntitlement = token == VALUE_NULL ? null :
                                    mSelectedEntitlementParser.parse(parser);
                                break;
                            case "titleId":
                                output.titleId = token == VALUE_NULL ? null :
                                    mtitleIdParser.parse(parser);
                                break;
                            case "audioTrackId":
                                output.audioTrackId = token == VALUE_NULL ? null :
                                    maudioTrackIdParser.parse(parser);
                                break;
                            case "liveLookbackSec":
                                output.liveLookbackSec = token == VALUE_NULL ? null :
                                    mlongTargetParser.parse(parser);
                                break;
                            case "asin":
                                output.asin = token == VALUE_NULL ? null :
                                    masinParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are dropped. skipChildren steps over a whole nested
                                // value, so "extra":{"a":[1,2]} is passed in one call. For a
                                // scalar it does nothing, because that value's single token is
                                // already the current one.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // If the parser still stands on the opening brace or bracket of the failed
                        // value, skipChildren moves past it, so its contents are not read as
                        // fields of this object. The field keeps its previous value, and the loop
                        // goes on with the next key.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e,  fieldName + " failed to parse when parsing ResponseTitleRendition so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Keys never seen in the JSON leave their builder fields null, so they come out
            // absent.
            return output.build();
        }
        
        @Nonnull
        private ResponseTitleRendition parseInternal(@Nonnull final JsonNode node) throws IOException,
                                                                                      JsonContractException {
            // Rejects a node that is not a JSON object, naming ResponseTitleRendition, before any
            // field is read.
            JsonParsingUtils.throwIfNotObject(node, "ResponseTitleRendition");
            ResponseTitleRendition.Builder output = new ResponseTitleRendition.Builder();
            // Walks the object's keys in the node's own order. Nothing needs skipping here,
            // because each value is already a separate subtree.
            final Iterator<String> fields = node.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                final JsonNode jsonNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "disclaimerText":
                            // isNull is true only for an explicit JSON null; a key missing from
                            // the node is never visited. Both cases leave the field null and
                            // therefore absent.
                            output.disclaimerText = jsonNode.isNull() ? null :
                                mstringTargetParser.parse(jsonNode);
                            break;
                        case "audioQuality":
                            output.audioQuality = jsonNode.isNull() ? null :
                                maudioQualityParser.parse(jsonNode);
                            break;
                        case "deleteAssetAfter":
                            output.deleteAssetAfter = jsonNode.isNull() ? null :
                                mstringTargetParser.parse(jsonNode);
                            break;
                        case "videoQuality":
                            output.videoQuality = jsonNode.isNull() ? null :
                                mvideoQualityParser.parse(jsonNode);
                            break;
                        case "videoMaterialType":
                            output.videoMaterialType = jsonNode.isNull() ? null :
                                mvideoMaterialTypeParser.parse(jsonNode);
                            break;
                        case "auditPings":
                            output.auditPings = jsonNode.isNull() ? null :
                                mAuditPingListParser.parse(jsonNode);
                            break;
                        case "timeShift":
                            output.timeShift = jsonNode.isNull() ? null :
                                mTimeShiftParser.parse(jsonNode);
                            break;
                        case "contentId":
                            output.contentId = jsonNode.isNull() ? null :
                                mcontentIdParser.parse(jsonNode);
                            break;
                        case "selectedEntitlement":
                            output.selectedEntitlement = jsonNode.isNull() ? null :
                                mSelectedEntitlementParser.parse(jsonNode);
                            break;
                        case "titleId":
                            output.titleId = jsonNode.isNull() ? null :
                                mtitleIdParser.parse(jsonNode);
                            break;
                        case "audioTrackId":
                            output.audioTrackId = jsonNode.isNull() ? null :
                                maudioTrackIdParser.parse(jsonNode);
                            break;
                        case "liveLookbackSec":
                            output.liveLookbackSec = jsonNode.isNull() ? null :
                                mlongTargetParser.parse(jsonNode);
                            break;
                        case "asin":
                            output.asin = jsonNode.isNull() ? null :
                                masinParser.parse(jsonNode);
                            break;
                        // Unknown keys are ignored; unlike the streaming path, no token needs to
                        // be consumed.
                        default:
                    }
                } catch (JsonContractException e) {
                    // Reports the failing key and keeps reading the remaining keys, leaving that
                    // builder field as it was.
                    ServiceTypesProxy.getInstance().exception(e,  fieldName + " failed to parse when parsing ResponseTitleRendition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return output.build();
        }
        
        /**
         * Runs parseInternal inside a trace labelled ResponseTitleRendition:Parse. endTrace sits
         * in finally, so the trace is closed even when parsing throws.
         */
        @Override
        @Nonnull
        public ResponseTitleRendition parse(@Nonnull final JsonParser parser) throws IOException,
                                                                                     JsonParseException,
                                                                                     JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object handle = proxy.beginTrace("ResponseTitleRendition:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(handle);
            }
        }
        
        /**
         * Parses an already-built tree in the same way, under its own ParseTree trace label,
         * closed in finally.
         */
        @Override
        @Nonnull
        public ResponseTitleRendition parse(@Nonnull final JsonNode node) throws IOException,
                                                                                 JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object handle = proxy.beginTrace("ResponseTitleRendition:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(handle);
            }
        }
    }
}
