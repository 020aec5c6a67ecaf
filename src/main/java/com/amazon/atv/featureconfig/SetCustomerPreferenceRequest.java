/*
 * Models a request to set preferences for one named feature. It has three required strings
 * (request id, client id and feature name), a required string-to-string preference map, and an
 * optional Scope. A Parser reads it from a streaming JsonParser or from a JsonNode tree. Each path
 * gathers values into the mutable Builder, logs and moves past any field whose parser throws
 * JsonContractException, and ignores unknown keys. It then checks the four required fields before
 * calling build. The constructor repeats those null checks with Preconditions, so a Builder filled
 * by hand still cannot produce a request that lacks a required field.
 */
package com.amazon.atv.featureconfig;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable once built: four fields are mandatory, and only scope may be absent.
 */
public class SetCustomerPreferenceRequest {
    /**
     * An id for the request
     */
    @Nonnull public final String requestId;
    /**
     * The new preference set to apply
     */
    @Nonnull public final ImmutableMap<String, String> featurePreferences;
    /**
     * The scope represents how widely to apply the preference
     */
    @Nonnull public final Optional<Scope> scope;
    /**
     * Id for the client making the request
     */
    @Nonnull public final String clientId;
    /**
     * Name of the feature to update preferences for
     */
    @Nonnull public final String featureName;

