package com.amazon.atv.purchase;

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
 * Holds the session id from the purchase streaming URL info. It is absent when the JSON field was
 * missing, null or failed to parse.
 */
@SuppressWarnings("PMD.LooseCoupling")
public class CdpPurchaseStreamingURLInfoSet
{
    public final Optional<String> sessionId;

    /**
     * Use the builder!
     */
    private CdpPurchaseStreamingURLInfoSet(final Builder builder)
    {
        // The string is kept exactly as the string parser returned it. Only the null, missing and
        // failure cases make it absent.
        sessionId = Optional.fromNullable(builder.sessionId);

    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof CdpPurchaseStreamingURLInfoSet))
        {
            return false;
        }
        final CdpPurchaseStreamingURLInfoSet that = (CdpPurchaseStreamingURLInfoSet) o;
        // sessionId is the only field, so equals and hashCode depend on it alone. Keep the two in
        // step when adding fields.
        return Objects.equal(sessionId, that.sessionId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(sessionId);
     }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                        .add("sessionId", sessionId)
                        .toString();
    }

    /**
     * The field is public and mutable with no checks. Each build() call captures sessionId as it
     * is at that moment.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder
    {
        public String sessionId;

        public CdpPurchaseStreamingURLInfoSet build()
        {
            return new CdpPurchaseStreamingURLInfoSet(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<CdpPurchaseStreamingURLInfoSet>
    {
        private final SimpleParsers.StringParser msessionIDParser;

        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            // One shared StringParser instance is used rather than a new one per Parser.
            msessionIDParser = SimpleParsers.StringParser.INSTANCE;

        }

        @Nonnull
        @SuppressWarnings({"OverlyLongMethod", "OverlyComplexMethod", "OverlyNestedMethod", "OverlyBriefCatch"})
        private CdpPurchaseStreamingURLInfoSet parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException
        {
            final Builder builder = new Builder();
            // Precondition: the parser must sit on the START_OBJECT of this object, or a contract
            // exception is thrown before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken())
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String fieldName = parser.getCurrentName();

                    // Read the next value in order to make the fieldValue token the current one.
                    parser.nextToken();

                    final JsonToken fieldValue = parser.getCurrentToken();
                    try
                    {
                        // Only sessionId is read,
                        // anything else is skipped.
                        switch (fieldName) {
                        case "sessionId":
                            // A JSON null is stored as null without calling the string parser. A
                            // repeated key overwrites the earlier value, and a later null clears
                            // it.
                            builder.sessionId =
                              fieldValue == JsonToken.VALUE_NULL ? null : msessionIDParser.parse(parser);
                            break;
                        default:
                            // skipChildren moves past the whole nested object or array of an
                            // unknown field, so a nested sessionId inside it is never mistaken for
                            // this one. For a scalar value it does nothing.
                            parser.skipChildren();
                        }
                    }
                    catch (final JsonContractException exception)
                    {
                        parser.skipChildren();
                        // A contract failure leaves sessionId at its earlier value and parsing
                        // continues. IOException and JsonParseException still end the whole parse.
                        ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing "
                        + "CdpPurchaseStreamingURLInfoSet"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        @SuppressWarnings({"OverlyLongMethod", "OverlyComplexMethod", "OverlyNestedMethod", "OverlyBriefCatch"})
        private CdpPurchaseStreamingURLInfoSet parseInternal(@Nonnull final JsonNode node) throws IOException,
                JsonContractException
        {
            // A node that is not an object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "CdpPurchaseStreamingURLInfoSet");
            final Builder builder = new Builder();

            // Node is valid, iterate children, validate all and set NVPs
            final Iterator<String> fieldIterator = node.fieldNames();
            while (fieldIterator.hasNext())
            {
                final String fieldName = fieldIterator.next();
                final JsonNode fieldValue = node.get(fieldName);

                try
                {
                    // Only sessionId is read,
                    // anything else is ignored.
                    switch (fieldName) {
                    case "sessionId":
                        builder.sessionId =
                          fieldValue.isNull() ? null : msessionIDParser.parse(fieldValue);
                        break;
                    default:
                        // Unknown fields need no skipping here because the tree has already been
                        // fully read.
                        break;
                    }
                }
                catch (final JsonContractException exception)
                {
                    ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing CdpPurchaseStreamingURLInfoSet"
                    + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Parse an object of type {@link CdpPurchaseStreamingURLInfoSet} from a {@link JsonParser}.
         *
         * @param parser The parser used to parse the JSON object, presumed to be on the
         *            {@link JsonToken#START_OBJECT} token preceding the JSON object to be parsed.
         * @return An {@link CdpPurchaseStreamingURLInfoSet} constructed from the parsed JSON object.
         * @throws IOException On a general I/O failure.
         * @throws JsonParseException On a JSON syntax error.
         * @throws JsonContractException On a JSON contract error with the object.
         */
        @Override
        @Nonnull
        public CdpPurchaseStreamingURLInfoSet parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException
        {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            final Object handle = stProxy.beginTrace("CdpPurchaseStreamingURLInfoSet:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                // Ending the trace in finally keeps begin and end paired even when parsing throws.
                stProxy.endTrace(handle);
            }
        }

        /**
         * Parse an object of type {@link CdpPurchaseStreamingURLInfoSet} from a {@link JsonNode}.
         *
         * @param node The node used to parse the JSON object.
         * @return An {@link CdpPurchaseStreamingURLInfoSet} constructed from the parsed JSON object.
         * @throws IOException On a general I/O failure.
         * @throws JsonContractException On a JSON contract error with the object.
         */
        @Override
        @Nonnull
        public CdpPurchaseStreamingURLInfoSet parse(@Nonnull final JsonNode node) throws IOException, 
        JsonContractException
        {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            // The ParseTree label keeps tree parsing apart from streaming parsing in traces.
            final Object handle = stProxy.beginTrace("CdpPurchaseStreamingURLInfoSet:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                stProxy.endTrace(handle);
            }
        }
    }
}
