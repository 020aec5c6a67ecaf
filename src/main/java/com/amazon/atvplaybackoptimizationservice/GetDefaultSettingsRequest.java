/*
 * Holds a request made of a response format version, a device and a customer, all of them
 * optional, and builds it from JSON. Parser reads either a streaming JsonParser or a JsonNode tree
 * that is already built. Both paths fill a Builder field by field and then call build(), which
 * wraps each value in a Guava Optional, so a missing key and a JSON null both end up absent. When
 * a nested parser throws JsonContractException, the error is reported through ServiceTypesProxy,
 * the field is left empty and parsing moves on to the next key. Each public parse call runs inside
 * a trace that is closed in a finally block.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetDefaultSettingsRequest
{
    /*
     * Format version for the content of the reply.
     */
    public final Optional<String> responseFormatVersion;
    /*
     * Device information.
     */
    public final Optional<Device> device;
    /*
     * Customer information.
     */
    public final Optional<Customer> customer;

    /**
     * This constructor is reached only through Builder.build(). A null builder field becomes
     * Optional.absent(), so no field of the request is ever null and no field is required.
     */
    private GetDefaultSettingsRequest(final Builder builder)
    {
        responseFormatVersion = Optional.fromNullable(builder.responseFormatVersion);
        device = Optional.fromNullable(builder.device);
        customer = Optional.fromNullable(builder.customer);
    }

    /**
     * Compares the three Optionals by value, so two absent values are equal. hashCode below uses
     * the same three fields, so equal requests get the same hash.
     */
    @Override
    public boolean equals(final Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof GetDefaultSettingsRequest))
        {
            return false;
        }
        final GetDefaultSettingsRequest that = (GetDefaultSettingsRequest)other;
        return Objects.equal(this.responseFormatVersion, that.responseFormatVersion)
                && Objects.equal(this.device, that.device)
                && Objects.equal(this.customer, that.customer);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(responseFormatVersion, device, customer);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("responseFormatVersion", responseFormatVersion)
                .add("device", device)
                .add("customer", customer)
                .toString();
    }

    /**
     * Mutable holder with public fields, filled by Parser or by hand. build() reads the fields as
     * they are at that moment, so later assignments to the builder do not reach a request already
     * built, and one builder can produce several requests.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        public String responseFormatVersion;
        public Device device;
        public Customer customer;

        public GetDefaultSettingsRequest build()
        {
            return new GetDefaultSettingsRequest(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetDefaultSettingsRequest>
    {
        private final Device.Parser mDeviceParser;
        private final Customer.Parser mCustomerParser;
        private final SimpleParsers.StringParser mtmStringParser;

        /**
         * The nested parsers are created once from the same mapper and reused on every call. The
         * string parser is a shared singleton instance.
         */
        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            this.mDeviceParser = new Device.Parser(mapper);
            this.mCustomerParser = new Customer.Parser(mapper);
            this.mtmStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Parses the whole GetDefaultSettingsRequest.
         */
        @Nonnull
        private GetDefaultSettingsRequest parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();

            // The caller must already have moved the parser onto START_OBJECT. The nextToken that
            // follows then lands on the first field name, or on the closing token if the object is
            // empty.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();

            while (JsonValidator.isInsideObject(token))
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String currentElement = parser.getCurrentName();
                    // Moves from the field name onto its value. currentToken is then the value's
                    // first token, which may be a scalar, START_OBJECT, START_ARRAY or VALUE_NULL.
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
                                // An explicit JSON null never reaches the string parser. The field
                                // stays null and becomes absent, exactly as if the key were
                                // missing. A repeated key overwrites the earlier value, so the
                                // last one wins.
                                builder.responseFormatVersion = (currentToken != JsonToken.VALUE_NULL) ? this.mtmStringParser.parse(parser) : null;
                                break;
                            case "device":
                                builder.device = (currentToken != JsonToken.VALUE_NULL) ? this.mDeviceParser.parse(parser) : null;
                                break;
                            case "customer":
                                builder.customer = (currentToken != JsonToken.VALUE_NULL) ? this.mCustomerParser.parse(parser) : null;
                                break;
                            default:
                                // Unknown keys are skipped. For an object or array value,
                                // skipChildren moves to the matching end token; for a scalar it
                                // does nothing. Either way, the nextToken below lands on the next
                                // key.
                                parser.skipChildren();
                        }
                    }
                    catch (final JsonContractException e)
                    {
                        // Skips whatever is left of the failed value if the cursor still sits on a
                        // start token, then reports the error and carries on. For example, a
                        // device value that its parser rejects yields a request with device absent
                        // instead of a failed parse.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentElement + " failed to parse when parsing GetDefaultSettingsRequest "
                                + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Steps past the value just handled, onto the next key or onto the token that ends
                // the loop.
                token = parser.nextToken();
            }

            return builder.build();
        }

        /**
         * Parses the tree of GetDefaultSettingsRequest.
         */
        @Nonnull
        private GetDefaultSettingsRequest parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException
        {
            final String objectName = "GetDefaultSettingsRequest";

            // In the tree path the whole object is already in memory, so there is no cursor to
            // manage. Keys with no matching case are simply ignored.
            JsonParsingUtils.throwIfNotObject(root, objectName);

            final Builder builder = new Builder();
            final Iterator<String> jsonIterator = root.fieldNames();
            while (jsonIterator.hasNext())
            {
                final String currentElement = jsonIterator.next();
                final JsonNode currentToken = root.get(currentElement);

                try
                {
                    switch (currentElement)
                    {
                        case "responseFormatVersion":
                            builder.responseFormatVersion = currentToken.isNull() ? null : this.mtmStringParser.parse(currentToken);
                            break;
                        case "device":
                            builder.device = currentToken.isNull() ? null : this.mDeviceParser.parse(currentToken);
                            break;
                        case "customer":
                            builder.customer = currentToken.isNull() ? null : this.mCustomerParser.parse(currentToken);
                            break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // No skipping is needed here because the loop walks the field-name iterator,
                    // not a token stream. The failed field stays null and the next name is taken.
                    ServiceTypesProxy.getInstance().exception(e, currentElement + " failed to parse when parsing " + objectName
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            return builder.build();
        }

        /**
         * Wraps parseInternal in a trace for the streaming path. endTrace sits in finally, so the
         * trace is closed whether parsing returns or throws.
         */
        @Override
        @Nonnull
        public GetDefaultSettingsRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy metricsProxy = ServiceTypesProxy.getInstance();
            final Object traceId = metricsProxy.beginTrace("GetDefaultSettingsRequest:Parse");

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
         * Uses the same tracing for the tree path under its own trace name, so the two ways of
         * parsing can be told apart.
         */
        @Override
        @Nonnull
        public GetDefaultSettingsRequest parse(@Nonnull final JsonNode root) throws IOException, JsonContractException
        {
            final ServiceTypesProxy metricsProxy = ServiceTypesProxy.getInstance();
            final Object traceId = metricsProxy.beginTrace("GetDefaultSettingsRequest:ParseTree");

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
