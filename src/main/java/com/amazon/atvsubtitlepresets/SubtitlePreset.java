/*
 * Holds a subtitle style preset as twelve optional values and reads it from a JSON object, either
 * by streaming tokens or from an already parsed tree. Both Parser paths fill a mutable Builder
 * field by field and finish with build(). Build() calls the private constructor, which wraps every
 * value with Optional.fromNullable, so a key that is missing, explicitly null or rejected by its
 * parser ends up as Optional.absent(). The public parse overloads only open and close a trace
 * around the matching private parseInternal. A field that breaks its contract is reported through
 * ServiceTypesProxy and left unset rather than aborting the whole object.
 */
package com.amazon.atvsubtitlepresets;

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

/**
 * Every field is final and set only in the private constructor, so instances come only from
 * Builder.build() and cannot change afterwards.
 */
public class SubtitlePreset {

   /**
    * Each field is absent when its JSON key was missing, null or rejected by its parser, and
    * nothing here tells those three cases apart.
    */
   @Nonnull
   public final Optional<String> winColor;

   @Nonnull
   public final Optional<String> uri;

   @Nonnull
   public final Optional<String> txtColor;

   /**
    * The four Double fields are read with SimpleParsers.DoubleParser and no range is checked here,
    * so any number that parser accepts is kept as is.
    */
   @Nonnull
   public final Optional<Double> winOpacity;

   @Nonnull
   public final Optional<String> txtFont;

   @Nonnull
   public final Optional<Double> bgOpacity;

   /**
    * In practice this holds three states: Optional.of(true), Optional.of(false), or absent when
    * the key is missing or null.
    */
   @Nonnull
   public final Optional<Boolean> customized;

   @Nonnull
   public final Optional<Double> txtOpacity;

   @Nonnull
   public final Optional<String> txtEdge;

   @Nonnull
   public final Optional<String> bgColor;

   @Nonnull
   public final Optional<String> transition;

   @Nonnull
   public final Optional<Double> txtSize;

   /**
    * Reads the builder's public fields at the moment build() runs, so later changes to the builder
    * do not reach this instance; fromNullable turns each null into Optional.absent() instead of
    * throwing.
    */
   private SubtitlePreset(@Nonnull final Builder builder) {
        winColor = Optional.fromNullable(builder.winColor);
        uri = Optional.fromNullable(builder.uri);
        txtColor = Optional.fromNullable(builder.txtColor);
        winOpacity = Optional.fromNullable(builder.winOpacity);
        txtFont = Optional.fromNullable(builder.txtFont);
        bgOpacity = Optional.fromNullable(builder.bgOpacity);
        customized = Optional.fromNullable(builder.customized);
        txtOpacity = Optional.fromNullable(builder.txtOpacity);
        txtEdge = Optional.fromNullable(builder.txtEdge);
        bgColor = Optional.fromNullable(builder.bgColor);
        transition = Optional.fromNullable(builder.transition);
        txtSize = Optional.fromNullable(builder.txtSize);
   }

   @Override
   public boolean equals(final Object obj) {
       if (obj == this) {
           return true;
       }
       // The instanceof test also returns false for null, so equals(null) is false.
       if (!(obj instanceof SubtitlePreset)) {
           return false;
       }
       SubtitlePreset that = (SubtitlePreset)obj;
       // Compares all twelve Optionals by value, and absent equals absent, so presets parsed from
       // {} and from {"uri": null} are equal.
       return (Objects.equal(this.winColor, that.winColor))
            && (Objects.equal(this.uri, that.uri))
            && (Objects.equal(this.txtColor, that.txtColor))
            && (Objects.equal(this.winOpacity, that.winOpacity))
            && (Objects.equal(this.txtFont, that.txtFont))
            && (Objects.equal(this.bgOpacity, that.bgOpacity))
            && (Objects.equal(this.customized, that.customized))
            && (Objects.equal(this.txtOpacity, that.txtOpacity))
            && (Objects.equal(this.txtEdge, that.txtEdge))
            && (Objects.equal(this.bgColor, that.bgColor))
            && (Objects.equal(this.transition, that.transition))
            && (Objects.equal(this.txtSize, that.txtSize));
   }

