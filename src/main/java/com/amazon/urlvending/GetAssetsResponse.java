/*
 * Models a JSON object with nine optional fields and reads it from either a streaming JsonParser
 * or a JsonNode tree. Both parse paths fill a mutable Builder one field at a time. Each value goes
 * to a sub-parser that the Parser constructor builds once; build() then wraps every Builder field
 * in an Optional. A field that is missing, JSON null, or throws JsonContractException stays unset
 * rather than failing the whole object, and each such failure is reported through
 * ServiceTypesProxy before parsing moves on. The public parse overloads wrap the work in a
 * ServiceTypesProxy trace.
 */
package com.amazon.urlvending;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Value object whose fields are fixed at construction; equals, hashCode and toString all cover the
 * same nine fields.
 */
public class GetAssetsResponse {
    public final Optional<TrickplayUrls> trickPlayUrls;
    public final Optional<ImmutableList<SubtitleUrlLanguageOption>> forcedNarrativeUrls;
    public final Optional<PlaybackUrls> playbackUrls;
    public final Optional<ImmutableMap<String, ImmutableList<PlaylistComponent>>> cuepoints;
    public final Optional<ImmutableMap<String, ImmutableList<DebStep>>> debInfo;
    public final Optional<AudioVideoUrls> audioVideoUrls;
    public final Optional<ImmutableList<SubtitleUrlLanguageOption>> subtitleUrls;
    /**
     * Deprecated, yet both parse paths still fill it from the "adUrls" JSON field.
     */
    @Deprecated
    public final Optional<ImmutableMap<String, AdUrlsProperties>> adUrls;
    public final Optional<ImmutableMap<String, String>> holdbacks;

    /**
     * Takes the Builder's references at build time, so reassigning Builder fields later does not
     * change this instance. A null Builder field becomes Optional.absent(), which makes an
     * explicit JSON null and a missing field look the same to callers.
     */
    private GetAssetsResponse(final Builder builder) {
        trickPlayUrls = Optional.fromNullable(builder.trickPlayUrls);
        forcedNarrativeUrls = Optional.fromNullable(builder.forcedNarrativeUrls);
        playbackUrls = Optional.fromNullable(builder.playbackUrls);
        cuepoints = Optional.fromNullable(builder.cuepoints);
        debInfo = Optional.fromNullable(builder.debInfo);
        audioVideoUrls = Optional.fromNullable(builder.audioVideoUrls);
        subtitleUrls = Optional.fromNullable(builder.subtitleUrls);
        adUrls = Optional.fromNullable(builder.adUrls);
        holdbacks = Optional.fromNullable(builder.holdbacks);
    }

