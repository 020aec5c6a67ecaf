/*
 * Holds a response with an optional list of restricted titles and optional metadata, and builds it
 * from JSON. Its Parser reads a streaming JsonParser or a JsonNode tree into a mutable Builder and
 * then calls build(). The constructor wraps each builder field with Optional.fromNullable, so a
 * field that is missing, JSON null or failed to parse becomes absent instead of causing an error.
 * No field is required: an empty object {} gives a response with both fields absent. Each parse
 * call runs inside a ServiceTypesProxy trace, and a JsonContractException from one field is logged
 * while parsing continues.
 */
package com.amazon.atv.parentalcontrols;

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
 * <p>Response object for GetIntlTitleRestrictions operation.
 *
 *
 */
public class GetIntlTitleRestrictionsResponse {
    /**
     * <p>List of titles with resolved restrictions.
     */
    public final Optional<ImmutableList<InternationalRestrictedTitle>> titles;

    /**
     * <p>Metadata for this response.
     */
    public final Optional<GetIntlTitleRestrictionsResponseMetadata> metadata;

    private GetIntlTitleRestrictionsResponse(@Nonnull final Builder builder) {
        // fromNullable is what makes both fields optional: a null builder field, for example from
        // {"titles":null}, becomes Optional.absent() instead of being stored as null.
        titles = Optional.fromNullable(builder.titles);
        metadata = Optional.fromNullable(builder.metadata);
    }


    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetIntlTitleRestrictionsResponse)) {
            return false;
        }
        GetIntlTitleRestrictionsResponse o = (GetIntlTitleRestrictionsResponse) other;
        // Compares the Optional wrappers, so two responses with both fields absent are equal, and
        // hashCode below uses the same two fields.
        return
                Objects.equal(titles, o.titles) &&
                Objects.equal(metadata, o.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                titles, metadata);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)                .add("titles", titles)

                .add("metadata", metadata)

                .toString();
    }



    /**
     * The Parser assigns these public fields directly; build() may be called at any point, even
     * with nothing set.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ImmutableList<InternationalRestrictedTitle> titles;
        public GetIntlTitleRestrictionsResponseMetadata metadata;

        /**
         * @return  A newly-constructed GetIntlTitleRestrictionsResponse;
         *          never null.
         */
        public GetIntlTitleRestrictionsResponse build() {
            return new GetIntlTitleRestrictionsResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetIntlTitleRestrictionsResponse> {
        /**
         * Titles are read as a list whose element parser is an InternationalRestrictedTitle.Parser
         * built from the same ObjectMapper.
         */
        private final ListParser<InternationalRestrictedTitle> minternationalRestrictedTitlesListParser;
        private final GetIntlTitleRestrictionsResponseMetadata.Parser mGetIntlTitleRestrictionsResponseMetadataParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mGetIntlTitleRestrictionsResponseMetadataParser = new GetIntlTitleRestrictionsResponseMetadata.Parser(objectMapper);
            this.minternationalRestrictedTitlesListParser =
                ListParser.newParser(new InternationalRestrictedTitle.Parser(objectMapper));
        }

        @Nonnull
        private GetIntlTitleRestrictionsResponse parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Must be called with the parser on the response object's opening brace; the loop runs
            // until that object closes.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            for (JsonToken token = jsonParser.nextToken();
                 JsonValidator.isInsideObject(token);
                 token = jsonParser.nextToken())
            {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();

                    jsonParser.nextToken();
                    final JsonToken fieldToken = jsonParser.getCurrentToken();
                    try {


                        switch (fieldName) {
                            case "titles":
                                // For "titles":[{...},{...}], the nextToken above has moved the
                                // parser onto START_ARRAY, and each element goes through the title
                                // parser. A later duplicate "titles" replaces this list.
                                builder.titles = fieldToken == JsonToken.VALUE_NULL ? null :
                                    minternationalRestrictedTitlesListParser.parse(jsonParser);
                                break;
                            case "metadata":
                                builder.metadata = fieldToken == JsonToken.VALUE_NULL ? null :
                                    mGetIntlTitleRestrictionsResponseMetadataParser.parse(jsonParser);

                                break;
                            default:
                                // Unknown fields: skipChildren passes over an object or array
                                // value and does nothing for a scalar.
                                jsonParser.skipChildren();
                                break;
                        }

                    }  catch (final JsonContractException ex) {
                        // A field that throws JsonContractException keeps its earlier builder
                        // value, or null if it has not been seen, and so ends up absent.
                        // skipChildren is tried so that a value still open at its first token is
                        // not read as sibling fields.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing GetIntlTitleRestrictionsResponse" +
                                                                    " so we may drop this from the response (if field was required). " +
                                                                    "Will try to continue parsing.");
                    }
                }
            }

            // No checks follow the loop, unlike the request parser; whatever was collected becomes
            // the response.
            return builder.build();
        }

        @Nonnull
        private GetIntlTitleRestrictionsResponse parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException
        {
            // A non-object node is rejected. Each field name is then visited, and unknown names
            // fall to the empty default with nothing to skip.
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetIntlTitleRestrictionsResponse");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {

                    switch (fieldName) {
                        case "titles":
                            builder.titles = fieldNode.isNull() ? null :
                                    minternationalRestrictedTitlesListParser.parse(fieldNode);
                            break;
                        case "metadata":
                            builder.metadata = fieldNode.isNull() ? null :
                                    mGetIntlTitleRestrictionsResponseMetadataParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing GetIntlTitleRestrictionsResponse" +
                                                                  " so we may drop this from the response (if field was required). " +
                                                                  "Will try to continue parsing.");
                }

            }

            return builder.build();
        }

        @Override
        @Nonnull
        public GetIntlTitleRestrictionsResponse parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace sits in finally, so the trace is closed even when an IOException or
            // JsonParseException, which this method does not catch, propagates.
            Object token = proxy.beginTrace("GetIntlTitleRestrictionsResponse:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public GetIntlTitleRestrictionsResponse parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The same trace pattern for the tree path, under its own "ParseTree" label.
            Object token = proxy.beginTrace("GetIntlTitleRestrictionsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
