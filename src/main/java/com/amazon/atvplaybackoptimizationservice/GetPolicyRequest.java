/*
 * Holds a request with one required field, the policy name, and builds it from JSON. Parser reads
 * either a streaming JsonParser or a JsonNode tree; both paths put the name into a Builder, check
 * it is present, and call build(). A missing key, an explicit JSON null, and a value the string
 * parser rejects all leave the name null, and such a rejection is reported through
 * ServiceTypesProxy. The final check then applies before the constructor's own Preconditions check
 * is reached. Each public parse call is wrapped in a trace closed in finally.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetPolicyRequest
{
    /*
     * Name of the policy requested.
     */
    public final String name;

    /**
     * name is required. Preconditions.checkNotNull throws NullPointerException with the message
     * naming the field when the builder's name is null.
     */
    private GetPolicyRequest(final Builder builder)
    {
        name = Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
    }

    /**
     * Two requests are equal when their names are equal. hashCode hashes the same single field.
     */
    @Override
    public boolean equals(final Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof GetPolicyRequest))
        {
            return false;
        }
        final GetPolicyRequest that = (GetPolicyRequest)other;
        return Objects.equal(this.name, that.name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(name);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .toString();
    }

    /**
     * Mutable holder for the one field. build() fails until name is set, and reads it at call
     * time, so changing the builder afterwards does not affect a request already built.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        public String name;

        public GetPolicyRequest build()
        {
            return new GetPolicyRequest(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetPolicyRequest>
    {
        private final SimpleParsers.StringParser mtmStringParser;

        /**
         * Only a string parser is needed, since the request has no nested objects. It is a shared
         * singleton instance.
         */
        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            this.mtmStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Parses the whole GetPolicyRequest.
         */
        @Nonnull
        private GetPolicyRequest parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();

            // The caller must have the parser on START_OBJECT. nextToken then moves to the first
            // key, or to the closing token of an empty object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();

            while (JsonValidator.isInsideObject(token))
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String currentElement = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();

                    /*
                     * Matches the field names to the right fields; unknown fields are skipped.
                     */
                    try
                    {
                        switch (currentElement)
                        {
                            case "name":
                                // An explicit JSON null leaves name null. A repeated name key
                                // overwrites the earlier value, so the last one wins.
                                builder.name = (currentToken != JsonToken.VALUE_NULL) ? this.mtmStringParser.parse(parser) : null;
                                break;
                            default:
                                // Any other key is skipped. An object or array value is passed
                                // over with skipChildren, and a scalar needs nothing more, because
                                // the nextToken below moves on.
                                parser.skipChildren();
                        }
                    }
                    catch (final JsonContractException e)
                    {
                        // Skips the rest of a rejected value if the cursor still sits on a start
                        // token, then reports it. name stays null, so the check after the loop
                        // still applies.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentElement + " failed to parse when parsing GetPolicyRequest "
                                + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                token = parser.nextToken();
            }

            // Whether name was missing, null or rejected, it is null at this point. This check
            // runs before build(), ahead of the constructor's NullPointerException.
            JsonParsingUtils.checkNotNull(builder.name, this, "name");


            return builder.build();
        }

        /**
         * Parses the tree of GetPolicyRequest.
         */
        @Nonnull
        private GetPolicyRequest parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException
        {
            final String objectName = "GetPolicyRequest";

            // In the tree path the iterator walks the keys, so unknown keys need no skipping and
            // are just not matched.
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
                        case "name":
                            builder.name = currentToken.isNull() ? null : this.mtmStringParser.parse(currentToken);
                            break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // After the report, the loop continues with the next key.
                    ServiceTypesProxy.getInstance().exception(e, currentElement + " failed to parse when parsing " + objectName
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field check as the streaming path.
            JsonParsingUtils.checkNotNull(builder.name, this, "name");


            return builder.build();
        }

        /**
         * endTrace runs in finally, so the streaming-path trace closes on success and on failure
         * alike.
         */
        @Override
        @Nonnull
        public GetPolicyRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy metricsProxy = ServiceTypesProxy.getInstance();
            final Object traceId = metricsProxy.beginTrace("GetPolicyRequest:Parse");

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
        public GetPolicyRequest parse(@Nonnull final JsonNode root) throws IOException, JsonContractException
        {
            final ServiceTypesProxy metricsProxy = ServiceTypesProxy.getInstance();
            final Object traceId = metricsProxy.beginTrace("GetPolicyRequest:ParseTree");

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
