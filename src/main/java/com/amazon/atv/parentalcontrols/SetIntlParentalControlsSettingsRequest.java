/*
 * Models a request that carries optional default parental-control settings, an optional list of
 * per-client settings and an optional map of country-specific feature maps, alongside the fields
 * inherited from InternationalCustomerRequest. Instances come only from the nested Builder, whose
 * public mutable fields are wrapped into Optionals at construction, so a null builder field
 * becomes an absent value. The nested Parser fills a Builder from either a streaming JsonParser or
 * a JsonNode tree and then calls build. Both public parse methods bracket the work with a trace
 * begun and ended through ServiceTypesProxy. A field whose value breaks its contract is reported
 * and left unset, while parsing of the remaining fields goes on.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A nested set of Parental Control settings, with default settings and per-client settings.
 */
public class SetIntlParentalControlsSettingsRequest extends InternationalCustomerRequest
{
    /**
     * Default parental control settings.
     */
    public final Optional<DefaultIntlParentalControlsSettings> defaultSettings;
    /**
     * Per-client parental control settings.
     */
    public final Optional<ImmutableList<IntlClientParentalControlsSettings>> clientSettings;
    /**
     * Country specific features. Each value is a map of string key/value pairs.
     */
    public final Optional<ImmutableMap<String, ImmutableMap<String, String>>> countrySpecificFeatures;

    /*
     * Construct a request from a builder.
     */
    private SetIntlParentalControlsSettingsRequest(@Nonnull final Builder b)
    {
        // The inherited fields are set from the same builder first, so one Builder instance
        // carries both the base and the subclass values.
        super(b);
        // fromNullable turns a null builder field into Optional.absent(), so a missing key and an
        // explicit JSON null end up in the same state.
        defaultSettings = Optional.fromNullable(b.defaultSettings);
        clientSettings = Optional.fromNullable(b.clientSettings);
        countrySpecificFeatures = Optional.fromNullable(b.countrySpecificFeatures);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        // Any non-matching type, including null, returns false here before the cast below can
        // fail.
        if (!(obj instanceof SetIntlParentalControlsSettingsRequest))
        {
            return false;
        }

        // Absent Optionals compare equal, so two requests where one omitted defaultSettings and
        // the other sent null for it are equal if everything else matches.
        SetIntlParentalControlsSettingsRequest other = (SetIntlParentalControlsSettingsRequest)obj;

        // Compare the fields, starting with superclass fields.
        return super.equals(obj)
            && Objects.equal(this.defaultSettings, other.defaultSettings)
            && Objects.equal(this.clientSettings, other.clientSettings)
            && Objects.equal(this.countrySpecificFeatures, other.countrySpecificFeatures);
    }

    @Override
    public int hashCode()
    {
        // Mixes the superclass hash with the same three fields that equals compares, keeping equal
        // objects on equal hashes.
        return Objects.hashCode(super.hashCode(), defaultSettings, clientSettings, countrySpecificFeatures);
    }

