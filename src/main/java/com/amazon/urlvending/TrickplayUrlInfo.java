/*
 * Holds a trickplay entry read from JSON: an optional resolution string and an optional URL. The
 * nested Parser builds it from a streaming JsonParser or from a JsonNode tree. In both cases it
 * traces the call, fills a Builder key by key and ends with build(), where nulls become absent
 * Optionals. A JSON null, a missing key and a key whose value fails the string contract all leave
 * that field absent, and other keys are ignored.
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
 * Both strings are kept exactly as parsed; nothing here checks that a URL is present when a
 * resolution is, or the reverse.
 */
public class TrickplayUrlInfo {
   public final Optional<String> resolution;
   public final Optional<String> url;

   /**
    * Mutable holder the parser fills; fields left untouched stay null and turn into absent
    * Optionals in build().
    */
   @VisibleForTesting
   @NotThreadSafe
   public static class Builder {
      public String resolution;
      public String url;

      public TrickplayUrlInfo build() {
         return new TrickplayUrlInfo(this);
      }
   }

   private TrickplayUrlInfo(final Builder builder) {
      this.resolution = Optional.fromNullable(builder.resolution);
      this.url = Optional.fromNullable(builder.url);
   }

   /**
    * Equal when resolution and url both match as Optionals; an entry with only a url differs from
    * one with the same url and a resolution.
    */
   @Override
   public boolean equals(final Object obj) {
      if (obj == this) { return true; }
      if (!(obj instanceof TrickplayUrlInfo)) { return false; }
      final TrickplayUrlInfo rhs = (TrickplayUrlInfo)obj;
      return Objects.equal(resolution, rhs.resolution) &&
         Objects.equal(url, rhs.url);
   }

   /**
    * Built from the same two fields as equals, so equal entries share a hash.
    */
   @Override
   public int hashCode() {
      return Objects.hashCode(resolution,
         url);
   }

   @Override
   public String toString() {
      return MoreObjects.toStringHelper(this)
         .add("resolution", resolution)
         .add("url", url)
         .toString();
   }

   /**
    * Stateless apart from the shared string parser; every call starts from a new Builder, so
    * results never carry values from an earlier parse.
    */
   public static class Parser extends JacksonJsonParserBase<TrickplayUrlInfo> {
      private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

      public Parser(final @Nonnull ObjectMapper objMapper) {
         super(objMapper);
      }

      @Override
      public @Nonnull TrickplayUrlInfo parse(final @Nonnull JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
         final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
         // The trace label ends in ":Parse" here and ":ParseTree" in the tree entry point, so the
         // two input forms are traced separately.
         final Object avodParseTraceObj = stp.beginTrace("TrickplayUrlInfo:Parse");
         try {
            return parseInternal(jsonParser);
         } finally {
            stp.endTrace(avodParseTraceObj);
         }
      }

      @Override
      public @Nonnull TrickplayUrlInfo parse(final @Nonnull JsonNode jsonNode)
            throws IOException, JsonContractException {
         final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
         final Object avodParseTraceObj = stp.beginTrace("TrickplayUrlInfo:ParseTree");
         try {
            return parseInternal(jsonNode);
         } finally {
            stp.endTrace(avodParseTraceObj);
         }
      }

      /**
       * The parser must be positioned on START_OBJECT. Example:
       * {"resolution":"320","url":null,"extra":{"a":1}} sets resolution to "320", leaves url null,
       * so it comes out absent, and skips the whole object under extra.
       */
      private @Nonnull TrickplayUrlInfo parseInternal(
            final @Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
         final Builder builder = new Builder();

         JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
         for (JsonToken jsonToken = jsonParser.nextToken();
               JsonValidator.isInsideObject(jsonToken);
               jsonToken = jsonParser.nextToken()) {
            if (jsonToken == JsonToken.FIELD_NAME) {
               final String fieldName = jsonParser.getCurrentName();
               // Moves off the key so the value token can be tested for null and handed to the
               // string parser.
               jsonParser.nextToken();
               final JsonToken valueToken = jsonParser.getCurrentToken();
               try {
                  switch (fieldName) {
                     case "resolution":
                        builder.resolution = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                     case "url":
                        builder.url = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                     default:
                        // skipChildren jumps over a nested object or array, keeping the loop
                        // aligned on field names; a scalar needs no skipping.
                        jsonParser.skipChildren();
                        break;
                  }
               } catch (JsonContractException e) {
                  jsonParser.skipChildren();
                  ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing TrickplayUrlInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
         }

         return builder.build();
      }

      /**
       * Tree variant: the root must be an object, then each of its keys is matched by name. No
       * skip is needed for unknown keys because the tree is already read.
       */
      private @Nonnull TrickplayUrlInfo parseInternal(
            final @Nonnull JsonNode rootNode) throws IOException, JsonContractException {
         JsonParsingUtils.throwIfNotObject(rootNode, TrickplayUrlInfo.class.getSimpleName());
         final Builder builder = new Builder();

         for (final Iterator<String> fieldNamesIterator = rootNode.fieldNames();
               fieldNamesIterator.hasNext(); ) {
            final String fieldName = fieldNamesIterator.next();
            final JsonNode valueNode = rootNode.get(fieldName);
            try {
               switch (fieldName) {
                  case "resolution":
                     builder.resolution = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                     break;
                  case "url":
                     builder.url = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                     break;
                  default:
                     break;
               }
            } catch (JsonContractException e) {
               ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing TrickplayUrlInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
         }

         return builder.build();
      }
   }
}