    private SetCustomerPreferenceRequest(@Nonnull final Builder builder) {
        // Preconditions.checkNotNull throws a NullPointerException carrying the given message. The
        // checks run in the order requestId, featurePreferences, clientId, featureName, so the
        // first null in that order is the one reported.
        requestId = Preconditions.checkNotNull(builder.requestId, "Unexpected null field: requestId");
        featurePreferences = Preconditions.checkNotNull(builder.featurePreferences, "Unexpected null field: featurePreferences");
        // Scope is the only field where null is not an error; it becomes Optional.absent.
        scope = Optional.fromNullable(builder.scope);
        clientId = Preconditions.checkNotNull(builder.clientId, "Unexpected null field: clientId");
        featureName = Preconditions.checkNotNull(builder.featureName, "Unexpected null field: featureName");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof SetCustomerPreferenceRequest)) { return false; }
        final SetCustomerPreferenceRequest other = (SetCustomerPreferenceRequest) obj;
        // All five fields take part. ImmutableMap follows the Map equality rules, so two requests
        // whose preferences hold the same entries in a different insertion order are still equal.
        return Objects.equal(requestId, other.requestId)
            && Objects.equal(featurePreferences, other.featurePreferences)
            && Objects.equal(scope, other.scope)
            && Objects.equal(clientId, other.clientId)
            && Objects.equal(featureName, other.featureName);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so requests that are equal also hash
        // alike.
        return Objects.hashCode(requestId, featurePreferences, scope, clientId, featureName);
    }

    @Override
    public String toString() {
        // Using MoreObjects from Guava
        return MoreObjects.toStringHelper(this)
            .add("requestId", requestId)
            .add("featurePreferences", featurePreferences)
            .add("scope", scope)
            .add("clientId", clientId)
            .add("featureName", featureName)
            .toString();
    }

    /**
     * All fields start as null, and build throws if any of the four required ones is still null.
     * build stores the same ImmutableMap reference in the request; assigning a new map to the
     * Builder later does not change requests that are already built.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String requestId;
        public ImmutableMap<String, String> featurePreferences;
        public Scope scope;
        public String clientId;
        public String featureName;

        @Nonnull
        public SetCustomerPreferenceRequest build() {
            return new SetCustomerPreferenceRequest(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<SetCustomerPreferenceRequest> {
        /**
         * The parsers are created once per Parser instance and reused on every call. The three
         * string parsers below all refer to the single StringParser.INSTANCE.
         */
        private final EnumParser<Scope> mScopeParser = EnumParser.newParser(Scope.class);
        /**
         * Reads both the keys and the values of featurePreferences with the string parser and
         * yields the ImmutableMap that the Builder expects.
         */
        private final MapParser<String, String> mFeaturePreferencesParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        private final SimpleParsers.StringParser mrequestIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mclientIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mfeatureNameParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private SetCustomerPreferenceRequest parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            String fieldName;
            JsonToken jsonToken;
            // The caller must leave the parser on START_OBJECT; the loop below reads one key and
            // its value per pass.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            jsonToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(jsonToken)) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    fieldName = jsonParser.getCurrentName();
                    jsonToken = jsonParser.nextToken();
                    final JsonToken valueToken = jsonParser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case ("requestId"):
                                // A JSON null stores null, which then fails the required-field
                                // checks after the loop. For example, {"requestId": null, ...}
                                // yields no request, only an exception.
                                builder.requestId = (valueToken == JsonToken.VALUE_NULL)? null : mrequestIdParser.parse(jsonParser);
                                break;
                            case ("featurePreferences"):
                                builder.featurePreferences = (valueToken == JsonToken.VALUE_NULL)? null : mFeaturePreferencesParser.parse(jsonParser);
                                break;
                            case ("scope"):
                                // Unlike the required fields, a null scope just leaves the built
                                // request with an absent scope.
                                builder.scope = (valueToken == JsonToken.VALUE_NULL)? null : mScopeParser.parse(jsonParser);
                                break;
                            case ("clientId"):
                                builder.clientId = (valueToken == JsonToken.VALUE_NULL)? null : mclientIdParser.parse(jsonParser);
                                break;
                            case ("featureName"):
                                builder.featureName = (valueToken == JsonToken.VALUE_NULL)? null : mfeatureNameParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown keys are skipped: a nested object or array is jumped
                                // over as a whole, and a scalar is left for the nextToken at the
                                // bottom of the loop.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e)  {
                        // The field that failed keeps whatever the Builder already held, usually
                        // null. So a required field that fails here is rejected by the checks
                        // after the loop, while a bad scope only stays absent.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SetCustomerPreferenceRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                jsonToken = jsonParser.nextToken();
            }

            // The required fields are checked only after every key has been read, so their order
            // in the JSON does not matter. For example, an object with featureName first and
            // requestId last still builds.
            JsonParsingUtils.checkNotNull(builder.requestId, this, "requestId");
            JsonParsingUtils.checkNotNull(builder.featurePreferences, this, "featurePreferences");
            JsonParsingUtils.checkNotNull(builder.clientId, this, "clientId");
            JsonParsingUtils.checkNotNull(builder.featureName, this, "featureName");
            return builder.build();
        }

        @Nonnull
        private SetCustomerPreferenceRequest parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Tree path: the node must be a JSON object. It applies the same per-field rules as
            // the streaming path, but iterates over the node's field names instead of over tokens.
            JsonParsingUtils.throwIfNotObject(jsonNode, "SetCustomerPreferenceRequest");
            final Builder builder = new Builder();

            final Iterator<String> keys = jsonNode.fieldNames();
            while (keys.hasNext()) {
                final String fieldName = keys.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch(fieldName) {
                        case ("requestId"):
                            // A JSON null stores null here as well, leaving the required-field
                            // checks below to reject it.
                            builder.requestId = (fieldNode.isNull())? null : mrequestIdParser.parse(fieldNode);
                            break;
                        case ("featurePreferences"):
                            builder.featurePreferences = (fieldNode.isNull())? null : mFeaturePreferencesParser.parse(fieldNode);
                            break;
                        case ("scope"):
                            builder.scope = (fieldNode.isNull())? null : mScopeParser.parse(fieldNode);
                            break;
                        case ("clientId"):
                            builder.clientId = (fieldNode.isNull())? null : mclientIdParser.parse(fieldNode);
                            break;
                        case ("featureName"):
                            builder.featureName = (fieldNode.isNull())? null : mfeatureNameParser.parse(fieldNode);
                            break;
                        default:
                            // Unknown keys are ignored; a tree needs no skipping.
                            break;
                    }
                } catch (final JsonContractException e)  {
                    // As in the streaming path, the failure is logged and the loop moves on to the
                    // next field name. A required field that fails here is caught by the checks
                    // below.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SetCustomerPreferenceRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The same four required fields are checked as in the streaming path, so both entry
            // points accept and reject the same objects for missing or null fields.
            JsonParsingUtils.checkNotNull(builder.requestId, this, "requestId");
            JsonParsingUtils.checkNotNull(builder.featurePreferences, this, "featurePreferences");
            JsonParsingUtils.checkNotNull(builder.clientId, this, "clientId");
            JsonParsingUtils.checkNotNull(builder.featureName, this, "featureName");
            return builder.build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public SetCustomerPreferenceRequest parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes even when a required-field check or the
            // JSON reader throws.
            final Object traceToken = proxy.beginTrace("SetCustomerPreferenceRequest:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public SetCustomerPreferenceRequest parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Uses the ParseTree label so that tree parsing is traced apart from streaming
            // parsing.
            final Object traceToken = proxy.beginTrace("SetCustomerPreferenceRequest:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
