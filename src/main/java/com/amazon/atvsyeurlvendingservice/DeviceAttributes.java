/*
 * Turns a JSON object into an immutable record of six optional device strings. The Parser reads
 * either a streaming Jackson token source or an already built JsonNode tree. It fills a mutable
 * Builder one field at a time, then calls build, which wraps each builder value in an Optional, so
 * a missing field and an explicit JSON null both end up absent. Each public parse method runs the
 * work inside a named trace started and ended through ServiceTypesProxy. A field whose value
 * throws JsonContractException is reported there and left unset, and the rest of the object is
 * still parsed.
 */
package com.amazon.atvsyeurlvendingservice;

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
 * Instances cannot be changed once built: every field is final and is set only in the private
 * constructor, so the Builder, directly or through the Parser, is the only way to get one.
 */
public class DeviceAttributes {

    public final Optional<String> deviceTypeId;
    public final Optional<String> devicePlatform;
    public final Optional<String> advertisingID;
    public final Optional<String> deviceId;
    public final Optional<String> userAgent;
    public final Optional<String> deviceCategory;

    /**
     * Takes the builder's current values at construction time, so changing the builder later does
     * not alter this instance; each null builder value becomes Optional.absent().
     */
    private DeviceAttributes( DeviceAttributes.Builder builder ) {
        this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        this.devicePlatform = Optional.fromNullable(builder.devicePlatform);
        this.advertisingID = Optional.fromNullable(builder.advertisingID);
        this.deviceId = Optional.fromNullable(builder.deviceId);
        this.userAgent = Optional.fromNullable(builder.userAgent);
        this.deviceCategory = Optional.fromNullable(builder.deviceCategory);
    }

    @Override
    public boolean equals( Object rhs ) {
        if (rhs == this) {
            return true;
        } else if (!(rhs instanceof DeviceAttributes)) {
            return false;
        } else {
            DeviceAttributes rhsObj = (DeviceAttributes)rhs;

            // Compares all six Optionals; two absent values are equal, so two instances built from
            // empty builders compare equal.
            return Objects.equal(this.deviceTypeId, rhsObj.deviceTypeId) && (Objects.equal(this.devicePlatform, rhsObj.devicePlatform) && (Objects.equal(this.advertisingID, rhsObj.advertisingID) && (Objects.equal(this.deviceId, rhsObj.deviceId) && (Objects.equal(this.userAgent, rhsObj.userAgent) && Objects.equal(this.deviceCategory, rhsObj.deviceCategory)))));
        }
    }

    @Override
    public int hashCode() {
        // Hashes exactly the six fields that equals compares, in declaration order, so equal
        // instances always get equal hash codes.
        return Objects.hashCode(new Object[]{this.deviceTypeId, this.devicePlatform, this.advertisingID, this.deviceId, this.userAgent, this.deviceCategory});
    }

    @Override
    public String toString() {
        // Absent fields are printed as Optional.absent() instead of being left out, so all six
        // names appear in every result.
        return MoreObjects.toStringHelper(this).add("deviceTypeId", this.deviceTypeId).add("devicePlatform", this.devicePlatform).add("advertisingID", this.advertisingID).add("deviceId", this.deviceId).add("userAgent", this.userAgent).add("deviceCategory", this.deviceCategory).toString();
    }

    /**
     * The fields are public and unvalidated, and any subset may stay null; build can be called
     * more than once, and each call makes a new instance from the values at that moment.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String deviceTypeId;
        public String devicePlatform;
        public String advertisingID;
        public String deviceId;
        public String userAgent;
        public String deviceCategory;

        public Builder() {
        }

        public DeviceAttributes build() {
            return new DeviceAttributes( this );
        }

    }

    /**
     * Keeps no per-call state: its only field is the shared string parser, the builder is created
     * fresh inside each parse, and the ObjectMapper is only passed to the base class.
     */
    public static class Parser extends JacksonJsonParserBase<DeviceAttributes> {

        private final SimpleParsers.StringParser mstringTargetParser;

