/*
 * Holds one immutable request for a title rendition, in which titleId and videoMaterialType are
 * required and the six other fields are optional. The Parser reads a JSON object, either token by
 * token from a JsonParser or from an already built JsonNode tree, into a mutable Builder, then
 * calls build(). A field that fails to parse is reported through ServiceTypesProxy and left unset,
 * and the loop goes on with the next field. The required fields are checked only after the whole
 * object has been read.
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

public class RequestTitleRendition  {
    public final Optional<VideoQuality> desiredVideoQuality;
    public final Optional<String> audioTrackId;
    /**
     * The bitrate bounds are kept as strings; nothing here converts them to numbers or checks that
     * min is not above max.
     */
    public final Optional<String> videoMinBitrate;
    @Nonnull
    public final String titleId;
    @Nonnull
    public final VideoMaterialType videoMaterialType;
    public final Optional<String> siteSectionId;
    public final Optional<String> videoMaxBitrate;
    public final Optional<AudioQuality> desiredAudioQuality;

    /**
     * Optional fields go through Optional.fromNullable, so a null builder value becomes
     * Optional.absent() and is never stored as null. The two required fields throw
     * NullPointerException with the given message when null.
     */
    private RequestTitleRendition(final Builder builder) {
        desiredVideoQuality = Optional.fromNullable(builder.desiredVideoQuality);
        audioTrackId = Optional.fromNullable(builder.audioTrackId);
        videoMinBitrate = Optional.fromNullable(builder.videoMinBitrate);
        titleId = Preconditions.checkNotNull(builder.titleId , "Unexpected null field: titleId");
        videoMaterialType = Preconditions.checkNotNull(builder.videoMaterialType , "Unexpected null field: videoMaterialType");
        siteSectionId = Optional.fromNullable(builder.siteSectionId);
        videoMaxBitrate = Optional.fromNullable(builder.videoMaxBitrate);
        desiredAudioQuality = Optional.fromNullable(builder.desiredAudioQuality);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof RequestTitleRendition)) {
            return false;
        }
        final RequestTitleRendition obj = (RequestTitleRendition) other;
        // Optional fields compare by value, so two instances whose audioTrackId are both absent
        // are equal on that field, and an absent one never equals a present one.
        return (
                (Objects.equal(this.desiredVideoQuality, obj.desiredVideoQuality)) &&
                (Objects.equal(this.audioTrackId, obj.audioTrackId)) &&
                (Objects.equal(this.videoMinBitrate, obj.videoMinBitrate)) &&
                (Objects.equal(this.titleId, obj.titleId)) &&
                (Objects.equal(this.videoMaterialType, obj.videoMaterialType)) &&
                (Objects.equal(this.siteSectionId, obj.siteSectionId)) &&
                (Objects.equal(this.videoMaxBitrate, obj.videoMaxBitrate)) && (Objects.equal(this.desiredAudioQuality, obj.desiredAudioQuality))
        )  ;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, keeping the two consistent.
        return Objects.hashCode(desiredVideoQuality,
                audioTrackId,
                videoMinBitrate,
                titleId,
                videoMaterialType,
                siteSectionId,
                videoMaxBitrate,
                desiredAudioQuality)
                ;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("desiredVideoQuality", desiredVideoQuality)
                .add("audioTrackId", audioTrackId)
                .add("videoMinBitrate", videoMinBitrate)
                .add("titleId", titleId)
                .add("videoMaterialType", videoMaterialType)
                .add("siteSectionId", siteSectionId)
                .add("videoMaxBitrate", videoMaxBitrate)
                .add("desiredAudioQuality", desiredAudioQuality)
                .toString()
                ;
    }


    /**
     * Each Parser builds its own enum parsers when it is created, so one Parser can be reused for
     * many objects.
     */
    public static class Parser extends JacksonJsonParserBase<RequestTitleRendition> {
        private final EnumParser<VideoMaterialType> mvideoMaterialTypeParser = EnumParser.newParser(VideoMaterialType.class);
        private final EnumParser<VideoQuality> mvideoQualityParser = EnumParser.newParser(VideoQuality.class);
        private final SimpleParsers.StringParser maudioTrackIdParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * One string parser serves videoMinBitrate, siteSectionId and videoMaxBitrate, which all
         * take the plain JSON string value.
         */
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mtitleIdParser = SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<AudioQuality> maudioQualityParser = EnumParser.newParser(AudioQuality.class);


        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Precondition: the parser must already sit on the object's START_OBJECT token, or
         * checkEqual rejects the input. The loop then runs until the token leaves the object.
         */
        @Nonnull
        private RequestTitleRendition parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                // Only field names start work here; any other token met at this level is passed
                // over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String currentFieldName = jp.getCurrentName();
                // Moves onto the field's value so that the element parser reads the value and not
                // the name.
                jp.nextToken();
                final JsonToken nextToken = jp.getCurrentToken();

                try {
                    switch (currentFieldName) {
                        case "desiredVideoQuality":
                            // An explicit JSON null leaves the builder field null, the same as an
                            // absent key, so {"audioTrackId":null} ends up as Optional.absent().
                            // If a key appears twice, the later value overwrites the earlier one.
                            builder.desiredVideoQuality = nextToken == JsonToken.VALUE_NULL ? null : mvideoQualityParser.parse(jp);
                            break;
                        case "audioTrackId":
                            builder.audioTrackId = nextToken == JsonToken.VALUE_NULL ? null : maudioTrackIdParser.parse(jp);
                            break;
                        case "videoMinBitrate":
                            builder.videoMinBitrate = nextToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                            break;
                        case "titleId":
                            builder.titleId = nextToken == JsonToken.VALUE_NULL ? null : mtitleIdParser.parse(jp);
                            break;
                        case "videoMaterialType":
                            builder.videoMaterialType = nextToken == JsonToken.VALUE_NULL ? null : mvideoMaterialTypeParser.parse(jp);
                            break;
                        case "siteSectionId":
                            builder.siteSectionId = nextToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                            break;
                        case "videoMaxBitrate":
                            builder.videoMaxBitrate = nextToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                            break;
                        case "desiredAudioQuality":
                            builder.desiredAudioQuality = nextToken == JsonToken.VALUE_NULL ? null : maudioQualityParser.parse(jp);
                            break;
                        default:
                            // Unknown field: skipChildren jumps past a nested object or array
                            // value. A scalar value needs no skipping, because the loop's
                            // nextToken moves past it.
                            jp.skipChildren();
                    }
                } catch (final JsonContractException jcx) {
                    // Skips any children still pending under the failed value's start token, so
                    // their inner tokens are not read as fields of this object. The field stays at
                    // whatever it held before the failure.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception(jcx, currentFieldName + " failed to parse when parsing RequestTitleRendition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The required fields are checked here, after every field has been read. A missing,
            // null or unparsable titleId or videoMaterialType is caught here and does not reach
            // the constructor's NullPointerException.
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.videoMaterialType, this, "videoMaterialType");

            return builder.build();
        }

        @Nonnull
        private RequestTitleRendition parseInternal(@Nonnull final JsonNode treeNode)
                throws IOException, JsonContractException {
            // Unlike the streaming path, the node's type is checked directly, so a non-object tree
            // is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(treeNode, "RequestTitleRendition");
            final Builder builder = new Builder();

            final Iterator<String> fieldNames = treeNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentFieldName = fieldNames.next();
                // The tree is already fully built, so each field's value is a separate node and no
                // skipping is needed, whether for unknown fields or after a failed one.
                final JsonNode currentNode = treeNode.get(currentFieldName);

                try {
                    switch (currentFieldName) {
                        case "desiredVideoQuality":
                            // isNull() is true only for an explicit JSON null node. That keeps the
                            // builder field null, the same as leaving the key out.
                            builder.desiredVideoQuality = currentNode.isNull() ? null : mvideoQualityParser.parse(currentNode);
                            break;
                        case "audioTrackId":
                            builder.audioTrackId = currentNode.isNull() ? null : maudioTrackIdParser.parse(currentNode);
                            break;
                        case "videoMinBitrate":
                            builder.videoMinBitrate = currentNode.isNull() ? null : mstringTargetParser.parse(currentNode);
                            break;
                        case "titleId":
                            builder.titleId = currentNode.isNull() ? null : mtitleIdParser.parse(currentNode);
                            break;
                        case "videoMaterialType":
                            builder.videoMaterialType = currentNode.isNull() ? null : mvideoMaterialTypeParser.parse(currentNode);
                            break;
                        case "siteSectionId":
                            builder.siteSectionId = currentNode.isNull() ? null : mstringTargetParser.parse(currentNode);
                            break;
                        case "videoMaxBitrate":
                            builder.videoMaxBitrate = currentNode.isNull() ? null : mstringTargetParser.parse(currentNode);
                            break;
                        case "desiredAudioQuality":
                            builder.desiredAudioQuality = currentNode.isNull() ? null : maudioQualityParser.parse(currentNode);
                            break;
                        default:
                            // Unknown keys are ignored without a report.
                            break;
                    }
                } catch (final JsonContractException jcx) {
                    // A failed field is logged and left at whatever it held before the failure,
                    // and iteration goes on with the next field name.
                    ServiceTypesProxy.getInstance().exception(jcx, currentFieldName + " failed to parse when parsing RequestTitleRendition so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same post-loop required-field check as the streaming path, so both entry points
            // accept and reject the same objects.
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.videoMaterialType, this, "videoMaterialType");

            return builder.build();
        }

        @Nonnull
        @Override
        public RequestTitleRendition parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // Wraps the streaming parse in a "RequestTitleRendition:Parse" trace. endTrace runs in
            // finally, so the trace is closed even when parsing throws.
            final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
            final Object trace = tracer.beginTrace("RequestTitleRendition:Parse");
            try {
                return parseInternal(jp);
            } finally {
                tracer.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public RequestTitleRendition parse(@Nonnull final JsonNode treeNode) throws IOException, JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
            // Uses a separate trace name from the streaming path, so the two entry points can be
            // told apart in traces. endTrace again runs in finally.
            final Object trace = tracer.beginTrace("RequestTitleRendition:ParseTree");
            try {
                return parseInternal(treeNode);
            } finally {
                tracer.endTrace(trace);
            }
        }

    }

    /**
     * Public mutable fields with no checks of their own. Values are validated only when build()
     * runs the constructor, and one Builder should not be shared across threads.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public VideoQuality desiredVideoQuality;
        public String audioTrackId;
        public String videoMinBitrate;
        public String titleId;
        public VideoMaterialType videoMaterialType;
        public String siteSectionId;
        public String videoMaxBitrate;
        public AudioQuality desiredAudioQuality;

        /**
         * Each call makes a new, independent RequestTitleRendition from the builder's current
         * field values, so a Builder can be changed and built again. The call throws
         * NullPointerException if titleId or videoMaterialType is still null.
         */
        public RequestTitleRendition build() {
            return new RequestTitleRendition(this);
        }

    }
}
