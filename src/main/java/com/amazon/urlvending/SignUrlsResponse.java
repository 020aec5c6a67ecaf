/*
 * Holds a response that may carry a list of CdnUrlSet values with signed URLs, and reads it from
 * JSON. Its Parser fills a Builder either from a streaming JsonParser or from a JsonNode tree, and
 * build wraps the result in Optional. Both public parse methods run their private parseInternal
 * inside a ServiceTypesProxy trace span. A field that fails the JSON contract is logged and left
 * absent rather than failing the whole response.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
 * Built only through Builder.build; signedUrlSets is never null and is absent when the JSON
 * omitted the field, set it to null, or failed to parse it.
 */
public class SignUrlsResponse {
    public final Optional<ImmutableList<CdnUrlSet>> signedUrlSets;

    private SignUrlsResponse(@Nonnull final Builder builder) {
        this.signedUrlSets = Optional.fromNullable(builder.signedUrlSets);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SignUrlsResponse)) {
            return false;
        }

        final SignUrlsResponse that = (SignUrlsResponse)obj;
        // Compares the Optional wrappers, so absent equals only absent and a present list is
        // compared element by element through list equality.
        return Objects.equal(this.signedUrlSets, that.signedUrlSets);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.signedUrlSets);
    }

    @Override
    @Nonnull
    public String toString() {
        // Shows Optional.of(...) or Optional.absent() for the field rather than the bare list.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
                .add("signedUrlSets", this.signedUrlSets);
        return helper.toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public ImmutableList<CdnUrlSet> signedUrlSets;

        @Nonnull
        public SignUrlsResponse build() {
            return new SignUrlsResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<SignUrlsResponse> {

        /**
         * One list parser per Parser instance, built over a CdnUrlSet.Parser that uses the same
         * ObjectMapper passed to this constructor.
         */
        private final ListParser<CdnUrlSet> mCdnUrlSetsParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mCdnUrlSetsParser = ListParser.newParser(new CdnUrlSet.Parser(objectMapper));
        }

        @Nonnull
        private SignUrlsResponse parseInternal(@Nonnull final JsonParser parser) throws
                IOException, JsonParseException, JsonContractException {
            final SignUrlsResponse.Builder builder = new SignUrlsResponse.Builder();
            // The caller must have advanced the parser onto the object's opening brace; any other
            // current token fails this check before the loop starts.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Advances from the field name onto its value; a null value is detected from
                    // this token without calling the list parser.
                    token = parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "signedUrlSets":
                                // For example {"signedUrlSets":null} leaves the builder field null
                                // and yields an absent list, whereas {"signedUrlSets":[]} passes
                                // through the list parser.
                                builder.signedUrlSets = valueToken == JsonToken.VALUE_NULL ? null : mCdnUrlSetsParser.parse(parser);
                                break;
                            default:
                                // Consumes an unknown field's nested object or array so the loop
                                // resumes at the next sibling field; for a scalar value this is a
                                // no-op.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Logs the contract failure and carries on; the field stays at its
                        // previous value, and other exception types escape to the caller.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SignUrlsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Reads the token after the current value, ending the loop once isInsideObject no
                // longer accepts it.
                token = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private SignUrlsResponse parseInternal(@Nonnull final JsonNode node) throws
                IOException, JsonContractException {
            // Fails fast when the node is not a JSON object; the loop below then visits each field
            // name in the tree once.
            JsonParsingUtils.throwIfNotObject(node, "SignUrlsResponse");
            final SignUrlsResponse.Builder builder = new SignUrlsResponse.Builder();
            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                final JsonNode valueNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "signedUrlSets":
                            // isNull is true only for an explicit JSON null; the field is already
                            // known to exist because its name came from the node's own field
                            // names.
                            builder.signedUrlSets = valueNode.isNull() ? null : mCdnUrlSetsParser.parse(valueNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Same recovery as the streaming path except that no skipping is needed, since
                    // the next field comes from the iterator.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SignUrlsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public SignUrlsResponse parse(@Nonnull final JsonParser parser) throws
                IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // Span labelled Parse for the streaming path; it ends in finally whether parsing
            // returns or throws.
            final Object tracer = instance.beginTrace("SignUrlsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                instance.endTrace(tracer);
            }
        }

        @Override
        @Nonnull
        public SignUrlsResponse parse(@Nonnull final JsonNode node) throws
                IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // The tree path uses the ParseTree label so the two entry points can be told apart in
            // traces.
            final Object tracer = instance.beginTrace("SignUrlsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                instance.endTrace(tracer);
            }
        }
    }
}
