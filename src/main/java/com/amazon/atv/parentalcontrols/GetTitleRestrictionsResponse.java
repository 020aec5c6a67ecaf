/*
 * Holds a title-restrictions response, a list of RestrictedTitle values plus a metadata object,
 * and builds it from JSON. Its Parser reads either a streaming JsonParser or a JsonNode tree. It
 * hands each title to a RestrictedTitle.Parser through a ListParser and hands the metadata to that
 * type's own Parser. Both paths fill a Builder, log and continue past a property that fails to
 * parse, and require titles and metadata to be non-null before build() runs the constructor, which
 * checks them again.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

//
//  IMPORTANT: This class is currently is (partly) thread safe, even if it has
//  equals / hashcode. Adding mutable non-final class fields to the class would
//  break thread safety.
//

public class GetTitleRestrictionsResponse {

    /**
     * Both fields are final and never null after construction; an empty titles list is allowed,
     * and only null is rejected.
     */
    public final ImmutableList<RestrictedTitle> titles;
    public final GetTitleRestrictionsResponseMetadata metadata;
    
    private GetTitleRestrictionsResponse(Builder builder) {
        titles = Preconditions.checkNotNull(builder.titles,
                "Unexpected null field: titles");
        metadata = Preconditions.checkNotNull(builder.metadata,
                "Unexpected null field: metadata");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetTitleRestrictionsResponse)) {
            return false;
        }
        final GetTitleRestrictionsResponse other = (GetTitleRestrictionsResponse) o;
        // Compares field by field with Objects.equal; unlike the request type there is no
        // superclass state to include.
        return  
                Objects.equal(titles, other.titles) && 
                Objects.equal(metadata, other.metadata);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, which keeps the hash consistent with
        // equals.
        return Objects.hashCode(titles, metadata);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("titles", titles)
            .add("metadata", metadata)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public ImmutableList<RestrictedTitle> titles;
        /**
         * Public, mutable and nullable until build(); the Parser assigns them directly.
         */
        public GetTitleRestrictionsResponseMetadata metadata;

        public GetTitleRestrictionsResponse build() {
            return new GetTitleRestrictionsResponse(this);
        }

    }


    public static class Parser extends JacksonJsonParserBase<GetTitleRestrictionsResponse> {
        private final ListParser<RestrictedTitle> mrestrictedTitlesListParser;
        private final GetTitleRestrictionsResponseMetadata.Parser mGetTitleRestrictionsResponseMetadataParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Both sub-parsers are built from the same ObjectMapper passed to this Parser.
            mrestrictedTitlesListParser =
                    ListParser.newParser(new RestrictedTitle.Parser(mapper));

            mGetTitleRestrictionsResponseMetadataParser = new GetTitleRestrictionsResponseMetadata.Parser(mapper);

        }

        //  Main deserialization method. eventName is only used for metrics /
        //  failure diagnosis.
        @Nonnull
        private GetTitleRestrictionsResponse parseInternal(@Nonnull final JsonParser parser,
                                                 @Nonnull final String eventName)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            //  Check the '{' token to open the object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            //  Iterate over each property in the object until we reach '}' or EOF
            for (JsonToken jsonToken = parser.nextToken();
                    JsonValidator.isInsideObject(jsonToken);
                    jsonToken = parser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    //  Advance to property value token
                    parser.nextToken();
                    // Read once after the advance so the null test below sees the value's first
                    // token, for example VALUE_NULL for "metadata":null or START_ARRAY for
                    // "titles":[...].
                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        //  Parsing logic depends on the property
                        switch (fieldName) {
                            case "metadata": {
                                // An explicit null skips the sub-parser and leaves metadata null,
                                // which the required checks at the end catch.
                                builder.metadata = valueToken == JsonToken.VALUE_NULL ?
                                        null : mGetTitleRestrictionsResponseMetadataParser.parse(parser);
                                break;
                            }
                            case "titles": {
                                // A JsonContractException that escapes the list parser is caught
                                // below, leaving titles at its earlier value, which is null unless
                                // a duplicate key set it.
                                builder.titles = valueToken == JsonToken.VALUE_NULL ? null :
                                        mrestrictedTitlesListParser.parse(parser);
                                break;
                            }
                            default: {
                                //  Ignore any properties not in the contract
                                parser.skipChildren();
                                break;
                            }
                        }
                    } catch (final JsonContractException ex) {
                        // When the parser still rests on the opening token of a failed object or
                        // array value, this moves past the rest of it, so the loop picks up at the
                        // next field name.
                        parser.skipChildren();
                        // Only a log entry is made here; whether the response is rejected is
                        // decided by the checks after the loop.
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " + eventName
                                + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            //  Ensure all required properties are present.
            JsonParsingUtils.checkNotNull(builder.titles, this, "titles");
            // For a body with "titles":[] but no metadata key, titles holds an empty list and
            // passes, while metadata is still null at this check.
            JsonParsingUtils.checkNotNull(builder.metadata, this, "metadata");

            return builder.build();
        }

        @Nonnull
        private GetTitleRestrictionsResponse parseInternal(@Nonnull final JsonNode node,
                @Nonnull final String eventName) throws IOException, JsonContractException {
            // The tree path rejects a non-object node before reading fields. It needs no
            // START_OBJECT check or skipChildren, because each field value is a complete subtree.
            JsonParsingUtils.throwIfNotObject(node, "GetTitleRestrictionsResponse");
            final Builder builder = new Builder();

            Iterator<String> fieldNamesIterator = node.fieldNames();


            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode field = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "metadata": {
                            builder.metadata = field.isNull() ? null : mGetTitleRestrictionsResponseMetadataParser.parse(field);
                            break;
                        }
                        case "titles": {
                            // Explicit nulls and values that fail to parse both leave the field
                            // null for the checks below, just as in the streaming path.
                            builder.titles = field.isNull() ? null : mrestrictedTitlesListParser.parse(field);
                            break;
                        }
                        default: {
                            //  Ignore any properties not in the contract
                            break;
                        }
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " + eventName
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            //  Ensure all required properties are present.
            JsonParsingUtils.checkNotNull(builder.titles, this, "titles");
            JsonParsingUtils.checkNotNull(builder.metadata, this, "metadata");

            // Reached only once both checks pass; the constructor re-checks non-null with Guava
            // Preconditions.
            return builder.build();
        }

        /**
        * {@inheritDoc}
        */
        @Override
        @Nonnull
        public GetTitleRestrictionsResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();

            // Streaming parses are traced as GetTitleRestrictionsResponse:Parse and tree parses as
            // GetTitleRestrictionsResponse:ParseTree.
            final Object traceEvent =
                    proxy.beginTrace("GetTitleRestrictionsResponse:Parse");
            try {
                return parseInternal(parser, "GetTitleRestrictionsResponse");
            } finally {
                // Placed in finally so the trace ends even when parseInternal throws.
                proxy.endTrace(traceEvent);
            }
        }

        /**
        * {@inheritDoc}
        */
        @Override
        @Nonnull
        public GetTitleRestrictionsResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();

            final Object traceEvent =
                    proxy.beginTrace("GetTitleRestrictionsResponse:ParseTree");
            try {
                return parseInternal(node, "GetTitleRestrictionsResponse");
            } finally {
                proxy.endTrace(traceEvent);
            }
        }
    }
}
