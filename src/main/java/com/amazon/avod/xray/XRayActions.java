/*
 * Holds a list of client-side X-Ray actions together with a source time, and parses that pair from
 * JSON either by streaming tokens or from a JsonNode tree. Each list element is parsed by
 * XRayBaseAction.Parser through a ListParser built once per Parser. Both parse methods wrap a
 * parseInternal in a trace. Each parseInternal fills a Builder, reports any field that breaks the
 * JSON contract through ServiceTypesProxy and keeps going, then builds an immutable XRayActions
 * whose constructor rejects a null actionList.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represents a list of action directives, to be interpreted by the client side.
 */
public class XRayActions {
    /**
     * Intended action for the client-side to take.
     */
    public final ImmutableList<XRayBaseAction> actionList;

    /**
     * The X-Ray Source Time (XST).
     */
    public final long sourceTime;

    //------------------------------------------------------------
    // Constructor, Builder, and Fields
    //------------------------------------------------------------
    private XRayActions(@Nonnull final Builder builder) {
        // A missing or JSON-null actionList throws NullPointerException here with this message,
        // while an empty list passes.
        actionList = Preconditions.checkNotNull(builder.actionList, "Unexpected null field: actionList");
        // sourceTime needs no null check because it is a primitive, and a missing value arrives as
        // the builder's default 0.
        sourceTime = builder.sourceTime;
    }

    /**
     * Public mutable fields let parsers and tests assign values directly; actionList must be set
     * before build, and sourceTime defaults to 0.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ImmutableList<XRayBaseAction> actionList;
        public long sourceTime;

        public XRayActions build() {
            return new XRayActions(this);
        }
    }

    //------------------------------------------------------------
    // Parser
    //------------------------------------------------------------
    public static class Parser extends JacksonJsonParserBase<XRayActions> {
        /**
         * Created once per Parser and reused for every parse; it wraps an element parser for
         * XRayBaseAction.
         */
        private final ListParser<XRayBaseAction> mActionListParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mActionListParser = ListParser.newParser(new XRayBaseAction.Parser(objectMapper));
        }

        /**
         * Must start on the object's START_OBJECT token. For example,
         * {"actionList":[...],"sourceTime":null,"x":[1]} parses the list, throws and reports on
         * sourceTime so it stays 0, skips the array under x, and builds a result with sourceTime
         * 0.
         */
        @Nonnull
        private XRayActions parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    // Steps onto the field's value, so the null checks below see its token.
                    currentToken = parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    // A field that fails to parse is reported and parsing continues with the next field
                    try {
                        switch (currentName) {
                        case "actionList":
                            builder.actionList =  (currentToken == JsonToken.VALUE_NULL) ? null : mActionListParser.parse(parser);
                            break;
                        case "sourceTime":
                            // Unlike actionList, a JSON null here becomes a contract exception,
                            // which the catch below reports while the loop continues.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field sourceTime can't be null");
                            }
                            builder.sourceTime = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        default:
                            // Skipping children stops the nested values of unknown fields from
                            // being read as fields of this object.
                            parser.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException ex) {
                        // After a failure, skipChildren moves past the value when the current
                        // token opens an object or array, and does nothing for a scalar token.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(
                                ex,
                                currentName
                                        + " failed to parse when parsing XRayActions"
                                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                currentToken = parser.nextToken();
            }

            // An actionList that was missing, null or failed to parse is still null at this point.
            JsonParsingUtils.checkNotNull(builder.actionList, this, "actionList");
            JsonParsingUtils.checkNotNull(builder.sourceTime, this, "sourceTime");


            return builder.build();
        }

        /**
         * Tree form of the same rules: the node must be an object, each field name is visited
         * once, unknown fields need no skipping, and a null sourceTime is reported the same way
         * and left at 0.
         */
        @Nonnull
        private XRayActions parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "XRayActions");

            final Builder builder = new Builder();
            final Iterator<String> fieldIter = node.fieldNames();
            while (fieldIter.hasNext()) {
                final String currentName = fieldIter.next();
                final JsonNode childNode = node.get(currentName);
                // A field that fails to parse is reported and parsing continues with the next field
                try {
                    switch (currentName) {
                    case "actionList":
                        // A JSON null actionList is stored as null and left for the required-field
                        // check after the loop.
                        builder.actionList = (childNode.isNull()) ? null : mActionListParser.parse(childNode);
                        break;
                    case "sourceTime":
                        if (childNode.isNull()) {
                            throw new JsonContractException("primitive field sourceTime can't be null");
                        }
                        builder.sourceTime = SimpleParsers.parsePrimitiveLong(childNode);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(
                            ex,
                            currentName
                                    + " failed to parse when parsing XRayActions"
                                    + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.actionList, this, "actionList");
            JsonParsingUtils.checkNotNull(builder.sourceTime, this, "sourceTime");


            return builder.build();
        }

        @Override
        @Nonnull
        public XRayActions parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object token = proxy.beginTrace("XRayActions:Parse");
            // endTrace runs in finally, so the trace closes whether parsing returns or throws.
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public XRayActions parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object token = proxy.beginTrace("XRayActions:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }
    }

    //------------------------------------------------------------
    // Object methods
    //------------------------------------------------------------
    @Override
    public boolean equals(final Object obj) {
        // equals and hashCode both use actionList and sourceTime, and the lists are compared
        // element by element through the List equals contract.
        final boolean result;
        if (obj == this) {
            result = true;
        } else if (!(obj instanceof XRayActions)) {
            result = false;
        } else {
            final XRayActions other = (XRayActions)obj;
            result = Objects.equal(actionList, other.actionList)
                && Objects.equal(sourceTime, other.sourceTime);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(actionList, sourceTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("actionList", actionList)
            .add("sourceTime", sourceTime)
            .toString();
    }
}
