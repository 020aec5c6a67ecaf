/*
 * Models a batch response that carries an optional list of GetAssetsResponseOrException entries,
 * and reads it from JSON either by streaming tokens or from a prebuilt tree. Both Parser paths
 * fill a mutable Builder and then call build, whose constructor wraps the builder value in an
 * Optional. Contract failures in the list are reported through ServiceTypesProxy and parsing
 * continues. A bad list therefore leaves the field absent instead of failing the whole response,
 * unless an earlier duplicate key already set it.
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

public class GetBatchAssetsResponse {
    /**
     * Absent when the builder still held null at build time, which happens when the key was
     * missing, was JSON null, or its value failed to parse.
     */
    public final Optional<ImmutableList<GetAssetsResponseOrException>> getAssetsResponseList;

    private GetBatchAssetsResponse(final GetBatchAssetsResponse.Builder builder) {
        // Optional.fromNullable turns the builder's null into Optional.absent(), so callers test
        // isPresent instead of checking for null.
        getAssetsResponseList = Optional.fromNullable(builder.getAssetsResponseList);
    }

    /**
     * Equality and hashCode both rest on this one Optional, so two responses whose lists are
     * absent are equal and hash alike.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof GetBatchAssetsResponse)) {
            return false;
        } else {
            final GetBatchAssetsResponse other = (GetBatchAssetsResponse) obj;

            return
                    Objects.equal(getAssetsResponseList, other.getAssetsResponseList)

                    ;
        }
    }

    @Override
    public int hashCode() {
        return
                Objects.hashCode(getAssetsResponseList)

                ;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("getAssetsResponseList", getAssetsResponseList)

                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Stays null until the parser assigns it; build turns that null into an absent Optional.
         */
        public ImmutableList<GetAssetsResponseOrException> getAssetsResponseList;

        public GetBatchAssetsResponse build() {
            return new GetBatchAssetsResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetBatchAssetsResponse> {
        /**
         * Created once per Parser with the same mapper and reused for every parse.
         */
        private final ListParser<GetAssetsResponseOrException> mGetAssetsResponseListParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mGetAssetsResponseListParser = ListParser.newParser(new GetAssetsResponseOrException.Parser(mapper));
        }

        @Nonnull
        private GetBatchAssetsResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final GetBatchAssetsResponse.Builder builder = new GetBatchAssetsResponse.Builder();

            // The caller must already have moved the parser onto the object's opening brace; if it
            // has not, this check fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // The loop stops at the first token JsonValidator.isInsideObject rejects, normally the
            // closing brace, and leaves the parser there for the caller.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name to its value, so both the null check and the list
                    // parser see the value token.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "getAssetsResponseList":
                                // A JSON null bypasses the list parser; a repeated key overwrites
                                // the earlier list.
                                builder.getAssetsResponseList = (currentToken == JsonToken.VALUE_NULL) ? null : mGetAssetsResponseListParser.parse(parser);
                                break;

                            default:
                                // skipChildren jumps from an opening brace or bracket to its match
                                // and does nothing on a scalar, so the next nextToken lands on the
                                // following key.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // If the failing value's opening token is still current, this skips the
                        // rest of it. The failure is then logged and the loop goes on, leaving the
                        // field at its previous value.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " + "GetBatchAssetsResponse" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private GetBatchAssetsResponse parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "GetBatchAssetsResponse");
            final GetBatchAssetsResponse.Builder builder = new GetBatchAssetsResponse.Builder();

            // Unknown keys fall to the empty default; a tree needs no skipping because each value
            // is a separate subtree.
            for (Iterator<String> fieldNamesIterator = tree.fieldNames(); fieldNamesIterator.hasNext(); ) {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode subNode = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "getAssetsResponseList":
                            builder.getAssetsResponseList = subNode.isNull() ? null : mGetAssetsResponseListParser.parse(subNode);
                            break;

                        default:
                    }
                } catch (final JsonContractException e) {
                    // Only contract errors are caught; an IOException still ends the whole parse.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " + "GetBatchAssetsResponse" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public GetBatchAssetsResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The finally block closes the trace whether parseInternal returns or throws.
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object obj = proxy.beginTrace("GetBatchAssetsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(obj);
            }
        }

        @Override
        @Nonnull
        public GetBatchAssetsResponse parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A separate trace name keeps tree parsing apart from streaming parsing.
            Object obj = proxy.beginTrace("GetBatchAssetsResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(obj);
            }
        }
    }
}
