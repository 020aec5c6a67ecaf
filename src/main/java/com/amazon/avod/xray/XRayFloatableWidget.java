/*
 * Models a widget that holds one item, the id of the parent it is embedded in and its index there,
 * on top of the shared Widget state such as analytics, blueprint, id, type, version and debug
 * attributes. Builder gathers values in public mutable fields, and build() passes them to the
 * private constructor, which rejects a null item or parent id. Parser fills a Builder either from
 * a streaming JsonParser or from a JsonNode tree. Both paths map the same JSON names to builder
 * fields, log and skip any field whose value breaks the contract, and check the required fields
 * before building. Each public parse call is wrapped in a trace that is opened and closed through
 * ServiceTypesProxy.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.Item;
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

public class XRayFloatableWidget extends Widget {
  @Nonnull
  public final Item item;
  @Nonnull
  public final String embeddedParentId;
  public final int embeddedIndex;

  /**
   * The Widget constructor sets the inherited fields first. A null item or embeddedParentId then
   * throws Guava's NullPointerException, while embeddedIndex is a primitive and stays 0 when it
   * was never set.
   */
  private XRayFloatableWidget(@Nonnull Builder builder) {
    super(builder);
    this.item = Preconditions.checkNotNull(builder.item, "Unexpected null field: item");
    this.embeddedParentId = Preconditions.checkNotNull(builder.embeddedParentId, "Unexpected null field: embeddedParentId");
    this.embeddedIndex = builder.embeddedIndex;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof XRayFloatableWidget) {
      final XRayFloatableWidget that = (XRayFloatableWidget) obj;
      // Equality needs the Widget part to match through super.equals as well as the three fields
      // declared here. The int embeddedIndex is boxed for Objects.equal, so it is compared by
      // value.
      return super.equals(obj) &&
          Objects.equal(this.item, that.item) &&
          Objects.equal(this.embeddedParentId, that.embeddedParentId) &&
          Objects.equal(this.embeddedIndex, that.embeddedIndex);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // The Widget hash is folded in first, so the inherited fields count toward the hash just as
    // they count toward equals, which keeps the two consistent.
    return Objects.hashCode(
        super.hashCode(),
        this.item,
        this.embeddedParentId,
        this.embeddedIndex
    );
  }

  @Override
  @Nonnull
  public String toString() {
    // Only the three fields declared here are printed; the inherited Widget fields do not appear
    // in the output.
    return MoreObjects.toStringHelper(this)
        .add("item", item)
        .add("embeddedParentId", embeddedParentId)
        .add("embeddedIndex", embeddedIndex)
        .toString();
  }

  @VisibleForTesting
  @NotThreadSafe
  public static class Builder extends Widget.Builder {
    public Item item;
    public String embeddedParentId;
    public int embeddedIndex;

    public Builder() {
    }

    @Nonnull
    public XRayFloatableWidget build() {
      return new XRayFloatableWidget(this);
    }
  }

  @SuppressWarnings("FieldCanBeLocal")
  public static class Parser extends JacksonJsonParserBase<XRayFloatableWidget> {
    private final Analytics.Parser mAnalyticsParser;
    private final Item.Parser mItemParser;
    private final SimpleParsers.StringParser mStringParser;
    private final Blueprint.Parser mBlueprintParser;

    public Parser(@Nonnull final ObjectMapper objectMapper) {
      super(objectMapper);
      mAnalyticsParser = new Analytics.Parser(objectMapper);
      mItemParser = new Item.Parser(objectMapper);
      mStringParser = SimpleParsers.StringParser.INSTANCE;
      mBlueprintParser = new Blueprint.Parser(objectMapper);
    }

    @Nonnull
    private XRayFloatableWidget parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
    {
      // Each call gets a fresh Builder, so parses stay independent. Fields missing from the JSON
      // keep the builder defaults: null for object fields and 0 for embeddedIndex.
      final Builder builder = new Builder();

      // The parser must already be on this object's START_OBJECT token; callers move it there
      // before calling parse.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      // Reads tokens until this object ends. This relies on each value being fully consumed, so
      // that the next token is a field name or the closing brace.
      for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp
          .nextToken()) {
        if (token == JsonToken.FIELD_NAME) {
          final String fieldNameStr = jp.getCurrentName();
          // Moves from the field name onto its value, which the switch and the child parsers read
          // next.
          jp.nextToken();
          try {
            final JsonToken currentToken = jp.getCurrentToken();
            switch (fieldNameStr) {
              case "analytics":
                // An explicit JSON null leaves the field null and does not call the child parser.
                builder.analytics = (currentToken == JsonToken.VALUE_NULL) ?
                                    null :
                                    mAnalyticsParser.parse(jp);
                break;
              case "item":
                builder.item = (currentToken == JsonToken.VALUE_NULL) ?
                               null :
                               mItemParser.parse(jp);
                break;
              case "embeddedParentId":
                builder.embeddedParentId = (currentToken == JsonToken.VALUE_NULL) ?
                                           null :
                                           mStringParser.parse(jp);
                break;
              case "version":
                // version and embeddedIndex are primitives, so a JSON null is a contract error
                // rather than a null value. The throw is caught below, logged, and the builder
                // value is left unchanged; for example, {"embeddedIndex": null} leaves
                // embeddedIndex at 0.
                if (currentToken == JsonToken.VALUE_NULL) {
                  throw new JsonContractException("primitive field version can't be null");
                }
                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                break;
              case "embeddedIndex":
                if (currentToken == JsonToken.VALUE_NULL) {
                  throw new JsonContractException("primitive field embeddedIndex can't be null");
                }
                builder.embeddedIndex = SimpleParsers.parsePrimitiveInt(jp);
                break;
              case "blueprint":
                builder.blueprint = (currentToken == JsonToken.VALUE_NULL) ?
                                    null :
                                    mBlueprintParser.parse(jp);
                break;
              case "debugAttributes":
                builder.debugAttributes = (currentToken == JsonToken.VALUE_NULL) ?
                                          null :
                                          mStringParser.parse(jp);
                break;
              case "id":
                builder.id = (currentToken == JsonToken.VALUE_NULL) ?
                             null :
                             mStringParser.parse(jp);
                break;
              case "type":
                builder.type = (currentToken == JsonToken.VALUE_NULL) ?
                               null :
                               mStringParser.parse(jp);
                break;
              default:
                // Unknown fields are ignored. skipChildren jumps over an object or array value so
                // the loop resumes at the next field, and it does nothing for a scalar.
                jp.skipChildren();
            }
          } catch (JsonContractException e) {
            // A contract failure on one field is logged and parsing moves on to the next field.
            // skipChildren steps past the value when the parser is still on its opening token; for
            // a null primitive it does nothing.
            jp.skipChildren();
            ServiceTypesProxy.getInstance().exception(e, fieldNameStr + " failed to parse when parsing XRayFloatableWidget so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      // The required fields are checked only after the whole object has been read; analytics,
      // blueprint, debugAttributes and id are not checked here.
      JsonParsingUtils.checkNotNull(builder.item, this, "item");
      JsonParsingUtils.checkNotNull(builder.embeddedParentId, this, "embeddedParentId");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      JsonParsingUtils.checkNotNull(builder.embeddedIndex, this, "embeddedIndex");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      return builder.build();
    }

    @Nonnull
    private XRayFloatableWidget parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException
    {
      // A node that is not an object is rejected up front, because the loop below reads fields by
      // name.
      JsonParsingUtils.throwIfNotObject(node, "XRayFloatableWidget");

      final Builder builder = new Builder();

      // Each value is looked up by field name. Nothing is consumed in a tree, so unknown names
      // simply fall into the empty default case.
      for (Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
        final String fieldNameStr = iterator.next();
        final JsonNode fieldNode = node.get(fieldNameStr);
        try {
          switch (fieldNameStr) {
            case "analytics":
              builder.analytics = fieldNode.isNull() ? null : mAnalyticsParser.parse(fieldNode);
              break;
            case "item":
              builder.item = fieldNode.isNull() ? null : mItemParser.parse(fieldNode);
              break;
            case "embeddedParentId":
              builder.embeddedParentId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
              break;
            case "version":
              if (fieldNode.isNull()) {
                throw new JsonContractException("primitive field version can't be null");
              }
              builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
              break;
            case "embeddedIndex":
              if (fieldNode.isNull()) {
                throw new JsonContractException("primitive field embeddedIndex can't be null");
              }
              builder.embeddedIndex = SimpleParsers.parsePrimitiveInt(fieldNode);
              break;
            case "blueprint":
              builder.blueprint = fieldNode.isNull() ? null : mBlueprintParser.parse(fieldNode);
              break;
            case "debugAttributes":
              builder.debugAttributes = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
              break;
            case "id":
              builder.id = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
              break;
            case "type":
              builder.type = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
              break;
            default:
              break;
          }
        } catch (JsonContractException e) {
          // Logs the failure the same way as the streaming path, but without skipChildren, because
          // tree values are looked up rather than consumed.
          ServiceTypesProxy.getInstance().exception(e, fieldNameStr + " failed to parse when parsing XRayFloatableWidget so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      JsonParsingUtils.checkNotNull(builder.item, this, "item");
      JsonParsingUtils.checkNotNull(builder.embeddedParentId, this, "embeddedParentId");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");
      JsonParsingUtils.checkNotNull(builder.embeddedIndex, this, "embeddedIndex");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      return builder.build();
    }

    @Override
    @Nonnull
    public XRayFloatableWidget parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
      // endTrace runs in finally, so the trace is closed even when parseInternal throws; streaming
      // parses are traced as Parse and tree parses as ParseTree.
      final Object trace = proxy.beginTrace("XRayFloatableWidget:Parse");
      try {
        return parseInternal(jp);
      } finally {
        proxy.endTrace(trace);
      }
    }

    @Override
    @Nonnull
    public XRayFloatableWidget parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException
    {
      final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
      final Object trace = proxy.beginTrace("XRayFloatableWidget:ParseTree");
      try {
        return parseInternal(rootNode);
      } finally {
        proxy.endTrace(trace);
      }
    }
  }
}
