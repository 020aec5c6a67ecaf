/*
 * Holds a success flag, a message, a marketplace id and a customer id, and reads them from JSON.
 * Its Parser handles both a streaming JsonParser and a JsonNode tree. Each path copies recognised
 * keys into a mutable Builder whose build() turns every value into an Optional. A null or missing
 * key becomes absent. A value that throws JsonContractException is reported through
 * ServiceTypesProxy and dropped while the remaining fields are still read. Each public parse call
 * is bracketed by a ServiceTypesProxy trace.
 */
package com.amazon.atvsubtitlepresets;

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

public class SetPresetsOutput {
  public final Optional<Boolean> succeeded;

  public final Optional<String> message;

  public final Optional<String> marketplaceId;

  public final Optional<String> customerId;

  /**
   * Optional.fromNullable makes succeeded three-valued: {"succeeded":false} gives
   * Optional.of(false), while a null value or a missing key gives Optional.absent().
   */
  private SetPresetsOutput(final Builder builder) {
    succeeded = Optional.fromNullable(builder.succeeded);
    message = Optional.fromNullable(builder.message);
    marketplaceId = Optional.fromNullable(builder.marketplaceId);
    customerId = Optional.fromNullable(builder.customerId);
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

    if (!(o instanceof SetPresetsOutput)) {
      return false;
    }

    final SetPresetsOutput rhs = (SetPresetsOutput) o;
    // All four Optionals must match, so an object whose succeeded is present and false is not
    // equal to one where succeeded is absent.
    return Objects.equal(succeeded, rhs.succeeded)
            &&  Objects.equal(message, rhs.message)
            &&  Objects.equal(marketplaceId, rhs.marketplaceId)
            &&  Objects.equal(customerId, rhs.customerId);
  }

  /**
   * Returns the hash code for this object.
   *
   * @return the hash code for this object
   */
  @Override
  public int hashCode() {
    // Hashes the same four fields equals compares, keeping equal objects on equal hash codes.
    return Objects.hashCode(succeeded, message, marketplaceId, customerId);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("succeeded", succeeded)
        .add("message", message)
        .add("marketplaceId", marketplaceId)
        .add("customerId", customerId)
        .toString();
  }

  /**
   * Mutable holder written by the Parser; fields left null become absent after build(), and each
   * build() captures the references current at that moment.
   */
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder {
    public Boolean succeeded;

    public String message;

    public String marketplaceId;

    public String customerId;

    public Builder() {
    }

    public SetPresetsOutput build() {
      return new SetPresetsOutput(this);
    }
  }

  public static class Parser extends JacksonJsonParserBase<SetPresetsOutput> {
    /**
     * Each field gets its own parser slot, all filled with the shared SimpleParsers INSTANCE
     * objects in the constructor.
     */
    private final SimpleParsers.BooleanParser msucceededParser;

    private final SimpleParsers.StringParser mmessageParser;

    private final SimpleParsers.StringParser mmarketplaceIdParser;

    private final SimpleParsers.StringParser mcustomerIdParser;

    public Parser(@Nonnull final ObjectMapper objectMapper) {
      super(objectMapper);
      msucceededParser = SimpleParsers.BooleanParser.INSTANCE;
      mmessageParser = SimpleParsers.StringParser.INSTANCE;
      mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
      mcustomerIdParser = SimpleParsers.StringParser.INSTANCE;
    }

