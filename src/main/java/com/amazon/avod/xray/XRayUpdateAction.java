/*
 * Immutable update action that adds a required target, an XRayActionTargetBase, to the fields of
 * XRayBaseAction, and is created only through its Builder. Parser reads a streaming JsonParser or
 * a JsonNode tree into that Builder. It hands the target object to XRayActionTargetBase.Parser and
 * the string fields to a shared StringParser. Fields that fail to parse are logged and skipped so
 * parsing can go on; after the loop, parentTargetId, type, target, targetId and version are all
 * checked before build(). Each public parse call is wrapped in a begin/end trace pair.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class XRayUpdateAction extends XRayBaseAction {

    /**
     * Never null; the constructor rejects a builder without a target.
     */
    public final XRayActionTargetBase target;

    /**
     * Private, so Builder.build() is the only way to create an instance and the target check
     * always runs.
     */
    private XRayUpdateAction(final Builder builder) {
        super(builder);
        // Guava checkNotNull throws NullPointerException with this message when target was never
        // set on the builder.
        this.target = Preconditions.checkNotNull(builder.target, "Unexpected null field: target");
    }

  @Override
  public boolean equals(final Object other) {
    // Identity returns true at once; otherwise the other object must be an XRayUpdateAction or a
    // subclass, match on base-class fields via super.equals, and hold an equal target.
    if (other != this) {
      if (!(other instanceof XRayUpdateAction)) {
        return false;
      }

      final XRayUpdateAction that = (XRayUpdateAction) other;
      return super.equals(other)
          && Objects.equal(this.target, that.target)
          ;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the base hash with target, covering the same fields equals compares.
    return Objects.hashCode(super.hashCode(), this.target);
  }

  @Override
  public String toString() {
    // Only target is printed; fields held by XRayBaseAction are left out of this string.
    return MoreObjects.toStringHelper(this)

        .add("target", this.target)
        .toString();
  }

  @SuppressWarnings("JavadocReference")
    @VisibleForTesting
  @NotThreadSafe
  public static class Builder extends XRayBaseAction.Builder {

    /**
     * The only field this Builder declares; parentTargetId, type, targetId and version are
     * inherited from XRayBaseAction.Builder, and Parser fills them alongside this one.
     */
    public XRayActionTargetBase target;

    public XRayUpdateAction build() {
      return new XRayUpdateAction(this);
    }
  }

    public static class Parser extends JacksonJsonParserBase<XRayUpdateAction> {

        private final XRayActionTargetBase.Parser mXRayActionTargetBaseParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Built with the same ObjectMapper passed to this parser, so the nested target is read
            // with the same mapper.
            mXRayActionTargetBaseParser = new XRayActionTargetBase.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }


        @Nonnull
        private XRayUpdateAction parseInternal(@Nonnull final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the current token must be the START_OBJECT of this action, not a token
            // before it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            JsonToken tok = p.nextToken();
            while (JsonValidator.isInsideObject(tok)) {
                if (tok == JsonToken.FIELD_NAME) {
                    final String fieldName = p.getCurrentName();
                    // Advances from the field name to its value; tok and the parser now both point
                    // at that value.
                    p.nextToken();
                    tok = p.getCurrentToken();
                    try {
                        switch (fieldName) {
                                case "parentTargetId":
                                    builder.parentTargetId = tok == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                                    break;
                                case "type":
                                    builder.type = tok == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                                    break;
                                case "target":
                                    // The nested target object is handed whole to the target
                                    // parser; a JSON null skips that call and leaves target null
                                    // for the post-loop check.
                                    builder.target = tok == JsonToken.VALUE_NULL ? null : mXRayActionTargetBaseParser.parse(p);
                                    break;
                                case "targetId":
                                    builder.targetId = tok == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                                    break;
                                case "version":
                                    // version is read as a primitive int, so an explicit null
                                    // becomes a contract failure here; the catch below logs it and
                                    // builder.version stays as it was.
                                    if (tok == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                    builder.version = SimpleParsers.parsePrimitiveInt(p);
                                    break;
                            default:
                                // Unknown fields are stepped over whole: for "extra":{"a":1}
                                // skipChildren jumps to the closing }, and the nextToken at the
                                // loop end lands on the next field name.
                                p.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        // A field that fails is logged and dropped instead of aborting the action;
                        // skipChildren steps over the rest of the value when the parser still sits
                        // on its opening token. For a null version the token is VALUE_NULL, so
                        // skipChildren does nothing and the loop simply moves on.
                        p.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing XRayUpdateAction "
                                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                tok = p.nextToken();
            }

            // These run after the loop so every required field that was missing, null or logged as
            // failed is still rejected before build(); a key that appears twice keeps its last
            // value.
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.target, this, "target");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Nonnull
        private XRayUpdateAction parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Tree form with the same field rules; unknown names fall through the switch without
            // any skipping, since the whole value is already in memory.
            JsonParsingUtils.throwIfNotObject(node, "XRayUpdateAction");
            final Builder builder = new Builder();

            final Iterator<String> it = node.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode value = node.get(fieldName);
                try {
                    switch (fieldName) {
                    case "parentTargetId":
                        builder.parentTargetId = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "type":
                        builder.type = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "target":
                        builder.target = value.isNull() ? null : mXRayActionTargetBaseParser.parse(value);
                        break;
                    case "targetId":
                        builder.targetId = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "version":
                        // Same rule as the streaming case: a null version is turned into a
                        // contract failure, which the catch logs before moving on.
                        if (value.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(value);
                        break;
                    }
                } catch (JsonContractException ex) {
                    // No skipChildren is needed here, because moving on is just the next iterator
                    // step over the tree's field names.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing XRayUpdateAction "
                                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.target, this, "target");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }


        @Nonnull
        @Override
        public XRayUpdateAction parse(@Nonnull final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object trace = serviceTypesProxy.beginTrace("XRayUpdateAction:Parse");
            // The finally block pairs every beginTrace with endTrace, even when parsing throws.
            try {
                return parseInternal(p);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public XRayUpdateAction parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The "ParseTree" trace name separates tree parsing from streaming parsing in the
            // trace output.
            Object trace = serviceTypesProxy.beginTrace("XRayUpdateAction:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }
}
