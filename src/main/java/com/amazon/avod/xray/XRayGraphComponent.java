/*
 * Describes one graph entry: an optional text map, an optional color string, an optional image map
 * and a numeric value. The private constructor wraps each nullable builder field in a Guava
 * Optional, so a missing value and a JSON null both become Optional.absent(), while value defaults
 * to 0.0. Parser fills a Builder from a streaming JsonParser or a JsonNode tree and logs and skips
 * fields that break the contract. No field is required, so an empty JSON object yields a component
 * with every Optional absent and value 0.0.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Image;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class XRayGraphComponent {

    @Nonnull
    public final Optional<ImmutableMap<String,String>> textMap;

    @Nonnull
    public final Optional<String> color;

    @Nonnull
    public final Optional<ImmutableMap<String,Image>> imageMap;

    public final double value;


    /**
     * Optional.fromNullable turns a null builder field into Optional.absent(), so callers test
     * isPresent() rather than checking for null. value is a primitive and has no absent state.
     */
    private XRayGraphComponent(@Nonnull final Builder builder) {
        this.textMap = Optional.fromNullable(builder.textMap);
        this.color = Optional.fromNullable(builder.color);
        this.imageMap = Optional.fromNullable(builder.imageMap);
        this.value = builder.value;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof XRayGraphComponent) {
            final XRayGraphComponent that = (XRayGraphComponent) obj;
            // value is boxed to Double for Objects.equal, so the comparison follows Double.equals
            // rather than ==: NaN equals NaN, and 0.0 differs from -0.0.
            return Objects.equal(this.textMap, that.textMap) &&
                    Objects.equal(this.color, that.color) &&
                    Objects.equal(this.imageMap, that.imageMap) &&
                    Objects.equal(this.value, that.value);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // value is boxed here as well, which keeps the hash consistent with the Double-based
        // equality above.
        return Objects.hashCode(
                this.textMap,
                this.color,
                this.imageMap,
                this.value
            );
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("textMap", textMap)
                .add("color", color)
                .add("imageMap", imageMap)
                .add("value", value)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Fields stay null when unset, and build() accepts that, so building never fails on a
         * missing field.
         */
        public ImmutableMap<String,String> textMap;
        public String color;
        public ImmutableMap<String,Image> imageMap;
        public double value;

        public Builder() {
        }

        @Nonnull
        public XRayGraphComponent build() {
            return new XRayGraphComponent(this);
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    public static class Parser extends JacksonJsonParserBase<XRayGraphComponent> {
        /**
         * Both map parsers read String keys; text maps hold String values and image maps hold
         * Image values from Image.Parser. The color is read as a plain string.
         */
        private final MapParser<String,String> mTextMapParser;
        private final MapParser<String,Image> mImageMapParser;
        private final SimpleParsers.StringParser mColorHexCodeParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mTextMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,SimpleParsers.StringParser.INSTANCE);
            mImageMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new Image.Parser(objectMapper));
            mColorHexCodeParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private XRayGraphComponent parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            // Every field is optional, so this Builder is built even if the loop sets nothing.
            final Builder builder = new Builder();

            // The parser must already be on START_OBJECT; any other token fails here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp
                    .nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldNameStr = jp.getCurrentName();
                    // Advance to the values.
                    jp.nextToken();
                    try {
                        final JsonToken currentToken = jp.getCurrentToken();
                        switch (fieldNameStr) {
                            case "textMap":
                                // A JSON null leaves the map null, which the constructor turns
                                // into an absent Optional, exactly as if the key were omitted.
                                builder.textMap = (currentToken == JsonToken.VALUE_NULL) ?
                                        null : mTextMapParser.parse(jp);
                                break;
                            case "color":
                                builder.color = (currentToken == JsonToken.VALUE_NULL) ?
                                        null : mColorHexCodeParser.parse(jp);
                                break;
                            case "imageMap":
                                builder.imageMap = (currentToken == JsonToken.VALUE_NULL) ?
                                        null : mImageMapParser.parse(jp);
                                break;
                            case "value":
                                // value is a primitive double, so a JSON null is a contract error.
                                // After it is logged, value keeps its 0.0 default; for example,
                                // {"value": null, "color": "red"} yields value 0.0 and a present
                                // color.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field value can't be null");
                                }
                                builder.value = SimpleParsers.parsePrimitiveDouble(jp);
                                break;
                            default:
                                // Unknown fields are skipped whole, so a nested object or array
                                // cannot throw off the field loop.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Logs the failing field and carries on. skipChildren moves past an object
                        // or array value when the parser is still on its opening token.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldNameStr + " failed to parse when parsing XRayGraphComponent so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // No required-field check comes before building, because every field of this type is
            // optional.
            return builder.build();
        }

        @Nonnull
        private XRayGraphComponent parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            // A node that is not an object is rejected before any field is read by name.
            JsonParsingUtils.throwIfNotObject(node, "XRayGraphComponent");

            final Builder builder = new Builder();

            // Fields are looked up by name, so unknown names fall into the empty default case and
            // nothing needs skipping.
            for (Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                final String fieldNameStr = iterator.next();
                final JsonNode fieldNode = node.get(fieldNameStr);
                try {
                    switch (fieldNameStr) {
                        case "textMap":
                            builder.textMap = fieldNode.isNull() ? null : mTextMapParser.parse(fieldNode);
                            break;
                        case "color":
                            builder.color = fieldNode.isNull() ? null : mColorHexCodeParser.parse(fieldNode);
                            break;
                        case "imageMap":
                            builder.imageMap = fieldNode.isNull() ? null : mImageMapParser.parse(fieldNode);
                            break;
                        case "value":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field value can't be null");
                            }
                            builder.value = SimpleParsers.parsePrimitiveDouble(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Logs the failure and keeps the builder's earlier value for that field, as in
                    // the streaming path.
                    ServiceTypesProxy.getInstance().exception(e, fieldNameStr + " failed to parse when parsing XRayGraphComponent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public XRayGraphComponent parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace runs in finally, so the trace is closed even when parsing throws.
            final Object trace = proxy.beginTrace("XRayGraphComponent:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public XRayGraphComponent parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Tree parsing gets its own trace name, ParseTree, separate from the streaming Parse
            // trace.
            final Object trace = proxy.beginTrace("XRayGraphComponent:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
