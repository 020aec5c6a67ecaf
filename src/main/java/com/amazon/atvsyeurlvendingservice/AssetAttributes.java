/*
 * Holds two optional string values, gti and vcid, and reads them from a JSON object either by
 * streaming tokens or by walking a parsed tree. Both Parser paths write into a mutable Builder and
 * then call build(). The private constructor wraps each value with Optional.fromNullable, so a
 * missing key, an explicit null and a value that failed to parse all yield Optional.absent(). A
 * field that fails to parse is reported through ServiceTypesProxy and parsing carries on with the
 * remaining keys.
 */
package com.amazon.atvsyeurlvendingservice;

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
import javax.annotation.concurrent.NotThreadSafe;

public class AssetAttributes {

   @Nonnull
   public final Optional<String> gti;

   @Nonnull
   public final Optional<String> vcid;

    /**
     * Only Builder.build() calls this; it takes the builder's two values at that moment, so later
     * builder changes do not reach this instance.
     */
    private AssetAttributes(@Nonnull final Builder builder) {
        gti = Optional.fromNullable(builder.gti);
        vcid = Optional.fromNullable(builder.vcid);
   }

   @Override
   public boolean equals(final Object obj) {
       if (obj == this) {
           return true;
       }
       if (!(obj instanceof AssetAttributes)) {
           return false;
       }
       AssetAttributes that = (AssetAttributes)obj;
       // Value equality over both Optionals: {"gti": "a"} and {"gti": "a", "vcid": null} parse to
       // equal instances, because absent equals absent.
       return (Objects.equal(this.gti, that.gti))
            && (Objects.equal(this.vcid, that.vcid));
   }

   @Override
   public int hashCode() {
       // Hashes the same two fields equals compares, so equal instances share a hash code.
       return Objects.hashCode(this.gti, this.vcid);
   }

   @Override
   public String toString() {
       return MoreObjects.toStringHelper(this)
            .add("gti", gti)
            .add("vcid", vcid)
            .toString();
   }

    /**
     * A builder for immutable instances of {@link AssetAttributes}.
     */
    @VisibleForTesting @NotThreadSafe
    public static class Builder {

        /**
         * Public and nullable, with null meaning unset; the parsers assign these directly before
         * calling build().
         */
        public String gti;
        public String vcid;

        /**
         * Creates a new immutable {@link AssetAttributes} using the currently populated builder values.
         */
        @SuppressWarnings("UnusedReturnValue")
        @Nonnull
        public AssetAttributes build() {
            return new AssetAttributes(this);
        }
   }


   public static class Parser extends JacksonJsonParserBase<AssetAttributes>
   {
       /**
        * One shared StringParser instance reads both keys.
        */
       final private SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
       public Parser(@Nonnull ObjectMapper objectMapper) {
           super(objectMapper);
       }
 
       @Nonnull
       private  AssetAttributes parseInternal(@Nonnull JsonParser parser)
           throws IOException, JsonParseException, JsonContractException {
           Builder builder = new Builder();
           // Precondition: the parser must already sit on the object's opening brace, or
           // checkEqual fails before anything is read.
           JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
           for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
               if (token == JsonToken.FIELD_NAME) {
                   String currentName = parser.getCurrentName();
                   // Steps onto the value so the string parser reads from the current token; the
                   // token is kept to spot an explicit null.
                   parser.nextToken();
                   JsonToken valueToken = parser.getCurrentToken();
                   try {
                       switch (currentName)
                       {
                           case "gti":
                               // A repeated key overwrites, so its last occurrence wins, and an
                               // explicit null resets any earlier value to null.
                               builder.gti = ((valueToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser));
                               break;
                           case "vcid":
                               builder.vcid = ((valueToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser));
                               break;
                           default:
                               // skipChildren passes over an object or array under an unknown key
                               // so its inner names are not read as fields here; scalars need no
                               // skipping.
                               parser.skipChildren();
                       }
                   }
                   catch (JsonContractException e) {
                       // Skips any container the parser still sits on, then reports the failure;
                       // the field keeps its earlier value and the loop continues.
                       parser.skipChildren();
                       ServiceTypesProxy
                           .getInstance()
                           .exception(e, (currentName + " failed to parse when parsing AssetAttributes so we may drop this from the response (if field was required). Will try to continue parsing."));
                   }
               }
           }
          return builder.build();
       }

       @Nonnull
       private  AssetAttributes parseInternal(@Nonnull JsonNode node)
           throws IOException, JsonContractException {
           // Rejects a node that is not a JSON object before reading fields.
           JsonParsingUtils.throwIfNotObject(node, "AssetAttributes");
           Builder builder = new Builder();
           for (Iterator<String> fieldNames = node.fieldNames(); fieldNames.hasNext();) {
               String currentName = fieldNames.next();
               JsonNode valueNode = node.get(currentName);
               try {
                   // No default branch: keys other than gti and vcid are simply ignored, since a
                   // tree needs no skipping.
                   switch (currentName)
                   {
                       case "gti":
                           builder.gti = ((valueNode.isNull()) ? null : mstringTargetParser.parse(valueNode));
                           break;
                       case "vcid":
                           builder.vcid = ((valueNode.isNull()) ? null : mstringTargetParser.parse(valueNode));
                           break;
                   }
               }
               catch (JsonContractException e) {
                   ServiceTypesProxy
                       .getInstance()
                       .exception(e, (currentName + " failed to parse when parsing AssetAttributes so we may drop this from the response (if field was required). Will try to continue parsing."));
               }
           }
          return builder.build();
       }

       @Override
       @Nonnull
       public AssetAttributes parse(@Nonnull JsonParser parser)
           throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // The finally block closes the trace even when parsing throws.
            Object trace = typesProxy.beginTrace("AssetAttributes:Parse");
            try {
               return parseInternal(parser);
            } finally {
                typesProxy.endTrace(trace);
            }
       }

       @Override
       @Nonnull
       public AssetAttributes parse(@Nonnull JsonNode node)
           throws IOException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // A separate trace label distinguishes tree parsing from streaming.
            Object trace = typesProxy.beginTrace("AssetAttributes:ParseTree");
            try {
               return parseInternal(node);
            } finally {
                typesProxy.endTrace(trace);
            }
       }

   }

}
