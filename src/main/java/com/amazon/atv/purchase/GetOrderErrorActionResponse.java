/*
 * Parses a JSON object into an immutable response with two optional parts: an order asin string
 * and an error action. Parser reads either a streaming JsonParser or a JsonNode tree, fills a
 * Builder and builds, with each entry point wrapped in its own trace. No field is required, so an
 * empty object {} gives a response with both fields absent. A field that fails to parse is
 * reported and simply left absent.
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class GetOrderErrorActionResponse {
   public final Optional<String> orderAsin;
   public final Optional<ErrorAction> errorAction;

   /**
    * Optional.fromNullable turns a null Builder field into Optional.absent(), so neither field is
    * ever null and build() cannot fail on missing data.
    */
   private GetOrderErrorActionResponse(@Nonnull Builder builder) {
      this.orderAsin = Optional.fromNullable(builder.orderAsin);
      this.errorAction = Optional.fromNullable(builder.errorAction);
   }

   public boolean equals(@Nullable Object object) {
      boolean result = true;
      if (object != this) {
         if (!(object instanceof GetOrderErrorActionResponse)) {
            result = false;
         } else {
            GetOrderErrorActionResponse other = (GetOrderErrorActionResponse)object;
            // Both Optionals are compared by contents, so two responses that lack both fields are
            // equal and share a hash code.
            if (!Objects.equal(this.orderAsin, other.orderAsin) || !Objects.equal(this.errorAction, other.errorAction)) {
               result = false;
            }
         }
      }

      return result;
   }

   public int hashCode() {
      return Objects.hashCode(this.orderAsin, this.errorAction);
   }

   @Nonnull
   public String toString() {
      return MoreObjects.toStringHelper(this).add("orderAsin", this.orderAsin).add("errorAction", this.errorAction).toString();
   }

   @VisibleForTesting
   @NotThreadSafe
   public static class Builder {
      /**
       * Both fields may stay null, and build() accepts that.
       */
      public String orderAsin;
      public ErrorAction errorAction;

      @Nonnull
      public GetOrderErrorActionResponse build() {
         return new GetOrderErrorActionResponse(this);
      }
   }

   public static class Parser extends JacksonJsonParserBase<GetOrderErrorActionResponse> {
      /**
       * The string parser is reused for the orderAsin key; it is a shared singleton instance.
       */
      private final SimpleParsers.StringParser masinParser;
      private final ErrorAction.Parser mErrorActionParser;

      public Parser(@Nonnull ObjectMapper objectMapper) {
         super(objectMapper);
         this.masinParser = SimpleParsers.StringParser.INSTANCE;
         this.mErrorActionParser = new ErrorAction.Parser(objectMapper);
      }

      @Nonnull
      private GetOrderErrorActionResponse parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         GetOrderErrorActionResponse.Builder builder = new GetOrderErrorActionResponse.Builder();
         // Parsing must start on the object's START_OBJECT token, which callers reach before
         // calling.
         JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

         for(JsonToken currentToken = jp.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = jp.nextToken()) {
            if (currentToken == JsonToken.FIELD_NAME) {
               String fieldName = jp.getCurrentName();
               // Advances onto the value so the null test and the sub-parsers start at it rather
               // than at the field name.
               jp.nextToken();
               JsonToken subFieldToken = jp.getCurrentToken();

               try {
                  switch(fieldName) {
                  case "orderAsin":
                     // A JSON null leaves orderAsin null, which gives Optional.absent() after
                     // build; a repeated key keeps only its last value.
                     builder.orderAsin = subFieldToken == JsonToken.VALUE_NULL ? null : this.masinParser.parse(jp);
                     break;
                  case "errorAction":
                     builder.errorAction = subFieldToken == JsonToken.VALUE_NULL ? null : this.mErrorActionParser.parse(jp);
                     break;
                  default:
                     // Unrecognised keys are skipped, including whole nested objects or arrays, so
                     // the next token read is the following field name or the closing brace.
                     jp.skipChildren();
                  }
               } catch (JsonContractException e) {
                  // A failed value is skipped and reported, and parsing continues. The affected
                  // field stays as it was, null unless an earlier repeated key set it.
                  jp.skipChildren();
                  ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetOrderErrorActionResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
         }

         // No required-field check comes before build, since every field is optional and the
         // constructor accepts nulls.
         return builder.build();
      }

      @Nonnull
      private GetOrderErrorActionResponse parseInternal(@Nonnull JsonNode json) throws IOException, JsonContractException {
         // Only object nodes are accepted; keys other than the two known ones fall to the default
         // branch and are ignored.
         JsonParsingUtils.throwIfNotObject(json, "GetOrderErrorActionResponse");
         GetOrderErrorActionResponse.Builder builder = new GetOrderErrorActionResponse.Builder();
         Iterator<String> field_it = json.fieldNames();

         while(field_it.hasNext()) {
            String fieldName = field_it.next();
            JsonNode subJson = json.get(fieldName);

            try {
               switch(fieldName) {
               case "orderAsin":
                  builder.orderAsin = subJson.isNull() ? null : this.masinParser.parse(subJson);
                  break;
               case "errorAction":
                  builder.errorAction = subJson.isNull() ? null : this.mErrorActionParser.parse(subJson);
                  break;
               default:
                  break;
               }
            } catch (JsonContractException e) {
               // Tree parsing has no cursor to move past a bad value, so a failure is only
               // reported before the loop takes the next key.
               ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetOrderErrorActionResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
         }

         return builder.build();
      }

      @Nonnull
      public GetOrderErrorActionResponse parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         ServiceTypesProxy ps = ServiceTypesProxy.getInstance();
         // The trace is named Parse here and ParseTree for tree input; the finally block ends it
         // even when parsing throws.
         Object newTraceId = ps.beginTrace("GetOrderErrorActionResponse:Parse");

         try {
            return this.parseInternal(jp);
         } finally {
            ps.endTrace(newTraceId);
         }
      }

      @Nonnull
      public GetOrderErrorActionResponse parse(@Nonnull JsonNode json) throws IOException, JsonContractException {
         ServiceTypesProxy ps = ServiceTypesProxy.getInstance();
         Object newTraceId = ps.beginTrace("GetOrderErrorActionResponse:ParseTree");

         try {
            return this.parseInternal(json);
         } finally {
            ps.endTrace(newTraceId);
         }
      }
   }
}
