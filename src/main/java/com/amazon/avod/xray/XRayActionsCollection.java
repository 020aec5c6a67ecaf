/*
 * Holds one parsed X-Ray actions response: a required nextUrl, the required list of XRayActions,
 * an optional nextPath and a polling interval in milliseconds, all fixed once built. Parser turns
 * JSON into an instance along one of two paths: token streaming from a JsonParser, or walking an
 * already-read JsonNode tree. Both paths fill a fresh Builder field by field, check the required
 * fields, then call build(). A field whose value fails to parse is reported through
 * ServiceTypesProxy and left unset, so parsing carries on with the remaining fields. Each public
 * parse call is wrapped in a begin/end trace pair.
 */
package com.amazon.avod.xray;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class XRayActionsCollection
{
    public final String nextUrl;
    public final ImmutableList<XRayActions> actionsList;
    /**
     * Absent when the JSON omitted nextPath or gave null; the field itself is never null.
     */
    public final Optional<String> nextPath;
    /**
     * Primitive, so an omitted or rejected value leaves it at 0 rather than null.
     */
    public final long pollingIntervalMillis;

    /**
     * Preconditions throws NullPointerException when the builder's nextUrl or actionsList is null;
     * only nextPath may be null, and it is wrapped as Optional.absent().
     */
    private XRayActionsCollection(final Builder builder)
    {
        this.nextUrl = Preconditions.checkNotNull(builder.nextUrl, "Unexpected null field: nextUrl");
        this.actionsList = Preconditions.checkNotNull(builder.actionsList, "Unexpected null field: actionsList");
        this.nextPath = Optional.fromNullable(builder.nextPath);
        this.pollingIntervalMillis = builder.pollingIntervalMillis;
    }

    @Override
    public boolean equals(final Object other)
    {
        if (other == this) return true;
        if (!(other instanceof XRayActionsCollection)) return false;
        final XRayActionsCollection rhs = (XRayActionsCollection) other;
        // Compares all four fields, with the long boxed for Objects.equal; hashCode below uses the
        // same four fields, so equal instances hash alike.
        return Objects.equal(this.nextUrl, rhs.nextUrl) &&
               Objects.equal(this.actionsList, rhs.actionsList) &&
               Objects.equal(this.nextPath, rhs.nextPath) &&
               Objects.equal(this.pollingIntervalMillis, rhs.pollingIntervalMillis);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(nextUrl, actionsList, nextPath, pollingIntervalMillis);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("nextUrl", nextUrl)
            .add("actionsList", actionsList)
            .add("nextPath", nextPath)
            .add("pollingIntervalMillis", pollingIntervalMillis)
            .toString();
    }
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        public String nextUrl;
        public ImmutableList<XRayActions> actionsList;
        public String nextPath;
        public long pollingIntervalMillis;

        public XRayActionsCollection build()
        {
            return new XRayActionsCollection(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<XRayActionsCollection>
    {
        private final ListParser<XRayActions> mActionsListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            // The list parser wraps XRayActions.Parser, so each array element is parsed as one
            // XRayActions.
            mActionsListParser = ListParser.newParser(new XRayActions.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private XRayActionsCollection parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final XRayActionsCollection.Builder builder = new XRayActionsCollection.Builder();
            // The caller must already have moved the parser onto this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken firstToken = parser.nextToken(); JsonValidator.isInsideObject(firstToken); firstToken = parser.nextToken())
            {
                // Only field names start an entry; any other token at this level is passed over.
                if (firstToken != JsonToken.FIELD_NAME) continue;
                final String fieldName = parser.getCurrentName();
                // Moves onto the value, so currentToken below is the field's value, not its name.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try
                {
                    switch (fieldName)
                    {
                    case "pollingIntervalMillis":
                        // A JSON null cannot be stored in the primitive, so it is raised as a
                        // contract failure, caught below, and the interval stays 0.
                        if (currentToken == JsonToken.VALUE_NULL)
                        {
                            throw new JsonContractException("primitive field pollingIntervalMillis can't be null");
                        }
                        builder.pollingIntervalMillis = SimpleParsers.parsePrimitiveLong(parser);
                        break;
                    case "nextPath":
                        // An explicit null is kept as null and later becomes Optional.absent() in
                        // the constructor.
                        builder.nextPath = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                        break;
                    case "actionsList":
                        builder.actionsList = currentToken == JsonToken.VALUE_NULL ? null : mActionsListParser.parse(parser);
                        break;
                    case "nextUrl":
                        builder.nextUrl = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                        break;
                    default:
                        // For an object or array value, skipChildren moves past the whole subtree,
                        // so the next nextToken lands on the following field instead of on a
                        // nested name.
                        parser.skipChildren();
                        break;
                    }
                }
                catch (final JsonContractException parsingException)
                {
                    // Skips whatever is left of the failed value so the loop resumes at the next
                    // field. Example:
                    // {"pollingIntervalMillis":null,"nextUrl":"u","actionsList":[]} logs the
                    // interval failure and still builds, with interval 0 and nextPath absent.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(parsingException, fieldName + " failed to parse when parsing XRayActionsCollection so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required fields are checked only after the whole object is read, so a field that
            // failed inside the loop and stayed null is checked here.
            JsonParsingUtils.checkNotNull(builder.nextUrl, this, "nextUrl");
            JsonParsingUtils.checkNotNull(builder.actionsList, this, "actionsList");
            JsonParsingUtils.checkNotNull(builder.pollingIntervalMillis, this, "pollingIntervalMillis");
            return builder.build();
        }

        @Nonnull
        private XRayActionsCollection parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException
        {
            // Rejects a tree that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "XRayActionsCollection");
            final XRayActionsCollection.Builder builder = new XRayActionsCollection.Builder();
            final Iterator<String> fieldNameIterator = tree.fieldNames();
            while (fieldNameIterator.hasNext())
            {
                final String fieldName = fieldNameIterator.next();
                final JsonNode childNode = tree.get(fieldName);
                try
                {
                    // The tree is already fully read, so unknown fields need no skipping; with no
                    // default case they are simply ignored.
                    switch (fieldName)
                    {
                    case "pollingIntervalMillis":
                        if (childNode.isNull())
                        {
                            throw new JsonContractException("primitive field pollingIntervalMillis can't be null");
                        }
                        builder.pollingIntervalMillis = SimpleParsers.parsePrimitiveLong(childNode);
                        break;
                    case "nextPath":
                        builder.nextPath = childNode.isNull() ? null : mStringParser.parse(childNode);
                        break;
                    case "actionsList":
                        builder.actionsList = childNode.isNull() ? null : mActionsListParser.parse(childNode);
                        break;
                    case "nextUrl":
                        builder.nextUrl = childNode.isNull() ? null : mStringParser.parse(childNode);
                    }
                }
                catch (final JsonContractException parsingException)
                {
                    // No skipChildren here, because nothing is consumed from a stream; a failure
                    // only logs, and the loop moves to the next field name.
                    ServiceTypesProxy.getInstance().exception(parsingException, fieldName + " failed to parse when parsing XRayActionsCollection so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.nextUrl, this, "nextUrl");
            JsonParsingUtils.checkNotNull(builder.actionsList, this, "actionsList");
            JsonParsingUtils.checkNotNull(builder.pollingIntervalMillis, this, "pollingIntervalMillis");
            return builder.build();
        }


        @Nonnull
        @Override
        public XRayActionsCollection parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace name differs from the tree path's ParseTree, so the two entry points can
            // be told apart.
            final Object context = proxy.beginTrace("XRayActionsCollection:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                // endTrace sits in finally, so the trace is closed even when parsing throws.
                proxy.endTrace(context);
            }
        }

        @Nonnull
        @Override
        public XRayActionsCollection parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object context = proxy.beginTrace("XRayActionsCollection:ParseTree");
            try
            {
                return parseInternal(tree);
            }
            finally
            {
                proxy.endTrace(context);
            }
        }
    }
}
