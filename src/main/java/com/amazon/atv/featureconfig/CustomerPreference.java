/*
 * Pairs an optional feature name with an optional map of string setting overrides, and reads this
 * pair from JSON either as a token stream or as a JsonNode tree. Each public parse opens a
 * ServiceTypesProxy trace around the matching parseInternal. That method fills a Builder from the
 * featureName and featurePreferences keys and ignores any others. Neither field is required: a
 * missing key, a JSON null or a value that fails with JsonContractException leaves the builder
 * field null. The constructor turns that null into an absent Optional, so an empty object {}
 * yields an instance with both fields absent.
 */
package com.amazon.atv.featureconfig;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Mapping between the name of the feature to a map of setting overrides for that feature.
 */
public class CustomerPreference {

    /**
     * the name of the feature
     */
    public final Optional<String> featureName;
    /**
     * a map of setting overrides for the above feature
     */
    public final Optional<ImmutableMap<String, String>> featurePreferences;

    /**
     * This constructor is private, use {@link Builder} to instantiate.
     */
    private CustomerPreference(@Nonnull final Builder builder) {
        // use Optional to allow the property to be optional
        this.featureName = Optional.fromNullable(builder.featureName);
        // Optional.fromNullable maps null to absent, so {"featureName":"x"} yields featureName
        // present with x and featurePreferences absent; nothing during construction rejects a
        // missing field.
        this.featurePreferences = Optional.fromNullable(builder.featurePreferences);
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CustomerPreference)) {
            return false;
        }
        final CustomerPreference other = (CustomerPreference)obj;
        // Absent equals absent, and ImmutableMap follows Map equality, so two preferences holding
        // the same entries in a different order compare equal.
        return Objects.equal(featureName, other.featureName)
                && Objects.equal(featurePreferences, other.featurePreferences);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(featureName, featurePreferences);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("featureName", featureName)
                .add("featurePreferences", featurePreferences)
                .toString();
    }

    /**
     * Use this to create associated instance of
     * {@link CustomerPreference}.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * See {@link CustomerPreference#featureName}.
         */
        public String featureName;

        /**
         * See {@link CustomerPreference#featurePreferences}.
         */
        public ImmutableMap<String, String> featurePreferences;

        /**
         * Call the final build method to create the target instance.
         *
         * @return a new instance of {@link CustomerPreference}.
         */
        public CustomerPreference build() {
            // Builds a new instance from the current fields on each call; the builder can be
            // reused, but not shared across threads.
            return new CustomerPreference(this);
        }
    }

    /**
     * No field is checked after parsing, so any mix of present and absent fields builds without
     * error.
     */
    public static class Parser extends JacksonJsonParserBase<CustomerPreference> {
         /**
          * Parses featurePreferences as a JSON object whose keys and values are both read as
          * strings; each Parser instance builds its own MapParser.
          */
         private final MapParser<String, String> mFeaturePreferencesParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
         private final SimpleParsers.StringParser mfeatureNameParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private CustomerPreference parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Starting from the opening brace checked above, the loop runs until isInsideObject
            // reports the end of the object. Only FIELD_NAME tokens start any work.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the field's value, so the string or map parser, or skipChildren
                    // for an unknown key, starts on the value's first token.
                    token = parser.nextToken();
                    final JsonToken fieldValueToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "featureName":
                               builder.featureName = fieldValueToken == JsonToken.VALUE_NULL ? null : mfeatureNameParser.parse(parser);
                               break;
                            case "featurePreferences":
                               builder.featurePreferences = fieldValueToken == JsonToken.VALUE_NULL ? null : mFeaturePreferencesParser.parse(parser);
                               break;
                            default:
                               parser.skipChildren();
                               break;
                        }
                    } catch (final JsonContractException e) {
                         // The failure is reported to ServiceTypesProxy rather than thrown, and
                         // the field keeps what the builder already held: null, unless an earlier
                         // duplicate key set it. skipChildren passes over a nested value the
                         // parser still stands on.
                         parser.skipChildren();
                         ServiceTypesProxy.getInstance().exception(
                                 e,
                                 fieldName + " failed to parse when parsing CustomerPreference so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // No required-field check is made here; the constructor wraps whatever was collected
            // in Optionals.
            return builder.build();
        }
        
        @Nonnull
        private CustomerPreference parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "CustomerPreference");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = root.fieldNames();

            // Walks the keys of an already-built object node, so unknown keys are simply ignored
            // and a failed field needs no skipping; the catch only reports the error and moves on.
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = root.get(fieldName);

                try {
                    switch (fieldName) {
                        case "featureName":
                           builder.featureName = fieldValue.isNull() ? null : mfeatureNameParser.parse(fieldValue);
                           break;
                        case "featurePreferences":
                           builder.featurePreferences = fieldValue.isNull() ? null : mFeaturePreferencesParser.parse(fieldValue);
                           break;
                        default:
                           break;
                    }
                } catch (final JsonContractException e) {
                     ServiceTypesProxy.getInstance().exception(
                             e,
                             fieldName + " failed to parse when parsing CustomerPreference so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public CustomerPreference parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
             final ServiceTypesProxy sp = ServiceTypesProxy.getInstance();
             // The trace token from beginTrace is closed in finally, so the trace ends even when
             // parseInternal throws. Streaming and tree parsing use the distinct names Parse and
             // ParseTree.
             final Object trace = sp.beginTrace("CustomerPreference:Parse"); 
             try {
                 return parseInternal(parser);
             } finally {
                 sp.endTrace(trace);
             }
        }
        
        @Override
        @Nonnull
        public CustomerPreference parse(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy sp = ServiceTypesProxy.getInstance();
            final Object trace = sp.beginTrace("CustomerPreference:ParseTree"); 
            try {
                return parseInternal(root);
            } finally {
                sp.endTrace(trace);
            }
        }
    }
}