    /**
     * Compares field by field with Objects.equal, where two absent Optionals are equal; two
     * responses parsed from {} therefore compare equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetAssetsResponse)) {
            return false;
        }
        final GetAssetsResponse otherTyped = (GetAssetsResponse) other;
        return Objects.equal(trickPlayUrls, otherTyped.trickPlayUrls) &&
                Objects.equal(forcedNarrativeUrls, otherTyped.forcedNarrativeUrls) &&
                Objects.equal(playbackUrls, otherTyped.playbackUrls) &&
                Objects.equal(cuepoints, otherTyped.cuepoints) &&
                Objects.equal(debInfo, otherTyped.debInfo) &&
                Objects.equal(audioVideoUrls, otherTyped.audioVideoUrls) &&
                Objects.equal(subtitleUrls, otherTyped.subtitleUrls) &&
                Objects.equal(adUrls, otherTyped.adUrls) &&
                Objects.equal(holdbacks, otherTyped.holdbacks);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal responses get equal hashes.
        return Objects.hashCode(trickPlayUrls, forcedNarrativeUrls, playbackUrls, cuepoints, debInfo, audioVideoUrls, subtitleUrls, adUrls, holdbacks);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("trickPlayUrls", trickPlayUrls)
                .add("forcedNarrativeUrls", forcedNarrativeUrls)
                .add("playbackUrls", playbackUrls)
                .add("cuepoints", cuepoints)
                .add("debInfo", debInfo)
                .add("audioVideoUrls", audioVideoUrls)
                .add("subtitleUrls", subtitleUrls)
                .add("adUrls", adUrls)
                .add("holdbacks", holdbacks)
                .toString();
    }

    /**
     * Mutable holder that the parsers write into; any field left null comes out absent. It is not
     * thread safe, so fill it and build from it on one thread.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public TrickplayUrls trickPlayUrls;
        public ImmutableList<SubtitleUrlLanguageOption> forcedNarrativeUrls;
        public PlaybackUrls playbackUrls;
        public ImmutableMap<String, ImmutableList<PlaylistComponent>> cuepoints;
        public ImmutableMap<String, ImmutableList<DebStep>> debInfo;
        public AudioVideoUrls audioVideoUrls;
        public ImmutableList<SubtitleUrlLanguageOption> subtitleUrls;
        @Deprecated
        public ImmutableMap<String, AdUrlsProperties> adUrls;
        public ImmutableMap<String, String> holdbacks;

        /**
         * Every call creates a new response from the current field values, so the builder can be
         * changed and built again without affecting earlier results.
         */
        public GetAssetsResponse build() {
            return new GetAssetsResponse(this);
        }
    }

    /**
     * Each Parser creates its sub-parsers once and reuses them on every parse call, for both the
     * streaming and the tree path.
     */
    public static class Parser extends JacksonJsonParserBase<GetAssetsResponse> {

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mTrickplayUrlsParser = new TrickplayUrls.Parser(objectMapper);
            // One list parser serves both forcedNarrativeUrls and subtitleUrls, because both
            // fields hold lists of SubtitleUrlLanguageOption.
            mSubtitleUrlsLanguageListParser = ListParser.newParser(new SubtitleUrlLanguageOption.Parser(objectMapper));
            mPlaybackUrlsParser = new PlaybackUrls.Parser(objectMapper);
            // Keys parse as strings and each value as a list, so "cuepoints" is expected as a JSON
            // object whose values are arrays of PlaylistComponent; debInfo below has the same
            // shape with DebStep.
            mCuepointMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                    ListParser.newParser(new PlaylistComponent.Parser(objectMapper)));
            mDebInfoMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                    ListParser.newParser(new DebStep.Parser(objectMapper)));
            mAdUrlsParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                    new AdUrlsProperties.Parser(objectMapper));
            // Holdbacks is a flat object mapping strings to strings.
            mHoldbacksMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAudioVideoUrlsParser = new AudioVideoUrls.Parser(objectMapper);
        }

        private final TrickplayUrls.Parser mTrickplayUrlsParser;
        private final ListParser<SubtitleUrlLanguageOption> mSubtitleUrlsLanguageListParser;
        private final PlaybackUrls.Parser mPlaybackUrlsParser;
        private final MapParser<String, ImmutableList<PlaylistComponent>> mCuepointMapParser;
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;
        private final AudioVideoUrls.Parser mAudioVideoUrlsParser;
        private final MapParser<String, AdUrlsProperties> mAdUrlsParser;
        private final MapParser<String, String> mHoldbacksMapParser;

        @Nonnull
        private GetAssetsResponse parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // Precondition: the caller must already have moved the parser onto this object's
            // START_OBJECT; checkEqual rejects any other current token before any field is read.
            final Builder builder = new Builder();

            // Preconditions
            JsonValidator.checkEqual(START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Parse body
            JsonToken token = jsonParser.nextToken();
            // Tokens other than FIELD_NAME are simply stepped over. The loop ends at the first
            // token that isInsideObject rejects, and the parser is left on that token for the
            // caller.
            while (JsonValidator.isInsideObject(token)) {
                // Only parse data values which can start with a FIELD_NAME.
                if (token == FIELD_NAME) {
                    final String field = jsonParser.getCurrentName();
                    // Steps onto the value, so the null check can inspect it and the sub-parser
                    // begins on the value's first token. For {"holdbacks": null} the peek token is
                    // VALUE_NULL, no sub-parser runs, and holdbacks comes out absent.
                    final JsonToken peekToken = jsonParser.nextToken();
                    try {
                        // A repeated field name runs its case again, so the later value overwrites
                        // the earlier one in the builder.
                        switch (field) {
                            case "trickPlayUrls":
                                builder.trickPlayUrls = peekToken == VALUE_NULL ? null :
                                        this.mTrickplayUrlsParser.parse(jsonParser);
                                break;
                            case "forcedNarrativeUrls":
                                builder.forcedNarrativeUrls = peekToken == VALUE_NULL ? null :
                                        this.mSubtitleUrlsLanguageListParser.parse(jsonParser);
                                break;
                            case "playbackUrls":
                                builder.playbackUrls = peekToken == VALUE_NULL ? null :
                                        this.mPlaybackUrlsParser.parse(jsonParser);
                                break;
                            case "cuepoints":
                                builder.cuepoints = peekToken == VALUE_NULL ? null :
                                        this.mCuepointMapParser.parse(jsonParser);
                                break;
                            case "debInfo":
                                builder.debInfo = peekToken == VALUE_NULL ? null : this.mDebInfoMapParser.parse(jsonParser);
                                break;
                            case "audioVideoUrls":
                                builder.audioVideoUrls = peekToken == VALUE_NULL ? null :
                                        this.mAudioVideoUrlsParser.parse(jsonParser);
                                break;
                            case "subtitleUrls":
                                builder.subtitleUrls = peekToken == VALUE_NULL ? null :
                                        this.mSubtitleUrlsLanguageListParser.parse(jsonParser);
                                break;
                            case "adUrls":
                                builder.adUrls = peekToken == VALUE_NULL ? null :
                                        this.mAdUrlsParser.parse(jsonParser);
                                break;
                            case "holdbacks":
                                builder.holdbacks = peekToken == VALUE_NULL ? null :
                                        this.mHoldbacksMapParser.parse(jsonParser);
                                break;
                            default:
                                // Use skipChildren() in case the value token is START_OBJECT or START_ARRAY. This
                                // results in the same behavior for single-token values (e.g., VALUE_STRING, VALUE_TRUE),
                                // since there are no child tokens.
                                jsonParser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // The sub-parser threw before the assignment ran, so the builder field
                        // keeps its earlier value, normally null. The loop then carries on with
                        // the next token instead of aborting the whole object.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, field+" failed to parse when parsing GetAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advance to the next token
                token = jsonParser.nextToken();
            }
            // Field failures are absorbed above, but a wrong starting token, a JsonParseException
            // or an IOException propagates out of this method.
            return builder.build();
        }

        @Nonnull
        private GetAssetsResponse parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // The tree variant requires an object node. Fields are visited in the node's own
            // iteration order and handled independently of one another.
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetAssetsResponse");

            final Builder builder = new Builder();

            Iterator<String> fieldNames = jsonNode.fieldNames();

            while (fieldNames.hasNext()) {
                final String field = fieldNames.next();
                // The name comes from this node's own field list, so get returns that field's
                // node; isNull() then separates an explicit JSON null from a real value.
                final JsonNode fieldNode = jsonNode.get(field);

                try {
                    switch (field) {
                        case "trickPlayUrls":
                            builder.trickPlayUrls = fieldNode.isNull() ? null :
                                    this.mTrickplayUrlsParser.parse(fieldNode);
                            break;
                        case "forcedNarrativeUrls":
                            builder.forcedNarrativeUrls = fieldNode.isNull() ? null :
                                    this.mSubtitleUrlsLanguageListParser.parse(fieldNode);
                            break;
                        case "playbackUrls":
                            builder.playbackUrls = fieldNode.isNull() ? null :
                                    this.mPlaybackUrlsParser.parse(fieldNode);
                            break;
                        case "cuepoints":
                            builder.cuepoints = fieldNode.isNull() ? null :
                                    this.mCuepointMapParser.parse(fieldNode);
                            break;
                        case "debInfo":
                            builder.debInfo = fieldNode.isNull() ? null : this.mDebInfoMapParser.parse(fieldNode);
                            break;
                        case "audioVideoUrls":
                            builder.audioVideoUrls = fieldNode.isNull() ? null :
                                    this.mAudioVideoUrlsParser.parse(fieldNode);
                            break;
                        case "subtitleUrls":
                            builder.subtitleUrls = fieldNode.isNull() ? null :
                                    this.mSubtitleUrlsLanguageListParser.parse(fieldNode);
                            break;
                        case "adUrls":
                            builder.adUrls = fieldNode.isNull() ? null :
                                    this.mAdUrlsParser.parse(fieldNode);
                            break;
                        case "holdbacks":
                            builder.holdbacks = fieldNode.isNull() ? null :
                                    this.mHoldbacksMapParser.parse(fieldNode);
                            break;
                        default:
                            // Unknown field.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // No skipping is needed here, because the next field comes from the iterator
                    // rather than from a position in a token stream. The failed field keeps its
                    // previous builder value.
                    ServiceTypesProxy.getInstance().exception(e, field+" failed to parse when parsing GetAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * Opens a trace and closes it in finally, so the trace ends even when parseInternal
         * throws.
         */
        @Override
        @Nonnull
        public GetAssetsResponse parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceObject = proxy.beginTrace("GetAssetsResponse:Parse");
            try {
                return this.parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        @Override
        @Nonnull
        public GetAssetsResponse parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A separate trace label tells tree parses apart from streaming parses.
            final Object traceObject = proxy.beginTrace("GetAssetsResponse:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceObject);
            }
        }
    }

}
