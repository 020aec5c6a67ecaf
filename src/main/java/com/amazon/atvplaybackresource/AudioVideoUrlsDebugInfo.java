/*
 * Extends DebugInfo with the request sent to and the response returned from a URL vending call,
 * both optional, and reads the whole record from streaming JSON or a JsonNode tree. The Parser
 * also handles the inherited string fields input, name and output. It writes them and the two
 * nested objects into one Builder that extends DebugInfo.Builder, and build passes that same
 * builder to the DebugInfo constructor through super(builder). The nested request and response
 * objects go to the UrlVendingRequestV2 and UrlSets parsers, which are created once per Parser. A
 * null or failed value leaves its field unset, and unknown keys are skipped.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.UrlSets;
import com.amazon.urlvending.UrlVendingRequestV2;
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
 * Adds two vending-call fields to the inherited DebugInfo state; instances come only from
 * Builder.build.
 */
public class AudioVideoUrlsDebugInfo extends DebugInfo {
    /**
     * Field names match the JSON keys exactly, including the leading capital letter, because the
     * parser switches on these same strings.
     */
    public final Optional<UrlSets> UrlVendingServiceGetUrlsV2CallResponse;
    public final Optional<UrlVendingRequestV2> UrlVendingServiceGetUrlsV2CallRequest;

    private AudioVideoUrlsDebugInfo(final Builder builder) {
        // super(builder) has to come first, and it gives DebugInfo its inherited values from the
        // same builder that holds the two fields below.
        super(builder);
        UrlVendingServiceGetUrlsV2CallResponse = Optional.fromNullable(builder.UrlVendingServiceGetUrlsV2CallResponse);
        UrlVendingServiceGetUrlsV2CallRequest = Optional.fromNullable(builder.UrlVendingServiceGetUrlsV2CallRequest);
    }

    /**
     * Requires super.equals to hold as well as the two own fields, so inherited state takes part
     * in equality.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof AudioVideoUrlsDebugInfo)) {
            return false;
        } else {
            final AudioVideoUrlsDebugInfo that = (AudioVideoUrlsDebugInfo) other;
            return super.equals(other)
                    && Objects.equal(this.UrlVendingServiceGetUrlsV2CallResponse, that.UrlVendingServiceGetUrlsV2CallResponse)
                    && Objects.equal(this.UrlVendingServiceGetUrlsV2CallRequest, that.UrlVendingServiceGetUrlsV2CallRequest);
        }
    }



    /**
     * Folds super.hashCode() in as one input alongside the two own fields, matching how equals
     * combines the inherited and own state.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                this.UrlVendingServiceGetUrlsV2CallResponse,
                this.UrlVendingServiceGetUrlsV2CallRequest
        );
    }



    @Override
    public String toString() {
        return MoreObjects.toStringHelper( this )
                .add("UrlVendingServiceGetUrlsV2CallResponse", this.UrlVendingServiceGetUrlsV2CallResponse)
                .add("UrlVendingServiceGetUrlsV2CallRequest", this.UrlVendingServiceGetUrlsV2CallRequest)
                .toString();
    }

    /**
     * Builder for AudioVideoUrlsDebugInfo
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends DebugInfo.Builder {
        /**
         * Public fields the parsers write directly. The inherited fields input, name and output
         * live in DebugInfo.Builder and are written the same way.
         */
        public UrlSets UrlVendingServiceGetUrlsV2CallResponse;
        public UrlVendingRequestV2 UrlVendingServiceGetUrlsV2CallRequest;

