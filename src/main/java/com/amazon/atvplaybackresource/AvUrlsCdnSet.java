/*
 * Holds one set of AvUrlInfo entries together with the Cdn, Drm, HdrFormat, StreamingTechnology
 * and string tags that go with them, read from JSON where every key is optional. Parser fills a
 * mutable Builder one field at a time, and Builder.build then wraps each value in Optional. A key
 * that is missing, is JSON null or fails its delegate parser therefore ends up absent. There are
 * two input paths, a streaming JsonParser walk and a JsonNode tree walk. Each is entered through a
 * public parse that opens a trace, calls parseInternal and closes the trace. A field that breaks
 * its contract is reported to ServiceTypesProxy and skipped rather than aborting the whole object.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.Drm;
import com.amazon.atvplaybackdevice.types.HdrFormat;
import com.amazon.atvplaybackdevice.types.StreamingTechnology;
import com.amazon.atvplaybackresource.types.Cdn;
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
import javax.annotation.concurrent.NotThreadSafe;

public class AvUrlsCdnSet {

    /**
     * Each public field is absent when its JSON key was missing, was null or failed to parse, so
     * callers must check isPresent before calling get.
     */
    public final Optional<Cdn> cdn;

    public final Optional<Drm> drm;

    public final Optional<HdrFormat> hdrFormat;

    public final Optional<String> encode;

    public final Optional<String> cdnWeightsRank;

    public final Optional<StreamingTechnology> streamingTechnology;

    /**
     * equals compares this list element by element in order, using ImmutableList equality.
     */
    public final Optional<ImmutableList<AvUrlInfo>> avUrlInfoList;

    public final Optional<String> urlSetId;

    public final Optional<String> audioTrackId;

    /**
     * Reachable only through Builder.build, and each null builder field becomes Optional.absent().
     * Optional.fromNullable wraps the list reference as it is, so the instance shares that list
     * with the builder.
     */
    private AvUrlsCdnSet(Builder builder) {
        cdn = Optional.fromNullable(builder.cdn);
        drm = Optional.fromNullable(builder.drm);
        hdrFormat = Optional.fromNullable(builder.hdrFormat);
        encode = Optional.fromNullable(builder.encode);
        cdnWeightsRank = Optional.fromNullable(builder.cdnWeightsRank);
        streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        avUrlInfoList = Optional.fromNullable(builder.avUrlInfoList);
        urlSetId = Optional.fromNullable(builder.urlSetId);
        audioTrackId = Optional.fromNullable(builder.audioTrackId);
    }

    /**
     * Public fields start null and parse overwrites them; in the streaming walk a later duplicate
     * key replaces an earlier value. The builder can be reused, and each build call copies the
     * current field values into a new instance with final fields.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public Cdn cdn;

        public Drm drm;

        public HdrFormat hdrFormat;

        public String encode;

        public String cdnWeightsRank;

        public StreamingTechnology streamingTechnology;

        public ImmutableList<AvUrlInfo> avUrlInfoList;

        public String urlSetId;

        public String audioTrackId;

        public AvUrlsCdnSet build() {
            return new AvUrlsCdnSet(this);
        }
    }

    @Override
    public boolean equals(Object thatObject) {
        if (this == thatObject) {
            return true;
        }

        if (!(thatObject instanceof AvUrlsCdnSet)) {
            return false;
        }

        AvUrlsCdnSet that = (AvUrlsCdnSet)thatObject;
        // Optional equality is value-based: two absent fields match, and two present fields match
        // only when their contents are equal. All nine fields must agree.
        return (Objects.equal(this.cdn, that.cdn) &&
                Objects.equal(this.drm, that.drm) &&
                Objects.equal(this.hdrFormat, that.hdrFormat) &&
                Objects.equal(this.encode, that.encode) &&
                Objects.equal(this.cdnWeightsRank, that.cdnWeightsRank) &&
                Objects.equal(this.streamingTechnology, that.streamingTechnology) &&
                Objects.equal(this.avUrlInfoList, that.avUrlInfoList) &&
                Objects.equal(this.urlSetId, that.urlSetId) &&
                Objects.equal(this.audioTrackId, that.audioTrackId));
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hashCode(
                this.cdn,
                this.drm,
                this.hdrFormat,
                this.encode,
                this.cdnWeightsRank,
                this.streamingTechnology,
                this.avUrlInfoList,
                this.urlSetId,
                this.audioTrackId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("cdn", cdn)
                .add("drm", drm)
                .add("hdrFormat", hdrFormat)
                .add("encode", encode)
                .add("cdnWeightsRank", cdnWeightsRank)
                .add("streamingTechnology", streamingTechnology)
                .add("avUrlInfoList", avUrlInfoList)
                .add("urlSetId", urlSetId)
                .add("audioTrackId", audioTrackId)
                .toString();
    }

    /**
     * Turns one JSON object into an AvUrlsCdnSet from either a streaming JsonParser or a JsonNode
     * tree. The delegate parsers are created once in the constructor and reused on every call.
     */
    public static class Parser extends JacksonJsonParserBase<AvUrlsCdnSet> {
    
        /**
         * Construct a new JSON parser using the provided ObjectMapper instance.
         *
         * @param objectMapper to use with delegate parsers
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Each list element is handed to an AvUrlInfo.Parser built with the same ObjectMapper.
            mAvUrlInfoListParser = ListParser.newParser(new AvUrlInfo.Parser(objectMapper));
            mcdnParser = EnumParser.newParser(Cdn.class);
            mdrmParser = EnumParser.newParser(Drm.class);
            mhdrFormatParser = EnumParser.newParser(HdrFormat.class);
            // The four string fields all share the one StringParser singleton.
            mencodeParser = SimpleParsers.StringParser.INSTANCE;
            mcdnWeightsRankParser = SimpleParsers.StringParser.INSTANCE;
            murlSetIdParser = SimpleParsers.StringParser.INSTANCE;
            maudioTrackIdParser = SimpleParsers.StringParser.INSTANCE;
            mstreamingTechnologyParser = EnumParser.newParser(StreamingTechnology.class);
        }

        private final ListParser<AvUrlInfo> mAvUrlInfoListParser;

        private final EnumParser<Cdn> mcdnParser;

        private final EnumParser<Drm> mdrmParser;

        private final EnumParser<HdrFormat> mhdrFormatParser;

        private final SimpleParsers.StringParser mencodeParser;

        private final SimpleParsers.StringParser mcdnWeightsRankParser;

        private final SimpleParsers.StringParser murlSetIdParser;

        private final SimpleParsers.StringParser maudioTrackIdParser;

        private final EnumParser<StreamingTechnology> mstreamingTechnologyParser;

        /**
         * The caller must have the parser on the object's START_OBJECT, and the walk reads until
         * isInsideObject rejects a token, leaving the parser there. Each delegate parse must leave
         * the parser on the last token of its value, so that the nextToken at the end of the loop
         * lands on the next key or on the object's end.
         */
        @Nonnull
        private AvUrlsCdnSet parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Throws through the validator if the caller did not advance onto the object's opening
            // token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken currentToken = jp.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                // Any token other than FIELD_NAME is passed over by the nextToken at the bottom of
                // the loop.
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    jp.nextToken(); // Forward parser to the token after field name.
                    currentToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "cdn":
                                // A JSON null is stored as null without calling the delegate, so
                                // the field ends absent. For example, {"cdn": null} yields cdn
                                // absent.
                                builder.cdn = currentToken == JsonToken.VALUE_NULL ? null : mcdnParser.parse(jp);
                                break;
                            case "drm":
                                builder.drm = currentToken == JsonToken.VALUE_NULL ? null : mdrmParser.parse(jp);
                                break;
                            case "hdrFormat":
                                builder.hdrFormat = currentToken == JsonToken.VALUE_NULL ? null : mhdrFormatParser.parse(jp);
                                break;
                            case "encode":
                                builder.encode = currentToken == JsonToken.VALUE_NULL ? null : mencodeParser.parse(jp);
                                break;
                            case "cdnWeightsRank":
                                builder.cdnWeightsRank = currentToken == JsonToken.VALUE_NULL ? null : mcdnWeightsRankParser.parse(jp);
                                break;
                            case "streamingTechnology":
                                builder.streamingTechnology = currentToken == JsonToken.VALUE_NULL ? null : mstreamingTechnologyParser.parse(jp);
                                break;
                            case "avUrlInfoList":
                                builder.avUrlInfoList = currentToken == JsonToken.VALUE_NULL ? null : mAvUrlInfoListParser.parse(jp);
                                break;
                            case "urlSetId":
                                builder.urlSetId = currentToken == JsonToken.VALUE_NULL ? null : murlSetIdParser.parse(jp);
                                break;
                            case "audioTrackId":
                                builder.audioTrackId = currentToken == JsonToken.VALUE_NULL ? null : maudioTrackIdParser.parse(jp);
                                break;
                            default:
                                // Unknown keys are ignored. For {"foo": {"a": 1}}, the parser sits
                                // on foo's START_OBJECT, skipChildren jumps to the matching
                                // END_OBJECT, and the nextToken below moves on to the following
                                // key. For a scalar value skipChildren does nothing, and that same
                                // nextToken steps past it.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // If the delegate threw while the parser was still on an opening brace or
                        // bracket, this skips the rest of that value so the walk can resume. The
                        // field keeps whatever the builder already held, which is normally null.
                        jp.skipChildren();
                        // The exception is reported, not rethrown, so one bad field never aborts
                        // the surrounding object.
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        proxy.exception(e, fieldName + " failed to parse when parsing AvUrlsCdnSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Moves from the value's last token to the next key, or to the token that ends the
                // loop.
                currentToken = jp.nextToken();
            }
            return builder.build();
        }
        
        /**
         * Walks the node's own field names. No skipping is needed because each value is already a
         * complete subtree, and keys the switch does not match fall through untouched.
         */
        @Nonnull
        private AvUrlsCdnSet parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Rejects arrays, scalars and any other non-object node before a single field is read.
            JsonParsingUtils.throwIfNotObject(node, "AvUrlsCdnSet");
            final Builder builder = new Builder();
            for (Iterator<String> items = node.fieldNames(); items.hasNext(); ) {
                final String fieldName = items.next();
                // Never null here, because the name came from this node's own fieldNames. A JSON
                // null arrives as a NullNode and is caught by the isNull checks below.
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "cdn":
                            builder.cdn = fieldValue.isNull() ? null : mcdnParser.parse(fieldValue);
                            break;
                        case "drm":
                            builder.drm = fieldValue.isNull() ? null : mdrmParser.parse(fieldValue);
                            break;
                        case "hdrFormat":
                            builder.hdrFormat = fieldValue.isNull() ? null : mhdrFormatParser.parse(fieldValue);
                            break;
                        case "encode":
                            builder.encode = fieldValue.isNull() ? null : mencodeParser.parse(fieldValue);
                            break;
                        case "cdnWeightsRank":
                            builder.cdnWeightsRank = fieldValue.isNull() ? null : mcdnWeightsRankParser.parse(fieldValue);
                            break;
                        case "streamingTechnology":
                            builder.streamingTechnology = fieldValue.isNull() ? null : mstreamingTechnologyParser.parse(fieldValue);
                            break;
                        case "avUrlInfoList":
                            builder.avUrlInfoList = fieldValue.isNull() ? null : mAvUrlInfoListParser.parse(fieldValue);
                            break;
                        case "urlSetId":
                            builder.urlSetId = fieldValue.isNull() ? null : murlSetIdParser.parse(fieldValue);
                            break;
                        case "audioTrackId":
                            builder.audioTrackId = fieldValue.isNull() ? null : maudioTrackIdParser.parse(fieldValue);
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Reports the error and continues, as in the streaming path; the failed field
                    // stays as the builder held it.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, fieldName + " failed to parse when parsing AvUrlsCdnSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public AvUrlsCdnSet parse(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The "Parse" label marks streaming parses, and the tree path below uses "ParseTree".
            final Object trace = proxy.beginTrace("AvUrlsCdnSet:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Runs in finally, so the trace ends even when parsing throws.
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public AvUrlsCdnSet parse(@Nonnull final JsonNode node)
            throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Brackets the tree parse the same way, under its own label.
            final Object trace = proxy.beginTrace("AvUrlsCdnSet:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
