/*
 * Response mapping each SectionType to its Section, plus optional debug attributes grouped by
 * DebugType. The nested Parser reads it from a streaming JsonParser or a JsonNode tree. Each entry
 * point runs inside a ServiceTypesProxy trace and delegates to a parseInternal overload that fills
 * a Builder. The map parsers are built once in the Parser constructor and shared by every call.
 * sections is required: parsing checks it before build(), while a failing or missing
 * debugAttributes only leaves that field absent.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Builder: {@link GetSectionsResponse.Builder}
 * Parser: {@link GetSectionsResponse.Parser}
 */
public class GetSectionsResponse {
    //IMMUTABLE
    public final ImmutableMap<SectionType, Section> sections;
    /**
     * Absent when the JSON omits the key, sets it to null, or the value fails with
     * JsonContractException.
     */
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;
    
    private GetSectionsResponse(@Nonnull final Builder builder) {
       // Only sections is required; debugAttributes may be null in the Builder and becomes
       // Optional.absent().
       sections = Preconditions.checkNotNull(builder.sections, "Unexpected null field: sections");
       debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    public boolean equals(final Object obj) {  
        if(obj == this) { 
            return true;
        } else if(!(obj instanceof GetSectionsResponse)) {
            return false;
        }
        
        final GetSectionsResponse rhs = (GetSectionsResponse)obj;

        // Two responses that both lack debug attributes compare equal on that field, because
        // absent equals absent.
        return Objects.equal(sections, rhs.sections)
        && Objects.equal(debugAttributes, rhs.debugAttributes);
        
    }

    public int hashCode() {
        return Objects.hashCode(
        sections,
        debugAttributes);
    }

    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("sections", sections)
            .add("debugAttributes", debugAttributes)
            .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public ImmutableMap<SectionType, Section> sections;
        /**
         * A null here is allowed and turns into Optional.absent() in the built response.
         */
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;

        @Nonnull public GetSectionsResponse build() {
            return new GetSectionsResponse(this);
        }
    
        public Builder() {}

    }

    public static class Parser extends JacksonJsonParserBase<GetSectionsResponse> {

        /**
         * Map keys are read through EnumParser into SectionType constants, and values through
         * Section.Parser.
         */
        private final MapParser<SectionType, Section> mSectionMapParser;
        /**
         * Each map value is a JSON array whose elements DebugAttribute.Parser reads into an
         * ImmutableList. For example, a key whose value holds two objects becomes one entry
         * holding a two-element list.
         */
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mSectionMapParser = MapParser.newParser(EnumParser.newParser(SectionType.class), new Section.Parser(objectMapper));
            // Both map parsers reuse the ObjectMapper passed in, so nested parsing shares its
            // configuration.
            mDebugAttributesParser = MapParser.newParser(EnumParser.newParser(DebugType.class), ListParser.newParser(new DebugAttribute.Parser(objectMapper)));
        }

        @Nonnull
        @Override
        public GetSectionsResponse parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block below closes this trace even when parseInternal throws.
            final Object parseTrace = proxy.beginTrace("GetSectionsResponse:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                    proxy.endTrace(parseTrace);
            }
        }

        @Nonnull
        @Override
        public GetSectionsResponse parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object parseTrace = proxy.beginTrace("GetSectionsResponse:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                    proxy.endTrace(parseTrace);
            }
        }
        
        @Nonnull
        private GetSectionsResponse parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new GetSectionsResponse.Builder();
            final JsonToken token = jsonParser.getCurrentToken();

            // The parser must already sit on the opening brace of the response object; any other
            // token fails here before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, token, jsonParser);

            for (JsonToken insideToken = jsonParser.nextToken(); JsonValidator.isInsideObject(insideToken); insideToken = jsonParser.nextToken()) {
                if (insideToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Steps from the key onto its value; a map parser then consumes the whole
                    // nested object.
                    jsonParser.nextToken();
                    final JsonToken valueToken = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                        case "sections":
                            // An explicit JSON null leaves sections null, which then fails the
                            // check after the loop.
                            builder.sections = valueToken == JsonToken.VALUE_NULL ? null : mSectionMapParser.parse(jsonParser);
                            break;
                        case "debugAttributes":
                            // A null or unparseable value leaves debugAttributes null, and the
                            // response still builds with it absent.
                            builder.debugAttributes = valueToken == JsonToken.VALUE_NULL ? null : mDebugAttributesParser.parse(jsonParser);
                            break;
                        default:
                            // skipChildren jumps past a nested object or array, so an unknown key
                            // with structured content does not knock the loop off the top-level
                            // keys.
                            jsonParser.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException e) {
                        // Tries to move past what is left of the failed value so the loop can
                        // carry on with the next key.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing GetSectionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // This runs after every key has been read, so a response whose sections failed is
            // rejected here. Other fields may still have been reported earlier.
            JsonParsingUtils.checkNotNull(builder.sections, this, "sections");

            return builder.build();
        }

        @Nonnull
        private GetSectionsResponse parseInternal(@Nonnull final JsonNode getSectionsResponseRoot) throws IOException, JsonContractException {
            // The tree path starts by refusing a root that is not a JSON object.
            JsonParsingUtils.throwIfNotObject(getSectionsResponseRoot, "GetSectionsResponse");

            final Builder builder = new GetSectionsResponse.Builder();

            // Handles the same two keys as the streaming loop, but unknown keys need no skipping
            // because the tree is already fully read.
            for (final Iterator<String> it = getSectionsResponseRoot.fieldNames(); it.hasNext();) {
                final String field = it.next();
                final JsonNode value = getSectionsResponseRoot.get(field);
                try {
                    switch (field) {
                    case "sections":
                        builder.sections = value.isNull() ? null : mSectionMapParser.parse(value);
                        break;
                    case "debugAttributes":
                        builder.debugAttributes = value.isNull() ? null : mDebugAttributesParser.parse(value);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught; other IOExceptions from the nested
                    // parsers still abort the parse.
                    ServiceTypesProxy.getInstance().exception(
                        e,
                        field + " failed to parse when parsing GetSectionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.sections, this, "sections");

            return builder.build();
        }

    }
}
