/*
 * Holds an optional channel ID and builds it from JSON with either Jackson's streaming parser or
 * its tree model. Parser fills a mutable Builder field by field, then build() freezes the values
 * into an immutable Channel whose null fields become absent Optionals. Both parse paths wrap the
 * work in a trace opened and closed on ServiceTypesProxy. Both also log a field that throws
 * JsonContractException and keep going, so a bad channelID yields a Channel with that field absent
 * rather than a failed parse. Fields other than channelID are ignored.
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

public class Channel
{
    /**
     * Absent when the JSON lacked channelID, held null for it, or its value failed its contract.
     */
    public final Optional<String> channelID;

    private Channel(Builder builder)
    {
        channelID = Optional.fromNullable(builder.channelID);
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof Channel))
        {
            return false;
        }
        final Channel rhs = (Channel)other;
        // Optional equality compares the wrapped strings, so two absent IDs are equal.
        return Objects.equal(channelID, rhs.channelID);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(channelID);
    }

    @Override
    public String toString()
    {
        return MoreObjects
                .toStringHelper(this)
                .add("channelID", channelID)
                .toString();
    }

    /**
     * Public mutable fields let the parsers set values directly; one instance must not be filled
     * from several threads at once.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        public String channelID;

        public Builder()
        {
        }

        /**
         * Reads the fields once, so later changes to the builder do not affect the Channel
         * returned, and the builder can be reused for further builds.
         */
        public Channel build()
        {
            return new Channel(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<Channel>
    {
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull ObjectMapper objectMapper)
        {
            super(objectMapper);
            // Shared singleton string parser, used for channelID by both parse paths.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Expects jp on the object's START_OBJECT and leaves it on the token that ended the loop,
         * so a caller reading a larger document can continue from there.
         */
        @Nonnull
        private Channel parseInternal(@Nonnull JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            Channel.Builder builder = new Channel.Builder();
            JsonValidator.checkEqual(START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken jsonToken = jp.nextToken();

            while (JsonValidator.isInsideObject(jsonToken))
            {
                // Only FIELD_NAME tokens start a field; the parser then advances onto the value so
                // fieldToken can be tested for JSON null before any parsing.
                if (jsonToken == FIELD_NAME)
                {
                    String currentFieldName = jp.getCurrentName();
                    jp.nextToken();
                    JsonToken fieldToken = jp.getCurrentToken();

                    try
                    {
                        switch(currentFieldName){
                            case "channelID":
                            {
                                // JSON null leaves channelID null, which becomes absent; e.g.
                                // {"channelID":null} and {} build equal Channels.
                                builder.channelID =
                                        (fieldToken == VALUE_NULL) ? null : mStringParser.parse(jp);
                                break;
                            }

                            // For an unknown field whose value is an object or array, skipChildren
                            // moves to its closing token, so the next nextToken lands on the
                            // following field name; scalar values need no skipping.
                            default:
                                jp.skipChildren();
                        }
                    }
                    catch (JsonContractException ex)
                    {
                        // Skip the rest of the failed value so the loop does not read its inner
                        // tokens as fields of this object.
                        jp.skipChildren();
                        // Logs the failure and continues; the builder field keeps whatever it held
                        // before, which is null on a fresh builder.
                        ServiceTypesProxy.getInstance()
                                .exception(ex,
                                        currentFieldName + " failed to parse when parsing Channel" +
                                                " so we may drop this from the response (if field was required). Will try to continue" +
                                                " " +
                                                "parsing.");
                    }
                }
                jsonToken = jp.nextToken();
            }
            return builder.build();
        }

        /**
         * Tree variant: the node must be an object, else throwIfNotObject raises; fields are
         * looked up by name, and names other than channelID match no case and are not read.
         */
        @Nonnull
        private Channel parseInternal(@Nonnull JsonNode jn)
                throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(jn, "Channel");
            Channel.Builder builder = new Channel.Builder();
            JsonNode jsonNode;
            Iterator<String> iter = jn.fieldNames();

            while (iter.hasNext())
            {
                String currentFieldName = iter.next();
                jsonNode = jn.get(currentFieldName);

                try
                {
                    switch(currentFieldName){
                        case "channelID":
                        {
                            builder.channelID =
                                    jsonNode.isNull() ? null : mStringParser.parse(jsonNode);
                            break;
                        }

                    }
                }
                catch (JsonContractException ex)
                {
                    ServiceTypesProxy.getInstance()
                            .exception(ex,
                                    currentFieldName + " failed to parse when parsing Channel" +
                                            " so we may drop this from the response (if field was required). Will try to continue" +
                                            " " +
                                            "parsing.");

                }

            }
            return builder.build();
        }

        @Nonnull
        @Override
        public Channel parse(@Nonnull JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace opened here is closed in finally, so it ends even when parsing throws.
            Object trace = proxy.beginTrace("Channel:Parse");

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
        public Channel parse(@Nonnull JsonNode jn)
                throws IOException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Tree parses use a separate trace name, so the two paths can be told apart.
            Object trace = proxy.beginTrace("Channel:ParseTree");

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
