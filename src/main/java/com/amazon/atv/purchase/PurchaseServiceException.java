/*
 * Carries the error details a purchase call can return: a required errorAction and an optional
 * message. It is a plain value class, not a Throwable. The nested Parser builds it from JSON
 * through either a streaming JsonParser or a JsonNode tree. Each path fills a Builder, ignores
 * unknown keys, and logs a field that fails to parse instead of aborting, then requires
 * errorAction before calling build. Each public parse is wrapped in a ServiceTypesProxy trace that
 * the finally block always ends.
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
 * PurchaseServiceException
 */
public class PurchaseServiceException {
   /** Indicates how the exception was satisfied */
   public final ErrorAction errorAction;

   /** A message giving more information on the exception */
   public final Optional<String> message;

   /**
    * @param builder builder for this object
    * @throws NullPointerException if a required field is null
    */
   protected PurchaseServiceException(@Nonnull final Builder builder) {
      // Throws NullPointerException with this message when errorAction was never set or was JSON
      // null. The constructor is protected, so subclasses can pass their own Builder.
      this.errorAction = Preconditions.checkNotNull(builder.errorAction, "Unexpected null field: errorAction");
      // A missing or null message becomes Optional.absent().
      this.message = Optional.fromNullable(builder.message);
   }

   /**
    * Any PurchaseServiceException instance, including a subtype instance, is compared on
    * errorAction and message only.
    */
   @Override
   public boolean equals(@Nullable final Object obj) {
      if ( obj == this ) {
         return true;
      }
      if ( !(obj instanceof PurchaseServiceException) ) {
         return false;
      }
      final PurchaseServiceException other = (PurchaseServiceException)obj;
      return Objects.equal(this.errorAction, other.errorAction) &&
             Objects.equal(this.message, other.message);
   }

   @Override
   public int hashCode() {
      // Hashes the same two fields that equals compares, keeping the two consistent.
      return Objects.hashCode(
         this.errorAction,
         this.message);
   }

   @Override
   public String toString() {
      return MoreObjects.toStringHelper(this)
         .add("errorAction", this.errorAction)
         .add("message", this.message)
         .toString();
   }

   /**
    * Builder for {@link PurchaseServiceException}.
    */
   @NotThreadSafe
   @VisibleForTesting
   public static class Builder {
      /** Indicates how the exception was satisfied */
      public ErrorAction errorAction;
      /** A message giving more information on the exception */
      public String message;

      /**
       * Fails with NullPointerException when errorAction is unset, so a built object always has an
       * error action.
       */
      public PurchaseServiceException build() {
         return new PurchaseServiceException(this);
      }
   }

   /**
    * Parses PurchaseServiceException objects.
    */
   public static class Parser extends JacksonJsonParserBase<PurchaseServiceException> {
      /**
       * Both sub-parsers are created once in the constructor and shared by every parse call on
       * this Parser.
       */
      private final ErrorAction.Parser mErrorActionParser;
      private final SimpleParsers.StringParser mexceptionMessageParser;
      /**
       * @param mapper {@link ObjectMapper} to use during parsing.
       */
      public Parser(@Nonnull final ObjectMapper mapper) {
         super(mapper);
         this.mErrorActionParser = new ErrorAction.Parser(mapper);
         this.mexceptionMessageParser = SimpleParsers.StringParser.INSTANCE;
      }

      @Nonnull
      private PurchaseServiceException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         final Builder builder = new PurchaseServiceException.Builder();
         // Precondition: jp must already be positioned on the START_OBJECT token of this value.
         JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
         JsonToken current = jp.nextToken();
         while ( JsonValidator.isInsideObject(current) ) {
            if ( current == JsonToken.FIELD_NAME ) {
               final String fieldName = jp.getCurrentName();
               // Advances onto the value. Each sub-parser consumes that value, leaving the parser
               // on its final token for the nextToken at the end of the loop.
               current = jp.nextToken();
               final JsonToken valueToken = jp.getCurrentToken();
               try {
                  switch ( fieldName ) {
                  case "errorAction":
                     // JSON null bypasses the sub-parser and leaves errorAction null, which the
                     // check after the loop then rejects.
                     builder.errorAction = valueToken == JsonToken.VALUE_NULL ? null : this.mErrorActionParser.parse(jp);
                     break;
                  case "message":
                     // A null message is allowed and simply stays absent. If the key appears
                     // twice, the last value wins.
                     builder.message = valueToken == JsonToken.VALUE_NULL ? null : this.mexceptionMessageParser.parse(jp);
                     break;
                  default:
                     // skipChildren passes over the whole of an unknown nested object or array so
                     // the loop resumes at the next key.
                     jp.skipChildren();
                     break;
                  }
               }
               catch ( JsonContractException jce ) {
                  // Skips the remainder of the value when the current token opens an object or
                  // array. The error is logged and parsing continues, so a failed message just
                  // stays absent, while a failed errorAction is caught by the required check
                  // below.
                  jp.skipChildren();
                  final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
                  stp.exception(jce, fieldName+" failed to parse when parsing PurchaseServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
            current = jp.nextToken();
         }
         // A missing, null or unparseable errorAction causes the whole exception object to be
         // rejected here.
         JsonParsingUtils.checkNotNull(builder.errorAction, this, "errorAction");
         return builder.build();
      }

      @Nonnull
      private PurchaseServiceException parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
         // The node must be a JSON object. Field values are then fetched by name from the
         // already-built tree.
         JsonParsingUtils.throwIfNotObject(jn, "PurchaseServiceException");
         final Builder builder = new PurchaseServiceException.Builder();
         final Iterator<String> fieldNames = jn.fieldNames();
         while ( fieldNames.hasNext() ) {
            final String fieldName = fieldNames.next();
            // jn.get cannot miss here, because fieldName comes from the node's own field iterator.
            final JsonNode subNode = jn.get(fieldName);
            try {
               switch ( fieldName ) {
               case "errorAction":
                  builder.errorAction = subNode.isNull() ? null : this.mErrorActionParser.parse(subNode);
                  break;
               case "message":
                  builder.message = subNode.isNull() ? null : this.mexceptionMessageParser.parse(subNode);
                  break;
               default:
                  break;
               }
            }
            catch ( JsonContractException jce ) {
               // There is no token stream to skip on this path, so a failure is only logged and
               // the loop moves to the next field name.
               final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
               stp.exception(jce, fieldName+" failed to parse when parsing PurchaseServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
         }
         // The same required-field rule as the streaming path applies, so both inputs reject the
         // same shapes.
         JsonParsingUtils.checkNotNull(builder.errorAction, this, "errorAction");
         return builder.build();
      }

      @Nonnull
      @Override
      public PurchaseServiceException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
         // beginTrace returns a token that the finally block passes to endTrace, closing the trace
         // on both success and exception.
         final Object traceToken = stp.beginTrace("PurchaseServiceException:Parse");
         try {
            return this.parseInternal(jp);
         }
         finally {
            stp.endTrace(traceToken);
         }
      }

      @Nonnull
      @Override
      public PurchaseServiceException parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
         final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
         // The separate "ParseTree" trace name tells tree parsing apart from the streaming path.
         final Object traceToken = stp.beginTrace("PurchaseServiceException:ParseTree");
         try {
            return this.parseInternal(jn);
         }
         finally {
            stp.endTrace(traceToken);
         }
      }
   }
}
