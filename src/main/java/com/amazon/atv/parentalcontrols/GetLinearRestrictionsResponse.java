/*
 * Holds up to three optional parts, a list of RestrictedProgram, a DefaultRestriction and a
 * GetLinearRestrictionsResponseMetadata, and builds them from JSON. The Parser creates one nested
 * parser per part in its constructor and reuses them. It reads a streaming JsonParser or a
 * JsonNode tree into a Builder, hands each known field to its nested parser, and logs and skips
 * any field whose value fails to parse. No field is required: the constructor wraps each builder
 * value in Optional, so a field that is missing, null or failed to parse becomes absent instead of
 * stopping the parse.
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
 * Response for getting parental controls restriction for a channel.
 *
 *
 */
public class GetLinearRestrictionsResponse {
    /**
     * List of programs that are restricted.
     */
    public final Optional<ImmutableList<RestrictedProgram>> programs;

    /**
     * Default restriction.
     */
    public final Optional<DefaultRestriction> defaultRestriction;

    /**
     * Metadata associated with the response.
     */
    public final Optional<GetLinearRestrictionsResponseMetadata> metadata;

    /**
     * Optional.fromNullable turns a null builder field into Optional.absent(), so the public
     * fields are never null themselves. A builder with only programs set yields programs present
     * and the other two absent.
     */
    private GetLinearRestrictionsResponse(final Builder builder) {
        this.programs = Optional.fromNullable(builder.programs);
        this.defaultRestriction = Optional.fromNullable(builder.defaultRestriction);
        this.metadata = Optional.fromNullable(builder.metadata);
    }

    /**
     * The same reference is equal at once. Otherwise all three Optionals must match, and two
     * absent values count as equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (other != this ) {
            if (!(other instanceof GetLinearRestrictionsResponse)) {
                return false;
            }
            final GetLinearRestrictionsResponse asObj = (GetLinearRestrictionsResponse) other;
            if (!Objects.equal(programs, asObj.programs) ||
                    !Objects.equal(defaultRestriction, asObj.defaultRestriction) ||
                    !Objects.equal(metadata, asObj.metadata)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same three Optionals that equals compares, keeping the two methods
        // consistent.
        return Objects.hashCode(programs, defaultRestriction, metadata);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("programs", this.programs)
                .add("defaultRestriction", this.defaultRestriction)
                .add("metadata", this.metadata)
                .toString();
    }

    /**
     * Builder for the class.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Public and mutable for direct assignment by the parser. A null means the part was not
         * supplied and is allowed for all three.
         */
        public ImmutableList<RestrictedProgram> programs;
        public DefaultRestriction defaultRestriction;
        public GetLinearRestrictionsResponseMetadata metadata;

        /**
         * Hook to build an instance.
         */
        public GetLinearRestrictionsResponse build() {
            return new GetLinearRestrictionsResponse(this);
        }
    }

    /**
     * Parser for this type, supports both stream and tree parsing.
     */
    public static class Parser extends JacksonJsonParserBase<GetLinearRestrictionsResponse> {
        /**
         * The nested parsers are built once per Parser from the mapper passed in and reused for
         * every response parsed.
         */
        private final ListParser<RestrictedProgram> mrestrictedProgramListParser;
        private final GetLinearRestrictionsResponseMetadata.Parser mGetLinearRestrictionsResponseMetadataParser;
        private final DefaultRestriction.Parser mDefaultRestrictionParser;

        /**
         * Create parser with given {@link ObjectMapper}.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // The list parser wraps a RestrictedProgram.Parser built with the same mapper.
            mrestrictedProgramListParser = ListParser.newParser(new RestrictedProgram.Parser(mapper));
            mGetLinearRestrictionsResponseMetadataParser = new GetLinearRestrictionsResponseMetadata.Parser(mapper);
            mDefaultRestrictionParser = new DefaultRestriction.Parser(mapper);
        }

        @Nonnull
        private GetLinearRestrictionsResponse parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Parsing starts on the object's START_OBJECT. A stream on any other token is rejected
            // by JsonValidator before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Runs while isInsideObject accepts the token and skips tokens that are not
            // FIELD_NAME. Each value branch must end on its value's last token, so that nextToken
            // reaches the next field name or the object's end.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();

                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "programs":
                            // A JSON null leaves programs null, which the constructor turns into
                            // absent; any other value goes to the list parser.
                            builder.programs = fieldValueToken == JsonToken.VALUE_NULL ? null : mrestrictedProgramListParser.parse(parser);
                            break;
                        case "defaultRestriction":
                            builder.defaultRestriction = fieldValueToken == JsonToken.VALUE_NULL ? null : mDefaultRestrictionParser.parse(parser);
                            break;
                        case "metadata":
                            builder.metadata = fieldValueToken == JsonToken.VALUE_NULL ? null : mGetLinearRestrictionsResponseMetadataParser.parse(parser);
                            break;
                        default:
                            /*
                             * Skip children in case this field value is a StartObject, StartArray or FieldName.
                             * If this is the case, calling skipChildren() places the parser on the corresponding
                             * EndObject, EndArray or Value token; otherwise, skipChildren() does nothing.
                             */
                            parser.skipChildren();
                    }
                } catch (JsonContractException ex) {
                    // Moves past a nested object or array only if the parser is still on its
                    // opening token. Otherwise the position is unchanged, and the loop goes on to
                    // the next token.
                    parser.skipChildren();
                    /*
                     * An exception occurred while parsing this field.  Swallow the parse exception and continue parsing.
                     */
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " +
                            "GetLinearRestrictionsResponse so we may drop this from the response (if " +
                            "field was required). Will try to continue parsing.");
                }
            }

            // There are no required-field checks here, because every field is optional. An object
            // such as {"metadata":null,"extra":1} still builds, with all three fields absent.
            return builder.build();
        }

        @Nonnull
        private GetLinearRestrictionsResponse parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Non-object trees are rejected up front; an object tree is then walked by field name.
            JsonParsingUtils.throwIfNotObject(tree, "GetLinearRestrictionsResponse");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = tree.get(fieldName);
                try {
                switch (fieldName) {
                    case "programs":
                        builder.programs = fieldValue.isNull() ? null : mrestrictedProgramListParser.parse(fieldValue);
                        break;
                    case "defaultRestriction":
                        builder.defaultRestriction = fieldValue.isNull() ? null : mDefaultRestrictionParser.parse(fieldValue);
                        break;
                    case "metadata":
                        builder.metadata = fieldValue.isNull() ? null : mGetLinearRestrictionsResponseMetadataParser.parse(fieldValue);
                        break;
                    // Unrecognised names are ignored; with the tree fully loaded there is nothing
                    // to skip.
                    default:
                }
                } catch (JsonContractException ex) {
                        /*
                         * An exception occurred while parsing this field.  Swallow the parse exception and continue parsing.
                         */
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " +
                            "GetLinearRestrictionsResponse so we may drop this from the response (if " +
                            "field was required). Will try to continue parsing.");
                }
            }

            // Like the stream path, builds whatever was read, even when no field name was
            // recognised.
            return builder.build();
        }

        @Nonnull
        @Override
        public GetLinearRestrictionsResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace runs in finally, so the trace closes even when parsing throws.
            final Object handle = proxy.beginTrace("GetLinearRestrictionsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Nonnull
        @Override
        public GetLinearRestrictionsResponse parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A separate trace label marks the tree route apart from the stream route.
            final Object handle = proxy.beginTrace("GetLinearRestrictionsResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(handle);
            }
        }

    }

}
