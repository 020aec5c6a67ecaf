/*
 * Represents a purchase response with a required order token and an optional multi-factor
 * authentication action, and parses it from JSON. The Parser offers two paths: a streaming
 * JsonParser and an already-built JsonNode tree. Each path fills a Builder field by field, ignores
 * unknown keys, and logs a field that fails to parse instead of aborting. Both then demand an
 * orderToken before building. Each public parse method wraps its internal call in a
 * ServiceTypesProxy trace that is always closed.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Base purchase response object.
 */
public class PurchaseResponse {
   /**
    * Order token
    */
   public final String orderToken;

   /**
    * Multi-factor authentication action
    */
   public final Optional<MFAAction> MFAAction;

   /**
    * @param builder builder for this object
    * @throws NullPointerException if a required field is null
    */
   private PurchaseResponse(@Nonnull final Builder builder) {
      // Throws NullPointerException with this message when the builder has no orderToken. The
      // constructor is private, so Builder.build is the only way to create an instance.
      this.orderToken = Preconditions.checkNotNull(builder.orderToken, "Unexpected null field: orderToken");
      // A missing or JSON-null MFAAction ends up as Optional.absent().
      this.MFAAction = Optional.fromNullable(builder.MFAAction);
   }

   @Override
   public boolean equals(@Nullable final Object obj) {
      if ( obj == this ) {
         return true;
      }
      if ( !(obj instanceof PurchaseResponse) ) {
         return false;
      }
      final PurchaseResponse other = (PurchaseResponse)obj;
      // Both fields take part, so two responses with the same token but different MFAAction
      // presence are not equal.
      return Objects.equal(this.orderToken, other.orderToken) &&
             Objects.equal(this.MFAAction, other.MFAAction);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(
         this.orderToken,
         this.MFAAction);
   }

   @Override
   public String toString() {
      return MoreObjects.toStringHelper(this)
         .add("orderToken", this.orderToken)
         .add("MFAAction", this.MFAAction)
         .toString();
   }

   /**
    * Builder for {@link PurchaseResponse}.
    */
   @NotThreadSafe
   @VisibleForTesting
   public static class Builder {
      /** Order token */
      public String orderToken;
      /** Multi-factor authentication action */
      public MFAAction MFAAction;

      /**
       * A builder without orderToken fails here with NullPointerException rather than producing an
       * incomplete object.
       */
      public PurchaseResponse build() {
         return new PurchaseResponse(this);
      }
   }

   /**
    * Parses PurchaseResponse objects.
    */
   public static class Parser extends JacksonJsonParserBase<PurchaseResponse> {
      /**
       * Sub-parsers are created once per Parser and reused by every parse call.
       */
      private final MFAAction.Parser mMFAActionParser;
      private final SimpleParsers.StringParser morderTokenParser;
      /**
       * @param mapper {@link ObjectMapper} to use during parsing.
       */
      public Parser(@Nonnull final ObjectMapper mapper) {
         super(mapper);
         this.mMFAActionParser = new MFAAction.Parser(mapper);
         this.morderTokenParser = SimpleParsers.StringParser.INSTANCE;
      }

      @Nonnull
      private PurchaseResponse parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         final Builder builder = new PurchaseResponse.Builder();
         // Precondition: the caller must already have advanced jp onto the object's START_OBJECT
         // token; otherwise this check rejects the input before any field is read.
         JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
         JsonToken current = jp.nextToken();
         // The loop keeps going while JsonValidator.isInsideObject accepts the current token. Each
         // pass handles one field and then advances.
         while ( JsonValidator.isInsideObject(current) ) {
            if ( current == JsonToken.FIELD_NAME ) {
               final String fieldName = jp.getCurrentName();
               // Moves onto the value token. After the switch, the parser sits on the value's last
               // token, so the nextToken at the bottom of the loop reaches the next field name.
               current = jp.nextToken();
               final JsonToken valueToken = jp.getCurrentToken();
               try {
                  switch ( fieldName ) {
                  case "orderToken":
                     // A JSON null stores null without calling the sub-parser. For orderToken,
                     // this makes the required check after the loop reject the response. A
                     // repeated key overwrites the earlier value.
                     builder.orderToken = valueToken == JsonToken.VALUE_NULL ? null : this.morderTokenParser.parse(jp);
                     break;
                  case "MFAAction":
                     builder.MFAAction = valueToken == JsonToken.VALUE_NULL ? null : this.mMFAActionParser.parse(jp);
                     break;
                  default:
                     // Unknown keys are skipped. skipChildren passes over a whole nested object or
                     // array, and a scalar value is already fully consumed.
                     jp.skipChildren();
                     break;
                  }
               }
               catch ( JsonContractException jce ) {
                  // Skips the rest of the value when the current token opens an object or array.
                  // The error is then logged, not rethrown, so the field keeps whatever it held
                  // before (normally null) and the loop continues.
                  jp.skipChildren();
                  final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
                  stp.exception(jce, fieldName+" failed to parse when parsing PurchaseResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
            current = jp.nextToken();
         }
         // This is the point where a missing orderToken, a null one, or one that failed to parse
         // causes the whole response to be rejected.
         JsonParsingUtils.checkNotNull(builder.orderToken, this, "orderToken");
         return builder.build();
      }

      @Nonnull
      private PurchaseResponse parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
         // The tree path requires an object node. Field values are read by name, so no token
         // positioning is involved.
         JsonParsingUtils.throwIfNotObject(jn, "PurchaseResponse");
         final Builder builder = new PurchaseResponse.Builder();
         final Iterator<String> fieldNames = jn.fieldNames();
         while ( fieldNames.hasNext() ) {
            final String fieldName = fieldNames.next();
            // Unknown keys fall through the default case. Nothing needs skipping, because the tree
            // is already fully parsed.
            final JsonNode subNode = jn.get(fieldName);
            try {
               switch ( fieldName ) {
               case "orderToken":
                  builder.orderToken = subNode.isNull() ? null : this.morderTokenParser.parse(subNode);
                  break;
               case "MFAAction":
                  builder.MFAAction = subNode.isNull() ? null : this.mMFAActionParser.parse(subNode);
                  break;
               default:
                  break;
               }
            }
            catch ( JsonContractException jce ) {
               // Unlike the streaming path, there is no skipChildren here, because a failed
               // sub-parse leaves no token stream to resynchronise.
               final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
               stp.exception(jce, fieldName+" failed to parse when parsing PurchaseResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
         }
         // The same required-field rule as the streaming path applies, so both inputs accept and
         // reject the same shapes.
         JsonParsingUtils.checkNotNull(builder.orderToken, this, "orderToken");
         return builder.build();
      }

      @Nonnull
      @Override
      public PurchaseResponse parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         // The trace is begun before parsing, and the finally block ends it even when parsing
         // throws, so every trace token is closed.
         final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
         final Object traceToken = stp.beginTrace("PurchaseResponse:Parse");
         try {
            return this.parseInternal(jp);
         }
         finally {
            stp.endTrace(traceToken);
         }
      }

      @Nonnull
      @Override
      public PurchaseResponse parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
         final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
         // The trace name "ParseTree" distinguishes tree parsing from the streaming "Parse" trace
         // in whatever ServiceTypesProxy records.
         final Object traceToken = stp.beginTrace("PurchaseResponse:ParseTree");
         try {
            return this.parseInternal(jn);
         }
         finally {
            stp.endTrace(traceToken);
         }
      }
   }
}