        /**
         * Overrides DebugInfo.Builder.build with the narrower return type, so code holding this
         * builder gets the subclass without a cast.
         */
        @Override
        public AudioVideoUrlsDebugInfo build() {
            return new AudioVideoUrlsDebugInfo(this);
        }
    }

    /**
     * Parser for AudioVideoUrlsDebugInfo
     */
    public static class Parser extends JacksonJsonParserBase<AudioVideoUrlsDebugInfo> {
        /**
         * Nested-object parsers built once per Parser with the same ObjectMapper and reused for
         * every record.
         */
        private final UrlVendingRequestV2.Parser mUrlVendingRequestV2Parser;
        private final UrlSets.Parser mUrlSetsParser;
        private final SimpleParsers.StringParser mstringTargetParser;

        /**
         * Public constructor.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mUrlVendingRequestV2Parser = new UrlVendingRequestV2.Parser(objectMapper);
            mUrlSetsParser = new UrlSets.Parser(objectMapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming path: the parser must sit on START_OBJECT. Own fields, inherited fields and
         * nested objects are all written into a single builder before build runs. Example:
         * {"name":"n","UrlVendingServiceGetUrlsV2CallRequest":null} sets name and leaves both
         * vending fields absent.
         */
        @Nonnull
        private AudioVideoUrlsDebugInfo parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder b = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken nextToken;
            for(nextToken = jp.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = jp.nextToken()) {
                if(nextToken == JsonToken.FIELD_NAME) {
                    final String targetField = jp.getCurrentName();
                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();

                    try {
                        switch(targetField) {
                            case "UrlVendingServiceGetUrlsV2CallResponse":
                                // Hands the whole nested object to the UrlSets parser, which must
                                // leave the parser on the object's closing token for the loop to
                                // continue at the next field.
                                b.UrlVendingServiceGetUrlsV2CallResponse = (valueToken == JsonToken.VALUE_NULL
                                                                          ? null
                                                                          : this.mUrlSetsParser.parse(jp)
                                                                          );
                                break;

                            case "input":
                                // An inherited DebugInfo field, filled here as a plain string
                                // through the shared string parser.
                                b.input = (valueToken == JsonToken.VALUE_NULL
                                           ? null
                                           : this.mstringTargetParser.parse(jp)
                                           );
                                break;

                            case "UrlVendingServiceGetUrlsV2CallRequest":
                                b.UrlVendingServiceGetUrlsV2CallRequest = (valueToken == JsonToken.VALUE_NULL
                                                                          ? null
                                                                          : this.mUrlVendingRequestV2Parser.parse(jp)
                                                                          );
                                break;

                            case "name":
                                b.name = (valueToken == JsonToken.VALUE_NULL
                                          ? null
                                          : this.mstringTargetParser.parse(jp)
                                          );
                                break;

                            case "output":
                                b.output = (valueToken == JsonToken.VALUE_NULL
                                            ? null
                                            : this.mstringTargetParser.parse(jp)
                                            );
                                break;

                            // An unknown key's nested object or array is skipped whole, so its
                            // inner keys are not read as fields of this record.
                            default:
                                jp.skipChildren();
                                break;

                        }

                    }
                    catch (final JsonContractException ex) {
                        jp.skipChildren();
                        final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
                        stProxy.exception(ex, targetField + " failed to parse when parsing AudioVideoUrlsDebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }

            return b.build();
        }

        /**
         * Tree path with the same mapping, including the inherited fields. A non-object node is
         * rejected first, and unknown keys need no skipping.
         */
        @Nonnull
        private AudioVideoUrlsDebugInfo parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jn,"AudioVideoUrlsDebugInfo");
            final Builder b = new Builder();
            final Iterator<String> nodeFieldNames = jn.fieldNames();

            while(nodeFieldNames.hasNext()) {
                final String targetField = nodeFieldNames.next();
                final JsonNode valueTree = jn.get(targetField);

                try {
                    switch(targetField) {
                        case "UrlVendingServiceGetUrlsV2CallResponse":
                            // An explicit JSON null yields an absent response; any other node goes
                            // to the UrlSets tree parser.
                            b.UrlVendingServiceGetUrlsV2CallResponse = (valueTree.isNull()
                                                                      ? null
                                                                      : this.mUrlSetsParser.parse(valueTree)
                                                                      );
                            break;

                        case "input":
                            // Inherited string field read from the tree; null leaves it unset for
                            // DebugInfo to receive as null.
                            b.input = (valueTree.isNull()
                                       ? null
                                       : this.mstringTargetParser.parse(valueTree)
                                       );
                            break;

                        case "UrlVendingServiceGetUrlsV2CallRequest":
                            b.UrlVendingServiceGetUrlsV2CallRequest = (valueTree.isNull()
                                                                      ? null
                                                                      : this.mUrlVendingRequestV2Parser.parse(valueTree)
                                                                      );
                            break;

                        case "name":
                            b.name = (valueTree.isNull()
                                      ? null
                                      : this.mstringTargetParser.parse(valueTree)
                                      );
                            break;

                        case "output":
                            b.output = (valueTree.isNull()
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
                    stProxy.exception(ex, targetField + " failed to parse when parsing AudioVideoUrlsDebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }

            return b.build();
        }

        /**
         * Ends the trace in finally, so it closes whether parseInternal returns or throws;
         * failures propagate unchanged.
         */
        @Override
        @Nonnull
        public AudioVideoUrlsDebugInfo parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            final Object handle = stProxy.beginTrace("AudioVideoUrlsDebugInfo:Parse");

            AudioVideoUrlsDebugInfo result;
            try {
                result = this.parseInternal(jp);
            }
            finally {
                stProxy.endTrace(handle);
            }

            return result;
        }

        /**
         * Tree variant traced under the ParseTree label, distinct from the streaming label.
         */
        @Override
        @Nonnull
        public AudioVideoUrlsDebugInfo parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            final Object handle = stProxy.beginTrace("AudioVideoUrlsDebugInfo:ParseTree");

            AudioVideoUrlsDebugInfo result;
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
