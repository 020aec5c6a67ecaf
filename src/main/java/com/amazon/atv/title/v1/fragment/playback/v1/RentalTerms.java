/*
 * Holds rental terms read from JSON: an optional expiration, a started flag and an optional watch
 * window, as an immutable value compared by content. The nested Parser builds it from either a
 * streaming Jackson parser or an already-read JSON tree. Both paths fill a mutable Builder field
 * by field and then call build(), which wraps each nullable builder field in an Optional. A field
 * that hits a contract error is reported through ServiceTypesProxy and left at its builder
 * default, and the remaining fields still parse.
 */
package com.amazon.atv.title.v1.fragment.playback.v1;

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

public class RentalTerms {
   /**
    * Absent when the JSON omits timeRemaining or sets it to null; these two cases cannot be told
    * apart afterwards.
    */
   public final Optional<ExpirationTimestamp> timeRemaining;
   /**
    * Has no absent state: a missing isStarted, or one rejected with a contract error, leaves the
    * Builder default of false.
    */
   public final boolean isStarted;
   /**
    * Absent on a missing or null key; otherwise holds the long that was parsed, with no unit
    * conversion here.
    */
   public final Optional<Long> watchWindowMillis;

   /**
    * Private, so instances come only from Builder.build(); a null builder field becomes
    * Optional.absent().
    */
   private RentalTerms(RentalTerms.Builder builder) {
      this.timeRemaining = Optional.fromNullable(builder.timeRemaining);
      this.isStarted = builder.isStarted;
      this.watchWindowMillis = Optional.fromNullable(builder.watchWindowMillis);
   }

   public boolean equals(Object obj) {
      if(obj == this) {
         return true;
      } else if(!(obj instanceof RentalTerms)) {
         return false;
      } else {
         RentalTerms other = (RentalTerms)obj;
         // isStarted is boxed so the same Objects.equal helper can compare it. Optional members
         // compare by content, so two absent values are equal.
         return Objects.equal(this.timeRemaining, other.timeRemaining) && Objects.equal(Boolean.valueOf(this.isStarted), Boolean.valueOf(other.isStarted)) && Objects.equal(this.watchWindowMillis, other.watchWindowMillis);
      }
   }

   public int hashCode() {
      // Hashes the same three members that equals compares, which keeps the two consistent.
      return Objects.hashCode(new Object[]{this.timeRemaining, Boolean.valueOf(this.isStarted), this.watchWindowMillis});
   }

   public String toString() {
      return MoreObjects.toStringHelper(this).add("timeRemaining", this.timeRemaining).add("isStarted", Boolean.valueOf(this.isStarted)).add("watchWindowMillis", this.watchWindowMillis).toString();
   }

   public static class Parser extends JacksonJsonParserBase<RentalTerms> {
      /**
       * Built once from the same ObjectMapper and reused for every RentalTerms this Parser reads.
       */
      private final ExpirationTimestamp.Parser mExpirationTimestampParser;
      private final SimpleParsers.LongParser mLongParser;

      public Parser(@Nonnull ObjectMapper objMapper) {
         super(objMapper);
         this.mExpirationTimestampParser = new ExpirationTimestamp.Parser(objMapper);
         this.mLongParser = SimpleParsers.LongParser.INSTANCE;
      }

      @Nonnull
      private RentalTerms parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         RentalTerms.Builder builder = new RentalTerms.Builder();
         // jp must already sit on the object's opening brace. The loop then advances token by
         // token until isInsideObject reports that the object has ended.
         JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

         for(JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
            if(token == JsonToken.FIELD_NAME) {
               String field = jp.getCurrentName();
               // Steps onto the value so its token can be checked for null before a value parser
               // consumes it.
               jp.nextToken();
               JsonToken fieldToken = jp.getCurrentToken();

               try {
                  // A repeated key runs its case again, so the later value overwrites the earlier
                  // one.
                  switch(field) {
                     case "timeRemaining":
                        builder.timeRemaining = fieldToken == JsonToken.VALUE_NULL?null:this.mExpirationTimestampParser.parse(jp);
                        break;
                     case "isStarted":
                        if(fieldToken == JsonToken.VALUE_NULL) {
                           // An explicit null is rejected because the target is a primitive. The
                           // catch logs it and isStarted stays false. Example:
                           // {"isStarted":null,"watchWindowMillis":7200000} gives isStarted false
                           // and watchWindowMillis present as 7200000.
                           throw new JsonContractException("primitive field isStarted can\'t be null");
                        }

                        builder.isStarted = SimpleParsers.parsePrimitiveBoolean(jp);
                        break;
                     case "watchWindowMillis":
                        builder.watchWindowMillis = fieldToken == JsonToken.VALUE_NULL?null:this.mLongParser.parse(jp);
                        break;
                     default:
                        // Unknown keys are skipped whole. For an object or array value,
                        // skipChildren moves to the closing token, so the next nextToken lands on
                        // the following field name.
                        jp.skipChildren();
                  }
               } catch (JsonContractException e) {
                  // Skips any remaining structured value at the current token so the loop can
                  // resume at the next field name.
                  jp.skipChildren();
                  ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                  proxy.exception(e, field + " failed to parse when parsing RentalTerms so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
         }

         return builder.build();
      }

      @Nonnull
      private RentalTerms parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
         // A non-object node is rejected before any field is read, outside the per-field error
         // handling, so that error propagates to the caller.
         JsonParsingUtils.throwIfNotObject(node, "RentalTerms");
         RentalTerms.Builder builder = new RentalTerms.Builder();
         // The tree gives random access, so no token bookkeeping is needed and unknown names fall
         // through to the empty default case.
         Iterator<String> iterator = node.fieldNames();

         while(iterator.hasNext()) {
            String field = iterator.next();
            JsonNode fieldNode = node.get(field);

            try {
               switch(field) {
                  case "timeRemaining":
                     builder.timeRemaining = fieldNode.isNull()?null:this.mExpirationTimestampParser.parse(fieldNode);
                     break;
                  case "isStarted":
                     if(fieldNode.isNull()) {
                        throw new JsonContractException("primitive field isStarted can\'t be null");
                     }

                     builder.isStarted = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                     break;
                  case "watchWindowMillis":
                     builder.watchWindowMillis = fieldNode.isNull()?null:this.mLongParser.parse(fieldNode);
                     break;
                  default:
                     break;
               }
            } catch (JsonContractException e) {
               ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
               proxy.exception(e, field + " failed to parse when parsing RentalTerms so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
         }

         return builder.build();
      }

      @Nonnull
      public RentalTerms parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
         // The trace is ended in finally so it closes even when parsing throws.
         Object handle = proxy.beginTrace("RentalTerms:Parse");

         RentalTerms result;
         try {
            result = this.parseInternal(jp);
         } finally {
            proxy.endTrace(handle);
         }

         return result;
      }

      @Nonnull
      public RentalTerms parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
         ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
         // Uses its own label, so tree parses are traced apart from streaming parses.
         Object handle = proxy.beginTrace("RentalTerms:ParseTree");

         RentalTerms result;
         try {
            result = this.parseInternal(node);
         } finally {
            proxy.endTrace(handle);
         }

         return result;
      }
   }

   /**
    * Its fields are public and mutable, filled by the parsers or directly by tests. Object fields
    * left unset stay null and become absent after build().
    */
   @NotThreadSafe
   @VisibleForTesting
   public static class Builder {
      public ExpirationTimestamp timeRemaining;
      public boolean isStarted;
      public Long watchWindowMillis;

      public RentalTerms build() {
         return new RentalTerms(this);
      }
   }
}