    @Override
    public String toString()
    {
        // Only the three fields declared here are printed; inherited fields do not appear in this
        // string.
        return MoreObjects.toStringHelper(this)
            .add("defaultSettings", defaultSettings)
            .add("clientSettings", clientSettings)
            .add("countrySpecificFeatures", countrySpecificFeatures)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends InternationalCustomerRequest.Builder
    {
        /**
         * A null field means unset; the constructor wraps each one in an Optional, and the parser
         * assigns null when the JSON value is null.
         */
        public DefaultIntlParentalControlsSettings defaultSettings;
        public ImmutableList<IntlClientParentalControlsSettings> clientSettings;
        public ImmutableMap<String, ImmutableMap<String, String>> countrySpecificFeatures;

        /**
         * Each call makes a new request from the builder's current values, so the builder can be
         * changed and built again.
         */
        public SetIntlParentalControlsSettingsRequest build() {
            return new SetIntlParentalControlsSettingsRequest(this);
        }
    }


    /**
     * Holds one child parser per non-scalar field, each made once from the shared ObjectMapper and
     * reused on every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<SetIntlParentalControlsSettingsRequest>
    {
        private final DefaultIntlParentalControlsSettings.Parser mDefaultIntlParentalControlsSettingsParser;
        private final ListParser<IntlClientParentalControlsSettings> mIntlParentalControlsClientSettingsListParser;
        private final MapParser<String, ImmutableMap<String, String>> mCountrySpecificFeaturesParser;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            this.mDefaultIntlParentalControlsSettingsParser = new DefaultIntlParentalControlsSettings.Parser(objectMapper);
            this.mIntlParentalControlsClientSettingsListParser = ListParser.newParser(new IntlClientParentalControlsSettings.Parser(objectMapper));
            // Two MapParsers are nested: outer keys are strings and each value is itself a
            // string-to-string map, as in {"a": {"b": "c"}}.
            this.mCountrySpecificFeaturesParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE));
        }

        @Nonnull
        private SetIntlParentalControlsSettingsRequest parseInternal(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // The current token is checked against START_OBJECT before anything is read, so the
            // caller must leave the parser on the object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            // Each pass handles one field name and its value; the loop stops once isInsideObject
            // reports the token that closes the object.
            while (JsonValidator.isInsideObject(token))
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name to the first token of its value, which fieldToken
                    // captures so a JSON null can be spotted without calling a child parser.
                    token = parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                            case "defaultSettings":
                                // For a JSON null the builder field stays null, giving an absent
                                // Optional; otherwise the child parser consumes the whole nested
                                // object.
                                builder.defaultSettings = (fieldToken == JsonToken.VALUE_NULL) ? null : mDefaultIntlParentalControlsSettingsParser.parse(parser);
                                break;
                            case "clientSettings":
                                builder.clientSettings = (fieldToken == JsonToken.VALUE_NULL) ? null : mIntlParentalControlsClientSettingsListParser.parse(parser);
                                break;
                            case "countrySpecificFeatures":
                                builder.countrySpecificFeatures = (fieldToken == JsonToken.VALUE_NULL) ? null : mCountrySpecificFeaturesParser.parse(parser);
                                break;
                            default:
                                // For an object or array value, skipChildren jumps to its closing
                                // token so the nextToken below reaches the next field name; on a
                                // scalar it moves nothing.
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch (final JsonContractException ex)
                    {
                        // When the parser still sits on the value's opening token this steps over
                        // the value; the failure is then reported and the field stays unset.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing SetIntlParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances past the value's last token to the next field name or to the object's
                // end.
                token = parser.nextToken();
            }

            // Built even when every field failed or was missing; all three Optionals are then
            // absent.
            return builder.build();
        }

        @Nonnull
        private SetIntlParentalControlsSettingsRequest parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException
        {
            // The tree path rejects a non-object root up front, passing the type name for the
            // report.
            JsonParsingUtils.throwIfNotObject(tree, "SetIntlParentalControlsSettingsRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIter = tree.fieldNames();
            while (fieldNamesIter.hasNext())
            {
                final String fieldName = fieldNamesIter.next();
                // A JSON null arrives as a node whose isNull is true, not as a Java null, which
                // the checks below depend on.
                final JsonNode fieldValue = tree.get(fieldName);
                try
                {
                    // No default branch is needed: unknown keys are ignored, since the tree is
                    // already fully read and there is no stream position to move past.
                    switch (fieldName)
                    {
                        case "defaultSettings":
                            builder.defaultSettings = (fieldValue.isNull()) ? null : mDefaultIntlParentalControlsSettingsParser.parse(fieldValue);
                            break;
                        case "clientSettings":
                            builder.clientSettings = (fieldValue.isNull()) ? null : mIntlParentalControlsClientSettingsListParser.parse(fieldValue);
                            break;
                        case "countrySpecificFeatures":
                            builder.countrySpecificFeatures = (fieldValue.isNull()) ? null : mCountrySpecificFeaturesParser.parse(fieldValue);
                            break;
                    }
                }
                catch (final JsonContractException ex)
                {
                    // Unlike the streaming path there is nothing to skip here, because each field
                    // node is independent of the others.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing SetIntlParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public SetIntlParentalControlsSettingsRequest parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The label differs from the tree path's "ParseTree", so the two parse routes show
            // apart in traces.
            final Object traceRecord = proxy.beginTrace("SetIntlParentalControlsSettingsRequest:Parse");

            try
            {
                return parseInternal(parser);
            }
            finally
            {
                // In finally so the trace is closed even when parseInternal throws.
                proxy.endTrace(traceRecord);
            }
        }

        @Override
        @Nonnull
        public SetIntlParentalControlsSettingsRequest parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceRecord = proxy.beginTrace("SetIntlParentalControlsSettingsRequest:ParseTree");

            try
            {
                return parseInternal(tree);
            }
            finally
            {
                proxy.endTrace(traceRecord);
            }
        }
    }
}
