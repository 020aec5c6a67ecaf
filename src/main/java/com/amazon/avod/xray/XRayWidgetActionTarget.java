/*
 * Holds an action target whose payload is one Widget, alongside type and version, which its
 * Builder inherits from the base builder, and turns JSON into it. Parser reads either a streaming
 * JsonParser or a JsonNode tree. Both paths fill a Builder field by field, log and pass over a
 * field whose value breaks its contract, and then check type, version and widget before calling
 * build(). Each public parse call sits inside a begin/end trace pair. The private constructor
 * refuses a null widget, and equals and hashCode combine the base-class result with widget.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Widget;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A wrapper around widget action target objects
 */
public class XRayWidgetActionTarget extends XRayActionTargetBase {
    /**
     * Never null once constructed, because the constructor rejects a null widget.
     */
    public final Widget widget;

    /**
     * To be used only to generate fixture data in tests
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends XRayActionTargetBase.Builder {
        /**
         * Starts out null; build() throws NullPointerException if it is still null.
         */
        public Widget widget;

        /**
         * Hands this builder to the private constructor, which reads widget from it at that
         * moment.
         */
        public XRayWidgetActionTarget build() {
            return new XRayWidgetActionTarget(this);
        }
    }

    /**
     * Parser implementation for this class
     */
    public static class Parser extends JacksonJsonParserBase<XRayWidgetActionTarget> {
        /**
         * Built from the same ObjectMapper as this parser and used for the nested widget value in
         * both parse paths.
         */
        private final Widget.Parser mWidgetParser;
        private final SimpleParsers.StringParser mStringParser;

        /** Generates a parser to use with the given {@link ObjectMapper} */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mWidgetParser = new Widget.Parser(objectMapper);
            // Uses the shared INSTANCE rather than creating a string parser for each Parser.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private XRayWidgetActionTarget parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final XRayWidgetActionTarget.Builder builder =  new XRayWidgetActionTarget.Builder();

            // Requires the current token to be START_OBJECT, so the caller must leave the parser
            // on the object's opening brace before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Walks tokens until the object closes and passes over any token that isn't a field
            // name, so only key/value pairs reach the switch.
            for (JsonToken t = jp.nextToken(); JsonValidator.isInsideObject(t); t = jp.nextToken()) {
                if (t != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Moves from the field name onto its value, so the field parsers and skipChildren
                // start on the value token.
                jp.nextToken();

                final JsonToken fieldToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "type":
                            // A JSON null leaves type null, so the object counts as missing type
                            // in the checks after the loop.
                            builder.type = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "version":
                            // version is a primitive, so an explicit null becomes a contract
                            // error; the catch below logs it and parsing moves on to the next
                            // field.
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException ("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                            }
                            break;
                        case "widget":
                            builder.widget = fieldToken == JsonToken.VALUE_NULL ? null : mWidgetParser.parse(jp);
                            break;
                        default:
                            // Unknown fields are skipped whole, nested objects and arrays
                            // included, so their inner keys aren't read as fields of this object;
                            // on a scalar value skipChildren does nothing.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If the failed value was an object or array and the parser still sits on its
                    // start token, this skips the rest of it so the loop resumes at the next field
                    // name. The error is then logged rather than rethrown, so one bad field
                    // doesn't end the parse.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName +
                            " failed to parse when parsing XRayWidgetActionTarget so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            // Required fields are checked only after the whole object is read, so fields may
            // arrive in any order. A name that appears twice keeps its later value, because each
            // case overwrites the builder.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.widget, this, "widget");
            return builder.build();
        }

        @Nonnull
        private XRayWidgetActionTarget parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            // The tree path rejects a non-object node up front, as the streaming path does with
            // its START_OBJECT check.
            JsonParsingUtils.throwIfNotObject(jn, "XRayWidgetActionTarget");

            final XRayWidgetActionTarget.Builder builder =  new XRayWidgetActionTarget.Builder();

            // Iterates the node's own field names, so nested content needs no skipping and unknown
            // names just fall through to default.
            for (final Iterator<String> iter = jn.fieldNames(); iter.hasNext(); ) {
                final String fieldName = iter.next();
                // A JSON null arrives as a null node that isNull() detects, not as a Java null.
                final JsonNode value = jn.get(fieldName);
                try {
                    switch (fieldName) {
                        case "type":
                            builder.type = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "version":
                            if (value.isNull()) {
                                // Same rule as the streaming path: an explicit null version is a
                                // contract error, logged below while the other fields are still
                                // read.
                                throw new JsonContractException ("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(value);
                            }
                            break;
                        case "widget":
                            builder.widget = value.isNull() ? null : mWidgetParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // No skipChildren is needed here, because the tree already holds each value
                    // whole.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +
                            " failed to parse when parsing XRayWidgetActionTarget so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.widget, this, "widget");
            return builder.build();
        }

        @Nonnull
        @Override
        public XRayWidgetActionTarget parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Opens a trace for the streaming path; the finally block ends it whether
            // parseInternal returns or throws.
            final Object _dataFlowTraceContext = serviceTypesProxy.beginTrace("XRayWidgetActionTarget:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(_dataFlowTraceContext);
            }
        }

        @Nonnull
        @Override
        public XRayWidgetActionTarget parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Same tracing as the streaming parse, under its own name so tree parses can be told
            // apart.
            final Object _dataFlowTraceContext = serviceTypesProxy.beginTrace("XRayWidgetActionTarget:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                serviceTypesProxy.endTrace(_dataFlowTraceContext);
            }
        }
    }

    private XRayWidgetActionTarget(final Builder builder) {
        super(builder);
        // Guava's checkNotNull throws NullPointerException with this message when the builder's
        // widget is null.
        this.widget = Preconditions.checkNotNull(builder.widget, "Unexpected null field: widget");
    }

    @Override
    public boolean equals(final Object other) {
        boolean result = true;

        // An identical reference is equal at once. Null or a non-XRayWidgetActionTarget is not
        // equal. Otherwise base-class equality and widget equality must both hold.
        if (other != this) {
            if (!(other instanceof XRayWidgetActionTarget)) {
                result = false;
            } else {
                XRayWidgetActionTarget otherTargets = (XRayWidgetActionTarget)other;
                if (!super.equals(otherTargets) || !Objects.equal(this.widget, otherTargets.widget)) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Combines the base hash with widget, the same two parts equals compares, so equal objects
        // hash alike.
        return Objects.hashCode(super.hashCode(), this.widget);
    }

    @Override
    public String toString() {
        // Lists only widget; the base-class fields don't appear in this string.
        return MoreObjects.toStringHelper(this).add("widget", this.widget).toString();
    }

}
