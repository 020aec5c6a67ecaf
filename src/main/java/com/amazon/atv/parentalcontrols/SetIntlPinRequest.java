/*
 * Models a request carrying optional PIN usages and an optional PIN string, alongside the fields
 * inherited from InternationalCustomerRequest. Requests are created only from the nested Builder,
 * whose nullable fields become Optionals in the constructor. The nested Parser reads either a
 * streaming JsonParser or a JsonNode tree into a Builder and builds it, with each public parse
 * method wrapped in a ServiceTypesProxy trace. A field that fails its contract is reported and
 * left absent, and the remaining fields are still read.
 */
package com.amazon.atv.parentalcontrols;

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

/**
 * Contract for adding or updating an International PIN.
 */
public class SetIntlPinRequest extends InternationalCustomerRequest
{
    /**
     * Intended uses of the PIN.
     */
    public final Optional<IntlPinUsages> usages;
    /**
     * The PIN credential.
     */
    public final Optional<String> pin;

    /*
     * Construct a request from a builder.
     */
    private SetIntlPinRequest(@Nonnull final Builder b)
    {
        // Inherited fields are filled from the same builder before the two declared here.
        super(b);
        // A null builder value, such as one taken from a JSON null, becomes Optional.absent().
        usages = Optional.fromNullable(b.usages);
        pin = Optional.fromNullable(b.pin);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if (!(obj instanceof SetIntlPinRequest))
        {
            return false;
        }

        // A missing pin and an explicit JSON null both give absent, so such requests compare
        // equal.
        SetIntlPinRequest other = (SetIntlPinRequest)obj;

        // Compare the fields, starting with superclass fields.
        return super.equals(obj)
            && Objects.equal(this.usages, other.usages)
            && Objects.equal(this.pin, other.pin);
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal requests hash alike.
        return Objects.hashCode(super.hashCode(), usages, pin);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("usages", usages)
            .add("pin", pin)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends InternationalCustomerRequest.Builder
    {
        public IntlPinUsages usages;
        /**
         * Null means unset; the constructor maps it to an absent Optional.
         */
        public String pin;

        public SetIntlPinRequest build() {
            return new SetIntlPinRequest(this);
        }
    }


    public static class Parser extends JacksonJsonParserBase<SetIntlPinRequest>
    {
        private final IntlPinUsages.Parser mIntlPinUsagesParser;
        /**
         * Refers to the shared StringParser.INSTANCE rather than a new parser object.
         */
        private final SimpleParsers.StringParser mpinValueParser;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            this.mIntlPinUsagesParser = new IntlPinUsages.Parser(objectMapper);
            this.mpinValueParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private SetIntlPinRequest parseInternal(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // The caller must leave the parser on the object's START_OBJECT token; anything else
            // fails this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token))
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value's first token; fieldToken is compared with VALUE_NULL
                    // so a null value never reaches a child parser.
                    token = parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                            case "usages":
                                // A non-null value is handed to the usages parser, which consumes
                                // the whole nested value.
                                builder.usages = (fieldToken == JsonToken.VALUE_NULL) ? null : mIntlPinUsagesParser.parse(parser);
                                break;
                            case "pin":
                                builder.pin = (fieldToken == JsonToken.VALUE_NULL) ? null : mpinValueParser.parse(parser);
                                break;
                            default:
                                // Skips the body of an unknown object or array value; a scalar
                                // value needs no skipping.
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch (final JsonContractException ex)
                    {
                        // Steps over the failed value if the parser is still on its opening token,
                        // then reports and carries on with the field unset.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing SetIntlPinRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Moves to the next field name, or to the token that ends the object and the loop.
                token = parser.nextToken();
            }

            // Built even if both fields were missing or failed, leaving both Optionals absent.
            return builder.build();
        }

        @Nonnull
        private SetIntlPinRequest parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException
        {
            // Rejects a non-object root before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "SetIntlPinRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIter = tree.fieldNames();
            while (fieldNamesIter.hasNext())
            {
                final String fieldName = fieldNamesIter.next();
                final JsonNode fieldValue = tree.get(fieldName);
                try
                {
                    // Keys other than the two handled are ignored; with no stream position to
                    // maintain, no skip is needed.
                    switch (fieldName)
                    {
                        case "usages":
                            builder.usages = (fieldValue.isNull()) ? null : mIntlPinUsagesParser.parse(fieldValue);
                            break;
                        case "pin":
                            builder.pin = (fieldValue.isNull()) ? null : mpinValueParser.parse(fieldValue);
                            break;
                    }
                }
                catch (final JsonContractException ex)
                {
                    // The failure is reported and the field stays null in the builder.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing SetIntlPinRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public SetIntlPinRequest parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // "Parse" here and "ParseTree" in the tree method keep the two routes apart in traces.
            final Object traceRecord = proxy.beginTrace("SetIntlPinRequest:Parse");

            try
            {
                return parseInternal(parser);
            }
            finally
            {
                // Runs even when parsing throws, so every begun trace is ended.
                proxy.endTrace(traceRecord);
            }
        }

        @Override
        @Nonnull
        public SetIntlPinRequest parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceRecord = proxy.beginTrace("SetIntlPinRequest:ParseTree");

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
