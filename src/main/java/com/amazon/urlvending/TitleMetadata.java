/*
 * Holds two optional audio track ids read from JSON, a default one and an embedded one, with a
 * parser that reads them either from a streaming JsonParser or from a JsonNode tree. Each path
 * traces its work, gathers values in a Builder and calls build(), where null becomes an absent
 * Optional. Unknown keys are ignored. A field that breaks its contract is logged and left absent
 * instead of failing the whole object.
 */
package com.amazon.urlvending;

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
 * Each id is absent when its key was missing or held JSON null.
 */
public class TitleMetadata {
   public final Optional<String> defaultAudioTrackId;
   public final Optional<String> embeddedAudioTrackId;

   /**
    * Parser-side holder with public fields that start null; each build() call yields a fresh
    * TitleMetadata from the values set so far.
    */
   @VisibleForTesting
   @NotThreadSafe
   public static class Builder {
      public String defaultAudioTrackId;
      public String embeddedAudioTrackId;

      public TitleMetadata build() {
         return new TitleMetadata(this);
      }
   }

   private TitleMetadata(final Builder builder) {
      this.defaultAudioTrackId = Optional.fromNullable(builder.defaultAudioTrackId);
      this.embeddedAudioTrackId = Optional.fromNullable(builder.embeddedAudioTrackId);
   }

   /**
    * Two instances are equal when both ids match as Optionals, for example both absent, or both
    * present with the same string.
    */
   @Override
   public boolean equals(final Object obj) {
      if (obj == this) { return true; }
      if (!(obj instanceof TitleMetadata)) { return false; }
      final TitleMetadata rhs = (TitleMetadata)obj;
      return Objects.equal(defaultAudioTrackId, rhs.defaultAudioTrackId) &&
         Objects.equal(embeddedAudioTrackId, rhs.embeddedAudioTrackId);
   }

   /**
    * Uses the same two fields as equals, so equal objects hash alike; keep the two lists in step.
    */
   @Override
   public int hashCode() {
      return Objects.hashCode(defaultAudioTrackId,
         embeddedAudioTrackId);
   }

   @Override
   public String toString() {
      return MoreObjects.toStringHelper(this)
         .add("defaultAudioTrackId", defaultAudioTrackId)
         .add("embeddedAudioTrackId", embeddedAudioTrackId)
         .toString();
   }

   public static class Parser extends JacksonJsonParserBase<TitleMetadata> {
      private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

      public Parser(final @Nonnull ObjectMapper objMapper) {
         super(objMapper);
      }

      /**
       * The trace is ended in finally, so a parse error still closes it before propagating.
       */
      @Override
      public @Nonnull TitleMetadata parse(final @Nonnull JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
         final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
         final Object avodParseTraceObj = stp.beginTrace("TitleMetadata:Parse");
         try {
            return parseInternal(jsonParser);
         } finally {
            stp.endTrace(avodParseTraceObj);
         }
      }

      @Override
      public @Nonnull TitleMetadata parse(final @Nonnull JsonNode jsonNode)
            throws IOException, JsonContractException {
         final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
         final Object avodParseTraceObj = stp.beginTrace("TitleMetadata:ParseTree");
         try {
            return parseInternal(jsonNode);
         } finally {
            stp.endTrace(avodParseTraceObj);
         }
      }

      /**
       * Requires the parser to be on START_OBJECT, then reads key/value pairs until isInsideObject
       * rejects a token. Example: {"defaultAudioTrackId":"a1","x":[1,2]} sets defaultAudioTrackId
       * to "a1", skips the array under x, and leaves embeddedAudioTrackId absent.
       */
      private @Nonnull TitleMetadata parseInternal(
            final @Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
         final Builder builder = new Builder();

         JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
         for (JsonToken jsonToken = jsonParser.nextToken();
               JsonValidator.isInsideObject(jsonToken);
               jsonToken = jsonParser.nextToken()) {
            if (jsonToken == JsonToken.FIELD_NAME) {
               final String fieldName = jsonParser.getCurrentName();
               // Steps from the key onto its value before the value token is inspected.
               jsonParser.nextToken();
               final JsonToken valueToken = jsonParser.getCurrentToken();
               try {
                  switch (fieldName) {
                     case "defaultAudioTrackId":
                        builder.defaultAudioTrackId = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                     case "embeddedAudioTrackId":
                        builder.embeddedAudioTrackId = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                     default:
                        jsonParser.skipChildren();
                        break;
                  }
               } catch (JsonContractException e) {
                  jsonParser.skipChildren();
                  ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing TitleMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
         }

         return builder.build();
      }

      /**
       * Tree variant: rejects a non-object root up front, then walks the root's keys. Unknown keys
       * fall to the empty default because there is no stream position to advance.
       */
      private @Nonnull TitleMetadata parseInternal(
            final @Nonnull JsonNode rootNode) throws IOException, JsonContractException {
         JsonParsingUtils.throwIfNotObject(rootNode, TitleMetadata.class.getSimpleName());
         final Builder builder = new Builder();

         for (final Iterator<String> fieldNamesIterator = rootNode.fieldNames();
               fieldNamesIterator.hasNext(); ) {
            final String fieldName = fieldNamesIterator.next();
            final JsonNode valueNode = rootNode.get(fieldName);
            try {
               switch (fieldName) {
                  case "defaultAudioTrackId":
                     builder.defaultAudioTrackId = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                     break;
                  case "embeddedAudioTrackId":
                     builder.embeddedAudioTrackId = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                     break;
                  default:
                     break;
               }
            } catch (JsonContractException e) {
               ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing TitleMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
         }

         return builder.build();
      }
   }
}
