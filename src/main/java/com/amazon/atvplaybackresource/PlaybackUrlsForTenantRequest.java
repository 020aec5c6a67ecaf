/*
 * Holds the device identity, marketplace and optional user agent of a playback URL request as an
 * immutable value, and builds it from JSON. Callers set the public fields of Builder and call
 * build. The constructor wraps userAgent in an Optional and throws NullPointerException if PID,
 * marketplaceId or deviceTypeId is null. Parser reads the same four fields either from a streaming
 * JsonParser or from a JsonNode tree. Both paths fill a fresh Builder, log and tolerate a field
 * that breaks its contract, check the three required fields and then call build, with each public
 * parse call wrapped in a ServiceTypesProxy trace.
 */
package com.amazon.atvplaybackresource;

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
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

/**
 * For requesting the url. Contains device identity, marketplace and user agent.
 */
public class PlaybackUrlsForTenantRequest {
    /**
     * Absent when the builder's userAgent was null, which covers a JSON null, a missing key or a
     * value that failed to parse.
     */
    public final Optional<String> userAgent;
    public final String PID;
    public final String marketplaceId;
    public final String deviceTypeId;

    /**
     * Reads the builder once, so later changes to the builder do not affect this object. The
     * checks run in field order, so with both PID and marketplaceId null the exception message
     * names PID.
     */
    private PlaybackUrlsForTenantRequest(Builder builder) {
        userAgent = Optional.fromNullable(builder.userAgent);
        PID = Preconditions.checkNotNull(builder.PID, "Unexpected null field: PID");
        marketplaceId = Preconditions.checkNotNull(builder.marketplaceId, "Unexpected null field: marketplaceId");
        deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
    }

    @Override
    public boolean equals(final Object other) {
        if(other == this) {
            return true;
        }
        if(!(other instanceof PlaybackUrlsForTenantRequest)) {
           return false;
        }
        PlaybackUrlsForTenantRequest o = (PlaybackUrlsForTenantRequest) other;
        // Compares the Optional wrappers, so two requests without a user agent are equal, and one
        // with userAgent absent never equals one where it is present.
        return (Objects.equal(userAgent, o.userAgent)&&
                Objects.equal(PID, o.PID)&&
                Objects.equal(marketplaceId, o.marketplaceId)&&
                Objects.equal(deviceTypeId, o.deviceTypeId));
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal requests always get equal hash
        // codes.
        return Objects.hashCode(userAgent, PID, marketplaceId, deviceTypeId);
    }

    @Override
    public String toString() {
        return MoreObjects
            .toStringHelper(this)
            .add("userAgent", userAgent)
            .add("PID", PID)
            .add("marketplaceId", marketplaceId)
            .add("deviceTypeId", deviceTypeId)
            .toString();
    }

    /**
     * Mutable holder with public fields and no checks of its own. A builder can be reused, and
     * each build call creates a new request from the values it holds at that moment.
     */
    @com.google.common.annotations.VisibleForTesting()
    @javax.annotation.concurrent.NotThreadSafe()
    public static class Builder {
        public String userAgent;
        public String PID;
        public String marketplaceId;
        public String deviceTypeId;

