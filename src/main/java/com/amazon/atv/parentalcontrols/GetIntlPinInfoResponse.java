/*
 * Holds a PIN-info response made of two optional parts, the customer's PIN information and its
 * metadata, each parsed by its own nested child parser. The mutable Builder collects either part
 * and leaves null for anything unset. The private constructor turns each null into an absent
 * Optional, so a built response never holds a null field. The Parser fills a Builder from a
 * streaming JsonParser or a JsonNode tree: an explicit JSON null, a missing field, or a child that
 * fails with JsonContractException all end as absent, and unknown fields are passed over. Each
 * public parse call runs inside a trace that a finally block ends.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
 * Response carrying a customer's PIN information and its metadata.
 */
public class GetIntlPinInfoResponse {

    /**
     * The customer's PIN information, if present.
     */
    public final Optional<IntlCustomerPinInfo> customerPinInfo
            ;

    /**
     * Metadata associated with the response, if present.
     */
    public final Optional<IntlPinInfoMetadata> metadata
            ;

    private GetIntlPinInfoResponse(final Builder builder) {
        // Optional.fromNullable maps an unset or null Builder field to absent; neither part is
        // required, so build never fails on missing data.
        customerPinInfo = Optional.fromNullable(builder.customerPinInfo);
        metadata = Optional.fromNullable(builder.metadata);
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof GetIntlPinInfoResponse)) {
            return false;
        }
        final GetIntlPinInfoResponse thatResponse = (GetIntlPinInfoResponse) that;
        // Optional compares by contents, so two responses with absent metadata and equal PIN info
        // are equal; hashCode below uses the same two fields to keep the equals/hashCode contract.
        return Objects.equal(this.customerPinInfo, thatResponse.customerPinInfo)
                && Objects.equal(this.metadata, thatResponse.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.customerPinInfo, this.metadata);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("customerPinInfo", this.customerPinInfo)
                .add("metadata", this.metadata)
                .toString();
    }

    /**
     * Constructs {@link GetIntlPinInfoResponse} instances.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Public and null until assigned; the parser leaves it null when the JSON value is null,
         * missing or fails to parse.
         */
        public IntlCustomerPinInfo customerPinInfo;
        public IntlPinInfoMetadata metadata;

        /**
         * @return a new instance of {@link GetIntlPinInfoResponse} configured by this Builder.
         */
        public GetIntlPinInfoResponse build() {
            return new GetIntlPinInfoResponse(this);
        }
    }

    /** Parser for {@link GetIntlPinInfoResponse} instances. */
    public static class Parser extends JacksonJsonParserBase<GetIntlPinInfoResponse> {
        /**
         * Child parsers are created once per Parser with the same ObjectMapper and reused for
         * every parse call.
         */
        private final IntlCustomerPinInfo.Parser mIntlCustomerPinInfoParser;

        private final IntlPinInfoMetadata.Parser mIntlPinInfoMetadataParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mIntlCustomerPinInfoParser = new IntlCustomerPinInfo.Parser(mapper);
            mIntlPinInfoMetadataParser = new IntlPinInfoMetadata.Parser(mapper);
        }

        @Nonnull
        private GetIntlPinInfoResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final GetIntlPinInfoResponse.Builder builder = new GetIntlPinInfoResponse.Builder();
            // Fails unless the parser already sits on START_OBJECT; callers must advance to the
            // object before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each iteration reads one token. Field values are consumed inside the body, so the
            // next token read is the following field name or the object's end, and isInsideObject
            // decides when the walk stops.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the field name onto its value, which the child parsers expect as
                    // their current token.
                    parser.nextToken();
                    final JsonToken subToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "customerPinInfo":
                                // A JSON null is stored as null without calling the child parser;
                                // a repeated key overwrites the value set by its earlier
                                // occurrence.
                                builder.customerPinInfo = subToken == JsonToken.VALUE_NULL ? null : mIntlCustomerPinInfoParser.parse(parser);
                                break;
                            case "metadata":
                                builder.metadata = subToken == JsonToken.VALUE_NULL ? null : mIntlPinInfoMetadataParser.parse(parser);
                                break;
                            default:
                                // Need to consume unparsed field anyways for further parsing
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // If the failure left the parser on the opening token of an object or
                        // array, this skips to its matching end so the loop resumes at the next
                        // field. The builder keeps whatever value the field had before, usually
                        // null.
                        parser.skipChildren();
                        // allow for failures on this child level, these failing
                        // children will be treated as not present
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetIntlPinInfoResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Both parts are optional, so no null check is needed before building.
            return builder.build();
        }

        @Nonnull
        private GetIntlPinInfoResponse parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "GetIntlPinInfoResponse");
            final GetIntlPinInfoResponse.Builder builder = new GetIntlPinInfoResponse.Builder();
            for (Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                // for each of the fields in the object, we try to parse them and set fields
                // in builder
                final String fieldName = fieldNames.next();
                // The name comes from the node's own iterator, so get returns that field's node,
                // which may be a JSON null node.
                final JsonNode fieldValueNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "customerPinInfo":
                            // Only JsonContractException is caught below; any other exception from
                            // a child parser ends the whole parse.
                            builder.customerPinInfo = fieldValueNode.isNull() ? null : mIntlCustomerPinInfoParser.parse(fieldValueNode);
                            break;
                        case "metadata":
                            builder.metadata = fieldValueNode.isNull() ? null : mIntlPinInfoMetadataParser.parse(fieldValueNode);
                            break;
                        default:
                            // Unknown fields are ignored
                    }
                } catch (final JsonContractException e) {
                    // allow for failures on this child level, these failing children will be
                    // treated as not present
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetIntlPinInfoResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Unlike the streaming path, nothing has to be skipped after a failed field, since the
            // tree is already fully read.
            return builder.build();
        }

        @Override
        @Nonnull
        public GetIntlPinInfoResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            // The streaming parse is traced as "Parse" and the tree parse as "ParseTree"; the
            // finally block ends the trace on success or failure.
            final Object trace = serviceTypes.beginTrace("GetIntlPinInfoResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypes.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public GetIntlPinInfoResponse parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypes.beginTrace("GetIntlPinInfoResponse:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                serviceTypes.endTrace(trace);
            }
        }

    }
}
