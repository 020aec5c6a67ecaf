/*
 * Holds an optional list of media-file metadata and an optional ad id, and reads them from JSON
 * through a nested Parser that has two paths: one walks the tokens of a streaming JsonParser, the
 * other walks an already-built JsonNode tree. Both paths fill a mutable Builder field by field and
 * then call build. The constructor wraps each value in Optional, so a missing or null field
 * becomes absent rather than null. A field whose value fails its contract is logged through
 * ServiceTypesProxy and left unset so parsing can go on, and unknown fields are skipped. Each
 * public parse call opens a named trace and closes it in a finally block.
 */
package com.amazon.atv.cuepoint;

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

public class AssetMetadata {

    private AssetMetadata(@Nonnull final Builder builder) {
        // fromNullable turns an unset builder field into Optional.absent, so the public fields are
        // never null. No field is required, so an empty Builder still builds an object with both
        // fields absent.
        mediaFileMetadataList = Optional.<ImmutableList<MediaFileMetadata>>fromNullable(builder.mediaFileMetadataList);
        adId = Optional.<String>fromNullable(builder.adId);
    }

    @Nonnull
    public final Optional<ImmutableList<MediaFileMetadata>> mediaFileMetadataList;
    
    @Nonnull
    public final Optional<String> adId;

    @Override
    public boolean equals(@Nullable final Object obj) {
        // Objects.equal compares the Optional wrappers by content, so two instances built from
        // equal lists and equal ids are equal. hashCode below hashes the same two fields to stay
        // consistent with this.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AssetMetadata)) {
            return false;
        }
        final AssetMetadata other = (AssetMetadata) obj;
        return Objects.equal(mediaFileMetadataList, other.mediaFileMetadataList) 
            && Objects.equal(adId, other.adId);
    }

    @Override 
    public int hashCode() {
        return Objects.hashCode(mediaFileMetadataList,adId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("mediaFileMetadataList", mediaFileMetadataList)
            .add("adId", adId)
            .toString();
    }



   /**
    * Fields start null, meaning not seen, and build accepts any combination of set and unset
    * fields. The parser assigns these fields directly as it meets each key.
    */
   @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ImmutableList<MediaFileMetadata> mediaFileMetadataList;
        public String adId;

        @Nonnull
        public AssetMetadata build() {
            return new AssetMetadata(this);
        }
    }

    /**
     * Parser for {@link AssetMetadata}.
     */
    public static class Parser extends JacksonJsonParserBase<AssetMetadata> {

        /**
         * Wraps a MediaFileMetadata.Parser built from the same ObjectMapper; it is created once
         * per Parser and reused on every call.
         */
        private final ListParser<MediaFileMetadata> mMediaFileMetadataListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mMediaFileMetadataListParser = ListParser.newParser(new MediaFileMetadata.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private AssetMetadata parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on this object's START_OBJECT token, so a caller has to
            // advance it before calling; any other token fails this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass reads the next token, and the loop stops once isInsideObject no longer
            // accepts it. Only FIELD_NAME tokens start work, because every value is consumed
            // inside the switch.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the key onto its value, so the value parser starts on the value's
                    // first token.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
                    switch (fieldName) {
                        case "mediaFileMetadataList": {
                            try {
                                // A JSON null stores null, which build later turns into absent. A
                                // repeated key overwrites the earlier value, so the last
                                // occurrence wins, and a later null clears an earlier list.
                                builder.mediaFileMetadataList = currentToken == JsonToken.VALUE_NULL ? null :  mMediaFileMetadataListParser.parse(parser);
                            } catch (JsonContractException e) {
                                // skipChildren moves past the remainder of an array or object
                                // value, so the loop can resume with the next field. On a scalar
                                // token it does nothing.
                                parser.skipChildren();
                                ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing AssetMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                            break;
                        }
                        case "adId": {
                            try {
                                builder.adId = currentToken == JsonToken.VALUE_NULL ? null :  mStringParser.parse(parser);
                            } catch (JsonContractException e) {
                                parser.skipChildren();
                                ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing AssetMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                            break;
                        }
                        default: {
                            // Unknown keys are skipped whole, including nested objects and arrays,
                            // so their inner tokens are never mistaken for this object's field
                            // names.
                            parser.skipChildren();
                        }
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private AssetMetadata parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object. No token positioning is needed here,
            // because the whole value is already in memory.
            JsonParsingUtils.throwIfNotObject(node, "AssetMetadata");
            final Builder builder = new Builder();
            for (Iterator<String> itr = node.fieldNames(); itr.hasNext();) {
                final String fieldName = itr.next();
                final JsonNode valueNode = node.get(fieldName);
                switch (fieldName) {
                    case "mediaFileMetadataList": {
                        try {
                            builder.mediaFileMetadataList = valueNode.isNull() ? null :  mMediaFileMetadataListParser.parse(valueNode);
                        } catch (JsonContractException e) {
                            // The tree path needs no skip, since each field is its own node; the
                            // failure is only logged and the field stays unset.
                            ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing AssetMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    }
                    case "adId": {
                        try {
                            builder.adId = valueNode.isNull() ? null :  mStringParser.parse(valueNode);
                        } catch (JsonContractException e) {
                            ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing AssetMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    }
                    default: {
                        //ignore
                    }
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public AssetMetadata parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace name differs from the tree path's "ParseTree", so the two entry points can
            // be told apart. endTrace runs in finally, so the trace is closed even when
            // parseInternal throws.
            final Object handle = proxy.beginTrace("AssetMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Nonnull
        @Override
        public AssetMetadata parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object handle = proxy.beginTrace("AssetMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(handle);
            }
        }
    }
}
