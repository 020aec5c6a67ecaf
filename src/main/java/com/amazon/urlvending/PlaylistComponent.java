/*
 * Models one playlist component: an optional Integer sequence and an optional list of LinearAsset,
 * built from JSON. The nested Parser reads either a streaming JsonParser or a JsonNode tree into a
 * mutable Builder, then build wraps both values in Optionals. The list is read by a ListParser
 * over LinearAsset.Parser and the sequence by the shared IntegerParser. Explicit nulls and unknown
 * keys leave a field absent, and a JsonContractException on one key is logged through
 * ServiceTypesProxy while the other key is still read.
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
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A component of a playlist: a sequence number and its linear assets.
 */
public class PlaylistComponent {
    
    /**
     * Absent when "linearAssets" is missing, is JSON null, or fails with a JsonContractException;
     * sequence follows the same rule.
     */
    public final Optional<ImmutableList<LinearAsset>> linearAssets;
    public final Optional<Integer> sequence;
    
    /**
     * Copies both builder references once; a null becomes Optional.absent(), so a later change to
     * the builder does not alter this object.
     */
    private PlaylistComponent(Builder builder) {
        this.linearAssets = Optional.fromNullable(builder.linearAssets);
        this.sequence = Optional.fromNullable(builder.sequence);
    }
    
    /**
     * Value equality over both Optionals, so an omitted key and an explicit JSON null compare
     * equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        
        if (!(obj instanceof PlaylistComponent)) {
            return false;
        }
        
        PlaylistComponent rhs = (PlaylistComponent) obj;
        return Objects.equal(linearAssets, rhs.linearAssets)
                && Objects.equal(sequence, rhs.sequence);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hashCode(linearAssets, sequence);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("linearAssets", linearAssets)
                .add("sequence", sequence)
                .toString();
    }
    
    /**
     * Builder class for iterative construction of 'PlaylistComponent's
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        
        /**
         * The linear assets of this component.
         */
        public ImmutableList<LinearAsset> linearAssets;
        
        /**
         * The sequence number of this component.
         */
        public Integer sequence;
        
        /**
         * Default constructor
         */
        public Builder() {
        }
        
        /**
         * Creates a {@link PlaylistComponent}
         *
         * @return an immutable {@link PlaylistComponent} object
         */
        public PlaylistComponent build() {
            // Each call yields a new instance from the builder's current values.
            return new PlaylistComponent(this);
        }
        
    }
    
    /**
     * Parser class for producing {@code PlaylistComponent} objects from {@code JsonParser}
     * or {@code JsonNode} objects.
     */
    public static class Parser extends JacksonJsonParserBase<PlaylistComponent> {
        
        /**
         * Each list element is parsed by a LinearAsset.Parser built with this parser's mapper.
         */
        private final ListParser<LinearAsset> mLinearAssetListParser;
        private final SimpleParsers.IntegerParser mIntegerParser;
        
        /**
         * Creates the list parser once so one Parser can read many components.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            
            mLinearAssetListParser = ListParser.newParser(new LinearAsset.Parser(mapper));
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        }
        
        @Nonnull
        private PlaylistComponent parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Expects the parser to be on the component's START_OBJECT token before any field is
            // read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            JsonToken nextToken = parser.nextToken();
            // Key order does not matter: {"sequence": 3, "linearAssets": []} and the reverse order
            // give the same result.
            while (JsonValidator.isInsideObject(nextToken)) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Advances from the key to its value's first token, where the null check and
                    // sub-parsers begin.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    
                    try {
                        switch (fieldName) {
                            case "linearAssets":
                                // A JSON null stores null without calling the list parser, so the
                                // field ends up absent. A repeated key overwrites the earlier
                                // value.
                                builder.linearAssets = currentToken == JsonToken.VALUE_NULL ? null : mLinearAssetListParser.parse(parser);
                                break;
                            case "sequence":
                                // Integer rather than int, so a missing or null sequence stays
                                // distinguishable from 0: {"sequence": 3, "linearAssets": null}
                                // gives sequence Optional.of(3) and linearAssets absent.
                                builder.sequence = currentToken == JsonToken.VALUE_NULL ? null : mIntegerParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are skipped; skipChildren jumps over an object or
                                // array value and leaves a scalar as is.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jsonContractException) {
                        // Discards the rest of a failing value if the parser is still on its
                        // opening token, then logs and moves on, so the other key is still read.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jsonContractException, fieldName
                                + " failed to parse when parsing PlaylistComponent so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                
                // Depends on each branch ending on the value's last token so this advance finds
                // the next key or the end of the object.
                nextToken = parser.nextToken();
            }
            
            return builder.build();
        }
        
        @Nonnull
        private PlaylistComponent parseInternal(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            // Rejects a non-object root before any field is read.
            JsonParsingUtils.throwIfNotObject(root, "PlaylistComponent");
            
            Builder builder = new Builder();
            // Walks every key of the tree; unknown ones fall to default and are ignored without
            // any skipping.
            Iterator<String> fieldNameIterator = root.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                JsonNode node = root.get(fieldName);
                
                try {
                    switch (fieldName) {
                        case "linearAssets":
                            builder.linearAssets = node.isNull() ? null : mLinearAssetListParser.parse(node);
                            break;
                        case "sequence":
                            // Same null rule as the streaming path, so both entry points build
                            // equal objects from the same JSON.
                            builder.sequence = node.isNull() ? null : mIntegerParser.parse(node);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException jsonContractException) {
                    // Only JsonContractException is caught per key; an IOException from a
                    // sub-parser still aborts the parse.
                    ServiceTypesProxy.getInstance().exception(jsonContractException, fieldName
                            + " failed to parse when parsing PlaylistComponent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return builder.build();
        }
        
        @Override
        @Nonnull
        public PlaylistComponent parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy telemetry = ServiceTypesProxy.getInstance();
            // The finally block ends this trace whether parseInternal returns or throws.
            final Object timerToken = telemetry.beginTrace("PlaylistComponent:Parse");
            
            try {
                return parseInternal(parser);
            } finally {
                telemetry.endTrace(timerToken);
            }
        }
        
        @Override
        @Nonnull
        public PlaylistComponent parse(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            final ServiceTypesProxy telemetry = ServiceTypesProxy.getInstance();
            // Named "ParseTree" to time tree parses separately from streaming ones.
            final Object timerToken = telemetry.beginTrace("PlaylistComponent:ParseTree");
            
            try {
                return parseInternal(root);
            } finally {
                telemetry.endTrace(timerToken);
            }
        }
    }
}
