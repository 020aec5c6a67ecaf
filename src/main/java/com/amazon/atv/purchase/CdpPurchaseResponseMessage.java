/*
 * Models a purchase response that holds an optional status code, error and success payload plus a
 * required-primitive timestamp, and turns JSON into that model. A mutable Builder collects values,
 * and its build() freezes them into the immutable message, wrapping absent ones in Optional. The
 * Parser fills a Builder either from a streaming JsonParser or from a JsonNode tree. It reads four
 * known fields and passes over any others. A field that breaks the contract is logged and dropped
 * while parsing goes on, and each public parse call is bracketed by begin and end trace calls.
 */
package com.amazon.atv.purchase;

import com.amazon.atv.purchase.activity.StatusCode;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

@SuppressWarnings("PMD.LooseCoupling")
public class CdpPurchaseResponseMessage
{
    /**
     * Absent when the JSON had no statusCode, had an explicit null, or the value failed to parse;
     * these three cases can't be told apart here.
     */
    public final Optional<StatusCode> statusCode;

    public final Optional<CdpError> error;

    public final Optional<PurchaseSuccess> purchaseSuccess;

    /**
     * Not Optional, so a missing or failed timestamp leaves the builder's default of 0, which
     * looks the same as a real timestamp of 0.
     */
    public final long timestamp;

