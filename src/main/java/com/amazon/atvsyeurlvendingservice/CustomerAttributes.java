/*
 * Holds three optional customer-related strings and reads them from a JSON object, either by
 * streaming tokens or by walking an already parsed tree. Both Parser paths fill a mutable Builder
 * and then call build(). The private constructor wraps each value with Optional.fromNullable, so a
 * missing key, an explicit null and a value that failed to parse all become Optional.absent(). The
 * public parse overloads wrap the matching private parseInternal in a trace. A field that breaks
 * its contract is reported through ServiceTypesProxy while the remaining keys are still parsed.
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

public class CustomerAttributes {

   @Nonnull
   public final Optional<String> geoToken;

   @Nonnull
   public final Optional<String> currentTerritory;

   @Nonnull
   public final Optional<String> obfuscatedCustomerId;

    /**
     * Only Builder.build() calls this; it takes the three builder values at that moment, so later
     * changes to the builder do not reach this instance.
     */
    private CustomerAttributes(@Nonnull final Builder builder) {
        geoToken = Optional.fromNullable(builder.geoToken);
        currentTerritory = Optional.fromNullable(builder.currentTerritory);
        obfuscatedCustomerId = Optional.fromNullable(builder.obfuscatedCustomerId);
   }

   @Override
   public boolean equals(final Object obj) {
       if (obj == this) {
           return true;
       }
       if (!(obj instanceof CustomerAttributes)) {
           return false;
       }
       CustomerAttributes that = (CustomerAttributes)obj;
       // Compares all three Optionals by value: {"geoToken": "g"} and {"geoToken": "g",
       // "currentTerritory": null} parse to equal instances, since absent equals absent.
       return (Objects.equal(this.geoToken, that.geoToken))
            && (Objects.equal(this.currentTerritory, that.currentTerritory))
            && (Objects.equal(this.obfuscatedCustomerId, that.obfuscatedCustomerId));
   }

   @Override
   public int hashCode() {
       // Hashes the same three fields that equals compares, keeping equal instances at equal hash
       // codes.
       return Objects.hashCode(this.geoToken, this.currentTerritory, this.obfuscatedCustomerId);
   }

   @Override
   public String toString() {
       // Unset values print as Optional.absent() rather than being left out.
       return MoreObjects.toStringHelper(this)
            .add("geoToken", geoToken)
            .add("currentTerritory", currentTerritory)
            .add("obfuscatedCustomerId", obfuscatedCustomerId)
            .toString();
   }

    /**
     * A builder for immutable instances of {@link CustomerAttributes}.
     */
    @VisibleForTesting @NotThreadSafe
    public static class Builder {

        /**
         * Public and nullable, with null meaning unset; the parsers assign them directly, and each
         * build() call creates a new instance from their current values.
         */
        public String geoToken;
        public String currentTerritory;
        public String obfuscatedCustomerId;

        /**
         * Creates a new immutable {@link CustomerAttributes} using the currently populated builder values.
         */
        @SuppressWarnings("UnusedReturnValue")
        @Nonnull
        public CustomerAttributes build() {
            return new CustomerAttributes(this);
        }
   }


   public static class Parser extends JacksonJsonParserBase<CustomerAttributes>
   {
       /**
        * One shared StringParser instance reads all three keys.
        */
       final private SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
       public Parser(@Nonnull ObjectMapper objectMapper) {
           super(objectMapper);
       }
 
       @Nonnull
       private  CustomerAttributes parseInternal(@Nonnull JsonParser parser)
           throws IOException, JsonParseException, JsonContractException {
           Builder builder = new Builder();
           // Precondition: the caller must leave the parser on the object's opening brace, and
           // checkEqual enforces it before any token is consumed.
           JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
           // Each pass advances one token while JsonValidator.isInsideObject accepts it; values
           // are consumed in the switch, so only field names should reach the check below.
           for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
               if (token == JsonToken.FIELD_NAME) {
                   String currentName = parser.getCurrentName();
                   // Steps onto the value so the string parser reads from the current token; the
                   // token is kept to detect an explicit null.
                   parser.nextToken();
                   JsonToken valueToken = parser.getCurrentToken();
                   try {
                       switch (currentName)
                       {
                           case "currentTerritory":
                               // An explicit null stores null and later becomes absent; a repeated
                               // key overwrites, so its last occurrence wins.
                               builder.currentTerritory = ((valueToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser));
                               break;
                           case "geoToken":
                               builder.geoToken = ((valueToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser));
                               break;
                           case "obfuscatedCustomerId":
                               builder.obfuscatedCustomerId = ((valueToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser));
                               break;
                           default:
                               // For unknown keys, skipChildren passes over an object or array
                               // value to its matching close so its inner names are not read as
                               // fields of this object.
                               parser.skipChildren();
                       }
                   }
                   catch (JsonContractException e) {
                       // Skips any container the parser still sits on, then reports the failure
                       // instead of rethrowing; the field keeps its earlier value, and only
                       // JsonContractException is caught here.
                       parser.skipChildren();
                       ServiceTypesProxy
                           .getInstance()
                           .exception(e, (currentName + " failed to parse when parsing CustomerAttributes so we may drop this from the response (if field was required). Will try to continue parsing."));
                   }
               }
           }
          // Keys never seen stay null in the builder and become absent in the result.
          return builder.build();
       }

       @Nonnull
       private  CustomerAttributes parseInternal(@Nonnull JsonNode node)
           throws IOException, JsonContractException {
           // Rejects a node that is not a JSON object before reading any field.
           JsonParsingUtils.throwIfNotObject(node, "CustomerAttributes");
           Builder builder = new Builder();
           for (Iterator<String> fieldNames = node.fieldNames(); fieldNames.hasNext();) {
               String currentName = fieldNames.next();
               JsonNode valueNode = node.get(currentName);
               try {
                   // No default branch: unknown keys are ignored, since tree values need no
                   // skipping.
                   switch (currentName)
                   {
                       case "currentTerritory":
                           builder.currentTerritory = ((valueNode.isNull()) ? null : mstringTargetParser.parse(valueNode));
                           break;
                       case "geoToken":
                           builder.geoToken = ((valueNode.isNull()) ? null : mstringTargetParser.parse(valueNode));
                           break;
                       case "obfuscatedCustomerId":
                           builder.obfuscatedCustomerId = ((valueNode.isNull()) ? null : mstringTargetParser.parse(valueNode));
                           break;
                   }
               }
               catch (JsonContractException e) {
                   // Same reporting as the streaming path; the field stays unset and iteration
                   // moves on to the next key.
                   ServiceTypesProxy
                       .getInstance()
                       .exception(e, (currentName + " failed to parse when parsing CustomerAttributes so we may drop this from the response (if field was required). Will try to continue parsing."));
               }
           }
          return builder.build();
       }

       @Override
       @Nonnull
       public CustomerAttributes parse(@Nonnull JsonParser parser)
           throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace even when parseInternal throws.
            Object trace = typesProxy.beginTrace("CustomerAttributes:Parse");
            try {
               return parseInternal(parser);
            } finally {
                typesProxy.endTrace(trace);
            }
       }

       @Override
       @Nonnull
       public CustomerAttributes parse(@Nonnull JsonNode node)
           throws IOException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // A separate trace label keeps tree parsing apart from streaming in the traces.
            Object trace = typesProxy.beginTrace("CustomerAttributes:ParseTree");
            try {
               return parseInternal(node);
            } finally {
                typesProxy.endTrace(trace);
            }
       }

   }

}
