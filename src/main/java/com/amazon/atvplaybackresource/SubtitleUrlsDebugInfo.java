/*
 * Holds debug details for a subtitle URL lookup, extending DebugInfo with two values: the request
 * sent to a URL vending call and the UrlSets it returned. The subclass also keeps the input, name
 * and output strings that DebugInfo provides. Parser reads it from a streaming JsonParser or a
 * JsonNode tree into a Builder. It hands the two nested objects to their own parsers and the three
 * inherited strings to a StringParser, then build() wraps each value with Optional.fromNullable.
 * Null or failing fields become absent and parsing goes on, with contract errors reported through
 * ServiceTypesProxy, and each public parse call runs inside a trace span.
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
 * The two fields declared here are absent when missing, null or unparseable; the inherited fields
 * are set by the DebugInfo constructor from the same builder.
 */
public class SubtitleUrlsDebugInfo extends DebugInfo {
    @Nonnull
    public final Optional<UrlVendingRequestV2> UrlVendingServiceGetUrlsV2CallRequest;

    @Nonnull
    public final Optional<UrlSets> UrlVendingServiceGetUrlsV2CallResponse;

    /**
     * super(builder) receives this Builder because it extends DebugInfo.Builder and so carries
     * input, name and output for the base class.
     */
    private SubtitleUrlsDebugInfo(@Nonnull final SubtitleUrlsDebugInfo.Builder builder) {
        super(builder);
        this.UrlVendingServiceGetUrlsV2CallRequest = Optional.fromNullable(builder.UrlVendingServiceGetUrlsV2CallRequest);
        this.UrlVendingServiceGetUrlsV2CallResponse = Optional.fromNullable(builder.UrlVendingServiceGetUrlsV2CallResponse);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SubtitleUrlsDebugInfo)) {
            return false;
        }

        final SubtitleUrlsDebugInfo other = (SubtitleUrlsDebugInfo) obj;
        // Requires the inherited state to match through DebugInfo.equals as well as both fields
        // declared here.
        return super.equals(obj)
                && Objects.equal(this.UrlVendingServiceGetUrlsV2CallRequest, other.UrlVendingServiceGetUrlsV2CallRequest)
                && Objects.equal(this.UrlVendingServiceGetUrlsV2CallResponse, other.UrlVendingServiceGetUrlsV2CallResponse);
    }

    @Override
    public int hashCode() {
        // Folds the base hash in with the two own fields, matching what equals compares.
        return Objects.hashCode(super.hashCode(), UrlVendingServiceGetUrlsV2CallRequest, UrlVendingServiceGetUrlsV2CallResponse);
    }

    @Override
    public String toString() {
        // Lists only the two fields declared in this class; the inherited input, name and output
        // do not appear in the string.
        return MoreObjects.toStringHelper(this)
                .add("UrlVendingServiceGetUrlsV2CallRequest", UrlVendingServiceGetUrlsV2CallRequest)
                .add("UrlVendingServiceGetUrlsV2CallResponse", UrlVendingServiceGetUrlsV2CallResponse)
                .toString();
    }

    /**
     * This builder does not check if required fields (if any) are set when build() is called.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends DebugInfo.Builder {
        public UrlVendingRequestV2 UrlVendingServiceGetUrlsV2CallRequest;

        public UrlSets UrlVendingServiceGetUrlsV2CallResponse;

        @Override
        @Nonnull
        public SubtitleUrlsDebugInfo build() {
            // Overrides the base build() so a SubtitleUrlsDebugInfo.Builder produces this
            // subclass, with both its own and its inherited fields.
            return new SubtitleUrlsDebugInfo(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<SubtitleUrlsDebugInfo> {
        /**
         * Nested parsers share the ObjectMapper given to this Parser and are created once per
         * Parser, so one instance can be reused across many documents.
         */
        private final UrlVendingRequestV2.Parser mUrlVendingRequestV2Parser;
        private final UrlSets.Parser mUrlSetsParser;
        private final SimpleParsers.StringParser mstringTargetParser;

        public Parser(final @Nonnull ObjectMapper mapper) {
            super(mapper);
            mUrlVendingRequestV2Parser = new UrlVendingRequestV2.Parser(mapper);
            mUrlSetsParser = new UrlSets.Parser(mapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private SubtitleUrlsDebugInfo parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // The caller must leave the parser on this object's START_OBJECT, and any other token
            // fails here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Advances to the value, so a nested parser starts on the value's first token,
                    // such as the START_OBJECT of the request.
                    parser.nextToken();

                    final JsonToken cToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "UrlVendingServiceGetUrlsV2CallRequest":
                                // The nested parser consumes the whole request value, and the loop
                                // resumes at the next field name; a JSON null leaves the request
                                // absent.
                                builder.UrlVendingServiceGetUrlsV2CallRequest = (cToken == JsonToken.VALUE_NULL) ? null : mUrlVendingRequestV2Parser.parse(parser);
                                break;

                            case "UrlVendingServiceGetUrlsV2CallResponse":
                                builder.UrlVendingServiceGetUrlsV2CallResponse = (cToken == JsonToken.VALUE_NULL) ? null : mUrlSetsParser.parse(parser);
                                break;

                            case "input":
                                // input, name and output belong to the inherited DebugInfo.Builder
                                // but are read in this same loop, so base and subclass keys may
                                // appear in any order.
                                builder.input = (cToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser);
                                break;

                            case "name":
                                builder.name = (cToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser);
                                break;

                            case "output":
                                builder.output = (cToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser);
                                break;

                            default:
                                // Unknown keys are skipped along with any nested object or array,
                                // keeping the loop aligned on field names.
                                parser.skipChildren();
                        }
                    }
                    catch (JsonContractException ex) {
                        // Skips the rest of the value the parser is on so the loop can reach the
                        // next field name; the field keeps its earlier value, normally null.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing SubtitleUrlsDebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private SubtitleUrlsDebugInfo parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Throws when the node is not an object, before any builder work.
            JsonParsingUtils.throwIfNotObject(node, "SubtitleUrlsDebugInfo");

            final Builder builder = new Builder();

            for (final Iterator<String> fieldNameItr = node.fieldNames(); fieldNameItr.hasNext(); ) {
                final String fieldName = fieldNameItr.next();
                final JsonNode elementNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "UrlVendingServiceGetUrlsV2CallRequest":
                            // Nested tree nodes go to the JsonNode overloads of the same nested
                            // parsers, and a NullNode leaves the field absent.
                            builder.UrlVendingServiceGetUrlsV2CallRequest = elementNode.isNull() ? null : mUrlVendingRequestV2Parser.parse(elementNode);
                            break;

                        case "UrlVendingServiceGetUrlsV2CallResponse":
                            builder.UrlVendingServiceGetUrlsV2CallResponse = elementNode.isNull() ? null : mUrlSetsParser.parse(elementNode);
                            break;

                        case "input":
                            builder.input = elementNode.isNull() ? null : mstringTargetParser.parse(elementNode);
                            break;

                        case "name":
                            builder.name = elementNode.isNull() ? null : mstringTargetParser.parse(elementNode);
                            break;

                        case "output":
                            builder.output = elementNode.isNull() ? null : mstringTargetParser.parse(elementNode);
                            break;

                        default:
                    }
                }
                catch (JsonContractException ex) {
                    // Report-and-continue, as in the streaming path.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing SubtitleUrlsDebugInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public SubtitleUrlsDebugInfo parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Trace span for the streaming path; the finally block closes it even when parsing
            // throws.
            final Object handle = proxy.beginTrace("SubtitleUrlsDebugInfo:Parse");
            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(handle);
            }
        }

        @Override
        @Nonnull
        public SubtitleUrlsDebugInfo parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A different span name marks the tree path.
            final Object handle = proxy.beginTrace("SubtitleUrlsDebugInfo:ParseTree");
            try {
                return parseInternal(node);
            }
            finally {
                proxy.endTrace(handle);
            }
        }
    }
}