   @Override
   public int hashCode() {
       // Hashes the same twelve fields that equals compares, keeping equal presets at equal hash
       // codes; a new field must be added to equals, hashCode and toString together.
       return Objects.hashCode(this.winColor, this.uri, this.txtColor, this.winOpacity, this.txtFont, this.bgOpacity, this.customized, this.txtOpacity, this.txtEdge, this.bgColor, this.transition, this.txtSize);
   }

   @Override
   public String toString() {
       // Each Optional is printed by its own toString, so unset values appear as Optional.absent()
       // rather than being left out.
       return MoreObjects.toStringHelper(this)
            .add("winColor", winColor)
            .add("uri", uri)
            .add("txtColor", txtColor)
            .add("winOpacity", winOpacity)
            .add("txtFont", txtFont)
            .add("bgOpacity", bgOpacity)
            .add("customized", customized)
            .add("txtOpacity", txtOpacity)
            .add("txtEdge", txtEdge)
            .add("bgColor", bgColor)
            .add("transition", transition)
            .add("txtSize", txtSize)
            .toString();
   }

    /**
     * A builder for immutable instances of {@link SubtitlePreset}.
     */
    @VisibleForTesting @NotThreadSafe
    public static class Builder {

        /**
         * Public and nullable, with null meaning unset; the parsers assign these directly, and
         * build() may be called again after further changes to get another instance.
         */
        public String winColor;
        public String uri;
        public String txtColor;
        public Double winOpacity;
        public String txtFont;
        public Double bgOpacity;
        public Boolean customized;
        public Double txtOpacity;
        public String txtEdge;
        public String bgColor;
        public String transition;
        public Double txtSize;

        /**
         * Creates a new immutable {@link SubtitlePreset} using the currently populated builder values.
         */
        @SuppressWarnings("UnusedReturnValue")
        @Nonnull
        public SubtitlePreset build() {
            return new SubtitlePreset(this);
        }
   }


   public static class Parser extends JacksonJsonParserBase<SubtitlePreset>
   {
       /**
        * All twelve value parsers refer to the shared INSTANCE singletons of SimpleParsers; the
        * separate fields only tie each JSON key to a parser type.
        */
       final private SimpleParsers.DoubleParser mwinOpacityParser = SimpleParsers.DoubleParser.INSTANCE;
       final private SimpleParsers.DoubleParser mbgOpacityParser = SimpleParsers.DoubleParser.INSTANCE;
       final private SimpleParsers.DoubleParser mtxtOpacityParser = SimpleParsers.DoubleParser.INSTANCE;
       final private SimpleParsers.DoubleParser mtxtSizeParser = SimpleParsers.DoubleParser.INSTANCE;
       final private SimpleParsers.BooleanParser mcustomizedParser = SimpleParsers.BooleanParser.INSTANCE;
       final private SimpleParsers.StringParser mwinColorParser = SimpleParsers.StringParser.INSTANCE;
       final private SimpleParsers.StringParser muriParser = SimpleParsers.StringParser.INSTANCE;
       final private SimpleParsers.StringParser mtxtColorParser = SimpleParsers.StringParser.INSTANCE;
       final private SimpleParsers.StringParser mtxtFontParser = SimpleParsers.StringParser.INSTANCE;
       final private SimpleParsers.StringParser mtxtEdgeParser = SimpleParsers.StringParser.INSTANCE;
       final private SimpleParsers.StringParser mbgColorParser = SimpleParsers.StringParser.INSTANCE;
       final private SimpleParsers.StringParser mtransitionParser = SimpleParsers.StringParser.INSTANCE;
       public Parser(@Nonnull ObjectMapper objectMapper) {
           super(objectMapper);
       }
 