    @Nonnull
    private SetPresetsOutput parseInternal(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
      // A fresh Builder per call means nothing from an earlier document carries over into this
      // result.
      final SetPresetsOutput.Builder builder = new SetPresetsOutput.Builder();
      // Requires the parser to be positioned on START_OBJECT already; the loop then walks tokens
      // until JsonValidator.isInsideObject rejects one.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
      for (JsonToken jsonToken = p.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = p.nextToken()) {
        if (jsonToken == JsonToken.FIELD_NAME) {
          final String fieldName = p.getCurrentName();
          // Steps from the field name to its value so both the null check and the field parser see
          // the value token rather than the name.
          p.nextToken();
          final JsonToken currentToken = p.getCurrentToken();
          try {
            switch (fieldName) {
              case "succeeded":
                // A JSON null bypasses the parser and leaves the field null; for
                // {"succeeded":true,"message":null} succeeded becomes present true and message
                // stays absent. A key that appears twice keeps its later value, because each case
                // just reassigns the builder field.
                builder.succeeded =  currentToken == JsonToken.VALUE_NULL ? null : msucceededParser.parse(p);
                break;
              case "message":
                builder.message =  currentToken == JsonToken.VALUE_NULL ? null : mmessageParser.parse(p);
                break;
              case "marketplaceId":
                builder.marketplaceId =  currentToken == JsonToken.VALUE_NULL ? null : mmarketplaceIdParser.parse(p);
                break;
              case "customerId":
                builder.customerId =  currentToken == JsonToken.VALUE_NULL ? null : mcustomerIdParser.parse(p);
                break;
              default:
                // Unrecognised keys are passed over: skipChildren consumes a nested object or
                // array in full and leaves a scalar alone, so the next loop step lands on the
                // following field name.
                p.skipChildren();
            }
          } catch (final JsonContractException jce) {
            // Skips the rest of the failed value if the parser is still on its opening token, so
            // its inner tokens are not treated as fields of this object. Only
            // JsonContractException is handled here; IOException and JsonParseException leave the
            // method.
            p.skipChildren();
            // Prevent field parsing exceptions from bubbling up so we may continue, although in a degraded manner
            ServiceTypesProxy.getInstance().exception(jce, fieldName
                + " failed to parse when parsing SetPresetsOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      return builder.build();
    }

    @Nonnull
    private SetPresetsOutput parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
      // Fails fast when the node is not an object, before the builder is touched.
      JsonParsingUtils.throwIfNotObject(node, "SetPresetsOutput");
      final SetPresetsOutput.Builder builder = new SetPresetsOutput.Builder();
        Iterator<String> fieldNames = node.fieldNames();
        while (fieldNames.hasNext()) {
          final String fieldName = fieldNames.next();
          final JsonNode child = node.get(fieldName);
          try {
            // With no default branch, keys other than the four known ones fall through and are
            // ignored; no skipping is needed since the node tree is already fully materialised.
            switch (fieldName) {
              case "succeeded":
                builder.succeeded =  child.isNull() ? null : msucceededParser.parse(child);
                break;
              case "message":
                builder.message =  child.isNull() ? null : mmessageParser.parse(child);
                break;
              case "marketplaceId":
                builder.marketplaceId =  child.isNull() ? null : mmarketplaceIdParser.parse(child);
                break;
              case "customerId":
                builder.customerId =  child.isNull() ? null : mcustomerIdParser.parse(child);
                break;
            }
          } catch (final JsonContractException jce) {
            // Prevent field parsing exceptions from bubbling up so we may continue, although in a degraded manner
            ServiceTypesProxy.getInstance().exception(jce, fieldName
                + " failed to parse when parsing SetPresetsOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      return builder.build();
    }

    @Override
    @Nonnull
    public SetPresetsOutput parse(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
        final ServiceTypesProxy serviceProxy = ServiceTypesProxy.getInstance();
        // The trace is ended in finally, so it closes on both normal return and exception.
        final Object setPresetsOutputParseToken = serviceProxy.beginTrace("SetPresetsOutput:Parse");
        try {
          return parseInternal(p);
        } finally {
          serviceProxy.endTrace(setPresetsOutputParseToken);
        }
      }

      @Override
      @Nonnull
      public SetPresetsOutput parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
        final ServiceTypesProxy serviceProxy = ServiceTypesProxy.getInstance();
        // Uses a separate trace name from the streaming path, so the streaming and tree paths are
        // recorded under different names.
        final Object setPresetsOutputParseTreeToken = serviceProxy.beginTrace("SetPresetsOutput:ParseTree");
        try {
          return parseInternal(node);
        } finally {
          serviceProxy.endTrace(setPresetsOutputParseTreeToken);
        }
      }
    }
}
