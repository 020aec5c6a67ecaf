/*
 * Holds four required values (requestId, clientId, preferenceKeyList, featureName) and an optional
 * Scope, and reads them from JSON. A Parser fills a mutable Builder, starting either from a
 * streaming JsonParser sitting on an object's START_OBJECT token or from a JsonNode tree already
 * in memory. It copies each known field into the Builder, reports a field whose value breaks its
 * contract, and keeps going. It then checks the required fields, and build turns the Builder into
 * an immutable instance. Each public parse overload runs inside a trace span.
 */
package com.amazon.atv.featureconfig;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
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

public class GetCustomerPreferenceRequest {

    public final String requestId;

    public final String clientId;

    /**
     * Scope is the only optional field. A missing or JSON-null "scope" becomes Optional.absent(),
     * never null.
     */
    public final Optional<Scope> scope;

    /**
     * Stored as given from the Builder. An empty list is accepted; only null is rejected.
     */
    public final ImmutableList<String> preferenceKeyList;

    public final String featureName;

    /**
     * Reads the Builder's fields at the moment build is called. Any of the four required fields
     * still null throws NullPointerException naming that field, while a null scope becomes absent.
     */
    private GetCustomerPreferenceRequest( @Nonnull Builder builder ) {
        this.requestId = Preconditions.checkNotNull(builder.requestId, "Unexpected null field: requestId");
        this.clientId = Preconditions.checkNotNull(builder.clientId, "Unexpected null field: clientId");
        this.scope = Optional.fromNullable(builder.scope);
        this.preferenceKeyList = Preconditions.checkNotNull(builder.preferenceKeyList, "Unexpected null field: preferenceKeyList");
        this.featureName = Preconditions.checkNotNull(builder.featureName, "Unexpected null field: featureName");
    }

