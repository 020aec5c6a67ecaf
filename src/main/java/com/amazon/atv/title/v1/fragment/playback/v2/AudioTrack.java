/*
 * Represents one audio track read from JSON: four optional strings (language, id, type,
 * displayName) and a required-style boolean marking the original language. The Parser reads either
 * a streaming Jackson parser or a JSON tree into a Builder, then build() wraps the nullable
 * strings in Optionals. A contract error on any key is logged through ServiceTypesProxy with the
 * field name and skipped, so the other keys still parse into the track.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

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

public class AudioTrack {
   public final Optional<String> language;
   public final Optional<String> id;
   /**
    * A primitive, so a missing or null isOriginalLanguage reads as false rather than absent.
    */
   public final boolean isOriginalLanguage;
   public final Optional<String> type;
   public final Optional<String> displayName;

   private AudioTrack(AudioTrack.Builder builder) {
      this.language = Optional.fromNullable(builder.language);
      this.id = Optional.fromNullable(builder.id);
      this.isOriginalLanguage = builder.isOriginalLanguage;
      this.type = Optional.fromNullable(builder.type);
      this.displayName = Optional.fromNullable(builder.displayName);
   }

   public boolean equals(Object obj) {
      if(obj == this) {
         return true;
      } else if(!(obj instanceof AudioTrack)) {
         return false;
      } else {
         AudioTrack other = (AudioTrack)obj;
         // All five members must match. The boolean is boxed so the same Objects.equal call
         // handles every member.
         return Objects.equal(this.language, other.language) && Objects.equal(this.id, other.id) && Objects.equal(Boolean.valueOf(this.isOriginalLanguage), Boolean.valueOf(other.isOriginalLanguage)) && Objects.equal(this.type, other.type) && Objects.equal(this.displayName, other.displayName);
      }
   }

   public int hashCode() {
      // Includes exactly the members that equals checks, keeping hashing consistent with equality.
      return Objects.hashCode(new Object[]{this.language, this.id, Boolean.valueOf(this.isOriginalLanguage), this.type, this.displayName});
   }

   public String toString() {
      return MoreObjects.toStringHelper(this).add("language", this.language).add("id", this.id).add("isOriginalLanguage", Boolean.valueOf(this.isOriginalLanguage)).add("type", this.type).add("displayName", this.displayName).toString();
   }

   public static class Parser extends JacksonJsonParserBase<AudioTrack> {
      /**
       * A single shared string parser serves all four string fields, because they need the same
       * handling.
       */
      private final SimpleParsers.StringParser mbasicStringParser;

      public Parser(@Nonnull ObjectMapper objMapper) {
         super(objMapper);
         this.mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
      }

      @Nonnull
      private AudioTrack parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         AudioTrack.Builder builder = new AudioTrack.Builder();
         // Parsing fails fast if jp is not on the opening brace. Tokens are then consumed until
         // isInsideObject says the object is closed.
         JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

         for(JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
            if(token == JsonToken.FIELD_NAME) {
               String field = jp.getCurrentName();
               // Advancing here means each value parser starts on the value token, not on the
               // field name.
               jp.nextToken();
               JsonToken fieldToken = jp.getCurrentToken();

               try {
                  switch(field) {
                     case "language":
                        // Example: {"language":"en","isOriginalLanguage":true,"displayName":null}
                        // gives language Optional.of("en") and isOriginalLanguage true, with
                        // displayName, id and type absent.
                        builder.language = fieldToken == JsonToken.VALUE_NULL?null:this.mbasicStringParser.parse(jp);
                        break;
                     case "id":
                        builder.id = fieldToken == JsonToken.VALUE_NULL?null:this.mbasicStringParser.parse(jp);
                        break;
                     case "isOriginalLanguage":
                        if(fieldToken == JsonToken.VALUE_NULL) {
                           // A null cannot go into the primitive, so it is raised as a contract
                           // error. The catch then logs it and the flag keeps its current value,
                           // false unless an earlier duplicate key set it.
                           throw new JsonContractException("primitive field isOriginalLanguage can\'t be null");
                        }

                        builder.isOriginalLanguage = SimpleParsers.parsePrimitiveBoolean(jp);
                        break;
                     case "type":
                        builder.type = fieldToken == JsonToken.VALUE_NULL?null:this.mbasicStringParser.parse(jp);
                        break;
                     case "displayName":
                        builder.displayName = fieldToken == JsonToken.VALUE_NULL?null:this.mbasicStringParser.parse(jp);
                        break;
                     default:
                        // An unknown key's value is skipped, together with any nested content, so
                        // the stream stays aligned on field boundaries.
                        jp.skipChildren();
                  }
               } catch (JsonContractException e) {
                  // skipChildren here handles a failure that stops partway through a structured
                  // value, so the next token read is a field name again.
                  jp.skipChildren();
                  ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                  // The report names the failing field; the exception is not rethrown, so build()
                  // still runs with the fields gathered so far.
                  proxy.exception(e, field + " failed to parse when parsing AudioTrack so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
         }

         return builder.build();
      }

      @Nonnull
      private AudioTrack parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
         // Rejects a non-object node up front; this check is not covered by the per-field catch.
         JsonParsingUtils.throwIfNotObject(node, "AudioTrack");
         AudioTrack.Builder builder = new AudioTrack.Builder();
         Iterator<String> iterator = node.fieldNames();

         while(iterator.hasNext()) {
            String field = iterator.next();
            // node.get(field) cannot miss here, because the name comes from the node's own field
            // iterator.
            JsonNode fieldNode = node.get(field);

            try {
               switch(field) {
                  case "language":
                     builder.language = fieldNode.isNull()?null:this.mbasicStringParser.parse(fieldNode);
                     break;
                  case "id":
                     builder.id = fieldNode.isNull()?null:this.mbasicStringParser.parse(fieldNode);
                     break;
                  case "isOriginalLanguage":
                     // Mirrors the streaming path, so both entry points treat a null flag the same
                     // way.
                     if(fieldNode.isNull()) {
                        throw new JsonContractException("primitive field isOriginalLanguage can\'t be null");
                     }

                     builder.isOriginalLanguage = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                     break;
                  case "type":
                     builder.type = fieldNode.isNull()?null:this.mbasicStringParser.parse(fieldNode);
                     break;
                  case "displayName":
                     builder.displayName = fieldNode.isNull()?null:this.mbasicStringParser.parse(fieldNode);
                     break;
                  // Unknown names are ignored. In a tree there is nothing to skip, because each
                  // value is already a separate node.
                  default:
                     break;
               }
            } catch (JsonContractException e) {
               ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
               // The tree path reports with the same message text as the streaming path, so logs
               // from both read alike.
               proxy.exception(e, field + " failed to parse when parsing AudioTrack so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
         }

         return builder.build();
      }

      @Nonnull
      public AudioTrack parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
         // The trace label separates streaming parses from tree parses, which use the ParseTree
         // label.
         Object handle = proxy.beginTrace("AudioTrack:Parse");

         AudioTrack result;
         try {
            // The result is assigned inside try so that endTrace in finally runs before it is
            // returned, or before any exception propagates.
            result = this.parseInternal(jp);
         } finally {
            proxy.endTrace(handle);
         }

         return result;
      }

      @Nonnull
      public AudioTrack parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
         ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
         Object handle = proxy.beginTrace("AudioTrack:ParseTree");

         AudioTrack result;
         try {
            result = this.parseInternal(node);
         } finally {
            proxy.endTrace(handle);
         }

         return result;
      }
   }

   /**
    * The Builder has public mutable fields and no validation, so tests can assemble any
    * combination. Strings left null become absent, and isOriginalLanguage defaults to false.
    */
   @NotThreadSafe
   @VisibleForTesting
   public static class Builder {
      public String language;
      public String id;
      public boolean isOriginalLanguage;
      public String type;
      public String displayName;

      public AudioTrack build() {
         return new AudioTrack(this);
      }
   }
}
