/*
 * Models an immutable seed made of a required list of items, an optional list of actions and
 * required text, and reads it from JSON. Its Parser fills a public-field Builder either by walking
 * a streaming JsonParser or by iterating the fields of a JsonNode tree. Any field that breaks its
 * contract is reported through ServiceTypesProxy and parsing continues; then seedItems and
 * seedText are checked before build is called. The constructor checks those same two fields again,
 * so a Builder filled by hand without them fails with a NullPointerException.
 */
package com.amazon.atv.discovery;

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

/**
 * The constructor is private, so instances come only from Builder.build.
 */
public class Seed {
   @Nonnull
   public final ImmutableList<Item> seedItems;
   /**
    * Absent when the JSON had no seedActions key, an explicit null, or a list that failed to
    * parse.
    */
   @Nonnull
   public final Optional<ImmutableList<Action>> seedActions;
   @Nonnull
   public final String seedText;

   private Seed(@Nonnull com.amazon.atv.discovery.Seed.Builder builder) {
     // A null seedItems fails here with a NullPointerException naming the field; seedText is
     // checked the same way two lines below.
     this.seedItems = com.google.common.base.Preconditions.checkNotNull(builder.seedItems, "Unexpected null field: seedItems");
      // Optional.fromNullable maps a null builder value to Optional.absent().
      this.seedActions = Optional.fromNullable(builder.seedActions);
     this.seedText = com.google.common.base.Preconditions.checkNotNull(builder.seedText, "Unexpected null field: seedText");
   }

   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof com.amazon.atv.discovery.Seed)) {
         return false;
      } else {
         com.amazon.atv.discovery.Seed that = (com.amazon.atv.discovery.Seed)obj;
         // Equality compares all three fields, and hashCode combines the same three, so equal
         // seeds hash alike.
         return Objects.equal(this.seedItems, that.seedItems) && Objects.equal(this.seedActions, that.seedActions) && Objects.equal(this.seedText, that.seedText);
      }
   }

   public int hashCode() {
      return Objects.hashCode(this.seedItems, this.seedActions, this.seedText);
   }

   public String toString() {
      return MoreObjects.toStringHelper(this).add("seedItems", this.seedItems).add("seedActions", this.seedActions).add("seedText", this.seedText).toString();
   }

   /**
    * Parser assigns these public fields directly. Each build call makes a new Seed from their
    * current values.
    */
   @VisibleForTesting
   @NotThreadSafe
   public static class Builder {
      public ImmutableList<Item> seedItems;
      public ImmutableList<Action> seedActions;
      public String seedText;

      public Builder() {
      }

      public com.amazon.atv.discovery.Seed build() {
         return new com.amazon.atv.discovery.Seed(this);
      }
   }

   /**
    * The list parsers wrap per-element Item and Action parsers; all of them are built once per
    * Parser and reused across calls.
    */
   public static class Parser extends JacksonJsonParserBase<com.amazon.atv.discovery.Seed> {
      private final ListParser<Item> mItemListParser;
      private final ListParser<Action> mActionListParser;
      private final SimpleParsers.StringParser mStringParser;

      public Parser(@Nonnull ObjectMapper mapper) {
         super(mapper);
         // ListParser applies Item.Parser to each array element, and the resulting list is stored
         // in builder.seedItems.
         this.mItemListParser = ListParser.newParser(new Item.Parser(mapper));
         this.mActionListParser = ListParser.newParser(new Action.Parser(mapper));
         this.mStringParser = SimpleParsers.StringParser.INSTANCE;
      }

      @Nonnull
      private com.amazon.atv.discovery.Seed parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         com.amazon.atv.discovery.Seed.Builder builder = new com.amazon.atv.discovery.Seed.Builder();
         // Parsing must start on the seed's opening brace; the loop ends when isInsideObject
         // reports that the object has closed.
         JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
         for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
            if (token == JsonToken.FIELD_NAME) {
               final String fieldName = jp.getCurrentName();
               // Advancing onto the value lets the null test see VALUE_NULL and lets each list or
               // string parser start at the value itself. A repeated key overwrites the earlier
               // value.
               token = jp.nextToken();
               try {
                  switch (fieldName) {
                     case "seedItems":
                        builder.seedItems = token == JsonToken.VALUE_NULL ? null :
                           mItemListParser.parse(jp);
                        break;
                     case "seedActions":
                        builder.seedActions = token == JsonToken.VALUE_NULL ? null :
                           mActionListParser.parse(jp);
                        break;
                     case "seedText":
                        builder.seedText = token == JsonToken.VALUE_NULL ? null :
                           mStringParser.parse(jp);
                        break;
                     default:
                        // Unknown keys are skipped together with any nested content, so the loop
                        // stays aligned on the next field name.
                        jp.skipChildren();
                  }
               } catch (JsonContractException e) {
                  // skipChildren moves past the value when the parser stands on its opening
                  // bracket or brace. The failed field keeps its earlier builder value, usually
                  // null, which the required checks below then see.
                  jp.skipChildren();
                  ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Seed " +
                     "so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
         }
         // These checks run after the whole object is read, so a seedItems or seedText that is
         // missing, null or failed is caught here; seedActions is never checked because it is
         // optional.
         JsonParsingUtils.checkNotNull(builder.seedItems, this, "seedItems");
         JsonParsingUtils.checkNotNull(builder.seedText, this, "seedText");
         return builder.build();
      }

      @Nonnull
      private com.amazon.atv.discovery.Seed parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
         // A non-object node is rejected before any field is read.
         JsonParsingUtils.throwIfNotObject(node, "Seed");
         com.amazon.atv.discovery.Seed.Builder builder = new com.amazon.atv.discovery.Seed.Builder();
         for (Iterator<String> fieldNames = node.fieldNames(); fieldNames.hasNext(); ) {
            final String fieldName = fieldNames.next();
            JsonNode fieldNode = node.get(fieldName);
            try {
               // There is no default case, so unknown keys in the tree are simply ignored.
               switch (fieldName) {
                  case "seedItems":
                     builder.seedItems = fieldNode.isNull() ? null :
                             mItemListParser.parse(fieldNode);
                     break;
                  case "seedActions":
                     builder.seedActions = fieldNode.isNull() ? null :
                             mActionListParser.parse(fieldNode);
                     break;
                  case "seedText":
                     builder.seedText = fieldNode.isNull() ? null :
                             mStringParser.parse(fieldNode);
                     break;
               }
            } catch (JsonContractException e) {
               // Nothing has to be skipped after a failure in the tree path; iteration just moves
               // to the next field name.
               ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Seed " +
                       "so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
         }
         JsonParsingUtils.checkNotNull(builder.seedItems, this, "seedItems");
         JsonParsingUtils.checkNotNull(builder.seedText, this, "seedText");
         return builder.build();
      }

      @Nonnull
      public com.amazon.atv.discovery.Seed parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
         // The trace is closed in the finally block, so it ends whether parseInternal returns or
         // throws.
         Object trace = proxy.beginTrace("Seed:Parse");
         try {
            return parseInternal(jp);
         } finally {
            proxy.endTrace(trace);
         }
      }

      @Nonnull
      public com.amazon.atv.discovery.Seed parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
         ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
         // Tree parses are traced as "Seed:ParseTree", separate from streaming parses.
         Object trace = proxy.beginTrace("Seed:ParseTree");
         try {
            return parseInternal(node);
         } finally {
            proxy.endTrace(trace);
         }
      }
   }
}