    /**
     * Use the builder!
     */
    private CdpPurchaseResponseMessage(final Builder builder)
    {
        // fromNullable maps a null builder field to Optional.absent(), so callers check
        // isPresent() instead of null.
        statusCode = Optional.fromNullable(builder.statusCode);

        error = Optional.fromNullable(builder.error);

        purchaseSuccess = Optional.fromNullable(builder.purchaseSuccess);

        timestamp = builder.timestamp;

    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof CdpPurchaseResponseMessage))
        {
            return false;
        }
        final CdpPurchaseResponseMessage that = (CdpPurchaseResponseMessage) o;
        // The Optionals are compared directly, so two absent values are equal. The long timestamp
        // is boxed by Objects.equal and compared by value.
        return Objects.equal(statusCode, that.statusCode)
                && Objects.equal(error, that.error)
                && Objects.equal(purchaseSuccess, that.purchaseSuccess)
                && Objects.equal(timestamp, that.timestamp);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(statusCode,
                error,
                purchaseSuccess,
                timestamp);
     }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                        .add("statusCode", statusCode)
                        .add("error", error)
                        .add("purchaseSuccess", purchaseSuccess)
                        .add("timestamp", timestamp)
                        .toString();
    }

    /**
     * Unset fields stay null or 0 until build(). The same Builder can call build() again and
     * again, and each call makes a new message from the fields' values at that moment.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder
    {
        public StatusCode statusCode;

        public CdpError error;

        public PurchaseSuccess purchaseSuccess;

        public long timestamp;

        public CdpPurchaseResponseMessage build()
        {
            return new CdpPurchaseResponseMessage(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<CdpPurchaseResponseMessage>
    {
        private final CdpError.Parser mCdpErrorParser;

        private final EnumParser<StatusCode> mstatusCodeParser;

        private final PurchaseSuccess.Parser mPurchaseSuccessParser;

        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            // The nested parsers share this parser's ObjectMapper and are made once here, then
            // reused for every field they handle.
            mCdpErrorParser = new CdpError.Parser(mapper);

            mstatusCodeParser = EnumParser.newParser(StatusCode.class);

            mPurchaseSuccessParser = new PurchaseSuccess.Parser(mapper);

        }

        @Nonnull
        @SuppressWarnings({"OverlyLongMethod", "OverlyComplexMethod", "OverlyNestedMethod", "OverlyBriefCatch"})
        private CdpPurchaseResponseMessage parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException
        {
            final Builder builder = new Builder();
            // The parser must already sit on the START_OBJECT of this message; JsonValidator
            // checks this before a Builder field is touched.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass reads one token. The sub-parsers and skipChildren consume nested values,
            // so the loop itself only meets this object's own tokens.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken())
            {
                // Any token that isn't a field name is passed over. After a value is consumed, the
                // next loop step moves to the following field name or to the end of the object.
                if (token == JsonToken.FIELD_NAME)
                {
                    final String fieldName = parser.getCurrentName();

                    // Read the next value in order to make the fieldValue token the current one.
                    parser.nextToken();

                    final JsonToken fieldValue = parser.getCurrentToken();
                    try
                    {
                        // Only statusCode, error, purchaseSuccess, and timestamp are read,
                        // anything else is skipped.
                        switch (fieldName) {
                        case "statusCode":
                            // An explicit JSON null is stored as null rather than parsed. If a key
                            // appears twice, the later value overwrites the earlier one in the
                            // builder.
                            builder.statusCode =
                              fieldValue == JsonToken.VALUE_NULL ? null : mstatusCodeParser.parse(parser);
                            break;
                        case "error":
                            builder.error =
                              fieldValue == JsonToken.VALUE_NULL ? null : mCdpErrorParser.parse(parser);
                            break;
                        case "purchaseSuccess":
                            builder.purchaseSuccess =
                              fieldValue == JsonToken.VALUE_NULL ? null : mPurchaseSuccessParser.parse(parser);
                            break;
                        case "timestamp":
                            if (fieldValue == JsonToken.VALUE_NULL)
                            {
                                // Null can't fit a long, so this throws into the catch below,
                                // where it is logged and the timestamp keeps its earlier value (0
                                // if none was set).
                                throw new JsonContractException("primitive field timestamp can't be null");
                            }
                            builder.timestamp =
                              SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        default:
                            // For an unknown object or array value, skipChildren moves to its
                            // matching end token so the loop stays in step. For a scalar it does
                            // nothing, and the next nextToken steps past it.
                            parser.skipChildren();
                        }
                    }
                    catch (final JsonContractException exception)
                    {
                        // After a failed field, this skips the rest of the value if the parser is
                        // still on a container start, so parsing can go on with the next field.
                        parser.skipChildren();
                        // The error is reported and not rethrown, so one bad field yields an
                        // absent or default value and never fails the whole message.
                        ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing "
                        + "CdpPurchaseResponseMessage"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Example: {"statusCode":null,"timestamp":5,"x":[1]} gives statusCode absent because
            // of the null check, timestamp 5 from parsePrimitiveLong, and the array under x is
            // skipped; error and purchaseSuccess stay absent.
            return builder.build();
        }

        @Nonnull
        @SuppressWarnings({"OverlyLongMethod", "OverlyComplexMethod", "OverlyNestedMethod", "OverlyBriefCatch"})
        private CdpPurchaseResponseMessage parseInternal(@Nonnull final JsonNode node) throws IOException,
                JsonContractException
        {
            // The node must be a JSON object; JsonParsingUtils checks this before a Builder is
            // made.
            JsonParsingUtils.throwIfNotObject(node, "CdpPurchaseResponseMessage");
            final Builder builder = new Builder();

            // Node is valid, iterate children, validate all and set NVPs
            final Iterator<String> fieldIterator = node.fieldNames();
            while (fieldIterator.hasNext())
            {
                final String fieldName = fieldIterator.next();
                // Tree values stand on their own, so unlike the streaming path nothing has to be
                // skipped, and unknown names just fall through to the default case.
                final JsonNode fieldValue = node.get(fieldName);

                try
                {
                    // Only statusCode, error, purchaseSuccess, and timestamp are read,
                    // anything else is ignored.
                    switch (fieldName) {
                    case "statusCode":
                        builder.statusCode =
                          fieldValue.isNull() ? null : mstatusCodeParser.parse(fieldValue);
                        break;
                    case "error":
                        builder.error =
                          fieldValue.isNull() ? null : mCdpErrorParser.parse(fieldValue);
                        break;
                    case "purchaseSuccess":
                        builder.purchaseSuccess =
                          fieldValue.isNull() ? null : mPurchaseSuccessParser.parse(fieldValue);
                        break;
                    case "timestamp":
                        if (fieldValue.isNull())
                        {
                            // This follows the streaming rule: a null timestamp is a contract
                            // error, it is logged below, and the builder keeps 0 or an earlier
                            // value.
                            throw new JsonContractException("primitive field timestamp can't be null");
                        }
                        builder.timestamp =
                          SimpleParsers.parsePrimitiveLong(fieldValue);
                        break;
                    default:
                        break;
                    }
                }
                catch (final JsonContractException exception)
                {
                    // There is no parser position to repair here, so the catch only logs the error
                    // and moves to the next field name.
                    ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing CdpPurchaseResponseMessage"
                    + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Parse an object of type {@link CdpPurchaseResponseMessage} from a {@link JsonParser}.
         *
         * @param parser The parser used to parse the JSON object, presumed to be on the
         *            {@link JsonToken#START_OBJECT} token preceding the JSON object to be parsed.
         * @return An {@link CdpPurchaseResponseMessage} constructed from the parsed JSON object.
         * @throws IOException On a general I/O failure.
         * @throws JsonParseException On a JSON syntax error.
         * @throws JsonContractException On a JSON contract error with the object.
         */
        @Override
        @Nonnull
        public CdpPurchaseResponseMessage parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException
        {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            // The ":Parse" label marks the streaming path, and the tree path uses ":ParseTree".
            final Object handle = stProxy.beginTrace("CdpPurchaseResponseMessage:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                // endTrace runs in finally, so the trace is closed even when parseInternal throws.
                // That can happen, for example, when the start-object check fails or on an
                // IOException, which the per-field catch does not handle.
                stProxy.endTrace(handle);
            }
        }

        /**
         * Parse an object of type {@link CdpPurchaseResponseMessage} from a {@link JsonNode}.
         *
         * @param node The node used to parse the JSON object.
         * @return An {@link CdpPurchaseResponseMessage} constructed from the parsed JSON object.
         * @throws IOException On a general I/O failure.
         * @throws JsonContractException On a JSON contract error with the object.
         */
        @Override
        @Nonnull
        public CdpPurchaseResponseMessage parse(@Nonnull final JsonNode node) throws IOException, 
        JsonContractException
        {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            // The tree path uses its own trace label, so streaming and tree parse times can be
            // told apart.
            final Object handle = stProxy.beginTrace("CdpPurchaseResponseMessage:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                // This closes the trace even when throwIfNotObject or an IOException ends parsing
                // early.
                stProxy.endTrace(handle);
            }
        }
    }
}
