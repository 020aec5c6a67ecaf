/*
 * Holds the playback part of a title response, adding content languages, access controls, a
 * summary, streaming options and audio tracks to PlaybackFragment. Each of these is an Optional
 * that is absent when no usable JSON value was read for it. The nested Parser reads a JSON object
 * either from a streaming JsonParser or from an already built JsonNode tree. It fills a mutable
 * Builder field by field and calls build() once at the end. Sub-parsers for the nested types are
 * created once per Parser and reused on every call, and each public parse runs inside a begin/end
 * trace pair.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.atv.title.v1.PlaybackFragment;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

public class PlaybackFragmentV2 extends PlaybackFragment {

    /**
     * Each Optional is set once in the constructor from the matching Builder field, so a null
     * Builder field becomes Optional.absent() and never a null reference.
     */
    public final Optional<LanguageGroup> contentLanguages;
    public final Optional<AccessControls> accessControls;
    public final Optional<PlaybackSummary> summary;
    public final Optional<ImmutableList<StreamingOption>> streamingOptions;
    public final Optional<ImmutableList<AudioTrack>> audioTracks;

    /**
     * Instances are created only through the {@link Builder}.
     */
    private PlaybackFragmentV2(@Nonnull final Builder builder) {
        // The same Builder goes to the base constructor; the Parser also writes version and
        // validUntil onto it, and those fields are declared on the base Builder rather than here.
        super(builder);
        this.contentLanguages = Optional.fromNullable(builder.contentLanguages);
        this.accessControls = Optional.fromNullable(builder.accessControls);
        this.summary = Optional.fromNullable(builder.summary);
        this.streamingOptions = Optional.fromNullable(builder.streamingOptions);
        this.audioTracks = Optional.fromNullable(builder.audioTracks);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PlaybackFragmentV2)) {
            return false;
        }

        PlaybackFragmentV2 other = (PlaybackFragmentV2) obj;

        // Both the base class's equality and a comparison of the five Optionals must agree;
        // hashCode below mixes in super.hashCode() to stay consistent with this.
        return super.equals(obj)
                && Objects.equal(this.contentLanguages, other.contentLanguages)
                && Objects.equal(this.accessControls, other.accessControls)
                && Objects.equal(this.summary, other.summary)
                && Objects.equal(this.streamingOptions, other.streamingOptions)
                && Objects.equal(this.audioTracks, other.audioTracks);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.contentLanguages, this.accessControls, this.summary, this.streamingOptions, this.audioTracks);
    }

    @Override
    public String toString() {
        // Prints only the five fields declared in this class; inherited fields such as version are
        // not included in the output.
        return MoreObjects.toStringHelper(this)
                .add("contentLanguages", this.contentLanguages)
                .add("accessControls", this.accessControls)
                .add("summary", this.summary)
                .add("streamingOptions", this.streamingOptions)
                .add("audioTracks", this.audioTracks)
                .toString();
    }

    /**
     * Builder for instances of the outer class.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PlaybackFragment.Builder {

        /**
         * Public, mutable fields written directly by the Parser, where null means not set. The
         * lists are ImmutableList, so the built fragment holds the same list objects without
         * copying them and they cannot change afterwards.
         */
        public LanguageGroup contentLanguages;
        public AccessControls accessControls;
        public PlaybackSummary summary;
        public ImmutableList<StreamingOption> streamingOptions;
        public ImmutableList<AudioTrack> audioTracks;

        public Builder() {
            // No specific initialization logic needed beyond the implicit super() call.
        }

        /**
         * Each call creates a new fragment from the builder's current values, so the builder can
         * be changed and built again. It is not meant for use from several threads at once.
         */
        public PlaybackFragmentV2 build() {
            return new PlaybackFragmentV2(this);
        }
    }

    /**
     * A field whose sub-parser throws JsonContractException is reported through ServiceTypesProxy
     * and left unset instead of failing the whole object. Version is the only field checked once
     * all keys are read.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackFragmentV2> {

        // Sub-parsers
        private final LanguageGroup.Parser mLanguageGroupParser;
        private final ListParser<StreamingOption> mStreamingOptionListParser;
        private final ListParser<AudioTrack> mAudioTrackListParser;
        private final AccessControls.Parser mAccessControlsParser;
        private final PlaybackSummary.Parser mPlaybackSummaryParser;
        private final SimpleParsers.StringParser mFragmentVersionParser;
        private final SimpleParsers.StringParser mValidUntilTimestampParser;

        /**
         * The mapper is handed to every object sub-parser. The version and validUntil parsers are
         * the same StringParser.INSTANCE, so both values are read the same way.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            // Instantiate sub-parsers
            mLanguageGroupParser = new LanguageGroup.Parser(mapper);
            mStreamingOptionListParser = ListParser.newParser(new StreamingOption.Parser(mapper));
            mAudioTrackListParser = ListParser.newParser(new AudioTrack.Parser(mapper));
            mAccessControlsParser = new AccessControls.Parser(mapper);
            mPlaybackSummaryParser = new PlaybackSummary.Parser(mapper);
            mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
            mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Requires the parser to sit on the object's START_OBJECT token and reads until
         * JsonValidator.isInsideObject rejects a token. Each sub-parser starts on the value's
         * first token and must end on its last token, so the next nextToken() lands on the
         * following field name or on the end of the object.
         */
        @Nonnull
        private PlaybackFragmentV2 parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Iterate through key/value pairs.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only FIELD_NAME tokens start work; value tokens are consumed inside the handling
                // of their field.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the name onto its value, so valueToken is the value's first
                    // token, for example START_OBJECT for summary or VALUE_NULL for an explicit
                    // null.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    // Get `fieldName`'s value found to the right of the position held by `parser`.
                    try {
                        switch (fieldName) {


                            case "version":
                                // An explicit null is stored as null without calling the
                                // sub-parser. VALUE_NULL is a single token, so nothing needs
                                // skipping before the next field, and every known field below
                                // follows this pattern.
                                builder.version = valueToken == JsonToken.VALUE_NULL ? null : mFragmentVersionParser.parse(parser);
                                break;

                            case "contentLanguages":
                                builder.contentLanguages = valueToken == JsonToken.VALUE_NULL ? null : mLanguageGroupParser.parse(parser);
                                break;

                            case "accessControls":
                                builder.accessControls = valueToken == JsonToken.VALUE_NULL ? null : mAccessControlsParser.parse(parser);
                                break;

                            case "summary":
                                builder.summary = valueToken == JsonToken.VALUE_NULL ? null : mPlaybackSummaryParser.parse(parser);
                                break;

                            case "streamingOptions":
                                // Only JSON null leaves the list null, and so absent. An empty
                                // array still goes through ListParser and is not treated as null
                                // here.
                                builder.streamingOptions = valueToken == JsonToken.VALUE_NULL ? null : mStreamingOptionListParser.parse(parser);
                                break;

                            case "audioTracks":
                                builder.audioTracks = valueToken == JsonToken.VALUE_NULL ? null : mAudioTrackListParser.parse(parser);
                                break;

                            case "validUntil":
                                builder.validUntil = valueToken == JsonToken.VALUE_NULL ? null : mValidUntilTimestampParser.parse(parser);
                                break;

                            // Example: for "extra":{"a":1} the parser sits on START_OBJECT and
                            // skipChildren moves to the matching END_OBJECT, so the loop's next
                            // token is the following field. On a scalar value it leaves the parser
                            // where it is.
                            default:
                                // Skip unknown fields.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // If the failing sub-parser left the parser on the value's opening token,
                        // this skips the rest of that value so the loop resumes at the next field.
                        // The builder field keeps what it held before, normally null.
                        parser.skipChildren();
                        final String msg;
                        msg = fieldName + " failed to parse when parsing PlaybackFragmentV2" +
                                " so we may drop this from the response (if field was required). Will try to continue parsing.";

                        // Reports the failure with the field name and carries on, so one malformed
                        // field does not discard the whole fragment.
                        ServiceTypesProxy.getInstance().exception(e, msg);
                    }
                }
            }

            // Runs after the loop, so a version that was omitted, null or failed to parse reaches
            // this check as null.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        /**
         * Handles the same fields as the streaming version, but over a built JsonNode.
         * throwIfNotObject guards the input type and fields are visited in the tree's order.
         * Unknown fields need no skipping because there is no stream position to keep in step.
         */
        @Nonnull
        private PlaybackFragmentV2 parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "PlaybackFragmentV2");
            final Builder builder = new Builder();

            // Iterate through key/value pairs.
            for (final Iterator<String> fieldsIt = tree.fieldNames(); fieldsIt.hasNext();) {
                final String fieldName = fieldsIt.next();
                final JsonNode valueNode = tree.get(fieldName);

                try {
                    switch (fieldName) {


                        case "version":
                            builder.version = valueNode.isNull() ? null : mFragmentVersionParser.parse(valueNode);
                            break;

                        case "contentLanguages":
                            builder.contentLanguages = valueNode.isNull() ? null : mLanguageGroupParser.parse(valueNode);
                            break;

                        case "accessControls":
                            builder.accessControls = valueNode.isNull() ? null : mAccessControlsParser.parse(valueNode);
                            break;

                        case "summary":
                            builder.summary = valueNode.isNull() ? null : mPlaybackSummaryParser.parse(valueNode);
                            break;

                        case "streamingOptions":
                            builder.streamingOptions = valueNode.isNull() ? null : mStreamingOptionListParser.parse(valueNode);
                            break;

                        case "audioTracks":
                            builder.audioTracks = valueNode.isNull() ? null : mAudioTrackListParser.parse(valueNode);
                            break;

                        case "validUntil":
                            builder.validUntil = valueNode.isNull() ? null : mValidUntilTimestampParser.parse(valueNode);
                            break;

                        default:
                            // Ignore unknown fields.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // No skipChildren here: a failed field only leaves its builder field
                    // unchanged, and iteration continues with the next name.
                    final String msg;
                    msg = fieldName + " failed to parse when parsing PlaybackFragmentV2" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.";

                    ServiceTypesProxy.getInstance().exception(e, msg);
                }
            }

            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Override
        @Nonnull
        public PlaybackFragmentV2 parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace wraps the streaming parse, and endTrace sits in finally, so the trace is
            // closed even when parsing throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("PlaybackFragmentV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public PlaybackFragmentV2 parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Uses the same pattern with its own trace name, so tree parses can be told apart from
            // streaming ones.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("PlaybackFragmentV2:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
