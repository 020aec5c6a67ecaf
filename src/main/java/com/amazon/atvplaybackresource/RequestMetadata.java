/*
 * Describes a playback resource request, read from JSON: the resource usage and consumption type
 * it is for, its marketplace, the resources wanted, and optional test overrides and tenant id. The
 * constructor requires resourceUsage, marketplaceId, desiredResources and consumptionType and
 * wraps the other two fields in Optional. Parser combines enum parsers for ResourceUsage and
 * ConsumptionType, a list parser that reads each desiredResources element as a Resource enum, a
 * shared string parser and a nested TestOverrides.Parser, all built once per Parser. The streaming
 * and tree paths fill a Builder field by field, log and pass over a field that breaks its
 * contract, then check the four required fields before building.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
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
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

/**
 * General information about a request.
 */
public class RequestMetadata {
    /**
     * The specific resourceUsage used in the request.
     */
    public final ResourceUsage resourceUsage;
    /**
     * The marketplace the request is made in.
     */
    public final String marketplaceId;
    /**
     * All resources the caller is requesting for the entity being played.
     */
    public final ImmutableList<Resource> desiredResources;
    /**
     * Optional test overrides.
     */
    public final Optional<TestOverrides> testOverrides;
    /**
     * Type of consumption.
     */
    public final ConsumptionType consumptionType;
    /**
     * The tenant id, if any.
     */
    public final Optional<String> tenantId;

    /**
     * Reads the builder once and runs the null checks in field order, so the exception names the
     * first missing field in this order: resourceUsage, marketplaceId, desiredResources, then
     * consumptionType.
     */
    private RequestMetadata(Builder builder) {
        this.resourceUsage = Preconditions.checkNotNull(builder.resourceUsage, "Unexpected null field: resourceUsage");;
        this.marketplaceId = Preconditions.checkNotNull(builder.marketplaceId, "Unexpected null field: marketplaceId");
        // Only null is rejected; an empty list passes this check and is stored as given.
        this.desiredResources = Preconditions.checkNotNull(builder.desiredResources, "Unexpected null field: desiredResources");
        this.testOverrides = Optional.fromNullable(builder.testOverrides);
        this.consumptionType = Preconditions.checkNotNull(builder.consumptionType, "Unexpected null field: consumptionType");
        this.tenantId = Optional.fromNullable(builder.tenantId);
    }

    @Override
    public boolean equals(final Object other) {
        if(other == this) {
            return true;
        }
        if(!(other instanceof RequestMetadata)) {
           return false;
        }
        RequestMetadata o = (RequestMetadata) other;
        // Compares all six fields; because lists compare element by element in order, the same
        // resources in a different order make two requests unequal.
        return (Objects.equal(resourceUsage, o.resourceUsage)&&
                Objects.equal(marketplaceId, o.marketplaceId)&&
                Objects.equal(desiredResources, o.desiredResources)&&
                Objects.equal(testOverrides, o.testOverrides)&&
                Objects.equal(consumptionType, o.consumptionType)&&
                Objects.equal(tenantId, o.tenantId));
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal requests always get equal hash
        // codes.
        return Objects.hashCode(resourceUsage, marketplaceId, desiredResources, testOverrides, consumptionType, tenantId);
    }

    @Override
    public String toString() {
        return MoreObjects
            .toStringHelper(this)
            .add("resourceUsage", resourceUsage)
            .add("marketplaceId", marketplaceId)
            .add("desiredResources", desiredResources)
            .add("testOverrides", testOverrides)
            .add("consumptionType", consumptionType)
            .add("tenantId", tenantId)
            .toString();
    }

    /**
     * Mutable holder with public fields and no validation of its own. Required fields are enforced
     * only when build runs the constructor.
     */
    @com.google.common.annotations.VisibleForTesting()
    @javax.annotation.concurrent.NotThreadSafe()
    public static class Builder {
        public ResourceUsage resourceUsage;
        public String marketplaceId;
        public ImmutableList<Resource> desiredResources;
        public TestOverrides testOverrides;
        public ConsumptionType consumptionType;
        public String tenantId;

