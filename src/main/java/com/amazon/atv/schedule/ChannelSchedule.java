/*
 * Represents one channel's schedule: an optional name, ID, metadata and list of schedule entries,
 * each absent when the JSON omitted it, held null or failed its contract. Parser builds its nested
 * parsers once in the constructor and reuses them. It hands channelMetadata to
 * ChannelMetadata.Parser and scheduled to a ListParser over ChannelScheduleEntry.Parser, while
 * both strings use the shared string parser. Each field is parsed inside its own try, so a
 * JsonContractException from one field is logged and only that field is lost. Streaming and tree
 * inputs follow the same field rules and are each wrapped in a ServiceTypesProxy trace.
 */
package com.amazon.atv.schedule;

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

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

public class ChannelSchedule
{
    public final Optional<String> channelName;
    /**
     * Absent, as distinct from a present empty list, when scheduled is missing, null or fails its
     * contract.
     */
    public final Optional<ImmutableList<ChannelScheduleEntry>> scheduled;
    public final Optional<String> channelID;
    /**
     * Absent when channelMetadata is missing or null; when present, its enableDVR follows
     * ChannelMetadata's rules.
     */
    public final Optional<ChannelMetadata> channelMetadata;

    private ChannelSchedule(Builder builder)
    {
        // fromNullable turns every unset builder field into Optional.absent().
        channelName = Optional.fromNullable(builder.channelName);
        scheduled = Optional.fromNullable(builder.scheduled);
        channelID = Optional.fromNullable(builder.channelID);
        channelMetadata = Optional.fromNullable(builder.channelMetadata);
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof ChannelSchedule))
        {
            return false;
        }
        final ChannelSchedule rhs = (ChannelSchedule)other;

        // All four Optionals must match; the list comparison is element by element in order
        // through ImmutableList equality and the entries' own equals.
        return Objects.equal(channelName, rhs.channelName) &&
                Objects.equal(scheduled, rhs.scheduled) &&
                Objects.equal(channelID, rhs.channelID) &&
                Objects.equal(channelMetadata, rhs.channelMetadata);
    }

    @Override
    public int hashCode()
    {
        // Combines the same four fields that equals compares; add any new field to both.
        return Objects.hashCode(channelName, scheduled, channelID, channelMetadata);
    }

    @Override
    public String toString()
    {
        return MoreObjects
                .toStringHelper(this)
                .add("channelName", channelName)
                .add("scheduled", scheduled)
                .add("channelID", channelID)
                .add("channelMetadata", channelMetadata)
                .toString();
    }

    /**
     * Public fields are assigned directly by the parsers; fill a builder from one thread only.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        public String channelName;
        public ImmutableList<ChannelScheduleEntry> scheduled;
        public String channelID;
        public ChannelMetadata channelMetadata;

        public Builder()
        {
        }

        /**
         * Captures the current field references; reassigning builder fields afterwards leaves the
         * built schedule unchanged.
         */
        public ChannelSchedule build()
        {
            return new ChannelSchedule(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<ChannelSchedule>
    {
        private final ChannelMetadata.Parser mChannelMetadataParser;
        private final ListParser<ChannelScheduleEntry> mChannelScheduleEntryListParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * The nested parsers share the caller's ObjectMapper and are created once here, then
         * reused for every parse call on this Parser.
         */
        public Parser(@Nonnull ObjectMapper objectMapper)
        {
            super(objectMapper);
            mChannelMetadataParser = new ChannelMetadata.Parser(objectMapper);
            mChannelScheduleEntryListParser = ListParser.newParser(new ChannelScheduleEntry.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Expects jp on START_OBJECT; walks field by field and leaves jp on the token that ended
         * the loop.
         */
        @Nonnull
        private ChannelSchedule parseInternal(@Nonnull JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            ChannelSchedule.Builder builder = new ChannelSchedule.Builder();
            JsonValidator.checkEqual(START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken jsonToken = jp.nextToken();

            while (JsonValidator.isInsideObject(jsonToken))
            {
                if (jsonToken == FIELD_NAME)
                {
                    String currentFieldName = jp.getCurrentName();
                    // Move onto the value so a JSON null can be told apart before any delegate
                    // parser is called.
                    jp.nextToken();
                    JsonToken fieldToken = jp.getCurrentToken();

                    try
                    {
                        switch(currentFieldName){
                            case "channelName":
                            {
                                builder.channelName =
                                        (fieldToken == VALUE_NULL) ? null : mStringParser.parse(jp);
                                break;
                            }
                            case "scheduled":
                            {
                                // The list parser receives jp on the value's first token; a null
                                // value bypasses it and leaves scheduled absent.
                                builder.scheduled =
                                        (fieldToken == VALUE_NULL) ? null : mChannelScheduleEntryListParser.parse(jp);
                                break;
                            }
                            case "channelID":
                            {
                                builder.channelID =
                                        (fieldToken == VALUE_NULL) ? null : mStringParser.parse(jp);
                                break;
                            }
                            case "channelMetadata":
                            {
                                // Delegates to ChannelMetadata.Parser, which checks that the
                                // current token is START_OBJECT and handles failures of its own
                                // fields itself.
                                builder.channelMetadata =
                                        (fieldToken == VALUE_NULL) ? null : mChannelMetadataParser.parse(jp);
                                break;
                            }

                            default:
                                // Unknown fields, including their nested objects or arrays, are
                                // stepped over so parsing resumes at the next field name.
                                jp.skipChildren();
                        }
                    }
                    catch (JsonContractException ex)
                    {
                        // Skip whatever remains of the failed value before logging, so its inner
                        // tokens are not read as fields; the failed field keeps its previous
                        // value, null on a fresh builder, and becomes absent.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance()
                                .exception(ex,
                                        currentFieldName + " failed to parse when parsing ChannelSchedule" +
                                                " so we may drop this from the response (if field was required). Will try to continue" +
                                                " " +
                                                "parsing.");
                    }
                }
                // Advances to the next field name or to the token that ends the object.
                jsonToken = jp.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private ChannelSchedule parseInternal(@Nonnull JsonNode jn)
                throws IOException, JsonContractException
        {
            // Tree variant: the node must be an object; fields are fetched by name, and unknown
            // names match no case and are ignored.
            JsonParsingUtils.throwIfNotObject(jn, "ChannelSchedule");
            ChannelSchedule.Builder builder = new ChannelSchedule.Builder();
            JsonNode jsonNode;
            Iterator<String> iter = jn.fieldNames();

            while (iter.hasNext())
            {
                String currentFieldName = iter.next();
                jsonNode = jn.get(currentFieldName);

                try
                {
                    switch(currentFieldName){
                        case "channelName":
                        {
                            builder.channelName =
                                    jsonNode.isNull() ? null : mStringParser.parse(jsonNode);
                            break;
                        }
                        case "scheduled":
                        {
                            // Same null rule as the streaming path:
                            // {"scheduled":null,"channelID":"c1"} yields scheduled absent and
                            // channelID present as "c1".
                            builder.scheduled =
                                    jsonNode.isNull() ? null : mChannelScheduleEntryListParser.parse(jsonNode);
                            break;
                        }
                        case "channelID":
                        {
                            builder.channelID =
                                    jsonNode.isNull() ? null : mStringParser.parse(jsonNode);
                            break;
                        }
                        case "channelMetadata":
                        {
                            builder.channelMetadata =
                                    jsonNode.isNull() ? null : mChannelMetadataParser.parse(jsonNode);
                            break;
                        }

                    }
                }
                catch (JsonContractException ex)
                {
                    // There is nothing to skip in a tree; the failure is logged and the loop moves
                    // to the next name.
                    ServiceTypesProxy.getInstance()
                            .exception(ex,
                                    currentFieldName + " failed to parse when parsing ChannelSchedule" +
                                            " so we may drop this from the response (if field was required). Will try to continue" +
                                            " " +
                                            "parsing.");

                }

            }
            return builder.build();
        }

        @Nonnull
        @Override
        public ChannelSchedule parse(@Nonnull JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes even when parsing throws IOException or
            // JsonContractException.
            Object trace = proxy.beginTrace("ChannelSchedule:Parse");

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
        public ChannelSchedule parse(@Nonnull JsonNode jn)
                throws IOException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Tree parses are traced under their own name, separate from streaming ones.
            Object trace = proxy.beginTrace("ChannelSchedule:ParseTree");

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
