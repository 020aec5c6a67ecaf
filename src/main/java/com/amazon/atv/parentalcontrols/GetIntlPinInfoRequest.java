/*
 * Models a PIN-information request that adds nothing to InternationalCustomerRequest, so equality,
 * hashing and the nested Builder all defer to the superclass. The nested Parser accepts a JSON
 * object from either a streaming JsonParser or a parsed JsonNode tree. It checks only that the
 * input is an object, ignores every field inside it, and returns a request built from a fresh
 * Builder. Each public parse call wraps its work in a ServiceTypesProxy trace, which a finally
 * block ends.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Request for a customer's PIN information. It carries no fields beyond those of
 * {@link InternationalCustomerRequest}.
 */
public class GetIntlPinInfoRequest extends InternationalCustomerRequest {

    private GetIntlPinInfoRequest(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof GetIntlPinInfoRequest)) {
            return false;
        }
        final GetIntlPinInfoRequest thatRequest = (GetIntlPinInfoRequest) that;
        boolean areEqual = super.equals(that);
        return areEqual;
    }

    @Override
    public int hashCode() {
        // Guava's Objects.hashCode hashes a one-element array, giving 31 plus the superclass hash;
        // a superclass hash of 5 yields 36. Requests that are equal through super.equals therefore
        // still hash alike.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // With no fields added, the output is only the simple class name followed by empty braces.
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Constructs {@link GetIntlPinInfoRequest} instances.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends InternationalCustomerRequest.Builder {
        /**
         * @return a new instance of {@link GetIntlPinInfoRequest} configured by this Builder.
         */
        public GetIntlPinInfoRequest build() {
            return new GetIntlPinInfoRequest(this);
        }
    }

    /** Parser for {@link GetIntlPinInfoRequest} instances. */
    public static class Parser extends JacksonJsonParserBase<GetIntlPinInfoRequest> {

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        // The request has no fields of its own, so the object's contents are skipped
        @Nonnull
        private GetIntlPinInfoRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The streaming parser must already sit on the object's opening token; a caller that
            // has not advanced to it gets a JsonParseException here.
            if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
                throw new JsonParseException(parser, "Expected START_OBJECT for GetIntlPinInfoRequest");
            }
            // skipChildren moves the parser to the matching END_OBJECT, so a caller reading a
            // surrounding document continues after this object; nothing inside is read or checked.
            parser.skipChildren();
            return new GetIntlPinInfoRequest.Builder().build();
        }

        @Nonnull
        private GetIntlPinInfoRequest parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "GetIntlPinInfoRequest");
            // Any fields in the node are ignored; only the object check above can fail.
            return new GetIntlPinInfoRequest.Builder().build();
        }

        @Override
        @Nonnull
        public GetIntlPinInfoRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes whether parsing returns or
            // throws.
            final Object trace = serviceTypes.beginTrace("GetIntlPinInfoRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypes.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public GetIntlPinInfoRequest parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            // The tree variant records under its own trace name, so streaming and tree parses can
            // be told apart.
            final Object trace = serviceTypes.beginTrace("GetIntlPinInfoRequest:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                serviceTypes.endTrace(trace);
            }
        }

    }
}
