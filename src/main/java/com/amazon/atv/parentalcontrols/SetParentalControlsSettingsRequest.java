/*
 * Models a request carrying optional default parental-control settings and an optional list of
 * per-client settings, alongside the fields inherited from CustomerRequest. The nested Builder
 * holds nullable values that the constructor wraps into Optionals. The nested Parser fills both
 * the declared fields and the inherited marketplaceId and customerId from either a streaming
 * JsonParser or a JsonNode tree. After the fields are read it requires marketplaceId to be
 * non-null before building, so that field alone is mandatory. Each public parse method runs inside
 * a ServiceTypesProxy trace, and a field that fails its contract is reported and left unset.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A nested set of Parental Control settings, with default settings and per-client settings.
 */
public class SetParentalControlsSettingsRequest extends CustomerRequest
{
    /**
     * Default parental control settings.
     */
    public final Optional<DefaultParentalControlsSettings> defaultSettings;
    /**
     * Per-client parental control settings.
     */
    public final Optional<ImmutableList<ClientParentalControlsSettings>> clientSettings;

    /*
     * Construct a request from a builder.
     */
    private SetParentalControlsSettingsRequest(@Nonnull final Builder b)
    {
        // Inherited fields, including the marketplaceId and customerId the parser assigns, are set
        // from the same builder before the declared ones.
        super(b);
        // Null becomes Optional.absent(), so a missing key and a JSON null give the same result.
        defaultSettings = Optional.fromNullable(b.defaultSettings);
        clientSettings = Optional.fromNullable(b.clientSettings);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if (!(obj instanceof SetParentalControlsSettingsRequest))
        {
            return false;
        }

        // Absent Optionals are equal, so an omitted clientSettings and an explicit null one do not
        // make two requests differ.
        SetParentalControlsSettingsRequest other = (SetParentalControlsSettingsRequest)obj;

        // Compare the fields, starting with superclass fields.
        return super.equals(obj)
            && Objects.equal(this.defaultSettings, other.defaultSettings)
            && Objects.equal(this.clientSettings, other.clientSettings);
    }

    @Override
    public int hashCode()
    {
        // Mixes the superclass hash with the two fields that equals compares, keeping equal
        // objects on equal hashes.
        return Objects.hashCode(super.hashCode(), defaultSettings, clientSettings);
    }

    @Override
    public String toString()
    {
        // Prints only the two declared fields; marketplaceId and customerId do not appear.
        return MoreObjects.toStringHelper(this)
            .add("defaultSettings", defaultSettings)
            .add("clientSettings", clientSettings)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends CustomerRequest.Builder
    {
        public DefaultParentalControlsSettings defaultSettings;
        /**
         * Null means unset and maps to an absent Optional in the constructor.
         */
        public ImmutableList<ClientParentalControlsSettings> clientSettings;

        public SetParentalControlsSettingsRequest build() {
            return new SetParentalControlsSettingsRequest(this);
        }
    }


    public static class Parser extends JacksonJsonParserBase<SetParentalControlsSettingsRequest>
    {
        /**
         * Child parsers are built once per Parser and shared across parse calls.
         */
        private final ListParser<ClientParentalControlsSettings> mparentalControlsClientSettingsListParser;
        private final SimpleParsers.StringParser mlegacyCustomerIdParser;
        private final SimpleParsers.StringParser mmarketplaceIdParser;
        private final DefaultParentalControlsSettings.Parser mDefaultParentalControlsSettingsParser;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            this.mparentalControlsClientSettingsListParser = ListParser.newParser(new ClientParentalControlsSettings.Parser(objectMapper));
            // Both string fields refer to the same shared StringParser.INSTANCE.
            this.mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mDefaultParentalControlsSettingsParser = new DefaultParentalControlsSettings.Parser(objectMapper);
        }

        @Nonnull
        private SetParentalControlsSettingsRequest parseInternal(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Parsing must start with the parser on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token))
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value's first token; fieldToken lets a JSON null be stored as
                    // null without a child parser call.
                    token = parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                            case "marketplaceId":
                                // marketplaceId lands in the inherited builder field and is
                                // checked again after the loop.
                                builder.marketplaceId = (fieldToken == JsonToken.VALUE_NULL) ? null : mmarketplaceIdParser.parse(parser);
                                break;
                            case "defaultSettings":
                                builder.defaultSettings = (fieldToken == JsonToken.VALUE_NULL) ? null : mDefaultParentalControlsSettingsParser.parse(parser);
                                break;
                            case "customerId":
                                // The customerId JSON key is read with mlegacyCustomerIdParser
                                // into the inherited customerId field.
                                builder.customerId = (fieldToken == JsonToken.VALUE_NULL) ? null : mlegacyCustomerIdParser.parse(parser);
                                break;
                            case "clientSettings":
                                builder.clientSettings = (fieldToken == JsonToken.VALUE_NULL) ? null : mparentalControlsClientSettingsListParser.parse(parser);
                                break;
                            default:
                                // Skips over an unknown object or array value; a scalar needs no
                                // skipping.
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch (final JsonContractException ex)
                    {
                        // Steps over the failed value if the parser still sits on its opening
                        // token; the field, even marketplaceId, is left null.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing SetParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances to the next field name or the object's closing token.
                token = parser.nextToken();
            }
            // Sits outside the per-field try, so a missing, null or failed marketplaceId stops the
            // whole parse instead of being reported and skipped; for example {"defaultSettings":
            // null} is rejected here.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");

