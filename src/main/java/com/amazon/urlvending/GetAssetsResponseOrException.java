/*
 * Models a JSON object that carries an error, a GetAssetsResponse, both or neither, each held as
 * an Optional. The Parser reads it from a streaming JsonParser or from a JsonNode tree. The
 * "error" field goes to UrlVendingException.Parser and the "getAssetsResponse" field goes to
 * GetAssetsResponse.Parser. The results fill a Builder whose build() produces the final object.
 * Nothing here requires exactly one of the two to be present, so callers must check both
 * Optionals.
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
 * Immutable pair of Optionals; equality, hashing and toString use both fields.
 */
public class GetAssetsResponseOrException {
    public final Optional<UrlVendingException> error;
    public final Optional<GetAssetsResponse> getAssetsResponse;

    /**
     * Null Builder fields become Optional.absent(), so a JSON null, a missing field and a field
     * that failed to parse all look the same afterwards.
     */
    private GetAssetsResponseOrException(final Builder builder) {
        error = Optional.fromNullable(builder.error);
        getAssetsResponse = Optional.fromNullable(builder.getAssetsResponse);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetAssetsResponseOrException)) {
            return false;
        }
        // Two instances are equal only when both their error and their response Optionals are
        // equal, absent matching absent.
        final GetAssetsResponseOrException otherTyped = (GetAssetsResponseOrException) other;
        return Objects.equal(error, otherTyped.error) &&
                Objects.equal(getAssetsResponse, otherTyped.getAssetsResponse);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(error, getAssetsResponse);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("error", error)
                .add("getAssetsResponse", getAssetsResponse)
                .toString();
    }

    /**
     * Mutable, single-threaded holder filled by the parsers; build() snapshots the current values
     * into a new instance on every call.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public UrlVendingException error;
        public GetAssetsResponse getAssetsResponse;

        public GetAssetsResponseOrException build() {
            return new GetAssetsResponseOrException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetAssetsResponseOrException> {

        /**
         * Both sub-parsers are created once here and reused by every parse call on this Parser.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mGetAssetsResponseParser = new GetAssetsResponse.Parser(objectMapper);
            mUrlVendingExceptionParser = new UrlVendingException.Parser(objectMapper);
        }

        private final GetAssetsResponse.Parser mGetAssetsResponseParser;
        private final UrlVendingException.Parser mUrlVendingExceptionParser;

        @Nonnull
        private GetAssetsResponseOrException parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // Precondition: the current token must be this object's START_OBJECT, otherwise
            // checkEqual fails before any field is read.
            final Builder builder = new Builder();

            // Preconditions
            JsonValidator.checkEqual(START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Parse body
            JsonToken token = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                // Only parse data values which can start with a FIELD_NAME.
                if (token == FIELD_NAME) {
                    final String field = jsonParser.getCurrentName();
                    // Moves onto the value so the VALUE_NULL check can run and the nested parser
                    // starts on the value's first token.
                    final JsonToken peekToken = jsonParser.nextToken();
                    try {
                        switch (field) {
                            case "error":
                                builder.error = peekToken == VALUE_NULL ? null :
                                        this.mUrlVendingExceptionParser.parse(jsonParser);
                                break;
                            case "getAssetsResponse":
                                // The nested GetAssetsResponse parser runs its own START_OBJECT
                                // check and field loop on the same JsonParser. It absorbs its own
                                // per-field failures, so one bad inner field does not drop the
                                // whole getAssetsResponse here.
                                builder.getAssetsResponse = peekToken == VALUE_NULL ? null :
                                        this.mGetAssetsResponseParser.parse(jsonParser);
                                break;
                            default:
                                // Use skipChildren() in case the value token is START_OBJECT or START_ARRAY. This
                                // results in the same behavior for single-token values (e.g., VALUE_STRING, VALUE_TRUE),
                                // since there are no child tokens.
                                jsonParser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // The assignment never happened, so the builder field keeps its previous
                        // value, normally null. The failure is logged and the loop continues.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, field+" failed to parse when parsing GetAssetsResponseOrException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advance to the next token
                token = jsonParser.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private GetAssetsResponseOrException parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // The tree path requires an object node. Each field is looked up by name and parsed on
            // its own, and unknown names fall through to the default case.
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetAssetsResponseOrException");

            final Builder builder = new Builder();

            Iterator<String> fieldNames = jsonNode.fieldNames();

            while (fieldNames.hasNext()) {
                final String field = fieldNames.next();
                final JsonNode fieldNode = jsonNode.get(field);

                try {
                    switch (field) {
                        case "error":
                            builder.error = fieldNode.isNull() ? null :
                                    this.mUrlVendingExceptionParser.parse(fieldNode);
                            break;
                        case "getAssetsResponse":
                            builder.getAssetsResponse = fieldNode.isNull() ? null :
                                    this.mGetAssetsResponseParser.parse(fieldNode);
                            break;
                        default:
                            // Unknown field.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only the failing field is lost. The iterator supplies the next field, so no
                    // token skipping is needed.
                    ServiceTypesProxy.getInstance().exception(e, field+" failed to parse when parsing GetAssetsResponseOrException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public GetAssetsResponseOrException parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace closes in finally even on failure; a nested GetAssetsResponse parse opens
            // its own trace inside this one.
            final Object traceObject = proxy.beginTrace("GetAssetsResponseOrException:Parse");
            try {
                return this.parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        @Override
        @Nonnull
        public GetAssetsResponseOrException parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The tree path uses a separate "ParseTree" trace label.
            final Object traceObject = proxy.beginTrace("GetAssetsResponseOrException:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceObject);
            }
        }
    }

}
