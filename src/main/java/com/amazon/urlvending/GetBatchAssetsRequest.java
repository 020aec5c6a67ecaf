/*
 * Models a JSON object holding one optional list of GetAssetsRequest objects and parses it from
 * either a streaming JsonParser or a JsonNode tree. Both paths read only the
 * "getAssetsRequestList" field, hand it to a ListParser wrapped around GetAssetsRequest.Parser,
 * and ignore any other field. A null, missing or failing list leaves the field absent, and a
 * failure is logged through ServiceTypesProxy.
 */
package com.amazon.urlvending;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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
 * Immutable value whose single field drives equals, hashCode and toString.
 */
public class GetBatchAssetsRequest {
    public final Optional<ImmutableList<GetAssetsRequest>> getAssetsRequestList;

    /**
     * A null list in the Builder becomes Optional.absent(), so callers cannot tell a missing field
     * from an explicit null.
     */
    private GetBatchAssetsRequest(final Builder builder) {
        getAssetsRequestList = Optional.fromNullable(builder.getAssetsRequestList);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetBatchAssetsRequest)) {
            return false;
        }
        final GetBatchAssetsRequest otherTyped = (GetBatchAssetsRequest) other;
        return Objects.equal(getAssetsRequestList, otherTyped.getAssetsRequestList);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getAssetsRequestList);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("getAssetsRequestList", getAssetsRequestList)
                .toString();
    }

    /**
     * Mutable, single-threaded holder; each build() call creates a new instance from the list
     * reference it currently holds.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ImmutableList<GetAssetsRequest> getAssetsRequestList;

        public GetBatchAssetsRequest build() {
            return new GetBatchAssetsRequest(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetBatchAssetsRequest> {

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The element parser is wrapped in a ListParser once and reused for every parse on
            // this Parser.
            mGetAssetsRequestListParser = ListParser.newParser(new GetAssetsRequest.Parser(objectMapper));
        }

        private final ListParser<GetAssetsRequest> mGetAssetsRequestListParser;

        @Nonnull
        private GetBatchAssetsRequest parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // Precondition: the parser must already be on this object's START_OBJECT, which
            // checkEqual verifies before reading.
            final Builder builder = new Builder();

            // Preconditions
            JsonValidator.checkEqual(START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Parse body
            JsonToken token = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                // Only parse data values which can start with a FIELD_NAME.
                if (token == FIELD_NAME) {
                    final String field = jsonParser.getCurrentName();
                    // Steps onto the value so a JSON null can be detected before the list parser
                    // runs; for {"getAssetsRequestList": null} the list stays null and comes out
                    // absent.
                    final JsonToken peekToken = jsonParser.nextToken();
                    try {
                        switch (field) {
                            case "getAssetsRequestList":
                                builder.getAssetsRequestList = peekToken == VALUE_NULL ? null :
                                        this.mGetAssetsRequestListParser.parse(jsonParser);
                                break;
                            default:
                                // Use skipChildren() in case the value token is START_OBJECT or START_ARRAY. This
                                // results in the same behavior for single-token values (e.g., VALUE_STRING, VALUE_TRUE),
                                // since there are no child tokens.
                                jsonParser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // The list field keeps its previous value because the throw came before
                        // the assignment; the loop then goes on to the next token.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, field+" failed to parse when parsing GetBatchAssetsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advance to the next token
                token = jsonParser.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private GetBatchAssetsRequest parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // The tree path requires an object node and reads each field independently, ignoring
            // names other than getAssetsRequestList.
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetBatchAssetsRequest");

            final Builder builder = new Builder();

            Iterator<String> fieldNames = jsonNode.fieldNames();

            while (fieldNames.hasNext()) {
                final String field = fieldNames.next();
                final JsonNode fieldNode = jsonNode.get(field);

                try {
                    switch (field) {
                        case "getAssetsRequestList":
                            builder.getAssetsRequestList = fieldNode.isNull() ? null :
                                    this.mGetAssetsRequestListParser.parse(fieldNode);
                            break;
                        default:
                            // Unknown field.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A failed list is logged and left unset, and iteration moves on to the next
                    // field name.
                    ServiceTypesProxy.getInstance().exception(e, field+" failed to parse when parsing GetBatchAssetsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public GetBatchAssetsRequest parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally, so it ends even when parseInternal throws.
            final Object traceObject = proxy.beginTrace("GetBatchAssetsRequest:Parse");
            try {
                return this.parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        @Override
        @Nonnull
        public GetBatchAssetsRequest parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceObject = proxy.beginTrace("GetBatchAssetsRequest:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceObject);
            }
        }
    }

}