       @Nonnull
       private  SubtitlePreset parseInternal(@Nonnull JsonParser parser)
           throws IOException, JsonParseException, JsonContractException {
           Builder builder = new Builder();
           // Precondition: the caller must leave the parser on the object's opening brace, and
           // checkEqual enforces this before any token is consumed.
           JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
           // Each pass advances one token and the loop runs while JsonValidator.isInsideObject
           // accepts it; values are consumed inside the switch, so only field names should reach
           // the check below.
           for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
               if (token == JsonToken.FIELD_NAME) {
                   String currentName = parser.getCurrentName();
                   // Moves onto the value so the chosen parser reads from the current token;
                   // valueToken is kept to test for an explicit JSON null first.
                   parser.nextToken();
                   JsonToken valueToken = parser.getCurrentToken();
                   try {
                       switch (currentName)
                       {
                           case "bgColor":
                               // An explicit null stores null, which build() turns into absent; a
                               // repeated key overwrites the earlier value, so its last occurrence
                               // wins.
                               builder.bgColor = ((valueToken == JsonToken.VALUE_NULL) ? null : mbgColorParser.parse(parser));
                               break;
                           case "bgOpacity":
                               // Example: "bgOpacity": 0.5 stores 0.5 and the preset gets
                               // Optional.of(0.5), while "bgOpacity": null gives
                               // Optional.absent().
                               builder.bgOpacity = ((valueToken == JsonToken.VALUE_NULL) ? null : mbgOpacityParser.parse(parser));
                               break;
                           case "customized":
                               builder.customized = ((valueToken == JsonToken.VALUE_NULL) ? null : mcustomizedParser.parse(parser));
                               break;
                           case "transition":
                               builder.transition = ((valueToken == JsonToken.VALUE_NULL) ? null : mtransitionParser.parse(parser));
                               break;
                           case "txtColor":
                               builder.txtColor = ((valueToken == JsonToken.VALUE_NULL) ? null : mtxtColorParser.parse(parser));
                               break;
                           case "txtEdge":
                               builder.txtEdge = ((valueToken == JsonToken.VALUE_NULL) ? null : mtxtEdgeParser.parse(parser));
                               break;
                           case "txtFont":
                               builder.txtFont = ((valueToken == JsonToken.VALUE_NULL) ? null : mtxtFontParser.parse(parser));
                               break;
                           case "txtOpacity":
                               builder.txtOpacity = ((valueToken == JsonToken.VALUE_NULL) ? null : mtxtOpacityParser.parse(parser));
                               break;
                           case "txtSize":
                               builder.txtSize = ((valueToken == JsonToken.VALUE_NULL) ? null : mtxtSizeParser.parse(parser));
                               break;
                           case "uri":
                               builder.uri = ((valueToken == JsonToken.VALUE_NULL) ? null : muriParser.parse(parser));
                               break;
                           case "winColor":
                               builder.winColor = ((valueToken == JsonToken.VALUE_NULL) ? null : mwinColorParser.parse(parser));
                               break;
                           case "winOpacity":
                               builder.winOpacity = ((valueToken == JsonToken.VALUE_NULL) ? null : mwinOpacityParser.parse(parser));
                               break;
                           default:
                               // For an unknown key, skipChildren passes over an object or array
                               // value to its matching close so its inner field names are not read
                               // as this object's; a scalar value is left for the next nextToken
                               // to step past.
                               parser.skipChildren();
                       }
                   }
                   catch (JsonContractException e) {
                       // If the parser still sits on an opening brace or bracket, this skips to
                       // its close so the loop can resume at the next field; the field keeps
                       // whatever it held before, usually null.
                       parser.skipChildren();
                       // The failure is reported, not rethrown, so one bad field leaves the rest
                       // of the preset intact; only JsonContractException is caught, and
                       // IOException or JsonParseException still propagate.
                       ServiceTypesProxy
                           .getInstance()
                           .exception(e, (currentName + " failed to parse when parsing SubtitlePreset so we may drop this from the response (if field was required). Will try to continue parsing."));
                   }
               }
           }
          return builder.build();
       }

