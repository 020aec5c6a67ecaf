/*
 * Holds a request with an optional response format version and three required parts, customer,
 * asset and device, and builds it from JSON. Parser accepts either a streaming JsonParser or a
 * JsonNode tree; both paths fill a Builder key by key and then call build(). A key that is
 * missing, explicitly null, or whose nested parser throws JsonContractException is left null in
 * the builder, and the failure is reported through ServiceTypesProxy. Only after all keys have
 * been read are the required fields checked, first by JsonParsingUtils.checkNotNull in the parser
 * and then by Preconditions.checkNotNull in the constructor. Each public parse call is wrapped in
 * a trace that is closed in finally.
 */
package com.amazon.atvplaybackoptimizationservice;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetPlaybackSettingsRequest
{
    /*
     * Format version for the content of the reply.
     */
    public final Optional<String> responseFormatVersion;
    /*
     * Customer information.
     */
    public final Customer customer;
    /*
     * Information about the asset.
     */
    public final Asset asset;
    /*
     * Device information.
     */
    public final Device device;

    /**
     * Only responseFormatVersion may be missing. customer, asset and device go through
     * Preconditions.checkNotNull, which throws NullPointerException with the named message, so a
     * Builder filled by hand without any one of them cannot build.
     */
    private GetPlaybackSettingsRequest(final Builder builder)
    {
        responseFormatVersion = Optional.fromNullable(builder.responseFormatVersion);
        customer = Preconditions.checkNotNull(builder.customer, "Unexpected null field: customer");
        asset = Preconditions.checkNotNull(builder.asset, "Unexpected null field: asset");
        device = Preconditions.checkNotNull(builder.device, "Unexpected null field: device");
    }

    /**
     * Compares all four fields by value. hashCode below uses the same four fields, so equal
     * requests get the same hash.
     */
    @Override
    public boolean equals(final Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof GetPlaybackSettingsRequest))
        {
            return false;
        }
        final GetPlaybackSettingsRequest that = (GetPlaybackSettingsRequest)other;
        return Objects.equal(this.responseFormatVersion, that.responseFormatVersion)
                && Objects.equal(this.customer, that.customer)
                && Objects.equal(this.asset, that.asset)
                && Objects.equal(this.device, that.device);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(responseFormatVersion, customer, asset, device);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("responseFormatVersion", responseFormatVersion)
                .add("customer", customer)
                .add("asset", asset)
                .add("device", device)
                .toString();
    }

    /**
     * All fields start null. build() succeeds only once customer, asset and device are all set, in
     * any order; responseFormatVersion may stay null and becomes absent.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        public String responseFormatVersion;
        public Customer customer;
        public Asset asset;
        public Device device;

        public GetPlaybackSettingsRequest build()
        {
            return new GetPlaybackSettingsRequest(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetPlaybackSettingsRequest>
    {
        private final Asset.Parser mAssetParser;
        private final Customer.Parser mCustomerParser;
        private final Device.Parser mDeviceParser;
        private final SimpleParsers.StringParser mtmStringParser;

        /**
         * The three nested parsers are created once from the shared mapper and reused on every
         * parse. The string parser is a shared singleton instance.
         */
        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            this.mAssetParser = new Asset.Parser(mapper);
            this.mCustomerParser = new Customer.Parser(mapper);
            this.mDeviceParser = new Device.Parser(mapper);
            this.mtmStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Parses the whole GetPlaybackSettingsRequest.
         */
        @Nonnull
        private GetPlaybackSettingsRequest parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();

            // The caller must already have positioned the parser on START_OBJECT. The first
            // nextToken then moves to the first key, or to the closing token of an empty object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();

            while (JsonValidator.isInsideObject(token))
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String currentElement = parser.getCurrentName();
                    // Moves from the key onto its value, so currentToken is the value's first
                    // token or VALUE_NULL.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();

                    /*
                     * Matches the field names to the right fields; unknown fields are skipped.
                     */
                    try
                    {
                        switch (currentElement)
                        {
                            case "responseFormatVersion":
                                builder.responseFormatVersion = (currentToken != JsonToken.VALUE_NULL) ? this.mtmStringParser.parse(parser) : null;
                                break;
                            case "customer":
                                // A JSON null for a required field is accepted here and leaves the
                                // field null. It is rejected only by the checks after the loop, so
                                // null and missing behave the same. A repeated key overwrites the
                                // earlier value.
                                builder.customer = (currentToken != JsonToken.VALUE_NULL) ? this.mCustomerParser.parse(parser) : null;
                                break;
                            case "asset":
                                builder.asset = (currentToken != JsonToken.VALUE_NULL) ? this.mAssetParser.parse(parser) : null;
                                break;
                            case "device":
                                builder.device = (currentToken != JsonToken.VALUE_NULL) ? this.mDeviceParser.parse(parser) : null;
                                break;
                            default:
                                // Unknown keys are skipped. For an object or array value,
                                // skipChildren moves to its matching end token; for a scalar it
                                // does nothing. The nextToken at the bottom of the loop then
                                // reaches the next key.
                                parser.skipChildren();
                        }
                    }
                    catch (final JsonContractException e)
                    {
                        // For example, if asset holds a value its parser rejects, the exception is
                        // reported, whatever is left of the value is skipped if the cursor is
                        // still on a start token, and asset stays null. Parsing then continues
                        // with device, and the checks after the loop deal with the missing asset.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentElement + " failed to parse when parsing GetPlaybackSettingsRequest "
                                + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Steps past the value just handled, onto the next key or onto the token that ends
                // the loop.
                token = parser.nextToken();
            }

            // These checks run after every key has been read, so key order does not matter. They
            // come before build(), whose constructor would otherwise throw NullPointerException
            // for the same missing fields.
            JsonParsingUtils.checkNotNull(builder.customer, this, "customer");
            JsonParsingUtils.checkNotNull(builder.asset, this, "asset");
            JsonParsingUtils.checkNotNull(builder.device, this, "device");


            return builder.build();
        }

        /**
         * Parses the tree of GetPlaybackSettingsRequest.
         */
        @Nonnull
        private GetPlaybackSettingsRequest parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException
        {
            final String objectName = "GetPlaybackSettingsRequest";

            // In the tree path the object is fully in memory, so no cursor has to be advanced or
            // skipped.
            JsonParsingUtils.throwIfNotObject(root, objectName);

            final Builder builder = new Builder();
            final Iterator<String> jsonIterator = root.fieldNames();
            while (jsonIterator.hasNext())
            {
                final String currentElement = jsonIterator.next();
                final JsonNode currentToken = root.get(currentElement);

                try
                {
                    // Keys without a case, such as unknown ones, pass through the switch and
                    // change nothing.
                    switch (currentElement)
                    {
                        case "responseFormatVersion":
                            builder.responseFormatVersion = currentToken.isNull() ? null : this.mtmStringParser.parse(currentToken);
                            break;
                        case "customer":
                            builder.customer = currentToken.isNull() ? null : this.mCustomerParser.parse(currentToken);
                            break;
                        case "asset":
                            builder.asset = currentToken.isNull() ? null : this.mAssetParser.parse(currentToken);
                            break;
                        case "device":
                            builder.device = currentToken.isNull() ? null : this.mDeviceParser.parse(currentToken);
                            break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // The iterator drives the loop, so after a reported failure nothing needs
                    // skipping. The field stays null and the checks below apply.
                    ServiceTypesProxy.getInstance().exception(e, currentElement + " failed to parse when parsing " + objectName
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These are the same required-field checks as the streaming path, so both paths treat
            // missing, null and failed fields alike.
            JsonParsingUtils.checkNotNull(builder.customer, this, "customer");
            JsonParsingUtils.checkNotNull(builder.asset, this, "asset");
            JsonParsingUtils.checkNotNull(builder.device, this, "device");


            return builder.build();
        }

        /**
         * Wraps parseInternal in a streaming-path trace. endTrace runs in finally, so the trace
         * closes even when a required field is missing.
         */
        @Override
        @Nonnull
        public GetPlaybackSettingsRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy metricsProxy = ServiceTypesProxy.getInstance();
            final Object traceId = metricsProxy.beginTrace("GetPlaybackSettingsRequest:Parse");

            try
            {
                return parseInternal(parser);
            }
            finally
            {
                metricsProxy.endTrace(traceId);
            }
        }

        /**
         * Uses the same tracing for the tree path under its own trace name.
         */
        @Override
        @Nonnull
        public GetPlaybackSettingsRequest parse(@Nonnull final JsonNode root) throws IOException, JsonContractException
        {
            final ServiceTypesProxy metricsProxy = ServiceTypesProxy.getInstance();
            final Object traceId = metricsProxy.beginTrace("GetPlaybackSettingsRequest:ParseTree");

            try
            {
                return parseInternal(root);
            }
            finally
            {
                metricsProxy.endTrace(traceId);
            }
        }
    }
}