        public PlaybackUrlsForTenantRequest build() {
            return new PlaybackUrlsForTenantRequest(Builder.this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PlaybackUrlsForTenantRequest> {

        /**
         * One string parser serves all four fields, since every field of this type is a string.
         */
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;;
        public Parser(@javax.annotation.Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @javax.annotation.Nonnull
        private PlaybackUrlsForTenantRequest parseInternal(@javax.annotation.Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            Builder builder = new PlaybackUrlsForTenantRequest.Builder();
            // The caller must have moved the parser onto the object's opening brace before calling
            // parse; any other current token fails here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken jsonToken = parser.nextToken();

            // Each pass expects a field name and reads its value. The nextToken at the bottom then
            // steps past that value, which relies on every value parser leaving the cursor on the
            // value's last token.
            while (JsonValidator.isInsideObject(jsonToken))
            {
                if (jsonToken == JsonToken.FIELD_NAME)
                {
                    final String name = parser.getCurrentName();
                    // Moves onto the value, so nextToken holds that same token; it is used only to
                    // tell a JSON null from a real string.
                    jsonToken = parser.nextToken();
                    JsonToken nextToken = parser.getCurrentToken();
                    try
                    {
                        switch (name)
                        {
                            case "userAgent":
                                // A JSON null leaves the field null, and build turns that into an
                                // absent userAgent. If the key appears twice, the later value
                                // overwrites the earlier one.
                                builder.userAgent = nextToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;
                            case "PID":
                                // A PID given as null stays null here and is caught by the
                                // required-field check after the loop.
                                builder.PID = nextToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;
                            case "marketplaceId":
                                builder.marketplaceId = nextToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;
                            case "deviceTypeId":
                                builder.deviceTypeId = nextToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;
                        default:
                                // Skips unknown keys. skipChildren jumps a nested object or array
                                // to its closing token and does nothing on a scalar, so
                                // "extra":{"a":1} is passed over whole.
                                parser.skipChildren();
                                break;
                        }
                    }

                    catch (final JsonContractException e)
                    {
                        // When the cursor still sits on the value's opening token, this skips the
                        // rest of that value. The failure is then reported and parsing goes on,
                        // and the field keeps its earlier value: null, unless an earlier duplicate
                        // key set it.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing PlaybackUrlsForTenantRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                jsonToken = parser.nextToken();
            }

            // Checks the required fields before build. For {"PID":"p","marketplaceId":"m"},
            // deviceTypeId is still null, so it is rejected here or, at the latest, by the
            // Preconditions check in build.
            JsonParsingUtils.checkNotNull(builder.PID, this, "PID");
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            return builder.build();
        }

        @javax.annotation.Nonnull
        private PlaybackUrlsForTenantRequest parseInternal(@javax.annotation.Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            // On the tree path no cursor has to be moved, so unknown names just fall through the
            // switch and a failed field needs no skipChildren.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackUrlsForTenantRequest");
            Builder builder = new PlaybackUrlsForTenantRequest.Builder();

            Iterator<String> nodeIterator = node.fieldNames();
            while (nodeIterator.hasNext())
            {
                final String name = nodeIterator.next();
                // The value comes straight from the tree, so obj.isNull() does the job that the
                // VALUE_NULL check does in the streaming path.
                final JsonNode obj = node.get(name);
                try
                {
                    switch (name)
                    {
                        case "userAgent":
                            builder.userAgent = obj.isNull() ? null : mstringTargetParser.parse(obj);
                            break;
                        case "PID":
                            builder.PID = obj.isNull() ? null : mstringTargetParser.parse(obj);
                            break;
                        case "marketplaceId":
                            builder.marketplaceId = obj.isNull() ? null : mstringTargetParser.parse(obj);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId = obj.isNull() ? null : mstringTargetParser.parse(obj);
                            break;
                    }
                    }
                    catch (final JsonContractException e)
                    {
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing PlaybackUrlsForTenantRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

            // Same required-field checks as the streaming path, applied after all names have been
            // visited.
            JsonParsingUtils.checkNotNull(builder.PID, this, "PID");
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            return builder.build();
        }

        @Override
        @javax.annotation.Nonnull
        public PlaybackUrlsForTenantRequest parse(@javax.annotation.Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The finally block closes the trace even when parseInternal throws, for instance on a
            // missing PID.
            final Object _traceStr = serviceTypesProxy.beginTrace("PlaybackUrlsForTenantRequest:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                serviceTypesProxy.endTrace(_traceStr);
            }
        }

        @Override
        @javax.annotation.Nonnull
        public PlaybackUrlsForTenantRequest parse(@javax.annotation.Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses a trace name distinct from the streaming path, so tree parses and streaming
            // parses can be told apart.
            final Object _traceStr = serviceTypesProxy.beginTrace("PlaybackUrlsForTenantRequest:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(_traceStr);
            }
        }
    }


}
