/*
 * Describes one download entry: a title id, a device type id, a device id, a device name and a
 * nested ClientEntitlement, each optional. Parser fills a mutable Builder either from a streaming
 * JsonParser or from a JsonNode tree. It hands the entitlement value to a ClientEntitlement.Parser
 * that shares the same ObjectMapper, and reads the other fields with a shared string parser.
 * build() wraps every value in Optional, so keys that are missing or null become absent. A field
 * failing with JsonContractException is logged through ServiceTypesProxy and skipped while the
 * rest are still read, and each public parse runs inside a beginTrace/endTrace pair.
 */
package com.amazon.av.clientdownloadservice;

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
 * All five fields are final and set once from a Builder; an absent Optional means the key was
 * missing, null or failed to parse.
 */
public class DownloadSummaryItem {
    public final Optional<String> titleId;
    public final Optional<String> deviceTypeId;
    public final Optional<ClientEntitlement> entitlement;
    public final Optional<String> deviceId;
    public final Optional<String> deviceName;

    /**
     * Reads each builder field once and wraps it with fromNullable, so a null builder field
     * becomes Optional.absent() and later builder changes do not affect this instance.
     */
    private DownloadSummaryItem( @Nonnull final Builder builder ) {
       this.titleId = Optional.fromNullable(builder.titleId);
       this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
       this.entitlement = Optional.fromNullable(builder.entitlement);
       this.deviceId = Optional.fromNullable(builder.deviceId);
       this.deviceName = Optional.fromNullable(builder.deviceName);
    }

    @Override
    public boolean equals( final Object o )
    {
        if ( this == o ) {
            return true;
        }
        if ( !( o instanceof DownloadSummaryItem ) ) {
            return false;
        }
        final DownloadSummaryItem that = (DownloadSummaryItem)o;
        // Compares all five fields, including the nested entitlement through its own equals;
        // hashCode uses the same five fields, which keeps the two consistent.
        return Objects.equal( this.titleId, that.titleId ) &&
            Objects.equal( this.deviceTypeId, that.deviceTypeId ) &&
            Objects.equal( this.entitlement, that.entitlement ) &&
            Objects.equal( this.deviceId, that.deviceId ) &&
            Objects.equal( this.deviceName, that.deviceName );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode( this.titleId, this.deviceTypeId, this.entitlement, this.deviceId, this.deviceName );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper( this )
            .add("titleId", titleId)
            .add("deviceTypeId", deviceTypeId)
            .add("entitlement", entitlement)
            .add("deviceId", deviceId)
            .add("deviceName", deviceName)
            .toString();
    }

    /**
     * Public mutable fields with no checks. Each build() call snapshots the current values into a
     * new immutable item, so one builder can be filled and built repeatedly.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String titleId;
        public String deviceTypeId;
        public ClientEntitlement entitlement;
        public String deviceId;
        public String deviceName;

        public DownloadSummaryItem build() {
            return new DownloadSummaryItem(this);
        }
    }

    /**
     * Both sub-parsers are created once per Parser and reused for every item it parses.
     */
    public static class Parser extends JacksonJsonParserBase< DownloadSummaryItem > {
        private final ClientEntitlement.Parser mClientEntitlementParser;
        private final SimpleParsers.StringParser mstringTypeParser;

        /**
         * The nested entitlement parser is given the same ObjectMapper, so both levels share one
         * mapper configuration.
         */
        public Parser(final @Nonnull ObjectMapper mapper) {
            super(mapper);
            mClientEntitlementParser = new ClientEntitlement.Parser( mapper );
            mstringTypeParser = SimpleParsers.StringParser.INSTANCE;

        }

