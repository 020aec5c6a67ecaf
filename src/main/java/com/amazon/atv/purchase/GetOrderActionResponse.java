/*
 * Turns a JSON object into an immutable response holding a required order action plus an optional
 * order token, poll action, auth action and error action. Parser has two entry points: one reads a
 * streaming JsonParser token by token, and one walks a JsonNode tree that is already built. Each
 * entry point wraps its work in a trace and fills a Builder field by field. Builder then passes
 * its nullable fields to the private constructor, which wraps the optional ones with
 * Optional.fromNullable and rejects a null action. A field that fails to parse is reported and
 * left unset rather than stopping the whole parse.
 */
package com.amazon.atv.purchase;

import com.amazon.atv.purchase.activity.OrderAction;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Instances come only from Builder.build, since the constructor is private. Every field is final,
 * and the four Optional fields are never null themselves, though they may be absent.
 */
public class GetOrderActionResponse {
   public final Optional<String> orderToken;
   public final Optional<PollAction> pollAction;
   public final Optional<AuthAction> authAction;
   public final OrderAction action;
   public final Optional<ErrorAction> errorAction;

   private GetOrderActionResponse(@Nonnull Builder builder) {
      this.orderToken = Optional.fromNullable(builder.orderToken);
      this.pollAction = Optional.fromNullable(builder.pollAction);
      this.authAction = Optional.fromNullable(builder.authAction);
      // Preconditions.checkNotNull throws NullPointerException with this message, so calling
      // build() on a Builder whose action was never set fails here, even when no parser was
      // involved.
      this.action = Preconditions.checkNotNull(builder.action, "Unexpected null field: action");
      this.errorAction = Optional.fromNullable(builder.errorAction);
   }

   public boolean equals(@Nullable Object object) {
      boolean result = true;
      if (object != this) {
         if (!(object instanceof GetOrderActionResponse)) {
            result = false;
         } else {
            GetOrderActionResponse other = (GetOrderActionResponse)object;
            // Optional values compare by contents, so two responses that both lack an orderToken
            // are equal on that field, and Optional.of(x) equals another Optional holding an equal
            // x.
            if (!Objects.equal(this.orderToken, other.orderToken) || !Objects.equal(this.pollAction, other.pollAction) || !Objects.equal(this.authAction, other.authAction) || !Objects.equal(this.action, other.action) || !Objects.equal(this.errorAction, other.errorAction)) {
               result = false;
            }
         }
      }

      return result;
   }

   public int hashCode() {
      return Objects.hashCode(this.orderToken, this.pollAction, this.authAction, this.action, this.errorAction);
   }

   @Nonnull
   public String toString() {
      return MoreObjects.toStringHelper(this).add("orderToken", this.orderToken).add("pollAction", this.pollAction).add("authAction", this.authAction).add("action", this.action).add("errorAction", this.errorAction).toString();
   }

   /**
    * The fields are public and mutable so the parsers can assign them directly. Null means not
    * set, and a repeated assignment keeps only the last value.
    */
   @VisibleForTesting
   @NotThreadSafe
   public static class Builder {
      public String orderToken;
      public PollAction pollAction;
      public AuthAction authAction;
      public OrderAction action;
      public ErrorAction errorAction;

      @Nonnull
      public GetOrderActionResponse build() {
         return new GetOrderActionResponse(this);
      }
   }

   public static class Parser extends JacksonJsonParserBase<GetOrderActionResponse> {
      private final AuthAction.Parser mAuthActionParser;
      private final SimpleParsers.StringParser morderTokenParser;
      private final ErrorAction.Parser mErrorActionParser;
      private final PollAction.Parser mPollActionParser;
      private final EnumParser<OrderAction> mOrderActionParser;

      /**
       * The sub-parsers are built once per Parser from the same ObjectMapper and reused for every
       * parse call; the string parser is a shared singleton.
       */
      public Parser(@Nonnull ObjectMapper objectMapper) {
         super(objectMapper);
         this.mAuthActionParser = new AuthAction.Parser(objectMapper);
         this.morderTokenParser = SimpleParsers.StringParser.INSTANCE;
         this.mErrorActionParser = new ErrorAction.Parser(objectMapper);
         this.mPollActionParser = new PollAction.Parser(objectMapper);
         this.mOrderActionParser = EnumParser.newParser(OrderAction.class);
      }

      @Nonnull
      private GetOrderActionResponse parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         GetOrderActionResponse.Builder builder = new GetOrderActionResponse.Builder();
         // Callers must put the parser on the object's START_OBJECT token before calling; any
         // other current token fails this check.
         JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