    @Override
    public boolean equals( Object other ) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetCustomerPreferenceRequest)) {
            return false;
        }
        GetCustomerPreferenceRequest that = (GetCustomerPreferenceRequest) other;
        // Compares all five fields by value. The scopes compare as Optionals, so two absent scopes
        // are equal, and the key lists compare element by element in order.
        return Objects.equal(this.requestId, that.requestId)
                && Objects.equal(this.clientId, that.clientId)
                && Objects.equal(this.scope, that.scope)
                && Objects.equal(this.preferenceKeyList, that.preferenceKeyList)
                && Objects.equal(this.featureName, that.featureName);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hashCode(requestId, clientId, scope, preferenceKeyList, featureName);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("clientId", clientId)
                .add("scope", scope)
                .add("preferenceKeyList", preferenceKeyList)
                .add("featureName", featureName)
                .toString();
    }

    /**
     * Fields are public and unchecked until build. The same Builder can be built more than once,
     * and each build reads its current values.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String requestId;

        public String clientId;

        public Scope scope;

        public ImmutableList<String> preferenceKeyList;

        public String featureName;

        public GetCustomerPreferenceRequest build() {
            return new GetCustomerPreferenceRequest(this);
        }

    }

    public static class Parser extends JacksonJsonParserBase<GetCustomerPreferenceRequest> {

        /**
         * Reads "scope" through an EnumParser keyed on Scope.class.
         */
        private final EnumParser<Scope> mScopeParser = EnumParser.newParser(Scope.class);

        /**
         * Runs each element of "preferenceKeyList" through the shared string parser.
         */
        private final ListParser<String> mpreferenceKeyListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

        private final SimpleParsers.StringParser mrequestIdParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mclientIdParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser mfeatureNameParser = SimpleParsers.StringParser.INSTANCE;

        public Parser( @Nonnull ObjectMapper objectMapper ) {
            super(objectMapper);
        }

        /**
         * Walks tokens until the object ends. A repeated key overwrites the earlier value in the
         * Builder, so the last occurrence wins. For example, two "clientId" entries "a" then "b"
         * leave "b".
         */
        @Nonnull
        private GetCustomerPreferenceRequest parseInternal( @Nonnull final JsonParser jp ) throws IOException, JsonParseException,
                JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken current = jp.nextToken(); JsonValidator.isInsideObject(current); current = jp.nextToken()) {
                if (current == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Moves onto the value token, so both the VALUE_NULL test and the field parser
                    // see the value rather than the name.
                    current = jp.nextToken();
                    try {
                        switch (fieldName) {
                            case "requestId":
                                // A JSON null stores null without calling the parser. For a
                                // required field, that null is then caught by the checks after the
                                // loop.
                                builder.requestId = (current == JsonToken.VALUE_NULL ? null : mrequestIdParser.parse(jp));
                                break;
                            case "clientId":
                                builder.clientId = (current == JsonToken.VALUE_NULL ? null : mclientIdParser.parse(jp));
                                break;
                            case "scope":
                                builder.scope = (current == JsonToken.VALUE_NULL ? null : mScopeParser.parse(jp));
                                break;
                            case "preferenceKeyList":
                                builder.preferenceKeyList = (current == JsonToken.VALUE_NULL ? null : mpreferenceKeyListParser
                                        .parse(jp));
                                break;
                            case "featureName":
                                builder.featureName = (current == JsonToken.VALUE_NULL ? null : mfeatureNameParser.parse(jp));
                                break;
                            default:
                                // Unknown fields are skipped whole. skipChildren passes over a
                                // nested object or array, so the loop resumes at the next field
                                // name.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException jce) {
                        // A value that breaks its contract leaves the Builder field as it was and
                        // is reported through ServiceTypesProxy. Parsing then goes on with the
                        // remaining fields.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(
                                jce,
                                fieldName
                                        + " failed to parse when parsing GetCustomerPreferenceRequest so we may drop this from the "
                                        + "response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Runs only after the whole object has been read. A required field that was absent,
            // null, or failed above is checked here by the parser, ahead of the constructor's
            // Preconditions.
            JsonParsingUtils.checkNotNull(builder.requestId, this, "requestId");
            JsonParsingUtils.checkNotNull(builder.clientId, this, "clientId");
            JsonParsingUtils.checkNotNull(builder.preferenceKeyList, this, "preferenceKeyList");
            JsonParsingUtils.checkNotNull(builder.featureName, this, "featureName");

            return builder.build();
        }

        /**
         * The tree form first rejects a non-object node, then visits each field name in the node.
         * There is no cursor to move, so the empty default simply ignores unknown fields.
         */
        @Nonnull
        private GetCustomerPreferenceRequest parseInternal( @Nonnull final JsonNode tree ) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "GetCustomerPreferenceRequest");
            Builder builder = new Builder();
            for (Iterator<String> fieldNames = tree.fieldNames(); fieldNames.hasNext();) {
                String fieldName = fieldNames.next();
                JsonNode cur = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "requestId":
                            builder.requestId = (cur.isNull() ? null : mrequestIdParser.parse(cur));
                            break;
                        case "clientId":
                            builder.clientId = (cur.isNull() ? null : mclientIdParser.parse(cur));
                            break;
                        case "scope":
                            builder.scope = (cur.isNull() ? null : mScopeParser.parse(cur));
                            break;
                        case "preferenceKeyList":
                            builder.preferenceKeyList = (cur.isNull() ? null : mpreferenceKeyListParser.parse(cur));
                            break;
                        case "featureName":
                            builder.featureName = (cur.isNull() ? null : mfeatureNameParser.parse(cur));
                            break;
                        default:
                    }
                } catch (JsonContractException jce) {
                    // Reports the failed field and moves to the next name. No skipping is needed,
                    // because each field is a separate node.
                    ServiceTypesProxy.getInstance().exception(
                            jce,
                            fieldName
                                    + " failed to parse when parsing GetCustomerPreferenceRequest so we may drop this from the "
                                    + "response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.requestId, this, "requestId");
            JsonParsingUtils.checkNotNull(builder.clientId, this, "clientId");
            JsonParsingUtils.checkNotNull(builder.preferenceKeyList, this, "preferenceKeyList");
            JsonParsingUtils.checkNotNull(builder.featureName, this, "featureName");

            return builder.build();
        }

        @Override
        @Nonnull
        public GetCustomerPreferenceRequest parse( @Nonnull final JsonParser jp ) throws IOException, JsonParseException,
                JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.getInstance();
            // The span opened here is closed in the finally block, so it ends even when
            // parseInternal throws.
            Object traceId = service.beginTrace("GetCustomerPreferenceRequest:Parse");
            try {
                return parseInternal(jp);
            } finally {
                service.endTrace(traceId);
            }
        }

        @Override
        @Nonnull
        public GetCustomerPreferenceRequest parse( @Nonnull final JsonNode tree ) throws IOException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.getInstance();
            // Uses a separate trace name from the streaming overload, so tree parses and token
            // parses can be told apart.
            Object traceId = service.beginTrace("GetCustomerPreferenceRequest:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                service.endTrace(traceId);
            }
        }
    }

}
