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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Forced narratives debugging information.
 */
public class ForcedNarrativesDebugInfo extends DebugInfo {

    /**
     * Optional UrlVendingServiceGetUrlsV2 Call Request: URL vending Service GetUrlsV2 request sent
     */
    public final Optional<UrlVendingRequestV2> UrlVendingServiceGetUrlsV2CallRequest;

    /**
     * Optional UrlVendingServiceGetUrlsV2 Call Response: URL vending Service GetUrlsV2 response received
     */
    public final Optional<UrlSets> UrlVendingServiceGetUrlsV2CallResponse;

    /**
     * Null builder fields become absent Optionals, so a field that was missing from the JSON, held
     * JSON null, or failed to parse looks the same after build. The inherited input, name and
     * output are taken by the DebugInfo constructor first.
     */
    private ForcedNarrativesDebugInfo(@Nonnull final Builder builder) {
        super(builder);
        this.UrlVendingServiceGetUrlsV2CallRequest = Optional.fromNullable(builder.UrlVendingServiceGetUrlsV2CallRequest);
        this.UrlVendingServiceGetUrlsV2CallResponse = Optional.fromNullable(builder.UrlVendingServiceGetUrlsV2CallResponse);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ForcedNarrativesDebugInfo)) {
            return false;
        }
        final ForcedNarrativesDebugInfo other = (ForcedNarrativesDebugInfo) obj;

        // Equality needs the DebugInfo part to match as well as both URL vending fields. hashCode
        // below mixes in super.hashCode() so the two stay consistent.
        return super.equals(obj) &&
                Objects.equal(UrlVendingServiceGetUrlsV2CallRequest, other.UrlVendingServiceGetUrlsV2CallRequest) &&
                Objects.equal(UrlVendingServiceGetUrlsV2CallResponse, other.UrlVendingServiceGetUrlsV2CallResponse);
    }

    @Override
    public int hashCode() {
        // Must cover exactly the fields equals compares, or equal instances could hash
        // differently.
        return Objects.hashCode(
                super.hashCode(),
                UrlVendingServiceGetUrlsV2CallRequest,
                UrlVendingServiceGetUrlsV2CallResponse);
    }

    @Override
    public String toString() {
        // Only the two URL vending fields are printed; input, name and output from the base class
        // do not appear here.
        return MoreObjects.toStringHelper(this)
                .add("UrlVendingServiceGetUrlsV2CallRequest", UrlVendingServiceGetUrlsV2CallRequest)

                .add("UrlVendingServiceGetUrlsV2CallResponse", UrlVendingServiceGetUrlsV2CallResponse)
                .toString();
    }

    /** Builder for instances of {@link ForcedNarrativesDebugInfo}. */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends DebugInfo.Builder {
        /**
         * Public mutable fields. build() reads them once, so later changes to the builder do not
         * alter an instance already built.
         */
        public UrlVendingRequestV2 UrlVendingServiceGetUrlsV2CallRequest;
        public UrlSets UrlVendingServiceGetUrlsV2CallResponse;

        @Override
        public ForcedNarrativesDebugInfo build() {
            return new ForcedNarrativesDebugInfo(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<ForcedNarrativesDebugInfo> {
        /** Sub-parsers for each property */
        private final UrlVendingRequestV2.Parser mUrlVendingRequestV2Parser;
        private final UrlSets.Parser mUrlSetsParser;
        private final SimpleParsers.StringParser mstringTargetParser;

        /**
         * Constructor taking only {@link ObjectMapper}
         * @param objectMapper The object mapper, must not be null
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Sub-parsers are created once per Parser and reused for every object it parses.
            mUrlVendingRequestV2Parser = new UrlVendingRequestV2.Parser(objectMapper);
            mUrlSetsParser = new UrlSets.Parser(objectMapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Internal method to parse {@link JsonParser} representing a {@link ForcedNarrativesDebugInfo}
         */
        @Nonnull
        private ForcedNarrativesDebugInfo parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // current token should be START_OBJECT (otherwise we are in trouble)
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            //process object until we encounter END_OBJECT or end-of-input
            JsonToken token = parser.nextToken();
            // Tokens other than FIELD_NAME at this level are passed over by the nextToken() at the
            // bottom of the loop.
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the field's value so that both the null check and the sub-parser
                    // start from its first token.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();

                    // a field that fails to parse is reported and skipped
                    try {
                        // input, name and output belong to DebugInfo.Builder; this parser never
                        // delegates to a base parser, so it must list them itself. If a key
                        // repeats, each occurrence is assigned in turn and the last one that
                        // parses wins; one that throws leaves the earlier value.
                        switch (fieldName) {
                            case "UrlVendingServiceGetUrlsV2CallRequest":
                                builder.UrlVendingServiceGetUrlsV2CallRequest = (fieldToken == JsonToken.VALUE_NULL) ? null :
                                        mUrlVendingRequestV2Parser.parse(parser);
                                break;

                            case "input":
                                builder.input = (fieldToken == JsonToken.VALUE_NULL) ? null :
                                        mstringTargetParser.parse(parser);
                                break;

                            case "name":
                                builder.name = (fieldToken == JsonToken.VALUE_NULL) ? null :
                                        mstringTargetParser.parse(parser);
                                break;

                            case "UrlVendingServiceGetUrlsV2CallResponse":
                                builder.UrlVendingServiceGetUrlsV2CallResponse = (fieldToken == JsonToken.VALUE_NULL) ? null :
                                        mUrlSetsParser.parse(parser);
                                break;

                            case "output":
                                builder.output = (fieldToken == JsonToken.VALUE_NULL) ? null :
                                        mstringTargetParser.parse(parser);
                                break;

                            default:
                                // This field is unknown, skip it (if we have START_OBJECT/START_ARRAY representing something, then skip to it's matching end)
                                // the current token should point at the START of the unknown value (if any), AFTER this we'll
                                // have advanced current token to point at the END of the skipped value (if any)
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch (final JsonContractException jce) {
                        parser.skipChildren();
                        // Trigger signal for field not being parsed properly
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing ForcedNarrativesDebugInfo " +
                                "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // The current token sits at the end of the value just handled, so this step
                // reaches the next field name or the closing END_OBJECT.
                token = parser.nextToken();
            }

            // Fields that were absent or failed stay null and become absent. Only IOException and
            // JsonParseException abort the whole parse.
            return builder.build();
        }

        /**
         * Internal method to parse {@link JsonNode} representing a {@link ForcedNarrativesDebugInfo}
         */
        @Nonnull
        private ForcedNarrativesDebugInfo parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {

            // fieldNames() on a non-object node yields nothing, so without this check an array or
            // scalar would produce an instance with every field absent.
            JsonParsingUtils.throwIfNotObject(node, "ForcedNarrativesDebugInfo");

            final Builder builder = new Builder();

            // each known field is parsed by its sub-parser and set onto the builder (or null if JSON null)

            // Iterate over all fields of the node
            final Iterator<String> fieldNameItr = node.fieldNames();
            while (fieldNameItr.hasNext()) {
                // get the name
                final String fieldName = fieldNameItr.next();
                // Never null here, because the name came from this node's own field iterator.
                final JsonNode childNode = node.get(fieldName);

                // ensure we continue parsing other features if one field has unexpected data exception
                try {
                    switch (fieldName) {
                        case "UrlVendingServiceGetUrlsV2CallRequest":
                            builder.UrlVendingServiceGetUrlsV2CallRequest = (childNode.isNull()) ? null :
                                    mUrlVendingRequestV2Parser.parse(childNode);
                            break;

                        case "input":
                            builder.input = (childNode.isNull()) ? null :
                                    mstringTargetParser.parse(childNode);
                            break;

                        case "name":
                            builder.name = (childNode.isNull()) ? null :
                                    mstringTargetParser.parse(childNode);
                            break;

                        case "UrlVendingServiceGetUrlsV2CallResponse":
                            builder.UrlVendingServiceGetUrlsV2CallResponse = (childNode.isNull()) ? null :
                                    mUrlSetsParser.parse(childNode);
                            break;

                        case "output":
                            builder.output = (childNode.isNull()) ? null :
                                    mstringTargetParser.parse(childNode);
                            break;

                        default:
                            // Unknown fields need no skipping in a tree; they are simply ignored.
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // Emit a json exception if a feature failed to parse so we aren't silent when we encounter exceptions
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing ForcedNarrativesDebugInfo " +
                            "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public ForcedNarrativesDebugInfo parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Trace our progress - first get ServiceTypesProxy instance then trace to "ForcedNarrativesDebugInfo:Parse"
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace runs in finally, so the trace is closed even when parsing throws.
            final Object trace = proxy.beginTrace("ForcedNarrativesDebugInfo:Parse");
            try {
                // parse the ForcedNarrativesDebugInfo (which throws an exception if we can't parse)
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public ForcedNarrativesDebugInfo parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Trace our progress - first get ServiceTypesProxy instance then trace to "ForcedNarrativesDebugInfo:ParseTree"
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The tree path uses a separate trace name, so the two entry points can be told apart.
            final Object trace = proxy.beginTrace("ForcedNarrativesDebugInfo:ParseTree");
            try {
                // Parse the ForcedNarrativesDebugInfo (which throws an exception if we can't parse)
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
