/*
 * Turns a JSON object into an immutable response mapping each SectionType to its SectionBase, with
 * debug attributes kept by the BaseResponse part. Parser reads from a streaming JsonParser or a
 * JsonNode tree; each path runs inside a trace span, fills a Builder through the section-map and
 * debug-attribute parsers, requires sections to be set and then builds. A field that breaks its
 * contract is logged and skipped so parsing continues with the rest of the object.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetPageSectionsResponse extends BaseResponse {
    private GetPageSectionsResponse(GetPageSectionsResponse.Builder builder) {
        super(builder);
        // A null map throws NullPointerException naming sections; an empty map is accepted.
        this.sections = Preconditions.checkNotNull(builder.sections, "Unexpected null field: %s", "sections");
    }

    /**
     * Keyed by enum in a map, so each SectionType appears at most once.
     */
    public final ImmutableMap<SectionType, SectionBase> sections;
    public static class Parser extends JacksonJsonParserBase<GetPageSectionsResponse> {
        /**
         * Keys go through EnumParser for SectionType and each value through SectionBase.Parser,
         * giving an ImmutableMap.
         */
        private final MapParser<SectionType, SectionBase> mSectionMapBaseParser;
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;

        public Parser(@Nonnull ObjectMapper jsonMapper) {
            super(jsonMapper);
            this.mSectionMapBaseParser = MapParser.newParser(EnumParser.newParser(SectionType.class), new SectionBase.Parser(jsonMapper));

            this.mDebugAttributesParser = MapParser.newParser(EnumParser.newParser(DebugType.class), ListParser.newParser(new DebugAttribute.Parser(jsonMapper)));
        }

        @Nonnull
        private GetPageSectionsResponse parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final GetPageSectionsResponse.Builder builder = new GetPageSectionsResponse.Builder();
            // Requires the current token to be START_OBJECT before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps from the field name to its value so the null test below sees the
                    // value's token.
                    jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "sections":
                                // A JSON null leaves sections null and the check after the loop
                                // rejects it; a repeated sections field replaces the earlier map.
                                builder.sections = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mSectionMapBaseParser.parse(jp));
                                break;
                            case "debugAttributes":
                                // Sets the debugAttributes field inherited from
                                // BaseResponse.Builder, since this Builder does not declare it.
                                builder.debugAttributes = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mDebugAttributesParser.parse(jp));
                                break;
                            default:
                                // Unknown fields are skipped whole, nested objects and arrays
                                // included, so the next token read is the next field name or the
                                // closing brace.
                                jp.skipChildren();
                                break;
                        }
                    }
                    catch (JsonContractException e) {
                        // Logged, not rethrown: the loop goes on with the next field, and a failed
                        // sections leaves the field as it was, normally null, so the check below
                        // fails.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetPageSectionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // A missing sections is checked here with this parser and the field name, before
            // build's own null check.
            JsonParsingUtils.checkNotNull(builder.sections, this, "sections");
            return builder.build();
        }

        @Nonnull
        private GetPageSectionsResponse parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "GetPageSectionsResponse");
            final GetPageSectionsResponse.Builder builder = new GetPageSectionsResponse.Builder();
            // Only sections and debugAttributes are read; other names fall through the switch and
            // are ignored.
            for (Iterator<String> fieldNameIterator = node.fieldNames(); fieldNameIterator.hasNext();) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode value = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "sections":
                            builder.sections = (value.isNull() ? null : this.mSectionMapBaseParser.parse(value));
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (value.isNull() ? null : this.mDebugAttributesParser.parse(value));
                            break;
                    }
                }
                catch (JsonContractException e) {
                    // No skipChildren is needed on failure because the tree is not a token stream.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetPageSectionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.sections, this, "sections");
            return builder.build();
        }

        @Nonnull
        @Override
        public GetPageSectionsResponse parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The label differs from the tree path's ParseTree, and finally ends the trace even
            // when parsing throws.
            final Object traceObject = serviceTypesProxy.beginTrace("GetPageSectionsResponse:Parse");
            try {
                return parseInternal(jp);
            }
            finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        @Nonnull
        @Override
        public GetPageSectionsResponse parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceObject = serviceTypesProxy.beginTrace("GetPageSectionsResponse:ParseTree");
            try {
                return parseInternal(node);
            }
            finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }
    }

    @Override
	public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetPageSectionsResponse)) {
            return false;
        }
        final GetPageSectionsResponse that = (GetPageSectionsResponse)o;
        // BaseResponse equality is checked first, then the section map.
        return super.equals(o) && Objects.equal(this.sections, that.sections);
    }

    @Override
	public int hashCode() {
        // Folds in the base hash first so it agrees with equals.
        return Objects.hashCode(super.hashCode(), this.sections);
    }

    @Override
	public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sections", this.sections)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends BaseResponse.Builder {
        /**
         * Required; if left null, build throws NullPointerException.
         */
        public ImmutableMap<SectionType, SectionBase> sections;
        public GetPageSectionsResponse build() {
            return new GetPageSectionsResponse(this);
        }
    }
}
