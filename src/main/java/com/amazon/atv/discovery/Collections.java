/*
 * Models a page of collections: a required list of Collection objects plus an optional pagination
 * link. It is built through a mutable Builder and read from JSON by Parser in streaming or tree
 * form. Both parse paths fill the builder field by field, report a field that breaks its contract
 * through ServiceTypesProxy and carry on, then check collectionList before build. The constructor
 * checks collectionList again, so a Collections object never holds a null list.
 */
package com.amazon.atv.discovery;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class Collections {
    public final ImmutableList<Collection> collectionList;
    public final Optional<PaginationAction> paginationLink;

    /**
     * Private, so instances come only from Builder.build. A null collectionList throws
     * NullPointerException with the given message, while a null paginationLink just becomes
     * Optional.absent.
     */
    private Collections(Builder builder) {
        this.collectionList = Preconditions.checkNotNull(builder.collectionList, "Unexpected null field: collectionList");
        this.paginationLink = Optional.fromNullable(builder.paginationLink);
    }

    /**
     * Two pages are equal when both the collection list, compared as a list, and the pagination
     * Optional match.
     */
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Collections)) {
            return false;
        } else {
            Collections other = (Collections)obj;
            return !Objects.equal(this.collectionList, other.collectionList) ? false : Objects.equal(this.paginationLink, other.paginationLink);
        }
    }

    /**
     * Uses the same two fields as equals, so equal objects hash alike.
     */
    public int hashCode() {
        return Objects.hashCode(this.collectionList, this.paginationLink);
    }

    public String toString() {
        return MoreObjects.toStringHelper((Object)this).add("collectionList", this.collectionList).add("paginationLink", this.paginationLink).toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ImmutableList<Collection> collectionList;
        public PaginationAction paginationLink;

        public Builder() {
        }

        public Collections build() {
            return new Collections(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<Collections> {
        private final PaginationAction.Parser mPaginationActionParser;
        private final ListParser<Collection> mCollectionListParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mPaginationActionParser = new PaginationAction.Parser(objectMapper);
            // The list parser wraps a single Collection.Parser and applies it to each array
            // element, giving an ImmutableList in array order.
            this.mCollectionListParser = ListParser.newParser(new Collection.Parser(objectMapper));
        }

        @Nonnull
        private Collections parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The parser must be on the object's opening token; the loop reads fields until
            // isInsideObject reports the object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            String curFieldName;
            for(JsonToken nextToken = jp.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = jp.nextToken()) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    curFieldName = jp.getCurrentName();
                    jp.nextToken();
                    JsonToken curToken = jp.getCurrentToken();

                    try {
                        switch(curFieldName) {
                            case "collectionList":
                                // An explicit null leaves collectionList null, and nothing later
                                // fills it in, so the check after the loop receives null.
                                builder.collectionList = curToken == JsonToken.VALUE_NULL ? null : this.mCollectionListParser.parse(jp);
                                break;
                            case "paginationLink":
                                builder.paginationLink = curToken == JsonToken.VALUE_NULL ? null : this.mPaginationActionParser.parse(jp);
                                break;
                            default:
                                // Keys other than the two known ones are skipped, and skipChildren
                                // steps over a nested object or array.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // A field that breaks its contract is reported by name and the loop goes
                        // on. A bad paginationLink still yields a page without a link, while a bad
                        // collectionList stays null for the check below.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, curFieldName + " failed to parse when parsing Collections so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // The shared null check runs here with this parser and the field name; the
            // constructor's own check is a second guard on the same field.
            JsonParsingUtils.checkNotNull(builder.collectionList, this, "collectionList");
            return builder.build();
        }

        @Nonnull
        private Collections parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "Collections");
            Builder builder = new Builder();
            Iterator fieldNames = jsonNode.fieldNames();

            while(fieldNames.hasNext()) {
                String fieldName = (String)fieldNames.next();
                JsonNode fieldValueJson = jsonNode.get(fieldName);

                try {
                    switch (fieldName) {
                        case "collectionList":
                            // required json mapped to non-optional obj
                            builder.collectionList = fieldValueJson.isNull() ? null : this.mCollectionListParser.parse(fieldValueJson);
                            break;
                        case "paginationLink":
                            // optional json mapped to optional obj
                            builder.paginationLink = fieldValueJson.isNull() ? null : this.mPaginationActionParser.parse(fieldValueJson);
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Collections so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.collectionList, this, "collectionList");
            return builder.build();
        }

        @Nonnull
        public Collections parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object traceToken = serviceTypesProxy.beginTrace("Collections:Parse");

            Collections result;
            try {
                result = this.parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }

            return result;
        }

        @Nonnull
        public Collections parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object traceToken = serviceTypesProxy.beginTrace("Collections:ParseTree");

            Collections result;
            try {
                result = this.parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }

            return result;
        }
    }
}