        @Nonnull
        private DownloadSummaryItem parseInternal( final @Nonnull JsonParser jsonParser )
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Throws unless the stream is already on START_OBJECT; the caller must position it on
            // the opening brace first.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser );
            JsonToken nextToken = jsonParser.nextToken();
            // Loops while JsonValidator.isInsideObject accepts the current token; tokens other
            // than FIELD_NAME are not acted on.
            while ( JsonValidator.isInsideObject( nextToken ) ) {
                if ( nextToken == JsonToken.FIELD_NAME ) {
                    final String fieldName = jsonParser.getCurrentName();
                    jsonParser.nextToken(); // To current value
                    final JsonToken valueToken = jsonParser.getCurrentToken();
                    try
                    {
                        // Exact, case-sensitive key matching. A key that appears twice keeps its
                        // last value, and a JSON null is stored without calling a sub-parser, so
                        // it ends up absent.
                        switch ( fieldName ) {
                        case "titleId": {
                            builder.titleId = (valueToken == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(jsonParser));
                            break;
                        }
                        case "deviceTypeId": {
                            builder.deviceTypeId = (valueToken == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(jsonParser));
                            break;
                        }
                        case "entitlement": {
                            // The nested parser reads from the same stream, which is positioned on
                            // the entitlement value. The outer loop's following nextToken relies
                            // on that parser leaving the stream on the value's last token.
                            builder.entitlement = (valueToken == JsonToken.VALUE_NULL ? null : mClientEntitlementParser.parse(jsonParser));
                            break;
                        }
                        case "deviceId": {
                            builder.deviceId = (valueToken == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(jsonParser));
                            break;
                        }
                        case "deviceName": {
                            builder.deviceName = (valueToken == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(jsonParser));
                            break;
                        }
                        default: {
                            // Skips a whole unknown object or array so the next nextToken lands on
                            // the following key; for a scalar it does nothing, which is already
                            // correct.
                            jsonParser.skipChildren();
                            break;
                        }
                        }
                    }
                    catch (JsonContractException jce)
                    {
                        // The failed field stays unset. skipChildren realigns the stream when it
                        // still sits on a container start, so the remaining keys of this item are
                        // still read.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing DownloadSummaryItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                nextToken = jsonParser.nextToken(); // To next field name or close brace
            }
            return builder.build();
        }

        @Nonnull
        private DownloadSummaryItem parseInternal( final @Nonnull JsonNode jsonNode )
                throws IOException, JsonContractException
        {
            // A node that is not an object fails immediately with JsonContractException, before
            // any fields are read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "DownloadSummaryItem");

            final Builder builder = new Builder();
            final Iterator< String > fieldNameIter = jsonNode.fieldNames();
            while( fieldNameIter.hasNext() ) {
                final String fieldName = fieldNameIter.next();
                // Cannot be null, because the name comes from this node's own field iterator.
                final JsonNode fieldValue = jsonNode.get( fieldName );
                try
                {
                    switch ( fieldName ) {
                    case "titleId": {
                        builder.titleId = (fieldValue.isNull() ? null : mstringTypeParser.parse(fieldValue));
                        break;
                    }
                    case "deviceTypeId": {
                        builder.deviceTypeId = (fieldValue.isNull() ? null : mstringTypeParser.parse(fieldValue));
                        break;
                    }
                    case "entitlement": {
                        // The entitlement subtree is passed whole to the nested tree parser; any
                        // JsonContractException it throws is caught below and leaves entitlement
                        // absent.
                        builder.entitlement = (fieldValue.isNull() ? null : mClientEntitlementParser.parse(fieldValue));
                        break;
                    }
                    case "deviceId": {
                        builder.deviceId = (fieldValue.isNull() ? null : mstringTypeParser.parse(fieldValue));
                        break;
                    }
                    case "deviceName": {
                        builder.deviceName = (fieldValue.isNull() ? null : mstringTypeParser.parse(fieldValue));
                        break;
                    }
                    default: {
                        // Unknown keys in a tree are simply ignored; there is no stream position
                        // to skip.
                        break;
                    }
                    }
                }
                catch (JsonContractException jce)
                {
                    // Logs and continues with the next name from the iterator, with no realignment
                    // needed.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing DownloadSummaryItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public DownloadSummaryItem parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy svcProxy = ServiceTypesProxy.getInstance();
            // The finally block closes the trace whether parseInternal returns or throws.
            Object token = svcProxy.beginTrace("DownloadSummaryItem:Parse");
            try
            {
                return parseInternal(jsonParser);
            }
            finally
            {
                svcProxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public DownloadSummaryItem parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy svcProxy = ServiceTypesProxy.getInstance();
            // A distinct label separates tree parses from stream parses in traces.
            Object token = svcProxy.beginTrace("DownloadSummaryItem:ParseTree");
            try
            {
                return parseInternal(jsonNode);
            }
            finally
            {
                svcProxy.endTrace(token);
            }
        }
    }
}
