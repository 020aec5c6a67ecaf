/*
 * Holds a customer id, a marketplace id and a map of named subtitle presets, and reads them from
 * JSON. The Parser accepts either a streaming JsonParser or an already-built JsonNode tree. Both
 * paths fill a mutable Builder one field at a time, then build() freezes the values into Optional
 * fields, so a JSON null and a missing key both end up absent. A field whose value throws
 * JsonContractException is reported through ServiceTypesProxy and left unset instead of failing
 * the whole object.
 */
package com.amazon.atvsubtitlepresets;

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

public class SetPresetsInput {
  public final Optional<String> customerId;

  public final Optional<String> marketplaceId;

  public final Optional<ImmutableMap<String, SubtitlePreset>> presets;

  /**
   * Wraps each builder value with Optional.fromNullable, so any builder field left null becomes
   * Optional.absent(); the presets ImmutableMap reference is kept as is rather than copied.
   */
  private SetPresetsInput(final Builder builder) {
    customerId = Optional.fromNullable(builder.customerId);
    marketplaceId = Optional.fromNullable(builder.marketplaceId);
    presets = Optional.fromNullable(builder.presets);
  }

  /**
   * Returns true if the specified object is equal to this object.
   *
   * @param o the object to compare equality with
   * @return true if the specified object is equal to this object
   */
  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }

    if (!(o instanceof SetPresetsInput)) {
      return false;
    }

    final SetPresetsInput rhs = (SetPresetsInput) o;
    // Compares the three Optionals: two absent values are equal, and present presets compare by
    // map contents using SubtitlePreset's own equals, so inputs parsed from equivalent JSON
    // compare equal.
    return Objects.equal(customerId, rhs.customerId)
            &&  Objects.equal(marketplaceId, rhs.marketplaceId)
            &&  Objects.equal(presets, rhs.presets);
  }

  /**
   * Returns the hash code for this object.
   *
   * @return the hash code for this object
   */
  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, which keeps the two consistent for use in
    // hash-based collections.
    return Objects.hashCode(customerId, marketplaceId, presets);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("customerId", customerId)
        .add("marketplaceId", marketplaceId)
        .add("presets", presets)
        .toString();
  }

  /**
   * Mutable holder the Parser fills field by field; each build() captures the current field
   * references, so later reassignments on the builder do not change objects already built.
   */
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder {
    public String customerId;

    public String marketplaceId;

    public ImmutableMap<String, SubtitlePreset> presets;

    public Builder() {
    }

    public SetPresetsInput build() {
      return new SetPresetsInput(this);
    }
  }

  public static class Parser extends JacksonJsonParserBase<SetPresetsInput> {
    /**
     * Built from a String key parser and a SubtitlePreset.Parser value parser that share this
     * ObjectMapper, and used for the presets object.
     */
    private final MapParser<String, SubtitlePreset> mSubtitlePresetMapParser;
    private final SimpleParsers.StringParser mcustomerIdParser;

    private final SimpleParsers.StringParser mmarketplaceIdParser;

    public Parser(@Nonnull final ObjectMapper objectMapper) {
      super(objectMapper);
      mSubtitlePresetMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new SubtitlePreset.Parser(objectMapper));
      mcustomerIdParser = SimpleParsers.StringParser.INSTANCE;
      mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
    }

    @Nonnull
    private SetPresetsInput parseInternal(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
      final SetPresetsInput.Builder builder = new SetPresetsInput.Builder();
      // The parser must already sit on START_OBJECT before the loop starts; the loop then advances
      // one token at a time until JsonValidator.isInsideObject rejects a token.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
      for (JsonToken jsonToken = p.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = p.nextToken()) {
        if (jsonToken == JsonToken.FIELD_NAME) {
          final String fieldName = p.getCurrentName();
          // Moves from the field name onto its value so the null test and the field parsers both
          // see the value token.
          p.nextToken();
          final JsonToken currentToken = p.getCurrentToken();
          try {
            switch (fieldName) {
              case "customerId":
                // A JSON null is stored without calling the parser, so {"customerId":null} yields
                // an absent customerId exactly as if the key were missing; a repeated key simply
                // overwrites the earlier value.
                builder.customerId =  currentToken == JsonToken.VALUE_NULL ? null : mcustomerIdParser.parse(p);
                break;
              case "marketplaceId":
                builder.marketplaceId =  currentToken == JsonToken.VALUE_NULL ? null : mmarketplaceIdParser.parse(p);
                break;
              case "presets":
                builder.presets =  currentToken == JsonToken.VALUE_NULL ? null : mSubtitlePresetMapParser.parse(p);
                break;
              default:
                // Unknown keys are skipped: skipChildren jumps over a whole object or array and
                // does nothing for a scalar, so {"customerId":"c1","extra":[1,2]} keeps customerId
                // and the loop resumes after the array.
                p.skipChildren();
            }
          } catch (final JsonContractException jce) {
            // If the parser still sits on the failed value's opening brace or bracket, this skips
            // its contents so they are not read as fields of this object; only
            // JsonContractException is absorbed, while IOException and JsonParseException still
            // propagate.
            p.skipChildren();
            // Prevent field parsing exceptions from bubbling up so we may continue, although in a degraded manner
            ServiceTypesProxy.getInstance().exception(jce, fieldName
                + " failed to parse when parsing SetPresetsInput so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      return builder.build();
    }

    @Nonnull
    private SetPresetsInput parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
      // Rejects a non-object node before any field is visited; after that each key present in the
      // node is read once.
      JsonParsingUtils.throwIfNotObject(node, "SetPresetsInput");
      final SetPresetsInput.Builder builder = new SetPresetsInput.Builder();
        Iterator<String> fieldNames = node.fieldNames();
        while (fieldNames.hasNext()) {
          final String fieldName = fieldNames.next();
          final JsonNode child = node.get(fieldName);
          try {
            // There is no default branch here: unknown keys fall through and are ignored, and
            // nothing needs skipping because the tree is already fully read.
            switch (fieldName) {
              case "customerId":
                builder.customerId =  child.isNull() ? null : mcustomerIdParser.parse(child);
                break;
              case "marketplaceId":
                builder.marketplaceId =  child.isNull() ? null : mmarketplaceIdParser.parse(child);
                break;
              case "presets":
                builder.presets =  child.isNull() ? null : mSubtitlePresetMapParser.parse(child);
                break;
            }
          } catch (final JsonContractException jce) {
            // Prevent field parsing exceptions from bubbling up so we may continue, although in a degraded manner
            ServiceTypesProxy.getInstance().exception(jce, fieldName
                + " failed to parse when parsing SetPresetsInput so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      return builder.build();
    }

    @Override
    @Nonnull
    public SetPresetsInput parse(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
        final ServiceTypesProxy serviceProxy = ServiceTypesProxy.getInstance();
        // endTrace runs in finally, so the trace opened here closes even when parsing throws; the
        // streaming and tree paths record different trace names.
        final Object setPresetsInputParseToken = serviceProxy.beginTrace("SetPresetsInput:Parse");
        try {
          return parseInternal(p);
        } finally {
          serviceProxy.endTrace(setPresetsInputParseToken);
        }
      }

      @Override
      @Nonnull
      public SetPresetsInput parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
        final ServiceTypesProxy serviceProxy = ServiceTypesProxy.getInstance();
        final Object setPresetsInputParseTreeToken = serviceProxy.beginTrace("SetPresetsInput:ParseTree");
        try {
          return parseInternal(node);
        } finally {
          serviceProxy.endTrace(setPresetsInputParseTreeToken);
        }
      }
    }
}
