/*
 * Holds six optional string properties of an audio track and reads them from JSON, either from a
 * streaming Jackson parser or from an already built JsonNode tree. Both read paths fill a mutable
 * Builder field by field and then call build. Build wraps each value with Optional.fromNullable,
 * so a key that is missing, explicitly null or failed to parse all end up absent. Unknown keys are
 * ignored. A field whose value breaks the contract is reported through ServiceTypesProxy and left
 * unset while the remaining fields are still read. The public parse methods wrap the private
 * parseInternal methods in a begin/end trace pair.
 */
package com.amazon.atvplaybackresource;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable value: every field is final and assigned once in the private constructor, so instances
 * come only from Builder.build.
 */
public class AudioTrackMetadata {
    public final Optional<String> languageCode;
    public final Optional<String> trackGroupId;
    public final Optional<String> index;
    public final Optional<String> audioTrackId;
    public final Optional<String> displayName;
    public final Optional<String> audioSubtype;

    /**
     * Optional.fromNullable turns a null builder field into Optional.absent(), so none of the
     * public fields ever holds a null reference and callers can test isPresent directly.
     */
    private AudioTrackMetadata(final Builder builder) {
        languageCode = Optional.fromNullable(builder.languageCode);
        trackGroupId = Optional.fromNullable(builder.trackGroupId);
        index = Optional.fromNullable(builder.index);
        audioTrackId = Optional.fromNullable(builder.audioTrackId);
        displayName = Optional.fromNullable(builder.displayName);
        audioSubtype = Optional.fromNullable(builder.audioSubtype);
    }

    /**
     * Two instances are equal when all six Optionals are equal, which compares the wrapped
     * strings, with absent equal to absent; a subclass instance also passes the instanceof test.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof AudioTrackMetadata)) {
            return false;
        } else {
            final AudioTrackMetadata that = (AudioTrackMetadata) other;
            return Objects.equal(this.languageCode, that.languageCode)
                    && Objects.equal(this.trackGroupId, that.trackGroupId)
                    && Objects.equal(this.index, that.index)
                    && Objects.equal(this.audioTrackId, that.audioTrackId)
                    && Objects.equal(this.displayName, that.displayName)
                    && Objects.equal(this.audioSubtype, that.audioSubtype);
        }
    }



    /**
     * Hashes exactly the six fields that equals compares, so equal instances get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.languageCode,
                this.trackGroupId,
                this.index,
                this.audioTrackId,
                this.displayName,
                this.audioSubtype
        );
    }



    /**
     * Prints each field as its Optional, so a missing value shows as Optional.absent() rather than
     * null.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper( this )
                .add("languageCode", this.languageCode)
                .add("trackGroupId", this.trackGroupId)
                .add("index", this.index)
                .add("audioTrackId", this.audioTrackId)
                .add("displayName", this.displayName)
                .add("audioSubtype", this.audioSubtype)
                .toString();
    }

    /**
     * Builder for AudioTrackMetadata
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Public mutable fields that the parsers write directly; any left null become absent in
         * the built object.
         */
        public String languageCode;
        public String trackGroupId;
        public String index;
        public String audioTrackId;
        public String displayName;
        public String audioSubtype;

