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
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Holds the content field as a byte buffer. It is absent when the JSON field was missing, null or
 * failed to parse.
 */
@SuppressWarnings("PMD.LooseCoupling")
public class CdpPurchaseResponseRaw
{
    public final Optional<ByteBuffer> content;

    /**
     * Use the builder!
     */
    private CdpPurchaseResponseRaw(final Builder builder)
    {
        // The buffer reference is kept as given, so the built object shares the same buffer with
        // the builder and with anyone else holding it.
        content = Optional.fromNullable(builder.content);

    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof CdpPurchaseResponseRaw))
        {
            return false;
        }
        final CdpPurchaseResponseRaw that = (CdpPurchaseResponseRaw) o;
        // ByteBuffer equality and hash cover only the bytes between position and limit. Reading
        // from content therefore changes the results of equals and hashCode.
        return Objects.equal(content, that.content);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(content);
     }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                        .add("content", content)
                        .toString();
    }

    /**
     * The field is public and mutable with no checks. Each build() call captures the buffer
     * reference held at that moment.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder
    {
        public ByteBuffer content;

        public CdpPurchaseResponseRaw build()
        {
            return new CdpPurchaseResponseRaw(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<CdpPurchaseResponseRaw>
    {
        private final SimpleParsers.BlobParser mBlobParser;

        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            // One shared BlobParser instance is used rather than a new one per Parser.
            mBlobParser = SimpleParsers.BlobParser.INSTANCE;

        }

        @Nonnull
        @SuppressWarnings({"OverlyLongMethod", "OverlyComplexMethod", "OverlyNestedMethod", "OverlyBriefCatch"})
        private CdpPurchaseResponseRaw parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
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
                        // Only content is read,
                        // anything else is skipped.
                        switch (fieldName) {
                        case "content":
                            // A JSON null is stored as null without calling the blob parser. A
                            // repeated key overwrites the earlier value.
                            builder.content =
                              fieldValue == JsonToken.VALUE_NULL ? null : mBlobParser.parse(parser);
                            break;
                        default:
                            // skipChildren moves past the whole nested object or array of an
                            // unknown field, so its inner names are not read as top-level fields.
                            parser.skipChildren();
                        }
                    }
                    catch (final JsonContractException exception)
                    {
                        parser.skipChildren();
                        // A contract failure leaves content unset and parsing continues.
                        // IOException and JsonParseException still end the whole parse.
                        ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing "
                        + "CdpPurchaseResponseRaw"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        @SuppressWarnings({"OverlyLongMethod", "OverlyComplexMethod", "OverlyNestedMethod", "OverlyBriefCatch"})
        private CdpPurchaseResponseRaw parseInternal(@Nonnull final JsonNode node) throws IOException,
                JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(node, "CdpPurchaseResponseRaw");
            final Builder builder = new Builder();

            // Node is valid, iterate children, validate all and set NVPs
            final Iterator<String> fieldIterator = node.fieldNames();
            while (fieldIterator.hasNext())
            {
                final String fieldName = fieldIterator.next();
                final JsonNode fieldValue = node.get(fieldName);

                try
                {
                    // Only content is read,
                    // anything else is ignored.
                    switch (fieldName) {
                    case "content":
                        builder.content =
                          fieldValue.isNull() ? null : mBlobParser.parse(fieldValue);
                        break;
                    default:
                        // Unknown fields need no skipping here because the tree has already been
                        // fully read.
                        break;
                    }
                }
                catch (final JsonContractException exception)
                {
                    ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing CdpPurchaseResponseRaw"
                    + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Parse an object of type {@link CdpPurchaseResponseRaw} from a {@link JsonParser}.
         *
         * @param parser The parser used to parse the JSON object, presumed to be on the
         *            {@link JsonToken#START_OBJECT} token preceding the JSON object to be parsed.
         * @return An {@link CdpPurchaseResponseRaw} constructed from the parsed JSON object.
         * @throws IOException On a general I/O failure.
         * @throws JsonParseException On a JSON syntax error.
         * @throws JsonContractException On a JSON contract error with the object.
         */
        @Override
        @Nonnull
        public CdpPurchaseResponseRaw parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException
        {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            final Object handle = stProxy.beginTrace("CdpPurchaseResponseRaw:Parse");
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
         * Parse an object of type {@link CdpPurchaseResponseRaw} from a {@link JsonNode}.
         *
         * @param node The node used to parse the JSON object.
         * @return An {@link CdpPurchaseResponseRaw} constructed from the parsed JSON object.
         * @throws IOException On a general I/O failure.
         * @throws JsonContractException On a JSON contract error with the object.
         */
        @Override
        @Nonnull
        public CdpPurchaseResponseRaw parse(@Nonnull final JsonNode node) throws IOException, 
        JsonContractException
        {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            final Object handle = stProxy.beginTrace("CdpPurchaseResponseRaw:ParseTree");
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
