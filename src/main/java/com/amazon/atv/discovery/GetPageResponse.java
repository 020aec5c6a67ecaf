/*
 * Turns a JSON object into an immutable response carrying a required PageBase, with debug
 * attributes held by the BaseResponse part. Parser reads either from a streaming JsonParser or
 * from a parsed JsonNode tree; both wrap a private parseInternal in a trace span, fill a Builder
 * through the nested PageBase and debug-attribute parsers, check that page is set and build. A
 * field that breaks its contract is logged and the parse carries on with the rest of the object.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetPageResponse extends BaseResponse {
    private GetPageResponse(GetPageResponse.Builder builder) {
        // BaseResponse's constructor takes its fields, including debugAttributes, from the same
        // builder before page is checked; a null page throws NullPointerException naming the
        // field.
        super(builder);
        this.page = Preconditions.checkNotNull(builder.page, "Unexpected null field: %s", "page");
    }

    public final PageBase page;
    public static class Parser extends JacksonJsonParserBase<GetPageResponse> {
        /**
         * Keys parse as DebugType constants through EnumParser, values as ImmutableLists of
         * DebugAttribute.
         */
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;
        private final PageBase.Parser mPageBaseParser;

        public Parser(@Nonnull ObjectMapper jsonMapper) {
            super(jsonMapper);
            this.mDebugAttributesParser = MapParser.newParser(EnumParser.newParser(DebugType.class), ListParser.newParser(new DebugAttribute.Parser(jsonMapper)));

            this.mPageBaseParser = new PageBase.Parser(jsonMapper);
        }

        @Nonnull
        private GetPageResponse parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final GetPageResponse.Builder builder = new GetPageResponse.Builder();
            // The current token must already be START_OBJECT; the loop then walks tokens until the
            // object ends, acting only on field names.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps from the field name onto its value so the null test below sees the
                    // value's own token.
                    jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "page":
                                // A JSON null leaves page null, which the check after the loop
                                // rejects; a repeated name overwrites the earlier value.
                                builder.page = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mPageBaseParser.parse(jp));
                                break;
                            case "debugAttributes":
                                // debugAttributes is not declared in this Builder, so this sets
                                // the field inherited from BaseResponse.Builder.
                                builder.debugAttributes = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mDebugAttributesParser.parse(jp));
                                break;
                            default:
                                // skipChildren jumps over a nested object or array and is a no-op
                                // on scalars, keeping the parser aligned for the next field name.
                                jp.skipChildren();
                                break;
                        }
                    }
                    catch (JsonContractException e) {
                        jp.skipChildren();
                        // Logged rather than rethrown so one bad field does not end the parse; if
                        // it was page, the field keeps its previous value, normally null, and the
                        // check below fails.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetPageResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Runs before build so a missing page is checked through JsonParsingUtils with this
            // parser and the field name.
            JsonParsingUtils.checkNotNull(builder.page, this, "page");
            return builder.build();
        }

        @Nonnull
        private GetPageResponse parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "GetPageResponse");
            final GetPageResponse.Builder builder = new GetPageResponse.Builder();
            // No default case: fields other than page and debugAttributes are ignored, and the
            // tree needs no skipping.
            for (Iterator<String> fieldNameIterator = node.fieldNames(); fieldNameIterator.hasNext();) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode value = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "page":
                            builder.page = (value.isNull() ? null : this.mPageBaseParser.parse(value));
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (value.isNull() ? null : this.mDebugAttributesParser.parse(value));
                            break;
                    }
                }
                catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetPageResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.page, this, "page");
            return builder.build();
        }

        @Nonnull
        @Override
        public GetPageResponse parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Ended in finally so the trace closes both on success and on any exception; the tree
            // path uses the label ParseTree.
            final Object traceObject = serviceTypesProxy.beginTrace("GetPageResponse:Parse");
            try {
                return parseInternal(jp);
            }
            finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        @Nonnull
        @Override
        public GetPageResponse parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceObject = serviceTypesProxy.beginTrace("GetPageResponse:ParseTree");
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
        if (!(o instanceof GetPageResponse)) {
            return false;
        }
        final GetPageResponse that = (GetPageResponse)o;
        // Page equality is combined with BaseResponse's own equals, which is checked first.
        return super.equals(o) && Objects.equal(this.page, that.page);
    }

    @Override
	public int hashCode() {
        // super.hashCode is the first element so objects that are equal hash alike.
        return Objects.hashCode(super.hashCode(), this.page);
    }

    @Override
	public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("page", this.page)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends BaseResponse.Builder {
        /**
         * Required; build fails with NullPointerException if left null.
         */
        public PageBase page;
        public GetPageResponse build() {
            return new GetPageResponse(this);
        }
    }
}
