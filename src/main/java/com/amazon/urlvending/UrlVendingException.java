/*
 * Defines a value type with five Optional fields, a mutable Builder and a Jackson-based Parser
 * that fills the type from JSON. The JSON can come as a token stream through a JsonParser or as a
 * JsonNode tree. For each known key, the parser stores the parsed value in the Builder. It turns
 * JSON null into a null builder field, skips unknown keys, and reports a field-level
 * JsonContractException through ServiceTypesProxy before carrying on with the next key. build()
 * hands the builder to the private constructor, which wraps every field in Optional. equals,
 * hashCode and toString all cover the same five fields.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.ErrorCode;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class UrlVendingException {
   
   /**
    * Absent both when the key is missing from the JSON and when its value is JSON null, because
    * the parser treats the two cases the same way.
    */
   @Nonnull
   public final Optional<ImmutableMap<String, ImmutableList<DebStep>> > debInfo;
   @Nonnull
   public final Optional<ImmutableMap<String, String> > holdbacks;
   @Nonnull
   public final Optional<String> message;
   @Nonnull
   public final Optional<ImmutableMap<String, ImmutableList<FirstFilterWithEmptyResult>> > firstFilterWithEmptyResultMap;
   @Nonnull
   public final Optional<ErrorCode> errorCode;
   
   private UrlVendingException(@Nonnull final Builder builder) {
   
      this.debInfo = Optional.fromNullable(builder.debInfo);
      this.holdbacks = Optional.fromNullable(builder.holdbacks);
      this.message = Optional.fromNullable(builder.message);
      this.firstFilterWithEmptyResultMap = Optional.fromNullable(builder.firstFilterWithEmptyResultMap);
      this.errorCode = Optional.fromNullable(builder.errorCode);
   }

      
      @Override
   public boolean equals(final Object other) {
   
      if (other == this) {
         return true;
      }
          
      if (!(other instanceof UrlVendingException)) {
         return false;
      }
      
      final UrlVendingException that = (UrlVendingException) other;

      // Guava Optional compares the values it wraps, so two instances parsed from equal JSON
      // compare equal, and two absent fields also match.
      return Objects.equal(this.debInfo, that.debInfo)
         && Objects.equal(this.holdbacks, that.holdbacks)
         && Objects.equal(this.message, that.message)
         && Objects.equal(this.firstFilterWithEmptyResultMap, that.firstFilterWithEmptyResultMap)
         && Objects.equal(this.errorCode, that.errorCode);
   }

   
   @Override
   public int hashCode() {
   
      // Hashes exactly the fields that equals compares, which keeps the two methods consistent.
      return Objects.hashCode(debInfo, holdbacks, message, firstFilterWithEmptyResultMap, errorCode);
   }

   
   @Override
   public String toString() {
   
      return MoreObjects.toStringHelper(this)
         .add("debInfo", debInfo)
         .add("holdbacks", holdbacks)
         .add("message", message)
         .add("firstFilterWithEmptyResultMap", firstFilterWithEmptyResultMap)
         .add("errorCode", errorCode)
         .toString();
   }
   
   @VisibleForTesting
   @NotThreadSafe
   public static class Builder {
      
      public ImmutableMap<String, ImmutableList<DebStep>> debInfo;
      public ImmutableMap<String, String> holdbacks;
      public String message;
      public ImmutableMap<String, ImmutableList<FirstFilterWithEmptyResult>> firstFilterWithEmptyResultMap;
      public ErrorCode errorCode;
      
      @Nonnull
      public UrlVendingException build() {
           return new UrlVendingException(this);
      }
   }
   
   
     /**
      * The sub-parsers are created once per Parser in the constructor and reused by every parse
      * call.
      */
     public static class Parser extends JacksonJsonParserBase<UrlVendingException> {
      
      private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;
      private final MapParser<String, String> mHoldbacksMapParser;
      private final SimpleParsers.StringParser mStringParser;
      private final MapParser<String, ImmutableList<FirstFilterWithEmptyResult>> mFirstFilterWithEmptyResultMapParser;
      private final EnumParser<ErrorCode> mErrorCodeParser;

      
      public Parser(@Nonnull final ObjectMapper objectMapper) {
         super(objectMapper);
         // Parses a map with string keys whose values are lists, with each list element read by
         // DebStep.Parser using the same ObjectMapper.
         mDebInfoMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new DebStep.Parser(objectMapper)));
         mHoldbacksMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
         mStringParser = SimpleParsers.StringParser.INSTANCE;
         mFirstFilterWithEmptyResultMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new FirstFilterWithEmptyResult.Parser(objectMapper)));
         mErrorCodeParser = EnumParser.newParser(ErrorCode.class);
      }

      
      @Nonnull
      private UrlVendingException parseInternal (@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
         
         final Builder objectBuilder = new Builder();
         
         // Requires jp to already be on the object's START_OBJECT token, so the caller must
         // advance the stream before calling parse.
         JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
         
         // Walks tokens until JsonValidator reports that the object has ended. Only FIELD_NAME
         // tokens start any work, so each value parser has to leave jp on its value's last token
         // for the following nextToken to reach the next name or the closing brace.
         for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
            if (token == JsonToken.FIELD_NAME) {
               
               final String fieldName = jp.getCurrentName();
               // Steps from the name onto the value, so the null check and the value parser both
               // start on the value's first token.
               jp.nextToken();
               final JsonToken fieldValueToken = jp.getCurrentToken();
               
               try {
                  // A repeated key overwrites the earlier value, and a later null resets the field
                  // to null.
                  switch (fieldName) {
                     case "debInfo" : objectBuilder.debInfo = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mDebInfoMapParser.parse(jp);
                                      break;
                     case "holdbacks" : objectBuilder.holdbacks = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mHoldbacksMapParser.parse(jp);
                                      break;
                     case "message" : objectBuilder.message = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                                      break;
                     case "firstFilterWithEmptyResultMap" : objectBuilder.firstFilterWithEmptyResultMap = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mFirstFilterWithEmptyResultMapParser.parse(jp);
                                      break;
                     case "errorCode" : objectBuilder.errorCode = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mErrorCodeParser.parse(jp);
                                      break;
                     default :
                        // skip fields that are not defined in this object
                        jp.skipChildren();
                  }                     
               } catch (JsonContractException e) {
                  // After a value parser throws, skipChildren jumps past the rest of the value
                  // only if jp still sits on an object or array start; on a scalar it does
                  // nothing. The failed field keeps whatever the builder held before this key.
                  jp.skipChildren();
                  ServiceTypesProxy.getInstance().exception(e,
                     fieldName + " failed to parse when parsing UrlVendingException so we may drop this from the response (if field was required). Will try to continue parsing." );
               }
            }
         }
         
         return objectBuilder.build();      
      
      }
      
      /**
       * Uses the same key-to-field mapping as the streaming version, but over a tree. Non-object
       * input is rejected before any field is read, and there is no stream position to repair
       * after a failure.
       */
      @Nonnull
      private UrlVendingException parseInternal (@Nonnull final JsonNode jsonNode) 
            throws IOException, JsonContractException {
            
         JsonParsingUtils.throwIfNotObject(jsonNode, "UrlVendingException");
         
         final Builder objectBuilder = new Builder();
         
         final Iterator<String> fieldNameItr = jsonNode.fieldNames();
         
         while (fieldNameItr.hasNext()) {
                
            final String fieldName = fieldNameItr.next();
            final JsonNode fieldValueNode = jsonNode.get(fieldName);
            
            try {
               switch (fieldName) {
                  // fieldValueNode comes from a name the node itself listed, so isNull here only
                  // detects an explicit JSON null.
                  case "debInfo" : objectBuilder.debInfo = (fieldValueNode.isNull()) ? null : mDebInfoMapParser.parse(fieldValueNode);
                                   break;
                  case "holdbacks" : objectBuilder.holdbacks = (fieldValueNode.isNull()) ? null : mHoldbacksMapParser.parse(fieldValueNode);
                                   break;
                  case "message" : objectBuilder.message = (fieldValueNode.isNull()) ? null : mStringParser.parse(fieldValueNode);
                                   break;
                  case "firstFilterWithEmptyResultMap" : objectBuilder.firstFilterWithEmptyResultMap = (fieldValueNode.isNull()) ? null : mFirstFilterWithEmptyResultMapParser.parse(fieldValueNode);
                                   break;
                  case "errorCode" : objectBuilder.errorCode = (fieldValueNode.isNull()) ? null : mErrorCodeParser.parse(fieldValueNode);
                                   break;
                  // continue goes straight to the next field name, because a tree has no tokens
                  // that need skipping.
                  default :
                     // skip fields that are not defined in this object
                     continue;
               }                     
            } catch (JsonContractException e) {
               ServiceTypesProxy.getInstance().exception(e,
                  fieldName + " failed to parse when parsing UrlVendingException so we may drop this from the response (if field was required). Will try to continue parsing." );
            }
         }
            
         return objectBuilder.build();   
      
      }
            
      
      @Nonnull
      @Override
      public UrlVendingException parse(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
            
         final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
         // The trace begins before parsing and ends in finally, so it is closed even when
         // parseInternal throws.
         final Object trace = serviceTypesProxy.beginTrace("UrlVendingException:Parse");
         try {
            return parseInternal(jp);
         } finally {
            serviceTypesProxy.endTrace(trace);
         }
      }
      
                     
      @Nonnull
      @Override
      public UrlVendingException parse(@Nonnull final JsonNode jsonNode)
            throws IOException, JsonContractException {
            
         final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
         // Uses a separate ParseTree label so tree parsing can be told apart from the streaming
         // Parse trace.
         final Object trace = serviceTypesProxy.beginTrace("UrlVendingException:ParseTree");
         try {
            return parseInternal(jsonNode);
         } finally {
            serviceTypesProxy.endTrace(trace);
         }
      }      
   }
   
}
