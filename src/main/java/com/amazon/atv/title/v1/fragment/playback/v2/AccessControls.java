/*
 * Holds access-control settings read from JSON: an optional PIN length and an optional immutable
 * list of Restriction entries. The Parser accepts either a streaming Jackson parser or a JSON
 * tree, fills a Builder and calls build(), which turns null builder fields into Optional.absent().
 * Each field is parsed inside its own try, so a contract failure on one key is reported to
 * ServiceTypesProxy and leaves that member absent. Parsing then continues with the next key.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class AccessControls {
   /**
    * Absent when pinLength is missing, null or rejected with a contract error.
    */
   public final Optional<Integer> pinLength;
   /**
    * Present only when a non-null restrictions value was parsed by the nested Restriction list
    * parser.
    */
   public final Optional<ImmutableList<Restriction>> restrictions;

   private AccessControls(AccessControls.Builder builder) {
      this.pinLength = Optional.fromNullable(builder.pinLength);
      this.restrictions = Optional.fromNullable(builder.restrictions);
   }

   public boolean equals(Object obj) {
      if(obj == this) {
         return true;
      } else if(!(obj instanceof AccessControls)) {
         return false;
      } else {
         AccessControls other = (AccessControls)obj;
         // Restrictions compare as lists, element by element in order, so equality also depends on
         // Restriction.equals.
         return Objects.equal(this.pinLength, other.pinLength) && Objects.equal(this.restrictions, other.restrictions);
      }
   }

   public int hashCode() {
      // Uses the same two members as equals, so equal instances hash alike.
      return Objects.hashCode(new Object[]{this.pinLength, this.restrictions});
   }

   public String toString() {
      return MoreObjects.toStringHelper(this).add("pinLength", this.pinLength).add("restrictions", this.restrictions).toString();
   }

   public static class Parser extends JacksonJsonParserBase<AccessControls> {
      private final ListParser<Restriction> mRestrictionListParser;
      private final SimpleParsers.IntegerParser mNullableIntegerParser;

      public Parser(@Nonnull ObjectMapper objMapper) {
         super(objMapper);
         // Wraps a Restriction parser built from the same ObjectMapper. It is created once per
         // Parser, so reusing this Parser avoids rebuilding the child parsers.
         this.mRestrictionListParser = ListParser.newParser(new Restriction.Parser(objMapper));
         this.mNullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
      }

      @Nonnull
      private AccessControls parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         AccessControls.Builder builder = new AccessControls.Builder();
         // Parsing starts only when jp is positioned on START_OBJECT, which the enclosing parser
         // is expected to arrange.
         JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

         for(JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
            if(token == JsonToken.FIELD_NAME) {
               String field = jp.getCurrentName();
               jp.nextToken();
               // The value token is read before parsing so that a JSON null can short-circuit to a
               // null builder field.
               JsonToken fieldToken = jp.getCurrentToken();

               try {
                  switch(field) {
                     case "pinLength":
                        // Example: {"pinLength":4,"restrictions":null} sets pinLength to 4 and
                        // leaves restrictions null, so build() yields Optional.of(4) and an absent
                        // list.
                        builder.pinLength = fieldToken == JsonToken.VALUE_NULL?null:this.mNullableIntegerParser.parse(jp);
                        break;
                     case "restrictions":
                        // The loop relies on the list parser leaving jp on the last token of the
                        // array, so the next nextToken reaches the following key.
                        builder.restrictions = fieldToken == JsonToken.VALUE_NULL?null:this.mRestrictionListParser.parse(jp);
                        break;
                     default:
                        // Skipping unknown keys whole keeps nested objects or arrays from being
                        // misread as fields of AccessControls.
                        jp.skipChildren();
                  }
               } catch (JsonContractException e) {
                  // After a failure, jp may still be inside the value; skipChildren moves past it
                  // before the report is made and the loop continues.
                  jp.skipChildren();
                  ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                  proxy.exception(e, field + " failed to parse when parsing AccessControls so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
         }

         return builder.build();
      }

      @Nonnull
      private AccessControls parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
         // Anything other than an object fails here, before the loop and outside its catch.
         JsonParsingUtils.throwIfNotObject(node, "AccessControls");
         AccessControls.Builder builder = new AccessControls.Builder();
         Iterator<String> iterator = node.fieldNames();

         while(iterator.hasNext()) {
            String field = iterator.next();
            JsonNode fieldNode = node.get(field);

            try {
               switch(field) {
                  case "pinLength":
                     builder.pinLength = fieldNode.isNull()?null:this.mNullableIntegerParser.parse(fieldNode);
                     break;
                  case "restrictions":
                     // Tree nodes are read independently by name, so a bad restrictions value
                     // cannot disturb the position for later fields.
                     builder.restrictions = fieldNode.isNull()?null:this.mRestrictionListParser.parse(fieldNode);
                     break;
                  default:
                     break;
               }
            } catch (JsonContractException e) {
               ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
               proxy.exception(e, field + " failed to parse when parsing AccessControls so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
         }

         return builder.build();
      }

      @Nonnull
      public AccessControls parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
         // Each parse opens a trace and closes it in finally, so a thrown exception does not leave
         // the trace open.
         Object handle = proxy.beginTrace("AccessControls:Parse");

         AccessControls result;
         try {
            result = this.parseInternal(jp);
         } finally {
            proxy.endTrace(handle);
         }

         return result;
      }

      @Nonnull
      public AccessControls parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
         ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
         Object handle = proxy.beginTrace("AccessControls:ParseTree");

         AccessControls result;
         try {
            result = this.parseInternal(node);
         } finally {
            proxy.endTrace(handle);
         }

         return result;
      }
   }

   /**
    * The Builder is a scratch holder for one parse and must not be shared across threads. Calling
    * build() twice gives two separate AccessControls built from the same field values.
    */
   @NotThreadSafe
   @VisibleForTesting
   public static class Builder {
      public Integer pinLength;
      public ImmutableList<Restriction> restrictions;

      public AccessControls build() {
         return new AccessControls(this);
      }
   }
}