         for(JsonToken currentToken = jp.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = jp.nextToken()) {
            if (currentToken == JsonToken.FIELD_NAME) {
               String fieldName = jp.getCurrentName();
               // Moves from the field name onto its value, so the null test and the sub-parser or
               // skipChildren all start at the value's first token.
               jp.nextToken();
               JsonToken subFieldToken = jp.getCurrentToken();

               try {
                  switch(fieldName) {
                  case "orderToken":
                     // An explicit JSON null leaves the field null, so it becomes absent after
                     // build. For example, {"orderToken":null,"action":...} yields orderToken ==
                     // Optional.absent(). A repeated key overwrites the earlier value.
                     builder.orderToken = subFieldToken == JsonToken.VALUE_NULL ? null : this.morderTokenParser.parse(jp);
                     break;
                  case "pollAction":
                     builder.pollAction = subFieldToken == JsonToken.VALUE_NULL ? null : this.mPollActionParser.parse(jp);
                     break;
                  case "errorAction":
                     builder.errorAction = subFieldToken == JsonToken.VALUE_NULL ? null : this.mErrorActionParser.parse(jp);
                     break;
                  case "authAction":
                     builder.authAction = subFieldToken == JsonToken.VALUE_NULL ? null : this.mAuthActionParser.parse(jp);
                     break;
                  case "action":
                     // A JSON null action is accepted inside the loop but leaves action null for
                     // the required check after the loop.
                     builder.action = subFieldToken == JsonToken.VALUE_NULL ? null : this.mOrderActionParser.parse(jp);
                     break;
                  default:
                     // Unknown keys are skipped. skipChildren passes over a whole nested object or
                     // array and does nothing for a scalar, so the next nextToken lands on the
                     // following field name or the closing brace.
                     jp.skipChildren();
                  }
               } catch (JsonContractException e) {
                  // When a sub-parser fails, the rest of the value is skipped and the error is
                  // reported through ServiceTypesProxy. The field keeps whatever it held before,
                  // and parsing goes on with the next field.
                  jp.skipChildren();
                  ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetOrderActionResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
         }

         // action is the only required field. Whether it was missing, null or failed to parse
         // above, it is checked here before build(), whose constructor would otherwise throw
         // NullPointerException.
         JsonParsingUtils.checkNotNull(builder.action, this, "action");
         return builder.build();
      }

      @Nonnull
      private GetOrderActionResponse parseInternal(@Nonnull JsonNode json) throws IOException, JsonContractException {
         // The tree variant needs no skipping: unknown keys fall to the default branch, and a
         // failing field is only reported, since a tree has no cursor to advance.
         JsonParsingUtils.throwIfNotObject(json, "GetOrderActionResponse");
         GetOrderActionResponse.Builder builder = new GetOrderActionResponse.Builder();
         Iterator<String> field_it = json.fieldNames();

         while(field_it.hasNext()) {
            String fieldName = field_it.next();
            JsonNode subJson = json.get(fieldName);

            try {
               switch(fieldName) {
               case "orderToken":
                  builder.orderToken = subJson.isNull() ? null : this.morderTokenParser.parse(subJson);
                  break;
               case "pollAction":
                  builder.pollAction = subJson.isNull() ? null : this.mPollActionParser.parse(subJson);
                  break;
               case "errorAction":
                  builder.errorAction = subJson.isNull() ? null : this.mErrorActionParser.parse(subJson);
                  break;
               case "authAction":
                  builder.authAction = subJson.isNull() ? null : this.mAuthActionParser.parse(subJson);
                  break;
               case "action":
                  builder.action = subJson.isNull() ? null : this.mOrderActionParser.parse(subJson);
                  break;
               default:
                  break;
               }
            } catch (JsonContractException e) {
               ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetOrderActionResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
         }

         JsonParsingUtils.checkNotNull(builder.action, this, "action");
         return builder.build();
      }

      @Nonnull
      public GetOrderActionResponse parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         ServiceTypesProxy ps = ServiceTypesProxy.getInstance();
         // Each entry point opens its own trace, named Parse here and ParseTree for the tree
         // variant, and the finally block closes it whether parsing returns or throws.
         Object newTraceId = ps.beginTrace("GetOrderActionResponse:Parse");

         try {
            return this.parseInternal(jp);
         } finally {
            ps.endTrace(newTraceId);
         }
      }

      @Nonnull
      public GetOrderActionResponse parse(@Nonnull JsonNode json) throws IOException, JsonContractException {
         ServiceTypesProxy ps = ServiceTypesProxy.getInstance();
         Object newTraceId = ps.beginTrace("GetOrderActionResponse:ParseTree");

         try {
            return this.parseInternal(json);
         } finally {
            ps.endTrace(newTraceId);
         }
      }
   }
}
