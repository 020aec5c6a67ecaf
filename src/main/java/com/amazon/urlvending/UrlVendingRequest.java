/*
 * Defines a request value type with three primitive booleans and seven Optional fields, together
 * with a mutable Builder and a Jackson-based Parser that reads it from JSON. The JSON can arrive
 * as a token stream through a JsonParser or as a JsonNode tree. Nested objects go to the Customer,
 * Device and Asset parsers, the three string fields share one string parser, and consumptionType
 * goes through an enum parser. Unknown keys are skipped. A value that fails to parse is reported
 * through ServiceTypesProxy and left at its builder default, so one bad field never stops the
 * rest. The booleans end up false when missing or rejected, and the reference fields end up
 * Optional.absent.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.ConsumptionType;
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

public class UrlVendingRequest {
   
   /**
    * This is a primitive, so unlike the Optional fields it cannot record whether the key was
    * present. A missing key, a JSON null and an unparsable value all leave it false.
    */
   public final boolean masterSessionFulfillment;
   @Nonnull
   public final Optional<Customer> customer;
   @Nonnull
   public final Optional<String> encryptedCustomerId;
   @Nonnull
   public final Optional<ConsumptionType> consumptionType;
   @Nonnull
   public final Optional<String> videoServiceProviderId;
   @Nonnull
   public final Optional<Device> device;
   @Nonnull
   public final Optional<String> sessionId;
   /**
    * Follows the same false-by-default rule as masterSessionFulfillment.
    */
   public final boolean returnAllSets;
   public final boolean withDebInfo;
   @Nonnull
   public final Optional<Asset> asset;
   
   /**
    * Copies the three booleans unchanged and wraps the seven reference fields with
    * Optional.fromNullable, so a null in the builder becomes absent.
    */
   private UrlVendingRequest(@Nonnull final Builder builder) {
   
      this.masterSessionFulfillment = builder.masterSessionFulfillment;
      this.customer = Optional.fromNullable(builder.customer);
      this.encryptedCustomerId = Optional.fromNullable(builder.encryptedCustomerId);
      this.consumptionType = Optional.fromNullable(builder.consumptionType);
      this.videoServiceProviderId = Optional.fromNullable(builder.videoServiceProviderId);
      this.device = Optional.fromNullable(builder.device);
      this.sessionId = Optional.fromNullable(builder.sessionId);
      this.returnAllSets = builder.returnAllSets;
      this.withDebInfo = builder.withDebInfo;
      this.asset = Optional.fromNullable(builder.asset);
   }

      
      @Override
   public boolean equals(final Object other) {
   
      if (other == this) {
         return true;
      }
          
      if (!(other instanceof UrlVendingRequest)) {
         return false;
      }
      
      final UrlVendingRequest that = (UrlVendingRequest) other;

      // Objects.equal autoboxes the booleans, so they are compared by value just like the Optional
      // fields.
      return Objects.equal(this.masterSessionFulfillment, that.masterSessionFulfillment)
         && Objects.equal(this.customer, that.customer)
         && Objects.equal(this.encryptedCustomerId, that.encryptedCustomerId)
         && Objects.equal(this.consumptionType, that.consumptionType)
         && Objects.equal(this.videoServiceProviderId, that.videoServiceProviderId)
         && Objects.equal(this.device, that.device)
         && Objects.equal(this.sessionId, that.sessionId)
         && Objects.equal(this.returnAllSets, that.returnAllSets)
         && Objects.equal(this.withDebInfo, that.withDebInfo)
         && Objects.equal(this.asset, that.asset);
   }

   
   @Override
   public int hashCode() {
   
      // Hashes the same ten fields that equals compares, which keeps the two methods consistent.
      return Objects.hashCode(masterSessionFulfillment, customer, encryptedCustomerId, consumptionType, videoServiceProviderId, device, sessionId, returnAllSets, withDebInfo, asset);
   }

   
   @Override
   public String toString() {
   
      return MoreObjects.toStringHelper(this)
         .add("masterSessionFulfillment", masterSessionFulfillment)
         .add("customer", customer)
         .add("encryptedCustomerId", encryptedCustomerId)
         .add("consumptionType", consumptionType)
         .add("videoServiceProviderId", videoServiceProviderId)
         .add("device", device)
         .add("sessionId", sessionId)
         .add("returnAllSets", returnAllSets)
         .add("withDebInfo", withDebInfo)
         .add("asset", asset)
         .toString();
   }
   
   /**
    * Fields are public so the parser can assign them directly. A boolean that is never assigned
    * keeps Java's default of false, which is how a missing key ends up false in the built request.
    */
   @VisibleForTesting
   @NotThreadSafe
   public static class Builder {
      
      public boolean masterSessionFulfillment;
      public Customer customer;
      public String encryptedCustomerId;
      public ConsumptionType consumptionType;
      public String videoServiceProviderId;
      public Device device;
      public String sessionId;
      public boolean returnAllSets;
      public boolean withDebInfo;
      public Asset asset;
      
      @Nonnull
      public UrlVendingRequest build() {
           return new UrlVendingRequest(this);
      }
   }
   
   
     /**
      * The nested-object parsers share the ObjectMapper passed to the constructor and are created
      * once, then reused by every parse call.
      */
     public static class Parser extends JacksonJsonParserBase<UrlVendingRequest> {
      
      private final Customer.Parser mCustomerParser;
      /**
       * This single shared instance parses encryptedCustomerId, videoServiceProviderId and
       * sessionId.
       */
      private final SimpleParsers.StringParser mStringParser;
      private final EnumParser<ConsumptionType> mConsumptionTypeParser;
      private final Device.Parser mDeviceParser;
      private final Asset.Parser mAssetParser;

      
      public Parser(@Nonnull final ObjectMapper objectMapper) {
         super(objectMapper);
         mCustomerParser = new Customer.Parser(objectMapper);
         mStringParser = SimpleParsers.StringParser.INSTANCE;
         mConsumptionTypeParser = EnumParser.newParser(ConsumptionType.class);
         mDeviceParser = new Device.Parser(objectMapper);
         mAssetParser = new Asset.Parser(objectMapper);
      }

      
      @Nonnull
      private UrlVendingRequest parseInternal (@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
         
         final Builder objectBuilder = new Builder();
         
         // Requires jp to already be on the object's START_OBJECT token, so the caller must
         // advance the stream before calling parse.
         JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
         
         // Walks tokens until JsonValidator reports that the object has ended, and only FIELD_NAME
         // tokens start any work. Each value parser has to leave jp on its value's last token, so
         // that the following nextToken reaches the next name or the closing brace.
         for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
            if (token == JsonToken.FIELD_NAME) {
               
               final String fieldName = jp.getCurrentName();
               // Steps from the name onto the value, so the null check and the value parser both
               // start on the value's first token.
               jp.nextToken();
               final JsonToken fieldValueToken = jp.getCurrentToken();
               
               try {
                  // A repeated key overwrites the earlier value. For the reference fields, a later
                  // null resets the field to null.
                  switch (fieldName) {
                     // A primitive boolean cannot hold null, so a JSON null is turned into a
                     // JsonContractException. The catch below reports it, and the field keeps its
                     // earlier value, which is false unless the key appeared before. For example,
                     // {"returnAllSets": null, "withDebInfo": true} gives returnAllSets false and
                     // withDebInfo true.
                     case "masterSessionFulfillment" : 
                        if (fieldValueToken==JsonToken.VALUE_NULL) {
                           throw new JsonContractException("primitive field masterSessionFulfillment can't be null");
                        }                                                    
                        objectBuilder.masterSessionFulfillment = SimpleParsers.parsePrimitiveBoolean(jp);
                                      break;
                     case "customer" : objectBuilder.customer = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mCustomerParser.parse(jp);
                                      break;
                     case "encryptedCustomerId" : objectBuilder.encryptedCustomerId = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                                      break;
                     case "consumptionType" : objectBuilder.consumptionType = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mConsumptionTypeParser.parse(jp);
                                      break;
                     case "videoServiceProviderId" : objectBuilder.videoServiceProviderId = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                                      break;
                     case "device" : objectBuilder.device = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mDeviceParser.parse(jp);
                                      break;
                     case "sessionId" : objectBuilder.sessionId = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                                      break;
                     // Applies the same null rule as masterSessionFulfillment.
                     case "returnAllSets" : 
                        if (fieldValueToken==JsonToken.VALUE_NULL) {
                           throw new JsonContractException("primitive field returnAllSets can't be null");
                        }                                                    
                        objectBuilder.returnAllSets = SimpleParsers.parsePrimitiveBoolean(jp);
                                      break;
                     // Applies the same null rule as masterSessionFulfillment.
                     case "withDebInfo" : 
                        if (fieldValueToken==JsonToken.VALUE_NULL) {
                           throw new JsonContractException("primitive field withDebInfo can't be null");
                        }                                                    
                        objectBuilder.withDebInfo = SimpleParsers.parsePrimitiveBoolean(jp);
                                      break;
                     // Like customer and device, asset is delegated to its own parser. A JSON null
                     // leaves it null rather than raising an error.
                     case "asset" : objectBuilder.asset = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mAssetParser.parse(jp);                      break;
                     default :
                        // skip fields that are not defined in this object
                        jp.skipChildren();
                  }                     
               } catch (JsonContractException e) {
                  // After a value parser throws, skipChildren jumps past the rest of the value
                  // only if jp still sits on an object or array start; on a scalar it does
                  // nothing. The error is then reported, and the loop moves on to the next token.
                  jp.skipChildren();
                  ServiceTypesProxy.getInstance().exception(e,
                     fieldName + " failed to parse when parsing UrlVendingRequest so we may drop this from the response (if field was required). Will try to continue parsing." );
               }
            }
         }
         
         return objectBuilder.build();      
      
      }
      
      /**
       * Uses the same key-to-field mapping and the same null rules as the streaming version, but
       * over a tree. Non-object input is rejected before any field is read, and there is no stream
       * position to repair after a failure.
       */
      @Nonnull
      private UrlVendingRequest parseInternal (@Nonnull final JsonNode jsonNode) 
            throws IOException, JsonContractException {
            
         JsonParsingUtils.throwIfNotObject(jsonNode, "UrlVendingRequest");
         
         final Builder objectBuilder = new Builder();
         
         final Iterator<String> fieldNameItr = jsonNode.fieldNames();
         
         while (fieldNameItr.hasNext()) {
                
            final String fieldName = fieldNameItr.next();
            final JsonNode fieldValueNode = jsonNode.get(fieldName);
            
            try {
               switch (fieldName) {
                  case "masterSessionFulfillment" : 
                     // fieldValueNode comes from a name the node itself listed, so isNull only
                     // detects an explicit JSON null. A missing key never reaches this check and
                     // simply leaves the boolean false.
                     if (fieldValueNode.isNull()) {
                        throw new JsonContractException("primitive field masterSessionFulfillment can't be null");
                     }                                                    
                     objectBuilder.masterSessionFulfillment = SimpleParsers.parsePrimitiveBoolean(fieldValueNode);
                                   break;
                  case "customer" : objectBuilder.customer = (fieldValueNode.isNull()) ? null : mCustomerParser.parse(fieldValueNode);
                                   break;
                  case "encryptedCustomerId" : objectBuilder.encryptedCustomerId = (fieldValueNode.isNull()) ? null : mStringParser.parse(fieldValueNode);
                                   break;
                  case "consumptionType" : objectBuilder.consumptionType = (fieldValueNode.isNull()) ? null : mConsumptionTypeParser.parse(fieldValueNode);
                                   break;
                  case "videoServiceProviderId" : objectBuilder.videoServiceProviderId = (fieldValueNode.isNull()) ? null : mStringParser.parse(fieldValueNode);
                                   break;
                  case "device" : objectBuilder.device = (fieldValueNode.isNull()) ? null : mDeviceParser.parse(fieldValueNode);
                                   break;
                  case "sessionId" : objectBuilder.sessionId = (fieldValueNode.isNull()) ? null : mStringParser.parse(fieldValueNode);
                                   break;
                  case "returnAllSets" : 
                     if (fieldValueNode.isNull()) {
                        throw new JsonContractException("primitive field returnAllSets can't be null");
                     }                                                    
                     objectBuilder.returnAllSets = SimpleParsers.parsePrimitiveBoolean(fieldValueNode);
                                   break;
                  case "withDebInfo" : 
                     if (fieldValueNode.isNull()) {
                        throw new JsonContractException("primitive field withDebInfo can't be null");
                     }                                                    
                     objectBuilder.withDebInfo = SimpleParsers.parsePrimitiveBoolean(fieldValueNode);
                                   break;
                  case "asset" : objectBuilder.asset = (fieldValueNode.isNull()) ? null : mAssetParser.parse(fieldValueNode);
                                   break;
                  // continue goes straight to the next field name, because a tree has no tokens
                  // that need skipping.
                  default :
                     // skip fields that are not defined in this object
                     continue;
               }                     
            } catch (JsonContractException e) {
               // The error is reported and parsing continues, including for the boolean fields. A
               // rejected null therefore never reaches the caller of parse; the field is just
               // false.
               ServiceTypesProxy.getInstance().exception(e,
                  fieldName + " failed to parse when parsing UrlVendingRequest so we may drop this from the response (if field was required). Will try to continue parsing." );
            }
         }
            
         return objectBuilder.build();   
      
      }
            
      
      @Nonnull
      @Override
      public UrlVendingRequest parse(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
            
         final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
         // The trace begins before parsing and ends in finally, so it is closed even when
         // parseInternal throws.
         final Object trace = serviceTypesProxy.beginTrace("UrlVendingRequest:Parse");
         try {
            return parseInternal(jp);
         } finally {
            serviceTypesProxy.endTrace(trace);
         }
      }
      
                     
      @Nonnull
      @Override
      public UrlVendingRequest parse(@Nonnull final JsonNode jsonNode)
            throws IOException, JsonContractException {
            
         final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
         // Uses a separate ParseTree label so tree parsing can be told apart from the streaming
         // Parse trace.
         final Object trace = serviceTypesProxy.beginTrace("UrlVendingRequest:ParseTree");
         try {
            return parseInternal(jsonNode);
         } finally {
            serviceTypesProxy.endTrace(trace);
         }
      }      
   }
   
}