        /**
         * Builds object.
         */
        public AudioTrackMetadata build() {
            // The new object copies the builder's current values into final Optionals, so later
            // writes to the builder do not change an object already built.
            return new AudioTrackMetadata(this);
        }
    }

    /**
     * Parser for AudioTrackMetadata
     */
    public static class Parser extends JacksonJsonParserBase<AudioTrackMetadata> {
        /**
         * A single shared string parser used for every field in both the streaming and the tree
         * path.
         */
        private final SimpleParsers.StringParser mstringTargetParser;

        /**
         * Public constructor.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming path: the parser must already sit on the object's START_OBJECT token, and
         * tokens are consumed until the loop condition reports the end of the object. Example:
         * {"languageCode":"en","index":null,"x":[1,2]} yields languageCode present with "en" and
         * index absent, and the array under x is skipped.
         */
        @Nonnull
        private AudioTrackMetadata parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder b = new Builder();
            // Checks that the current token is START_OBJECT, so a caller must advance the parser
            // onto the object before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken nextToken;
            // Each pass reads one token, and nested values are consumed inside the switch, so the
            // next token seen here is either the following field name or the end of the object.
            for(nextToken = jp.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = jp.nextToken()) {
                if(nextToken == JsonToken.FIELD_NAME) {
                    final String targetField = jp.getCurrentName();
                    // Steps from the field name onto its value, so that the null test and the
                    // string parser both look at the value token.
                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();

                    try {
                        switch(targetField) {
                            case "languageCode":
                                // An explicit JSON null is stored as null without calling the
                                // string parser; any other token goes to the parser, which can
                                // throw JsonContractException, and that is handled below.
                                b.languageCode = (valueToken == JsonToken.VALUE_NULL
                                                  ? null
                                                  : this.mstringTargetParser.parse(jp)
                                                  );
                                break;

                            case "trackGroupId":
                                b.trackGroupId = (valueToken == JsonToken.VALUE_NULL
                                                  ? null
                                                  : this.mstringTargetParser.parse(jp)
                                                  );
                                break;

                            case "index":
                                b.index = (valueToken == JsonToken.VALUE_NULL
                                           ? null
                                           : this.mstringTargetParser.parse(jp)
                                           );
                                break;

                            case "audioTrackId":
                                b.audioTrackId = (valueToken == JsonToken.VALUE_NULL
                                                  ? null
                                                  : this.mstringTargetParser.parse(jp)
                                                  );
                                break;

                            case "displayName":
                                b.displayName = (valueToken == JsonToken.VALUE_NULL
                                                 ? null
                                                 : this.mstringTargetParser.parse(jp)
                                                 );
                                break;

                            case "audioSubtype":
                                b.audioSubtype = (valueToken == JsonToken.VALUE_NULL
                                                  ? null
                                                  : this.mstringTargetParser.parse(jp)
                                                  );
                                break;

                            // For an unknown key, skipChildren jumps over a whole nested object or
                            // array and does nothing for a scalar, so the next nextToken lands on
                            // the following field.
                            default:
                                jp.skipChildren();
                                break;

                        }

                    }
                    catch (final JsonContractException ex) {
                        jp.skipChildren();
                        final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
                        // The failure is reported instead of rethrown, so one bad field does not
                        // abort the whole object.
                        stProxy.exception(ex, targetField + " failed to parse when parsing AudioTrackMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }

            return b.build();
        }

        /**
         * Tree path: applies the same key-to-field mapping to a JsonNode. A node that is not an
         * object is rejected first. Unknown keys need no skipping here, because the tree is
         * already fully read.
         */
        @Nonnull
        private AudioTrackMetadata parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jn,"AudioTrackMetadata");
            final Builder b = new Builder();
            final Iterator<String> nodeFieldNames = jn.fieldNames();

            while(nodeFieldNames.hasNext()) {
                final String targetField = nodeFieldNames.next();
                // The key comes from the node's own field names, so get returns a node here, and
                // isNull below is true only for an explicit JSON null.
                final JsonNode valueTree = jn.get(targetField);

                try {
                    switch(targetField) {
                        case "languageCode":
                            // Same null rule as the streaming path: an explicit null leaves the
                            // field null, and the built object shows it as absent.
                            b.languageCode = (valueTree.isNull()
                                              ? null
                                              : this.mstringTargetParser.parse(valueTree)
                                              );
                            break;

                        case "trackGroupId":
                            b.trackGroupId = (valueTree.isNull()
                                              ? null
                                              : this.mstringTargetParser.parse(valueTree)
                                              );
                            break;

                        case "index":
                            b.index = (valueTree.isNull()
                                       ? null
                                       : this.mstringTargetParser.parse(valueTree)
                                       );
                            break;

                        case "audioTrackId":
                            b.audioTrackId = (valueTree.isNull()
                                              ? null
                                              : this.mstringTargetParser.parse(valueTree)
                                              );
                            break;

                        case "displayName":
                            b.displayName = (valueTree.isNull()
                                             ? null
                                             : this.mstringTargetParser.parse(valueTree)
                                             );
                            break;

                        case "audioSubtype":
                            b.audioSubtype = (valueTree.isNull()
                                              ? null
                                              : this.mstringTargetParser.parse(valueTree)
                                              );
                            break;

                        default:
                            break;

                    }

                }
                catch (final JsonContractException ex) {
                    final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
                    stProxy.exception(ex, targetField + " failed to parse when parsing AudioTrackMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }

            return b.build();
        }

        /**
         * Runs the streaming parse inside a trace labelled with the Parse suffix. The finally
         * block ends the trace even when parseInternal throws, and the exception still reaches the
         * caller.
         */
        @Override
        @Nonnull
        public AudioTrackMetadata parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            final Object handle = stProxy.beginTrace("AudioTrackMetadata:Parse");

            AudioTrackMetadata result;
            try {
                result = this.parseInternal(jp);
            }
            finally {
                stProxy.endTrace(handle);
            }

            return result;
        }

        /**
         * Same tracing for the tree path under the ParseTree label, so the two input forms can be
         * told apart in traces.
         */
        @Override
        @Nonnull
        public AudioTrackMetadata parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            final Object handle = stProxy.beginTrace("AudioTrackMetadata:ParseTree");

            AudioTrackMetadata result;
            try {
                result = this.parseInternal(jn);
            }
            finally {
                stProxy.endTrace(handle);
            }

            return result;
        }

    }

}
