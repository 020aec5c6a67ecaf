/*
 * Groups a list of CDN URL sets, a default audio track id and a list of audio track metadata, read
 * from JSON by the nested Parser into a Builder and then frozen into this immutable value. Parser
 * builds its two list parsers once in the constructor, each wrapping an element parser made with
 * the same ObjectMapper, and hands every list value to them while the id goes to the shared string
 * parser. Both the streaming and tree paths turn an explicit JSON null into an absent field,
 * ignore unknown keys, and log a key that throws JsonContractException before moving on. Each
 * public parse call is wrapped in a ServiceTypesProxy trace.
 */
package com.amazon.urlvending;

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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class AudioVideoUrls {
    /**
     * Absent when the key is missing, null or failed to parse; present but empty when the JSON
     * holds an empty array.
     */
    public final Optional<ImmutableList<AvUrlsCdnSet>> avCdnUrlSets;
    /**
     * Nothing here checks that this id matches any audioTrackId inside audioTrackMetadata.
     */
    public final Optional<String> defaultAudioTrackId;
    public final Optional<ImmutableList<AudioTrackMetadata>> audioTrackMetadata;
    
    /**
     * Unset builder fields become Optional.absent(); the lists are stored as the builder holds
     * them.
     */
    private AudioVideoUrls(final Builder builder) {
        this.avCdnUrlSets = Optional.fromNullable(builder.avCdnUrlSets);
        this.defaultAudioTrackId = Optional.fromNullable(builder.defaultAudioTrackId);
        this.audioTrackMetadata = Optional.fromNullable(builder.audioTrackMetadata);
    }
    
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AudioVideoUrls)) {
            return false;
        }


        final AudioVideoUrls other = (AudioVideoUrls)obj;
        // List fields compare element by element, so equality depends on both the order and the
        // equality of every AvUrlsCdnSet and AudioTrackMetadata.
        return Objects.equal(this.avCdnUrlSets, other.avCdnUrlSets)
            && Objects.equal(this.defaultAudioTrackId, other.defaultAudioTrackId)
            && Objects.equal(this.audioTrackMetadata, other.audioTrackMetadata);
        
    }
    
    @Override
    public int hashCode() {
        // Uses the same three fields as equals so equal instances hash alike.
        return Objects.hashCode(this.avCdnUrlSets, this.defaultAudioTrackId, this.audioTrackMetadata);
    }
    
    @Override
    public String toString() {
        // Element types print through their own toString, so a full dump nests each element's
        // fields.
        return MoreObjects.toStringHelper(this).
            add("avCdnUrlSets", this.avCdnUrlSets).
            add("defaultAudioTrackId", this.defaultAudioTrackId).
            add("audioTrackMetadata", this.audioTrackMetadata).
            toString();
    }
    
    /**
     * Fields start null and are read only when build runs.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public ImmutableList<AvUrlsCdnSet> avCdnUrlSets;
        public String defaultAudioTrackId;
        public ImmutableList<AudioTrackMetadata> audioTrackMetadata;
        
        public AudioVideoUrls build() {
            return new AudioVideoUrls(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<AudioVideoUrls> {
        
        
        /**
         * Created in the constructor because it needs the ObjectMapper; it parses each array
         * element with AvUrlsCdnSet.Parser.
         */
        private final ListParser<AvUrlsCdnSet> mAvCdnUrlSetsParser;
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Parses each element with AudioTrackMetadata.Parser, so a bad key inside one track is
         * logged there and that track is still kept with the field absent.
         */
        private final ListParser<AudioTrackMetadata> mAudioTrackMetadataResponseListParser;
        
        /**
         * Create a new parser.
         * 
         * @param objectMapper An object mapper with any necessary customization applied.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Both element parsers get the same ObjectMapper as this parser, keeping any
            // customisation consistent down the nesting.
            this.mAvCdnUrlSetsParser = ListParser.newParser(new AvUrlsCdnSet.Parser(objectMapper));
            this.mAudioTrackMetadataResponseListParser = ListParser.newParser(new AudioTrackMetadata.Parser(objectMapper));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        @Nonnull
        private AudioVideoUrls parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            
            // Precondition: the stream must already sit on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            // Nested arrays are consumed by the list parsers or skipped before the next advance,
            // so the loop only sees this object's own keys.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps from the name onto its value before the null test and any delegated parse.
                parser.nextToken();
                final JsonToken fieldValue = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "avCdnUrlSets":
                            // Example: {"avCdnUrlSets": null} gives Optional.absent(), while
                            // {"avCdnUrlSets": []} gives a present empty list.
                            builder.avCdnUrlSets = fieldValue == JsonToken.VALUE_NULL ? null : mAvCdnUrlSetsParser.parse(parser);
                            break;
                        case "defaultAudioTrackId":
                            builder.defaultAudioTrackId = fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "audioTrackMetadata":
                            builder.audioTrackMetadata = fieldValue == JsonToken.VALUE_NULL ? null : mAudioTrackMetadataResponseListParser.parse(parser);
                            break;
                        default:
                            // skipChildren passes over an unknown object or array value so its
                            // contents are not taken for keys of this object.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Moves past an object or array the parser is still on after a failure; the
                    // field keeps its earlier value, null unless a duplicate key set it before.
                    parser.skipChildren();
                    // Logs with the key name instead of rethrowing, so a failure in one list drops
                    // that field but the other two are still read.
                    ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing AudioVideoUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // A duplicate key overwrites the earlier value, so the last one that parsed wins.
            return builder.build();
        }
        
        @Nonnull
        private AudioVideoUrls parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before building anything.
            JsonParsingUtils.throwIfNotObject(node, "AudioVideoUrls");
        
            final Builder builder = new Builder();
            
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // fieldValue comes from the node's own key list, so it is not null.
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "avCdnUrlSets":
                            // The whole array node is handed to the list parser, which applies the
                            // element parser's tree path to each entry.
                            builder.avCdnUrlSets = fieldValue.isNull() ? null : mAvCdnUrlSetsParser.parse(fieldValue);
                            break;
                        case "defaultAudioTrackId":
                            builder.defaultAudioTrackId = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "audioTrackMetadata":
                            builder.audioTrackMetadata = fieldValue.isNull() ? null : mAudioTrackMetadataResponseListParser.parse(fieldValue);
                            break;
                        // Unknown keys are ignored; with a tree there is no stream position to
                        // skip past.
                        default:
                    }
                } catch (JsonContractException e) {
                    // Same logging as the streaming path; no skipChildren is needed because
                    // iteration does not depend on a stream.
                    ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing AudioVideoUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
        
        @Override
        @Nonnull
        public AudioVideoUrls parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally so it ends even when parsing throws; nested element
            // parsers open their own traces inside this one.
            final Object handle = serviceTypesProxy.beginTrace("AudioVideoUrls:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(handle);
            }
        }
        
        @Override
        @Nonnull
        public AudioVideoUrls parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The ParseTree name separates tree parses from streaming parses in trace output.
            final Object handle = serviceTypesProxy.beginTrace("AudioVideoUrls:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(handle);
            }
        }
    }
}