        public Parser( @Nonnull ObjectMapper objectMapper ) {
            super(objectMapper);
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Requires the stream to sit on the object's opening token, then reads fields in any order
         * until the loop leaves the object; a repeated name overwrites the earlier value, e.g.
         * {"deviceId":"a","deviceId":"b"} gives deviceId b.
         */
        @Nonnull
        private DeviceAttributes parseInternal( @Nonnull JsonParser input ) throws IOException, JsonParseException, JsonContractException {
            DeviceAttributes.Builder mObject = new DeviceAttributes.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, input.getCurrentToken(), input);

            JsonToken token;
            // Only FIELD_NAME tokens are handled; each value is consumed or skipped before the
            // next nextToken, so that call lands on the following name or on the end of the
            // object.
            for(token = input.nextToken(); JsonValidator.isInsideObject(token); token = input.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = input.getCurrentName();
                    // Steps from the name to its value so the null test and the parser below see
                    // the value token and not the name.
                    input.nextToken();
                    token = input.getCurrentToken();

                    try {
                        switch(fieldName) {
                            case "deviceTypeId":
                                // A JSON null is stored as null without reaching the string
                                // parser, so it ends up absent, exactly like a missing field.
                                mObject.deviceTypeId = (token == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(input));
                                break;
                            case "devicePlatform":
                                mObject.devicePlatform = (token == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(input));
                                break;
                            case "advertisingID":
                                mObject.advertisingID = (token == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(input));
                                break;
                            case "deviceId":
                                mObject.deviceId = (token == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(input));
                                break;
                            case "userAgent":
                                mObject.userAgent = (token == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(input));
                                break;
                            case "deviceCategory":
                                mObject.deviceCategory = (token == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(input));
                                break;
                            default:
                                // An unknown field is passed over whole: for an object or array
                                // value skipChildren moves to its matching end token, and for a
                                // scalar it leaves the position as is, so the loop stays lined up
                                // on field boundaries.
                                input.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // A failing field does not stop the object: the value is skipped, the
                        // failure is reported with the field name, and parsing resumes, because
                        // the assignment never ran. The attribute stays absent, or keeps a value
                        // set by an earlier duplicate.
                        input.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing DeviceAttributes so we may drop this from the response (if field was required). Will try to continue parsing.");
                    } 
                    
                }
            }

            return mObject.build();
        }

        /**
         * Tree version of the streaming parse: the node must be an object, its field names are
         * walked through the iterator and each value node is read directly, so no stream position
         * has to be kept in step.
         */
        @Nonnull
        private DeviceAttributes parseInternal( @Nonnull JsonNode node ) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "DeviceAttributes");
            DeviceAttributes.Builder mObject = new DeviceAttributes.Builder();

            Iterator fieldIterator = node.fieldNames();

            while(fieldIterator.hasNext()) {
                String fieldName = (String)fieldIterator.next();
                JsonNode fieldNode = node.get(fieldName);

                    try {
                        // No default branch is needed because an unknown field in a tree can
                        // simply be ignored; there is no token stream to skip past.
                        switch( fieldName) {
                            case "deviceTypeId":
                                mObject.deviceTypeId = ( fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode));
                                break;
                            case "devicePlatform":
                                mObject.devicePlatform = ( fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode));
                                break;
                            case "advertisingID":
                                mObject.advertisingID = ( fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode));
                                break;
                            case "deviceId":
                                mObject.deviceId = ( fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode));
                                break;
                            case "userAgent":
                                mObject.userAgent = ( fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode));
                                break;
                            case "deviceCategory":
                                mObject.deviceCategory = ( fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode));
                                break;
                        }

                     } catch (JsonContractException e) {
                        // As in the streaming path, the failure is reported and the loop moves to
                        // the next name; nothing needs skipping in a tree.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing DeviceAttributes so we may drop this from the response (if field was required). Will try to continue parsing.");
                    } 
                }

            return mObject.build();
        }

        /**
         * The finally block ends the trace whether parseInternal returns or throws, so a failed
         * parse still closes the trace it opened.
         */
        @Override
        @Nonnull
        public DeviceAttributes parse( final @Nonnull JsonParser input ) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy= ServiceTypesProxy.getInstance();
            Object traceToken= proxy.beginTrace("DeviceAttributes:Parse");
            try {
                return this.parseInternal( input );
            } finally {
                proxy.endTrace(traceToken);
    }
}

        @Override
        @Nonnull
        public DeviceAttributes parse( @Nonnull JsonNode node ) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The tree path uses its own trace name, separate from the streaming one, so the two
            // entry points are recorded apart.
            Object traceToken = proxy.beginTrace("DeviceAttributes:ParseTree");

            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);

            }
        }
    }
}
