/*
 * Represents an X-Ray remove action that holds no state beyond its base action, and builds it from
 * JSON. Parser has two entry points: one reads a streaming JsonParser and the other reads a
 * JsonNode tree that is already built. Each entry point wraps a private parseInternal in a trace
 * span. That method fills a fresh Builder field by field, checks the required fields and calls
 * build. When a field fails to parse, ServiceTypesProxy reports it and reading goes on with the
 * next field, so one bad value does not stop the rest of the object being read.
 */
package com.amazon.avod.xray;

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

public class XRayRemoveAction extends XRayBaseAction {
    private XRayRemoveAction(@Nonnull final Builder builder) {
        super(builder);
    }

    /**
     * This class adds no fields, so once the identity and type checks pass, equality depends only
     * on the base class. The instanceof check makes this side return false for any object that is
     * not an XRayRemoveAction.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof XRayRemoveAction)) {
            return false;
        }

        final XRayRemoveAction that = (XRayRemoveAction) other;

        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Wraps the base hash in Objects.hashCode, so the hash depends only on base-class state,
        // just as equals does.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the text is only the class name followed by empty
        // braces. Base-class values do not appear in it.
        return MoreObjects.toStringHelper(this)
                
                .toString();
    }

    /**
     * The parsers set the inherited fields parentTargetId, type, targetId and version on this
     * builder directly. It is not thread safe, so fill and build each instance on one thread.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends XRayBaseAction.Builder {
        public XRayRemoveAction build() {
            return new XRayRemoveAction(this);
        }

    }

    public static class Parser extends JacksonJsonParserBase<XRayRemoveAction> {
    
        /** Parse a field of type String */
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The one shared string parser serves all three string fields in both parse paths.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private XRayRemoveAction parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final XRayRemoveAction.Builder builder = new XRayRemoveAction.Builder();

            // The stream must already sit on the object's opening brace, because this check fails
            // on any other current token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken t = jp.nextToken();
            while (JsonValidator.isInsideObject(t)) {
                if (t == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Step from the field name onto its value, so the null check and the
                    // sub-parser both see the value token. The nextToken at the end of the loop
                    // then steps past that value.
                    t = jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch(fieldName) {
                            
                                            case "parentTargetId":
                                                // A JSON null leaves the field null, and any other
                                                // token goes to the string parser. A field that is
                                                // still null is caught by the required-field checks
                                                // after the loop.
                                                builder.parentTargetId = (currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp));
                                                break;
                            
                                            case "type":
                                                builder.type = (currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp));
                                                break;
                            
                                            case "targetId":
                                                builder.targetId = (currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp));
                                                break;
                            
                                            case "version":
                                                // version is stored as a primitive int, so a null
                                                // cannot be held. The exception thrown here is
                                                // caught below and logged, and version keeps
                                                // whatever the builder already held.
                                                if (currentToken == JsonToken.VALUE_NULL) {
                                                    throw new JsonContractException("primitive field version can't be null");
                                                }
                                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                                break;
                            
                            default: {
                                // Unknown keys are skipped. For an object or array value,
                                // skipChildren jumps to its matching end, so "extra":{"a":[1]} is
                                // passed over whole and the loop resumes at the next field name.
                                jp.skipChildren();
                            }
                        }
                    } catch (JsonContractException e) {
                        // If the failed value is an object or array, skip the rest of it before
                        // logging, so the next nextToken lands on the following field and not
                        // inside the broken value.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing XRayRemoveAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                t = jp.nextToken();
            }
        
            // Required fields are checked only after every key has been read, so the key order in
            // the JSON does not matter. A field is still null here if its key was missing, its
            // value was null or its parse failed and was caught.
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
        
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
        
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
        
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
        
            return builder.build();
        }

        @Nonnull
        private XRayRemoveAction parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            // In the tree path the whole object is already in memory, so there is no token
            // positioning and no skipping. Keys that the switch does not name are ignored.
            JsonParsingUtils.throwIfNotObject(jn, "XRayRemoveAction");
            final XRayRemoveAction.Builder builder = new XRayRemoveAction.Builder();

            final Iterator<String> fieldNames = jn.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode node = jn.get(fieldName);
                try {
                    switch(fieldName) {
                        
                                            case "parentTargetId":
                                                builder.parentTargetId = (node.isNull() ? null : mStringParser.parse(node));
                                                break;
                            
                                            case "type":
                                                builder.type = (node.isNull() ? null : mStringParser.parse(node));
                                                break;
                            
                                            case "targetId":
                                                builder.targetId = (node.isNull() ? null : mStringParser.parse(node));
                                                break;
                            
                                            case "version":
                                                if (node.isNull()) {
                                                    throw new JsonContractException("primitive field version can't be null");
                                                }
                                                builder.version = SimpleParsers.parsePrimitiveInt(node);
                                                break;
                            
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing XRayRemoveAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
        
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
        
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
        
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
        
            return builder.build();
        }

        @Override
        @Nonnull
        public XRayRemoveAction parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is closed in finally, so it ends even when parsing throws. The label tells
            // streaming parses apart from tree parses, which use "ParseTree".
            final Object thisMethod = proxy.beginTrace("XRayRemoveAction:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(thisMethod);
            }
        }
    
        @Override
        @Nonnull
        public XRayRemoveAction parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object thisMethod = proxy.beginTrace("XRayRemoveAction:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(thisMethod);
            }
        }
    }

}
