/*
 * Parses a JSON object into an immutable request that carries one required string, asin. The
 * nested Parser reads either a streaming JsonParser or a JsonNode tree, collects asin into a
 * Builder, checks that it is present, and builds. Both entry points run inside a named trace. Keys
 * other than asin are ignored, and a value that fails to parse is reported and left unset, which
 * then fails the required check.
 */
package com.amazon.atv.purchase;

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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class GetOrderErrorActionRequest {
   public final String asin;

   private GetOrderErrorActionRequest(@Nonnull Builder builder) {
      // Builder.build throws NullPointerException here when asin was never assigned; both parsers
      // check for this case first.
      this.asin = Preconditions.checkNotNull(builder.asin, "Unexpected null field: asin");
   }

   public boolean equals(@Nullable Object object) {
      boolean result;
      if (object == this) {
         result = true;
      } else if (!(object instanceof GetOrderErrorActionRequest)) {
         result = false;
      } else {
         GetOrderErrorActionRequest other = (GetOrderErrorActionRequest)object;
         // Since asin is non-null by construction, equality and hashCode depend only on the asin
         // string.
         result = Objects.equal(this.asin, other.asin);
      }

      return result;
   }

   public int hashCode() {
      return Objects.hashCode(this.asin);
   }

   @Nonnull
   public String toString() {
      return MoreObjects.toStringHelper(this).add("asin", this.asin).toString();
   }

   @VisibleForTesting
   @NotThreadSafe
   public static class Builder {
      /**
       * Public and mutable; a later assignment replaces an earlier one, and null means not yet
       * set.
       */
      public String asin;

      @Nonnull
      public GetOrderErrorActionRequest build() {
         return new GetOrderErrorActionRequest(this);
      }
   }

   public static class Parser extends JacksonJsonParserBase<GetOrderErrorActionRequest> {
      private final SimpleParsers.StringParser masinParser;

      public Parser(@Nonnull ObjectMapper objectMapper) {
         super(objectMapper);
         this.masinParser = SimpleParsers.StringParser.INSTANCE;
      }

      @Nonnull
      private GetOrderErrorActionRequest parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         GetOrderErrorActionRequest.Builder builder = new GetOrderErrorActionRequest.Builder();
         // Parsing must start on START_OBJECT, so callers move the parser onto the opening brace
         // first.
         JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

         for(JsonToken currentToken = jp.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = jp.nextToken()) {
            if (currentToken == JsonToken.FIELD_NAME) {
               String fieldName = jp.getCurrentName();
               // Steps onto the value so that the null test and the string parser see the value
               // token rather than the field name.
               jp.nextToken();
               JsonToken subFieldToken = jp.getCurrentToken();

               try {
                  switch(fieldName) {
                  case "asin":
                     // A JSON null leaves asin null. For example, {"asin":null} parses without
                     // error inside the loop but then fails the required check below.
                     builder.asin = subFieldToken == JsonToken.VALUE_NULL ? null : this.masinParser.parse(jp);
                     break;
                  default:
                     // Any other key has its value skipped entirely, nested objects and arrays
                     // included, which keeps the loop in step with the sequence of field names.
                     jp.skipChildren();
                  }
               } catch (JsonContractException e) {
                  // On a contract failure the remaining value is skipped, the error is reported
                  // and the loop continues. asin keeps any earlier value from a repeated key.
                  jp.skipChildren();
                  ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetOrderErrorActionRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
         }

         // A missing, null or unparseable asin is checked here, before build() would throw.
         JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
         return builder.build();
      }

      @Nonnull
      private GetOrderErrorActionRequest parseInternal(@Nonnull JsonNode json) throws IOException, JsonContractException {
         // Rejects a non-object node up front. After that, only the asin key is read, and all
         // other keys are ignored without skipping, since the tree is already fully built.
         JsonParsingUtils.throwIfNotObject(json, "GetOrderErrorActionRequest");
         GetOrderErrorActionRequest.Builder builder = new GetOrderErrorActionRequest.Builder();
         Iterator<String> field_it = json.fieldNames();

         while(field_it.hasNext()) {
            String fieldName = field_it.next();
            JsonNode subJson = json.get(fieldName);

            try {
               switch(fieldName) {
               case "asin":
                  builder.asin = subJson.isNull() ? null : this.masinParser.parse(subJson);
                  break;
               default:
                  break;
               }
            } catch (JsonContractException e) {
               ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetOrderErrorActionRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
         }

         JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
         return builder.build();
      }

      @Nonnull
      public GetOrderErrorActionRequest parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         ServiceTypesProxy ps = ServiceTypesProxy.getInstance();
         // The trace is ended in finally, so it closes on both success and failure; the tree
         // variant uses the name ParseTree.
         Object newTraceId = ps.beginTrace("GetOrderErrorActionRequest:Parse");

         try {
            return this.parseInternal(jp);
         } finally {
            ps.endTrace(newTraceId);
         }
      }

      @Nonnull
      public GetOrderErrorActionRequest parse(@Nonnull JsonNode json) throws IOException, JsonContractException {
         ServiceTypesProxy ps = ServiceTypesProxy.getInstance();
         Object newTraceId = ps.beginTrace("GetOrderErrorActionRequest:ParseTree");

         try {
            return this.parseInternal(json);
         } finally {
            ps.endTrace(newTraceId);
         }
      }
   }
}
