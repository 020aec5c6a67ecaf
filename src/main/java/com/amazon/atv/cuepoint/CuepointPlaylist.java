/*
 * Holds a playlist made of an encoded manifest string, its ManifestFormat and a
 * CuepointPlaylistMetadata block, and builds it from JSON through a nested Parser that has a
 * streaming path and a tree path. Each path reads fields into a mutable Builder, logs and leaves
 * unset any field that fails its contract, and then checks that all three fields were set before
 * calling build. The constructor checks the same three fields again with Preconditions, so a
 * Builder used directly cannot produce an instance with a null field either. The two public parse
 * methods wrap the work in a trace opened and closed through ServiceTypesProxy.
 */
package com.amazon.atv.cuepoint;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class CuepointPlaylist {

    private CuepointPlaylist(@Nonnull final Builder builder) {
        // Each Preconditions.checkNotNull throws NullPointerException with its message when the
        // builder field is null. build does no other validation, so these checks are what makes
        // all three fields required for direct Builder users.
        additionalMetadata = Preconditions.checkNotNull(builder.additionalMetadata, "Unexpected null field: additionalMetadata");
        encodedManifest = Preconditions.checkNotNull(builder.encodedManifest, "Unexpected null field: encodedManifest");
        format = Preconditions.checkNotNull(builder.format, "Unexpected null field: format");
    }

    @Nonnull
    public final CuepointPlaylistMetadata additionalMetadata;

    @Nonnull
    public final String encodedManifest;

    @Nonnull
    public final ManifestFormat format;

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CuepointPlaylist)) {
            return false;
        }
        final CuepointPlaylist other = (CuepointPlaylist) obj;
        // All three fields take part. additionalMetadata is compared through
        // CuepointPlaylistMetadata.equals, which compares its flag, so two playlists with the same
        // manifest and format but different countdown flags are unequal.
        return Objects.equal(additionalMetadata, other.additionalMetadata) 
            && Objects.equal(encodedManifest, other.encodedManifest) 
            && Objects.equal(format, other.format);
    }

    @Override 
    public int hashCode() {
        return Objects.hashCode(additionalMetadata,encodedManifest,format);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("additionalMetadata", additionalMetadata)
            .add("encodedManifest", encodedManifest)
            .add("format", format)
            .toString();
    }



   /**
    * Fields start null, and build throws unless all three have been assigned. The parser fills
    * them directly, and tests may do the same.
    */
   @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public CuepointPlaylistMetadata additionalMetadata;
        public String encodedManifest;
        public ManifestFormat format;

        @Nonnull
        public CuepointPlaylist build() {
            return new CuepointPlaylist(this);
        }
    }

    /**
     * Parser for {@link CuepointPlaylist}.
     */
    public static class Parser extends JacksonJsonParserBase<CuepointPlaylist> {

        private final CuepointPlaylistMetadata.Parser mCuepointPlaylistMetadataParser;
        private final EnumParser<ManifestFormat> mManifestFormatParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // The nested metadata parser and the ManifestFormat enum parser are built once per
            // Parser instance and reused on every call; the string parser is a shared singleton.
            mCuepointPlaylistMetadataParser = new CuepointPlaylistMetadata.Parser(objectMapper);
            mManifestFormatParser = EnumParser.newParser(ManifestFormat.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private CuepointPlaylist parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on this object's START_OBJECT token. The loop below
            // then consumes tokens until isInsideObject no longer accepts one, acting only on
            // field names.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the key onto its value, so each value parser starts on the
                    // value's first token.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
                    switch (fieldName) {
                        case "additionalMetadata": {
                            try {
                                // A JSON null leaves the field null, which the checks after the
                                // loop then catch. An explicit null and a missing key therefore
                                // end the same way.
                                builder.additionalMetadata = currentToken == JsonToken.VALUE_NULL ? null :  mCuepointPlaylistMetadataParser.parse(parser);
                            } catch (JsonContractException e) {
                                // Skips the rest of a bad array or object value so the loop can go
                                // on with the next key. For a scalar value this is a no-op.
                                parser.skipChildren();
                                ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing CuepointPlaylist so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                            break;
                        }
                        case "encodedManifest": {
                            try {
                                builder.encodedManifest = currentToken == JsonToken.VALUE_NULL ? null :  mStringParser.parse(parser);
                            } catch (JsonContractException e) {
                                parser.skipChildren();
                                ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing CuepointPlaylist so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                            break;
                        }
                        case "format": {
                            try {
                                // A format value the enum parser does not accept throws
                                // JsonContractException, which is caught here. For example, with
                                // {"encodedManifest":"m","format":"X",...} the error is logged and
                                // format stays null, so the whole playlist then fails the
                                // required-field checks.
                                builder.format = currentToken == JsonToken.VALUE_NULL ? null :  mManifestFormatParser.parse(parser);
                            } catch (JsonContractException e) {
                                parser.skipChildren();
                                ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing CuepointPlaylist so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                            break;
                        }
                        default: {
                            // Unknown keys are skipped with all their nested content, so their
                            // inner tokens never reach the switch.
                            parser.skipChildren();
                        }
                    }
                }
            }
            // Any field that was absent, null, or failed and was only logged above reaches these
            // checks as null. Because the constructor rejects nulls as well, a playlist missing
            // any of the three is never built.
            JsonParsingUtils.checkNotNull(builder.additionalMetadata, this, "additionalMetadata");
            JsonParsingUtils.checkNotNull(builder.encodedManifest, this, "encodedManifest");
            JsonParsingUtils.checkNotNull(builder.format, this, "format");

            return builder.build();
        }

        @Nonnull
        private CuepointPlaylist parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "CuepointPlaylist");
            final Builder builder = new Builder();
            for (Iterator<String> itr = node.fieldNames(); itr.hasNext();) {
                final String fieldName = itr.next();
                final JsonNode valueNode = node.get(fieldName);
                switch (fieldName) {
                    case "additionalMetadata": {
                        try {
                            // The tree path needs no skipChildren, because each value is a
                            // separate node. A failed field is logged and left null for the checks
                            // after the loop.
                            builder.additionalMetadata = valueNode.isNull() ? null :  mCuepointPlaylistMetadataParser.parse(valueNode);
                        } catch (JsonContractException e) {
                            ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing CuepointPlaylist so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    }
                    case "encodedManifest": {
                        try {
                            builder.encodedManifest = valueNode.isNull() ? null :  mStringParser.parse(valueNode);
                        } catch (JsonContractException e) {
                            ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing CuepointPlaylist so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    }
                    case "format": {
                        try {
                            builder.format = valueNode.isNull() ? null :  mManifestFormatParser.parse(valueNode);
                        } catch (JsonContractException e) {
                            ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing CuepointPlaylist so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    }
                    default: {
                        //ignore
                    }
                }
            }
            // The tree path ends with the same three required-field checks as the streaming path,
            // so both paths accept and reject the same inputs.
            JsonParsingUtils.checkNotNull(builder.additionalMetadata, this, "additionalMetadata");
            JsonParsingUtils.checkNotNull(builder.encodedManifest, this, "encodedManifest");
            JsonParsingUtils.checkNotNull(builder.format, this, "format");

            return builder.build();
        }

        @Override
        @Nonnull
        public CuepointPlaylist parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is named "Parse" here and "ParseTree" on the node path. endTrace runs in
            // finally, so a required-field failure still closes the trace.
            final Object handle = proxy.beginTrace("CuepointPlaylist:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Nonnull
        @Override
        public CuepointPlaylist parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object handle = proxy.beginTrace("CuepointPlaylist:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(handle);
            }
        }
    }
}