            return builder.build();
        }

        @Nonnull
        private SetParentalControlsSettingsRequest parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException
        {
            // The tree route rejects a non-object root before reading any key.
            JsonParsingUtils.throwIfNotObject(tree, "SetParentalControlsSettingsRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIter = tree.fieldNames();
            while (fieldNamesIter.hasNext())
            {
                final String fieldName = fieldNamesIter.next();
                final JsonNode fieldValue = tree.get(fieldName);
                try
                {
                    // No default branch: unknown keys are ignored, as the tree needs no stream
                    // position kept.
                    switch (fieldName)
                    {
                        case "marketplaceId":
                            builder.marketplaceId = (fieldValue.isNull()) ? null : mmarketplaceIdParser.parse(fieldValue);
                            break;
                        case "defaultSettings":
                            builder.defaultSettings = (fieldValue.isNull()) ? null : mDefaultParentalControlsSettingsParser.parse(fieldValue);
                            break;
                        case "customerId":
                            builder.customerId = (fieldValue.isNull()) ? null : mlegacyCustomerIdParser.parse(fieldValue);
                            break;
                        case "clientSettings":
                            builder.clientSettings = (fieldValue.isNull()) ? null : mparentalControlsClientSettingsListParser.parse(fieldValue);
                            break;
                    }
                }
                catch (final JsonContractException ex)
                {
                    // Reports the failure and leaves the field null, which for marketplaceId makes
                    // the check below reject the request.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing SetParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same requirement as the streaming route, so both routes reject the same
            // missing-marketplaceId inputs.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            return builder.build();
        }

        @Override
        @Nonnull
        public SetParentalControlsSettingsRequest parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // "Parse" here and "ParseTree" in the tree method tell the two routes apart in traces.
            final Object traceRecord = proxy.beginTrace("SetParentalControlsSettingsRequest:Parse");

            try
            {
                return parseInternal(parser);
            }
            finally
            {
                // Closes the trace even when parseInternal throws, such as on a missing
                // marketplaceId.
                proxy.endTrace(traceRecord);
            }
        }

        @Override
        @Nonnull
        public SetParentalControlsSettingsRequest parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceRecord = proxy.beginTrace("SetParentalControlsSettingsRequest:ParseTree");

            try
            {
                return parseInternal(tree);
            }
            finally
            {
                // Runs on both normal return and exception, so the tree route's trace is always
                // ended.
                proxy.endTrace(traceRecord);
            }
        }
    }
}
