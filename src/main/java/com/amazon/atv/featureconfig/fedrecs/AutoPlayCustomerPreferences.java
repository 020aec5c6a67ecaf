/*
 * Carries two autoplay preferences, each of which may be true, false or absent. They are parsed
 * from JSON through a Builder into a fixed object. The Parser has a streaming JsonParser path and
 * a JsonNode tree path; each wraps its work in a trace, assigns the fields it finds on a fresh
 * Builder, and builds. Both Builder values are boxed Booleans, so a JSON null or a missing key is
 * accepted and ends up as an absent Optional rather than an error. A value that fails to parse is
 * reported for its key and skipped, so the rest of the object still loads.
 */
package com.amazon.atv.featureconfig.fedrecs;

import com.amazon.atv.featureconfig.Config;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class AutoPlayCustomerPreferences extends Config {
    /**
     * Absent covers both an explicit JSON null and a missing key; this object cannot tell the two
     * cases apart.
     */
    public final Optional<Boolean> continuousPlaybackEnabled;
    public final Optional<Boolean> autoplayEnabled;
    
    /**
     * Wraps the Builder's boxed values with fromNullable, so null becomes absent while true and
     * false stay present.
     */
    private AutoPlayCustomerPreferences(@Nonnull final Builder builder) {
        super(builder);
        this.continuousPlaybackEnabled = Optional.fromNullable(builder.continuousPlaybackEnabled);
        this.autoplayEnabled = Optional.fromNullable(builder.autoplayEnabled);
    }
    
    /**
     * Equal only when the Config parts match and both Optionals agree, so absent and
     * present(false) count as different.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AutoPlayCustomerPreferences)) {
            return false;
        }
        final AutoPlayCustomerPreferences other = (AutoPlayCustomerPreferences) obj;
        return super.equals(obj)
            && Objects.equal(continuousPlaybackEnabled, other.continuousPlaybackEnabled)
            && Objects.equal(autoplayEnabled, other.autoplayEnabled);
    }
    
    @Override
    public int hashCode() {
        // Uses the same base hash and two fields as equals, keeping equal objects in the same hash
        // bucket.
        return Objects.hashCode(super.hashCode(), continuousPlaybackEnabled, autoplayEnabled);
    }
    
    @Override
    public String toString() {
        // Shows only the two preferences; any state in the Config base is left out.
        return MoreObjects.toStringHelper(this)
            .add("continuousPlaybackEnabled", continuousPlaybackEnabled)
            .add("autoplayEnabled", autoplayEnabled)
            .toString();
    }
    
    
    /**
     * Parser for the JSON version of AutoPlayCustomerPreferences.
     *
     */
    public static class Parser extends JacksonJsonParserBase<AutoPlayCustomerPreferences> {
        /**
         * One shared parser handles both fields; any JsonContractException it throws is caught per
         * key so the other field can still be read.
         */
        private final SimpleParsers.BooleanParser mBooleanFieldParser = SimpleParsers.BooleanParser.INSTANCE;
        
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }
        
        /**
         * Expects the parser on START_OBJECT; for each field name it advances onto the value and
         * checks it for null before parsing. There are no required fields and no check after the
         * loop, so {} yields an object with both values absent.
         */
        @Nonnull
        private AutoPlayCustomerPreferences parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            for (JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jsonParser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String key = jsonParser.getCurrentName();
                    jsonToken = jsonParser.nextToken();
                    try {
                        switch (key) {
                            case "continuousPlaybackEnabled":
                                // An explicit JSON null assigns null, so for a duplicate key a
                                // later null overrides an earlier true.
                                builder.continuousPlaybackEnabled = (jsonToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mBooleanFieldParser.parse(jsonParser));
                                break;
                            case "autoplayEnabled":
                                builder.autoplayEnabled = (jsonToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mBooleanFieldParser.parse(jsonParser));
                                break;
                            default:
                                // Steps over an object or array value for an unknown key so the
                                // loop lands on the next field name; for a scalar this does
                                // nothing.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Resynchronises the stream if the failure left it on an opening brace or
                        // bracket.
                        jsonParser.skipChildren();
                        final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
                        serviceTypesProxy.exception(e, key + " failed to parse when parsing AutoPlayCustomerPreferences so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }
        
        /**
         * Tree variant: rejects a non-object node, then reads only the names the node actually
         * contains, so missing keys simply leave their Builder fields null.
         */
        @Nonnull
        private AutoPlayCustomerPreferences parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "AutoPlayCustomerPreferences");
            final Builder builder = new Builder();
            for (Iterator<String> arrayNodeIterator = jsonNode.fieldNames(); arrayNodeIterator.hasNext(); ) {
                final String key = arrayNodeIterator.next();
                final JsonNode value = jsonNode.get(key);
                try {
                    switch (key) {
                        case "continuousPlaybackEnabled":
                            // isNull is true only for an explicit JSON null; a missing key never
                            // reaches this switch.
                            builder.continuousPlaybackEnabled = (value.isNull() ? null : mBooleanFieldParser.parse(value));
                            break;
                        case "autoplayEnabled":
                            builder.autoplayEnabled = (value.isNull() ? null : mBooleanFieldParser.parse(value));
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
                    serviceTypesProxy.exception(e, key + " failed to parse when parsing AutoPlayCustomerPreferences so we may drop this from the response (if field was required). "
                        + "Will try to continue parsing.");
                }
            }
            return builder.build();
        }
        
        /**
         * Each public entry point brackets its parseInternal with a trace, ended in finally so a
         * thrown exception still closes it.
         */
        @Nonnull
        @Override
        public AutoPlayCustomerPreferences parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = serviceTypesProxy.beginTrace("AutoPlayCustomerPreferences:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }
        
        @Nonnull
        @Override
        public AutoPlayCustomerPreferences parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = serviceTypesProxy.beginTrace("AutoPlayCustomerPreferences:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }
    }
    
    
    /**
     * Builder for {@link AutoPlayCustomerPreferences}, not thread-safe.
     *
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Config.Builder {
        /**
         * Boxed so that null can mean not provided; build then maps null to absent.
         */
        public Boolean continuousPlaybackEnabled;
        public Boolean autoplayEnabled;
        
        @Override
        @Nonnull
        public AutoPlayCustomerPreferences build() {
            // Every call returns a new object from the Builder's current values.
            return new AutoPlayCustomerPreferences(this);
        }
    }
}
