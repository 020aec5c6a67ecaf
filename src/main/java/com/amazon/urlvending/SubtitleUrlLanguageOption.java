/*
 * Holds one subtitle option read from JSON: ten optional string fields such as language code,
 * format, track ids and a URL, plus a nested Parser that fills them. The Parser accepts either a
 * streaming JsonParser or an already-built JsonNode tree. Each path wraps its work in a trace,
 * collects values into a mutable Builder, and finishes with build(), which turns each null into an
 * absent Optional. Both paths accept fields in any order and ignore unknown keys. A field that
 * fails its contract is logged rather than thrown, so only that value comes out absent.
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
 * Every field is final and is absent when the JSON either omitted the key or gave it null; after
 * parsing there is no way to tell those two cases apart.
 */
public class SubtitleUrlLanguageOption {
   public final Optional<String> languageCode;
   public final Optional<String> format;
   public final Optional<String> subtype;
   public final Optional<String> trackGroupId;
   public final Optional<String> displayName;
   public final Optional<String> timedTextTrackId;
   public final Optional<String> type;
   public final Optional<String> url;
   public final Optional<String> videoMaterialType;
   public final Optional<String> index;

   /**
    * Mutable scratch holder used by the parser; its fields start null and may be set in any order.
    * build() can be called more than once, and each call copies the current values into a new
    * SubtitleUrlLanguageOption.
    */
   @VisibleForTesting
   @NotThreadSafe
   public static class Builder {
      public String languageCode;
      public String format;
      public String subtype;
      public String trackGroupId;
      public String displayName;
      public String timedTextTrackId;
      public String type;
      public String url;
      public String videoMaterialType;
      public String index;

      public SubtitleUrlLanguageOption build() {
         return new SubtitleUrlLanguageOption(this);
      }
   }

   /**
    * Example: a Builder with only languageCode set to "en" yields languageCode present with "en"
    * and the other nine fields absent.
    */
   private SubtitleUrlLanguageOption(final Builder builder) {
      this.languageCode = Optional.fromNullable(builder.languageCode);
      this.format = Optional.fromNullable(builder.format);
      this.subtype = Optional.fromNullable(builder.subtype);
      this.trackGroupId = Optional.fromNullable(builder.trackGroupId);
      this.displayName = Optional.fromNullable(builder.displayName);
      this.timedTextTrackId = Optional.fromNullable(builder.timedTextTrackId);
      this.type = Optional.fromNullable(builder.type);
      this.url = Optional.fromNullable(builder.url);
      this.videoMaterialType = Optional.fromNullable(builder.videoMaterialType);
      this.index = Optional.fromNullable(builder.index);
   }

   /**
    * Compares all ten Optional fields; two absent values are equal, so an option parsed from a
    * null field equals one where that key was missing.
    */
   @Override
   public boolean equals(final Object obj) {
      if (obj == this) { return true; }
      if (!(obj instanceof SubtitleUrlLanguageOption)) { return false; }
      final SubtitleUrlLanguageOption rhs = (SubtitleUrlLanguageOption)obj;
      return Objects.equal(languageCode, rhs.languageCode) &&
         Objects.equal(format, rhs.format) &&
         Objects.equal(subtype, rhs.subtype) &&
         Objects.equal(trackGroupId, rhs.trackGroupId) &&
         Objects.equal(displayName, rhs.displayName) &&
         Objects.equal(timedTextTrackId, rhs.timedTextTrackId) &&
         Objects.equal(type, rhs.type) &&
         Objects.equal(url, rhs.url) &&
         Objects.equal(videoMaterialType, rhs.videoMaterialType) &&
         Objects.equal(index, rhs.index);
   }

   /**
    * Hashes the same ten fields that equals compares, so equal objects get equal hashes; a change
    * to one method's field list must be copied to the other.
    */
   @Override
   public int hashCode() {
      return Objects.hashCode(languageCode,
         format,
         subtype,
         trackGroupId,
         displayName,
         timedTextTrackId,
         type,
         url,
         videoMaterialType,
         index);
   }

   @Override
   public String toString() {
      return MoreObjects.toStringHelper(this)
         .add("languageCode", languageCode)
         .add("format", format)
         .add("subtype", subtype)
         .add("trackGroupId", trackGroupId)
         .add("displayName", displayName)
         .add("timedTextTrackId", timedTextTrackId)
         .add("type", type)
         .add("url", url)
         .add("videoMaterialType", videoMaterialType)
         .add("index", index)
         .toString();
   }

   /**
    * Turns JSON objects into SubtitleUrlLanguageOption. Its only state is the shared string
    * parser, and each parse call works on its own Builder.
    */
   public static class Parser extends JacksonJsonParserBase<SubtitleUrlLanguageOption> {
      private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

