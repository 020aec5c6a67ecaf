/*
 * Carries debug details for a title-decoration call: the DecorateTitlesRequest sent and the Title
 * returned, on top of the input, name and output fields inherited from DebugInfo. Parser fills a
 * CatalogMetadataDebugInfo.Builder, which extends DebugInfo.Builder, so one builder carries both
 * the inherited fields and the two call fields. build passes that builder to the superclass
 * constructor and then wraps the two call fields in Optional. Parsing runs either as a streaming
 * JsonParser walk or as a JsonNode tree walk, each bracketed by a trace. A field that fails its
 * contract is reported and skipped.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atv.title.Title;
import com.amazon.atv.titledecoration.DecorateTitlesRequest;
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

public class CatalogMetadataDebugInfo extends DebugInfo {

    /**
     * Absent when the key was missing, was null or failed to parse; otherwise holds the request
     * read by DecorateTitlesRequest.Parser.
     */
    public final Optional<DecorateTitlesRequest> ATVTitleDecorationServiceDecorateTitlesCallRequest;

    /**
     * Follows the same absence rule and holds the response read by Title.Parser.
     */
    public final Optional<Title> ATVTitleDecorationServiceDecorateTitlesCallResponse;

    /**
     * super(builder) runs first, so the inherited fields come from the same builder before the two
     * call fields are wrapped. A null builder field becomes Optional.absent().
     */
    private CatalogMetadataDebugInfo(CatalogMetadataDebugInfo.Builder builder) {
        super(builder);
        ATVTitleDecorationServiceDecorateTitlesCallRequest = Optional.fromNullable(builder.ATVTitleDecorationServiceDecorateTitlesCallRequest);
        ATVTitleDecorationServiceDecorateTitlesCallResponse = Optional.fromNullable(builder.ATVTitleDecorationServiceDecorateTitlesCallResponse);
    }

    /**
     * Adds the two call fields to those of DebugInfo.Builder, and the parsers write input, name
     * and output into the inherited part directly.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends DebugInfo.Builder {

        public DecorateTitlesRequest ATVTitleDecorationServiceDecorateTitlesCallRequest;

        public Title ATVTitleDecorationServiceDecorateTitlesCallResponse;

        /**
         * Overrides build to return this subclass, so a caller holding this builder gets a
         * CatalogMetadataDebugInfo.
         */
        @Override
        public CatalogMetadataDebugInfo build() {
            return new CatalogMetadataDebugInfo(this);
        }
    }

    @Override
    public boolean equals(Object thatObject) {
        if (this == thatObject) {
            return true;
        }

        if (!(thatObject instanceof CatalogMetadataDebugInfo)) {
            return false;
        }

        CatalogMetadataDebugInfo that = (CatalogMetadataDebugInfo)thatObject;
        // DebugInfo.equals decides the inherited state, and both Optional call fields must also
        // match.
        return super.equals(thatObject) &&
                Objects.equal(this.ATVTitleDecorationServiceDecorateTitlesCallRequest, that.ATVTitleDecorationServiceDecorateTitlesCallRequest) &&
                Objects.equal(this.ATVTitleDecorationServiceDecorateTitlesCallResponse, that.ATVTitleDecorationServiceDecorateTitlesCallResponse);
    }

    @Override
    public int hashCode() {
        // Combines super.hashCode() with the two call fields, matching what equals compares.
        return Objects.hashCode(
                super.hashCode(),
                this.ATVTitleDecorationServiceDecorateTitlesCallRequest,
                this.ATVTitleDecorationServiceDecorateTitlesCallResponse);
    }

    @Override
    public String toString() {
        // Renders the two call fields by name.
        return MoreObjects.toStringHelper(this)
                .add("ATVTitleDecorationServiceDecorateTitlesCallRequest", ATVTitleDecorationServiceDecorateTitlesCallRequest)
                .add("ATVTitleDecorationServiceDecorateTitlesCallResponse", ATVTitleDecorationServiceDecorateTitlesCallResponse)
                .toString();
    }

    /**
     * Handles the DebugInfo keys and the call keys in one switch, because the builder holds both.
     */
    public static class Parser extends JacksonJsonParserBase<CatalogMetadataDebugInfo> {
    
        /**
         * Construct a new JSON parser using the provided ObjectMapper instance.
         *
         * @param objectMapper to use with delegate parsers
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mDecorateTitlesRequestParser = new DecorateTitlesRequest.Parser(objectMapper);
            mTitleParser = new Title.Parser(objectMapper);
            // One StringParser singleton serves input, name and output.
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        private final DecorateTitlesRequest.Parser mDecorateTitlesRequestParser;

        private final Title.Parser mTitleParser;

        private final SimpleParsers.StringParser mstringTargetParser;

        /**
         * Requires the parser on the object's START_OBJECT and stops on the token that
         * isInsideObject rejects. Each delegate must leave the parser on its value's last token so
         * the nextToken at the bottom of the loop reaches the next key.
         */
        @Nonnull
        private CatalogMetadataDebugInfo parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken currentToken = jp.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    jp.nextToken(); // Forward parser to the token after field name.
                    currentToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "input":
                                // A JSON null stores null. For example, {"input": null, "name":
                                // "x"} leaves input null and sets name to "x".
                                builder.input = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "name":
                                builder.name = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "ATVTitleDecorationServiceDecorateTitlesCallRequest":
                                // The nested request is handed to its own parser, with the parser
                                // positioned on this value's first token.
                                builder.ATVTitleDecorationServiceDecorateTitlesCallRequest = currentToken == JsonToken.VALUE_NULL ? null : mDecorateTitlesRequestParser.parse(jp);
                                break;
                            case "ATVTitleDecorationServiceDecorateTitlesCallResponse":
                                builder.ATVTitleDecorationServiceDecorateTitlesCallResponse = currentToken == JsonToken.VALUE_NULL ? null : mTitleParser.parse(jp);
                                break;
                            case "output":
                                builder.output = currentToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            default:
                                // For unknown keys, skipChildren skips an object or array value,
                                // and a scalar value is stepped over by the nextToken at the
                                // bottom of the loop.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // On failure the field stays as it was in the builder. Any object or array
                        // opened at the current token is skipped, so parsing resumes at the next
                        // key.
                        jp.skipChildren();
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        // The error goes to ServiceTypesProxy rather than being rethrown.
                        proxy.exception(e, fieldName + " failed to parse when parsing CatalogMetadataDebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                currentToken = jp.nextToken();
            }
            return builder.build();
        }
        
        /**
         * There is no default branch, because unmatched keys need no skipping in a tree.
         */
        @Nonnull
        private CatalogMetadataDebugInfo parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Throws before any field is read if the node is not an object.
            JsonParsingUtils.throwIfNotObject(node, "CatalogMetadataDebugInfo");
            final Builder builder = new Builder();
            for (Iterator<String> items = node.fieldNames(); items.hasNext(); ) {
                final String fieldName = items.next();
                // Non-null because the name came from this node, and a JSON null arrives as a
                // NullNode that the isNull checks catch.
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "input":
                            builder.input = fieldValue.isNull() ? null : mstringTargetParser.parse(fieldValue);
                            break;
                        case "name":
                            builder.name = fieldValue.isNull() ? null : mstringTargetParser.parse(fieldValue);
                            break;
                        case "ATVTitleDecorationServiceDecorateTitlesCallRequest":
                            builder.ATVTitleDecorationServiceDecorateTitlesCallRequest = fieldValue.isNull() ? null : mDecorateTitlesRequestParser.parse(fieldValue);
                            break;
                        case "ATVTitleDecorationServiceDecorateTitlesCallResponse":
                            builder.ATVTitleDecorationServiceDecorateTitlesCallResponse = fieldValue.isNull() ? null : mTitleParser.parse(fieldValue);
                            break;
                        case "output":
                            builder.output = fieldValue.isNull() ? null : mstringTargetParser.parse(fieldValue);
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Reports the error and continues, leaving the failed field as the builder
                    // held it.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, fieldName + " failed to parse when parsing CatalogMetadataDebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public CatalogMetadataDebugInfo parse(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The "Parse" label marks the streaming path, and the tree path uses "ParseTree".
            final Object trace = proxy.beginTrace("CatalogMetadataDebugInfo:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // endTrace runs in finally even if parsing throws.
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public CatalogMetadataDebugInfo parse(@Nonnull final JsonNode node)
            throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Brackets the tree path the same way.
            final Object trace = proxy.beginTrace("CatalogMetadataDebugInfo:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