        public RequestMetadata build() {
            return new RequestMetadata(Builder.this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<RequestMetadata> {
        private final EnumParser<ConsumptionType> mconsumptionTypeParser;;
        private final com.amazon.avod.util.json.ListParser<Resource> mDesiredResourcesListParser;
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;;
        private final EnumParser<ResourceUsage> mresourceUsageParser;;
        private final TestOverrides.Parser mTestOverridesParser;;
        /**
         * Builds every child parser once; each parse call reuses them, so building a Parser per
         * request repeats this setup.
         */
        public Parser(@javax.annotation.Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mconsumptionTypeParser = EnumParser.newParser(ConsumptionType.class);
            // The list parser delegates each array element to its own Resource enum parser,
            // producing the ImmutableList the field expects.
            mDesiredResourcesListParser = com.amazon.avod.util.json.ListParser.newParser(EnumParser.newParser(Resource.class));
            mresourceUsageParser = EnumParser.newParser(ResourceUsage.class);
            mTestOverridesParser = new TestOverrides.Parser(objectMapper);;
        }

        @javax.annotation.Nonnull
        private RequestMetadata parseInternal(@javax.annotation.Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            Builder builder = new RequestMetadata.Builder();
            // The cursor must already be on the metadata object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken jsonToken = parser.nextToken();

            while (JsonValidator.isInsideObject(jsonToken))
            {
                if (jsonToken == JsonToken.FIELD_NAME)
                {
                    final String name = parser.getCurrentName();
                    // Moves onto the value, so nextToken holds that same token and the null checks
                    // below test the value, not the key.
                    jsonToken = parser.nextToken();
                    JsonToken nextToken = parser.getCurrentToken();
                    try
                    {
                        switch (name)
                        {
                            case "resourceUsage":
                                // The enum parser converts the JSON value to a ResourceUsage. A
                                // value it rejects throws JsonContractException, which the catch
                                // below logs, leaving the field null.
                                builder.resourceUsage = nextToken == JsonToken.VALUE_NULL ? null : mresourceUsageParser.parse(parser);
                                break;
                            case "marketplaceId":
                                builder.marketplaceId = nextToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;
                            case "desiredResources":
                                // A JSON null leaves desiredResources null, which the required
                                // checks after the loop then reject.
                                builder.desiredResources = nextToken == JsonToken.VALUE_NULL ? null : mDesiredResourcesListParser.parse(parser);
                                break;
                            case "testOverrides":
                                // The nested TestOverrides parser reads the whole object. A JSON
                                // null leaves testOverrides absent after build.
                                builder.testOverrides = nextToken == JsonToken.VALUE_NULL ? null : mTestOverridesParser.parse(parser);
                                break;
                            case "consumptionType":
                                // Same rule as resourceUsage: an unrecognised value is logged, and
                                // the field stays null until the required check catches it.
                                builder.consumptionType = nextToken == JsonToken.VALUE_NULL ? null : mconsumptionTypeParser.parse(parser);
                                break;
                            case "tenantId":
                                // tenantId is optional, so a null here simply becomes an absent
                                // tenant id.
                                builder.tenantId = nextToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;
                        default:
                                // Unknown keys are skipped whole; for a nested object or array,
                                // skipChildren moves to its closing token so the loop resumes at
                                // the next field name.
                                parser.skipChildren();
                                break;
                        }
                    }

                    catch (final JsonContractException e)
                    {
                        // Skips the rest of the failing value when the cursor is still on its
                        // opening token, logs the failure, and keeps reading the remaining fields.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing RequestMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                jsonToken = parser.nextToken();
            }

            // A required field that failed to parse is only logged in the catch, so it is rejected
            // here. For example, an unrecognised consumptionType leaves that field null, and the
            // whole object fails at this point or, at the latest, in build.
            JsonParsingUtils.checkNotNull(builder.resourceUsage, this, "resourceUsage");
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.desiredResources, this, "desiredResources");
            JsonParsingUtils.checkNotNull(builder.consumptionType, this, "consumptionType");

            return builder.build();
        }

        @javax.annotation.Nonnull
        private RequestMetadata parseInternal(@javax.annotation.Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            // A non-object node is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "RequestMetadata");
            Builder builder = new RequestMetadata.Builder();

            Iterator<String> nodeIterator = node.fieldNames();
            while (nodeIterator.hasNext())
            {
                final String name = nodeIterator.next();
                // Values are read from the tree, so unknown names fall through the switch without
                // any skipping.
                final JsonNode obj = node.get(name);
                try
                {
                    switch (name)
                    {
                        case "resourceUsage":
                            // Same conversion as the streaming path, but obj.isNull() tests for a
                            // JSON null instead of a token.
                            builder.resourceUsage = obj.isNull() ? null : mresourceUsageParser.parse(obj);
                            break;
                        case "marketplaceId":
                            builder.marketplaceId = obj.isNull() ? null : mstringTargetParser.parse(obj);
                            break;
                        case "desiredResources":
                            builder.desiredResources = obj.isNull() ? null : mDesiredResourcesListParser.parse(obj);
                            break;
                        case "testOverrides":
                            // The nested TestOverrides parser is given the subtree; a JSON null
                            // leaves testOverrides absent.
                            builder.testOverrides = obj.isNull() ? null : mTestOverridesParser.parse(obj);
                            break;
                        case "consumptionType":
                            builder.consumptionType = obj.isNull() ? null : mconsumptionTypeParser.parse(obj);
                            break;
                        case "tenantId":
                            builder.tenantId = obj.isNull() ? null : mstringTargetParser.parse(obj);
                            break;
                    }
                    }
                    catch (final JsonContractException e)
                    {
                        // Logs the failure and continues with the next name; the field stays null.
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing RequestMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

            // Same four required checks as the streaming path, applied after every name has been
            // visited.
            JsonParsingUtils.checkNotNull(builder.resourceUsage, this, "resourceUsage");
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.desiredResources, this, "desiredResources");
            JsonParsingUtils.checkNotNull(builder.consumptionType, this, "consumptionType");

            return builder.build();
        }

        @Override
        @javax.annotation.Nonnull
        public RequestMetadata parse(@javax.annotation.Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The finally block closes the trace even when a required field is missing and parsing
            // throws.
            final Object _traceStr = serviceTypesProxy.beginTrace("RequestMetadata:Parse");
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
        public RequestMetadata parse(@javax.annotation.Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses a trace name distinct from the streaming path, so tree parses and streaming
            // parses can be told apart.
            final Object _traceStr = serviceTypesProxy.beginTrace("RequestMetadata:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(_traceStr);
            }
        }
    }
}