       @Nonnull
       private  SubtitlePreset parseInternal(@Nonnull JsonNode node)
           throws IOException, JsonContractException {
           // Rejects a node that is not a JSON object before any field is read.
           JsonParsingUtils.throwIfNotObject(node, "SubtitlePreset");
           Builder builder = new Builder();
           // Walks the object's keys in the tree and fetches each value by key, so no token
           // skipping is needed; keys not listed fall through the switch, which has no default,
           // and are ignored.
           for (Iterator<String> fieldNames = node.fieldNames(); fieldNames.hasNext();) {
               String currentName = fieldNames.next();
               JsonNode valueNode = node.get(currentName);
               try {
                   switch (currentName)
                   {
                       case "bgColor":
                           // isNull() is true only for an explicit JSON null, which is stored as
                           // null and becomes absent after build().
                           builder.bgColor = ((valueNode.isNull()) ? null : mbgColorParser.parse(valueNode));
                           break;
                       case "bgOpacity":
                           builder.bgOpacity = ((valueNode.isNull()) ? null : mbgOpacityParser.parse(valueNode));
                           break;
                       case "customized":
                           builder.customized = ((valueNode.isNull()) ? null : mcustomizedParser.parse(valueNode));
                           break;
                       case "transition":
                           builder.transition = ((valueNode.isNull()) ? null : mtransitionParser.parse(valueNode));
                           break;
                       case "txtColor":
                           builder.txtColor = ((valueNode.isNull()) ? null : mtxtColorParser.parse(valueNode));
                           break;
                       case "txtEdge":
                           builder.txtEdge = ((valueNode.isNull()) ? null : mtxtEdgeParser.parse(valueNode));
                           break;
                       case "txtFont":
                           builder.txtFont = ((valueNode.isNull()) ? null : mtxtFontParser.parse(valueNode));
                           break;
                       case "txtOpacity":
                           builder.txtOpacity = ((valueNode.isNull()) ? null : mtxtOpacityParser.parse(valueNode));
                           break;
                       case "txtSize":
                           builder.txtSize = ((valueNode.isNull()) ? null : mtxtSizeParser.parse(valueNode));
                           break;
                       case "uri":
                           builder.uri = ((valueNode.isNull()) ? null : muriParser.parse(valueNode));
                           break;
                       case "winColor":
                           builder.winColor = ((valueNode.isNull()) ? null : mwinColorParser.parse(valueNode));
                           break;
                       case "winOpacity":
                           builder.winOpacity = ((valueNode.isNull()) ? null : mwinOpacityParser.parse(valueNode));
                           break;
                   }
               }
               catch (JsonContractException e) {
                   // Same reporting as the streaming path; the field stays unset and iteration
                   // moves on to the next key.
                   ServiceTypesProxy
                       .getInstance()
                       .exception(e, (currentName + " failed to parse when parsing SubtitlePreset so we may drop this from the response (if field was required). Will try to continue parsing."));
               }
           }
          return builder.build();
       }

       @Override
       @Nonnull
       public SubtitlePreset parse(@Nonnull JsonParser parser)
           throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace even when parseInternal throws, so every trace
            // begun here is closed.
            Object trace = typesProxy.beginTrace("SubtitlePreset:Parse");
            try {
               return parseInternal(parser);
            } finally {
                typesProxy.endTrace(trace);
            }
       }

       @Override
       @Nonnull
       public SubtitlePreset parse(@Nonnull JsonNode node)
           throws IOException, JsonContractException {
            ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // The tree path uses its own trace label, which keeps its timings apart from the
            // streaming path.
            Object trace = typesProxy.beginTrace("SubtitlePreset:ParseTree");
            try {
               return parseInternal(node);
            } finally {
                typesProxy.endTrace(trace);
            }
       }

   }

}
