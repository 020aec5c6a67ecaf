/*
 * Holds a single enableDVR flag and builds it from JSON through Jackson streaming or tree parsing.
 * Parser fills a mutable Builder, and build() copies the flag into an immutable ChannelMetadata.
 * Because the flag is a primitive boolean, a missing field or a JSON null leaves it false: null is
 * rejected with a JsonContractException that the field loop catches and logs before moving on.
 * Each public parse call is wrapped in a ServiceTypesProxy trace.
 */
package com.amazon.atv.schedule;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

public class ChannelMetadata
{
    /**
     * False unless the JSON held a non-null enableDVR that parsed as a boolean.
     */
    public final boolean enableDVR;

    private ChannelMetadata(Builder builder)
    {
        enableDVR = builder.enableDVR;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof ChannelMetadata))
        {
            return false;
        }
        final ChannelMetadata rhs = (ChannelMetadata)other;

        return Objects.equal(enableDVR, rhs.enableDVR);
    }

    @Override
    public int hashCode()
    {
        // Boxes the flag into a one-element array hash: true gives 31 + 1231 = 1262, false gives
        // 31 + 1237 = 1268.
        return Objects.hashCode(enableDVR);
    }

    @Override
    public String toString()
    {
        return MoreObjects
                .toStringHelper(this)
                .add("enableDVR", enableDVR)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        /**
         * Starts false, the Java default, which is what build() yields if no parser sets it.
         */
        public boolean enableDVR;

        public Builder()
        {
        }

        /**
         * Copies the current flag; later builder changes do not reach the returned object.
         */
        public ChannelMetadata build()
        {
            return new ChannelMetadata(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<ChannelMetadata>
    {

        /**
         * No helper parsers are kept, since the only field is read with the static
         * SimpleParsers.parsePrimitiveBoolean.
         */
        public Parser(@Nonnull ObjectMapper objectMapper)
        {
            super(objectMapper);
        }

        /**
         * Requires jp positioned on START_OBJECT; on return jp rests on the token that ended the
         * field loop.
         */
        @Nonnull
        private ChannelMetadata parseInternal(@Nonnull JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            ChannelMetadata.Builder builder = new ChannelMetadata.Builder();
            JsonValidator.checkEqual(START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken jsonToken = jp.nextToken();

            while (JsonValidator.isInsideObject(jsonToken))
            {
                if (jsonToken == FIELD_NAME)
                {
                    String currentFieldName = jp.getCurrentName();
                    // Advance onto the value so its token can be checked for null before parsing.
                    jp.nextToken();
                    JsonToken fieldToken = jp.getCurrentToken();

                    try
                    {
                        switch(currentFieldName){
                            case "enableDVR":
                            {
                                // A primitive cannot hold null, so null counts as a contract
                                // failure; the catch below logs it and the flag keeps its prior
                                // value.
                                if(fieldToken == VALUE_NULL){
                                    throw new JsonContractException("primitive field enableDVR " +
                                            "can't be null");
                                }
                                builder.enableDVR = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            }

                            default:
                                // Unknown fields are skipped; for an object or array value
                                // skipChildren moves to its closing token.
                                jp.skipChildren();
                        }
                    }
                    catch (JsonContractException ex)
                    {
                        // Discard any remainder of the bad value so the next nextToken reaches the
                        // following field; for {"enableDVR":null,"x":1} the null is logged, x is
                        // skipped by default, and the flag stays false.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance()
                                .exception(ex,
                                        currentFieldName + " failed to parse when parsing ChannelMetadata" +
                                                " so we may drop this from the response (if field was required). Will try to continue" +
                                                " " +
                                                "parsing.");
                    }
                }
                jsonToken = jp.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private ChannelMetadata parseInternal(@Nonnull JsonNode jn)
                throws IOException, JsonContractException
        {
            // Tree variant: rejects a non-object node, then visits each field name; names other
            // than enableDVR match no case.
            JsonParsingUtils.throwIfNotObject(jn, "ChannelMetadata");
            ChannelMetadata.Builder builder = new ChannelMetadata.Builder();
            JsonNode jsonNode;
            Iterator<String> iter = jn.fieldNames();

            while (iter.hasNext())
            {
                String currentFieldName = iter.next();
                jsonNode = jn.get(currentFieldName);

                try
                {
                    switch(currentFieldName){
                        case "enableDVR":
                        {
                            // Same null rule as the streaming path, so {"enableDVR":null} yields
                            // enableDVR false after one logged failure.
                            if(jsonNode.isNull()){
                                throw new JsonContractException("primitive field enableDVR " +
                                        "can't be null");
                            }
                            builder.enableDVR = SimpleParsers.parsePrimitiveBoolean(jsonNode);
                            break;
                        }

                    }
                }
                catch (JsonContractException ex)
                {
                    // No skipping is needed because the tree is already fully read; logging and
                    // moving to the next name is enough.
                    ServiceTypesProxy.getInstance()
                            .exception(ex,
                                    currentFieldName + " failed to parse when parsing ChannelMetadata" +
                                            " so we may drop this from the response (if field was required). Will try to continue" +
                                            " " +
                                            "parsing.");

                }

            }
            return builder.build();
        }

        @Nonnull
        @Override
        public ChannelMetadata parse(@Nonnull JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace ends in finally whether parsing returns or throws.
            Object trace = proxy.beginTrace("ChannelMetadata:Parse");

            try
            {
                return parseInternal(jp);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public ChannelMetadata parse(@Nonnull JsonNode jn)
                throws IOException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("ChannelMetadata:ParseTree");

            try
            {
                return parseInternal(jn);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        }
    }
}
