/*
 * Models an immutable section that adds widgets, an optional blueprint and optional page content
 * traits to the fields it inherits from SectionBase, and reads it from JSON. The nested Parser
 * fills a Builder from either a streaming JsonParser or an already-read JsonNode tree. Both paths
 * set the same builder fields, including inherited ones such as analytics, version, text, subtext
 * and cache, then check widgets and cache and call build. A field whose value breaks its contract
 * is reported through ServiceTypesProxy and left unset, and the rest of the section is still
 * parsed.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
 * Instances come only from Builder.build, since the constructor is private. Equality and hashing
 * include the SectionBase state through the super calls.
 */
public class SectionV2 extends SectionBase {
   @Nonnull
   public final Widgets widgets;
   /**
    * Absent when the JSON had no blueprint key, an explicit null, or a blueprint that failed to
    * parse, because each of these leaves builder.blueprint null.
    */
   @Nonnull
   public final Optional<Blueprint> blueprint;
   /**
    * Absent under the same three conditions as blueprint; when present it holds the enum constants
    * read from the JSON array, in array order.
    */
   @Nonnull
   public final Optional<ImmutableList<ContentTrait>> pageContentTraits;

   private SectionV2(@Nonnull com.amazon.atv.discovery.SectionV2.Builder builder) {
      // Base fields are copied first, so the base constructor's own checks run before widgets is
      // checked.
      super(builder);
     // A null widgets fails here with a NullPointerException naming the field, even when the
     // Builder was filled by hand rather than by Parser.
     this.widgets = com.google.common.base.Preconditions.checkNotNull(builder.widgets, "Unexpected null field: widgets");
      // Optional.fromNullable turns a null builder value into Optional.absent(), so callers never
      // see null in these fields.
      this.blueprint = Optional.fromNullable(builder.blueprint);
      this.pageContentTraits = Optional.fromNullable(builder.pageContentTraits);
   }

   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof com.amazon.atv.discovery.SectionV2)) {
         return false;
      } else {
         com.amazon.atv.discovery.SectionV2 that = (com.amazon.atv.discovery.SectionV2)obj;
         // super.equals keeps the inherited fields part of equality, which matches hashCode
         // folding in super.hashCode().
         return super.equals(obj) && Objects.equal(this.widgets, that.widgets) && Objects.equal(this.blueprint, that.blueprint) && Objects.equal(this.pageContentTraits, that.pageContentTraits);
      }
   }

   public int hashCode() {
      return Objects.hashCode(super.hashCode(), this.widgets, this.blueprint, this.pageContentTraits);
   }

   public String toString() {
      // Only the three fields declared in this class are listed; the inherited fields do not
      // appear in the output.
      return MoreObjects.toStringHelper(this).add("widgets", this.widgets).add("blueprint", this.blueprint).add("pageContentTraits", this.pageContentTraits).toString();
   }

   /**
    * Parser writes the public fields directly. Each build call constructs a new SectionV2 from the
    * current field values, so a builder can be reused.
    */
   @VisibleForTesting
   @NotThreadSafe
   public static class Builder extends SectionBase.Builder {
      public Widgets widgets;
      public Blueprint blueprint;
      public ImmutableList<ContentTrait> pageContentTraits;

      public Builder() {
      }

      public com.amazon.atv.discovery.SectionV2 build() {
         return new com.amazon.atv.discovery.SectionV2(this);
      }
   }

   /**
    * Each sub-parser is created once in the constructor and reused for every parse call on this
    * Parser.
    */
   public static class Parser extends JacksonJsonParserBase<com.amazon.atv.discovery.SectionV2> {
      private final Widgets.Parser mWidgetsParser;
      private final CacheControlPolicy.Parser mCacheControlPolicyParser;
      private final ListParser<ContentTrait> mContentTraitsParser;
      private final Analytics.Parser mAnalyticsParser;
      private final SimpleParsers.StringParser mStringParser;
      private final Blueprint.Parser mBlueprintParser;

      public Parser(@Nonnull ObjectMapper mapper) {
         super(mapper);
         this.mWidgetsParser = new Widgets.Parser(mapper);
         this.mCacheControlPolicyParser = new CacheControlPolicy.Parser(mapper);
         // EnumParser maps each array element to a ContentTrait constant, and ListParser applies
         // it across the whole array.
         this.mContentTraitsParser = ListParser.newParser(EnumParser.<ContentTrait> newParser(ContentTrait.class));
         this.mAnalyticsParser = new Analytics.Parser(mapper);
         this.mStringParser = SimpleParsers.StringParser.INSTANCE;
         this.mBlueprintParser = new Blueprint.Parser(mapper);
      }

      @Nonnull
      private com.amazon.atv.discovery.SectionV2 parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         com.amazon.atv.discovery.SectionV2.Builder builder = new com.amazon.atv.discovery.SectionV2.Builder();
         // The streaming path requires the parser to already stand on the section's opening brace;
         // the loop then reads tokens until isInsideObject reports that the object has closed.
         JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
         for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
            if (token == JsonToken.FIELD_NAME) {
               final String fieldName = jp.getCurrentName();
               // Moving onto the value lets each sub-parser start at the value's first token and
               // lets the null tests below see VALUE_NULL for an explicit null. A repeated key
               // simply overwrites the earlier builder value.
               token = jp.nextToken();
               try {
                  switch (fieldName) {
                     case "widgets":
                        // An explicit "widgets": null leaves the builder field null, and that case
                        // is then caught by the required-field check after the loop.
                        builder.widgets = token == JsonToken.VALUE_NULL ? null :
                           mWidgetsParser.parse(jp);
                        break;
                     case "analytics":
                        builder.analytics = token == JsonToken.VALUE_NULL ? null :
                           mAnalyticsParser.parse(jp);
                        break;
                     case "blueprint":
                        builder.blueprint = token == JsonToken.VALUE_NULL ? null :
                           mBlueprintParser.parse(jp);
                        break;
                     case "version":
                        // Because version is a primitive, a null cannot be stored. The exception
                        // thrown here is caught by the handler below, reported, and parsing
                        // continues with version left as the builder had it. For example,
                        // {"version": null, ...} can still produce a section when widgets and
                        // cache parse.
                        if (token == JsonToken.VALUE_NULL) {
                           throw new JsonContractException("primitive field version can't be null");
                        } else {
                           builder.version = SimpleParsers.parsePrimitiveInt(jp);
                        }
                        break;
                     case "pageContentTraits":
                        builder.pageContentTraits = token == JsonToken.VALUE_NULL ? null :
                           mContentTraitsParser.parse(jp);
                        break;
                     case "text":
                        builder.text = token == JsonToken.VALUE_NULL ? null :
                           mStringParser.parse(jp);
                        break;
                     case "subtext":
                        builder.subtext = token == JsonToken.VALUE_NULL ? null :
                           mStringParser.parse(jp);
                        break;
                     case "cache":
                        builder.cache = token == JsonToken.VALUE_NULL ? null :
                           mCacheControlPolicyParser.parse(jp);
                        break;
                     default:
                        // Keys not listed above are skipped together with any nested object or
                        // array, so extra fields in the response do not stop parsing.
                        jp.skipChildren();
                  }
               } catch (JsonContractException e) {
                  // skipChildren moves past the value when the parser stands on its opening brace
                  // or bracket, so the loop can resume at a later field. The failed field keeps
                  // its earlier builder value, which is null unless an earlier duplicate key set
                  // it.
                  jp.skipChildren();
                  ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SectionV2 " +
                     "so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
         }
         // Required fields are checked only after the whole object has been read, so a widgets or
         // cache that is missing, null or failed is detected here rather than at its key.
         JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
         JsonParsingUtils.checkNotNull(builder.cache, this, "cache");
         return builder.build();
      }

      @Nonnull
      private com.amazon.atv.discovery.SectionV2 parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
         // The tree path rejects a non-object node up front and needs no token positioning,
         // because the whole object is already in memory.
         JsonParsingUtils.throwIfNotObject(node, "SectionV2");
         com.amazon.atv.discovery.SectionV2.Builder builder = new com.amazon.atv.discovery.SectionV2.Builder();
         for (Iterator<String> fieldNames = node.fieldNames(); fieldNames.hasNext(); ) {
            final String fieldName = fieldNames.next();
            JsonNode fieldNode = node.get(fieldName);
            try {
               // Unlike the streaming path, this switch has no default case: unknown keys are
               // ignored, and there is nothing to skip.
               switch (fieldName) {
                  case "widgets":
                     builder.widgets = fieldNode.isNull() ? null :
                             mWidgetsParser.parse(fieldNode);
                     break;
                  case "analytics":
                     builder.analytics = fieldNode.isNull() ? null :
                             mAnalyticsParser.parse(fieldNode);
                     break;
                  case "blueprint":
                     builder.blueprint = fieldNode.isNull() ? null :
                             mBlueprintParser.parse(fieldNode);
                     break;
                  case "version":
                     if (fieldNode.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                     } else {
                        builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                     }
                     break;
                  case "pageContentTraits":
                     builder.pageContentTraits = fieldNode.isNull() ? null :
                             mContentTraitsParser.parse(fieldNode);
                     break;
                  case "text":
                     builder.text = fieldNode.isNull() ? null :
                             mStringParser.parse(fieldNode);
                     break;
                  case "subtext":
                     builder.subtext = fieldNode.isNull() ? null :
                             mStringParser.parse(fieldNode);
                     break;
                  case "cache":
                     builder.cache = fieldNode.isNull() ? null :
                             mCacheControlPolicyParser.parse(fieldNode);
                     break;
               }
            } catch (JsonContractException e) {
               // No skip is needed after a failure here; the next iteration just takes the next
               // field name from the iterator.
               ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SectionV2 " +
                       "so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
         }
         JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
         JsonParsingUtils.checkNotNull(builder.cache, this, "cache");
         return builder.build();
      }

      @Nonnull
      public com.amazon.atv.discovery.SectionV2 parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
         ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
         // The trace spans the whole parse and is closed in the finally block, so it ends even
         // when parseInternal throws.
         Object trace = proxy.beginTrace("SectionV2:Parse");
         try {
            return parseInternal(jp);
         } finally {
            proxy.endTrace(trace);
         }
      }

      @Nonnull
      public com.amazon.atv.discovery.SectionV2 parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
         ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
         // Tree parses use the separate trace name "ParseTree", so the two entry points can be
         // told apart in traces.
         Object trace = proxy.beginTrace("SectionV2:ParseTree");
         try {
            return parseInternal(node);
         } finally {
            proxy.endTrace(trace);
         }
      }
   }
}