      public Parser(final @Nonnull ObjectMapper objMapper) {
         super(objMapper);
      }

      /**
       * Streaming entry point. The trace opened before parsing is closed in finally, so it ends
       * even when parseInternal throws.
       */
      @Override
      public @Nonnull SubtitleUrlLanguageOption parse(final @Nonnull JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
         final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
         final Object avodParseTraceObj = stp.beginTrace("SubtitleUrlLanguageOption:Parse");
         try {
            return parseInternal(jsonParser);
         } finally {
            stp.endTrace(avodParseTraceObj);
         }
      }

      @Override
      public @Nonnull SubtitleUrlLanguageOption parse(final @Nonnull JsonNode jsonNode)
            throws IOException, JsonContractException {
         final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
         final Object avodParseTraceObj = stp.beginTrace("SubtitleUrlLanguageOption:ParseTree");
         try {
            return parseInternal(jsonNode);
         } finally {
            stp.endTrace(avodParseTraceObj);
         }
      }

      /**
       * Precondition: the parser must already sit on START_OBJECT, or checkEqual rejects the
       * input. The loop then reads tokens until isInsideObject returns false, acting only on
       * FIELD_NAME tokens.
       */
      private @Nonnull SubtitleUrlLanguageOption parseInternal(
            final @Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
         final Builder builder = new Builder();

         JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
         for (JsonToken jsonToken = jsonParser.nextToken();
               JsonValidator.isInsideObject(jsonToken);
               jsonToken = jsonParser.nextToken()) {
            if (jsonToken == JsonToken.FIELD_NAME) {
               final String fieldName = jsonParser.getCurrentName();
               // Advances from the key to its value so that both the null check and the string
               // parser see the value token.
               jsonParser.nextToken();
               final JsonToken valueToken = jsonParser.getCurrentToken();
               try {
                  switch (fieldName) {
                     case "languageCode":
                        // A JSON null stays null in the Builder and so becomes absent; any other
                        // token goes to the string parser. If a key appears twice, the later value
                        // overwrites the earlier one.
                        builder.languageCode = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                     case "format":
                        builder.format = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                     case "subtype":
                        builder.subtype = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                     case "trackGroupId":
                        builder.trackGroupId = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                     case "displayName":
                        builder.displayName = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                     case "timedTextTrackId":
                        builder.timedTextTrackId = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                     case "type":
                        builder.type = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                     case "url":
                        builder.url = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                     case "videoMaterialType":
                        builder.videoMaterialType = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                     case "index":
                        builder.index = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                     default:
                        // Unknown key: skipChildren moves past an object or array value so the
                        // next nextToken lands on the following key; for a scalar value it does
                        // nothing, which is enough.
                        jsonParser.skipChildren();
                        break;
                  }
               } catch (JsonContractException e) {
                  jsonParser.skipChildren();
                  ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SubtitleUrlLanguageOption so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
         }

         return builder.build();
      }

      /**
       * Tree form of the same mapping. throwIfNotObject checks that the root is an object before
       * any field is read. Keys are visited in the node's own order, and rootNode.get(fieldName)
       * always finds a value because each name came from that same node.
       */
      private @Nonnull SubtitleUrlLanguageOption parseInternal(
            final @Nonnull JsonNode rootNode) throws IOException, JsonContractException {
         JsonParsingUtils.throwIfNotObject(rootNode, SubtitleUrlLanguageOption.class.getSimpleName());
         final Builder builder = new Builder();

         for (final Iterator<String> fieldNamesIterator = rootNode.fieldNames();
               fieldNamesIterator.hasNext(); ) {
            final String fieldName = fieldNamesIterator.next();
            final JsonNode valueNode = rootNode.get(fieldName);
            try {
               switch (fieldName) {
                  case "languageCode":
                     builder.languageCode = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                     break;
                  case "format":
                     builder.format = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                     break;
                  case "subtype":
                     builder.subtype = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                     break;
                  case "trackGroupId":
                     builder.trackGroupId = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                     break;
                  case "displayName":
                     builder.displayName = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                     break;
                  case "timedTextTrackId":
                     builder.timedTextTrackId = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                     break;
                  case "type":
                     builder.type = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                     break;
                  case "url":
                     builder.url = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                     break;
                  case "videoMaterialType":
                     builder.videoMaterialType = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                     break;
                  case "index":
                     builder.index = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                     break;
                  // Unknown keys need no skipping here, since the tree is already fully read and
                  // there is no cursor to advance.
                  default:
                     break;
               }
            } catch (JsonContractException e) {
               ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SubtitleUrlLanguageOption so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
         }

         return builder.build();
      }
   }
}
