/*
 * Parses the version-1 playback fragment of a title response from JSON into an immutable
 * PlaybackFragmentV1, which adds a list of playback options to the base PlaybackFragment. The
 * nested Parser reads the object either from a streaming JsonParser or from a JsonNode tree. It
 * fills a Builder whose version and validUntil fields come from PlaybackFragment.Builder and whose
 * options field is declared here. Each element of options is handed to a PlaybackOption.Parser
 * wrapped in a ListParser. After all fields are read, version is checked as required, and build
 * passes the Builder to the base constructor before wrapping options in an Optional.
 */
package com.amazon.atv.title.v1.fragment.playback.v1;

import com.amazon.atv.title.v1.PlaybackFragment;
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * V1 response-specific context for playback.
 *
 */
public class PlaybackFragmentV1 extends PlaybackFragment {
	
	 /**
	  * Holds its sub-parsers in final fields built once in the constructor, so the same
	  * ObjectMapper reaches the nested PlaybackOption parser.
	  */
	 public static class Parser extends JacksonJsonParserBase<PlaybackFragmentV1> {
	     private final ListParser<PlaybackOption> mPlaybackOptionListParser;
	     private final SimpleParsers.StringParser mFragmentVersionParser;
	     private final SimpleParsers.StringParser mValidUntilTimestampParser;
	         
	     public Parser(@Nonnull final ObjectMapper objectMapper) {
	         super(objectMapper);
	         this.mPlaybackOptionListParser = ListParser.newParser(new PlaybackOption.Parser(objectMapper));
	         // Version and validUntil are both read as plain strings through the shared
	         // StringParser instance.
	         this.mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
	         this.mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;
	     }
	     
	     @Nonnull
	     private PlaybackFragmentV1 parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
	         final Builder resultBuilder = new Builder();
	         // Requires the parser to be on the object's opening brace when called.
	         JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
	         for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
	             if (token == JsonToken.FIELD_NAME) {
	                 String currentFieldName = jp.getCurrentName();
	                 // Steps onto the value, so each case can test for JSON null before calling a
	                 // sub-parser.
	                 jp.nextToken();
	                 final JsonToken currentFieldValue = jp.getCurrentToken();
	                 try {
	                     switch (currentFieldName) {
	                         case "version":
	                             // A JSON null sets the field to null without calling the parser.
	                             // A null version is then caught by the required check after the
	                             // loop.
	                             resultBuilder.version = (currentFieldValue == JsonToken.VALUE_NULL ? null : mFragmentVersionParser.parse(jp));
	                             break;
	                         case "options":
	                             // The whole array goes to the list parser, which applies
	                             // PlaybackOption.Parser to each element; a JSON null leaves
	                             // options null, and it becomes Optional.absent at build time.
	                             resultBuilder.options = (currentFieldValue == JsonToken.VALUE_NULL ? null : mPlaybackOptionListParser.parse(jp));
	                             break;
	                            case "validUntil":
	                             // validUntil is kept as a string; this parser does no conversion
	                             // to a time.
	                             resultBuilder.validUntil = (currentFieldValue == JsonToken.VALUE_NULL ? null : mValidUntilTimestampParser.parse(jp));
	                             break;
	                             
	                         default:
	                         	// Unknown fields are skipped together with any nested object or
	                         	// array, keeping the loop aligned on field names.
	                         	jp.skipChildren();
	                     }
	                 } catch (final JsonContractException e) {
	                     // On a contract failure, skipChildren moves past the value if the parser
	                     // is still on its opening token. The failure is then reported and parsing
	                     // continues with the next field.
	                     jp.skipChildren();
	                     ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing PlaybackFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
	                 }
	             }
	         }
	         // version is the one required field and must be non-null here, whether it was
	         // missing, explicitly null or dropped by a caught failure. This check sits outside
	         // the try, so anything it throws reaches the caller instead of being swallowed.
	         JsonParsingUtils.checkNotNull(resultBuilder.version, this, "version");
	         return resultBuilder.build();
	     }
	     
	     @Nonnull
	     private PlaybackFragmentV1 parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
	         // The tree path must receive an object node.
	         JsonParsingUtils.throwIfNotObject(jsonNode, "PlaybackFragmentV1");
	         final Builder resultBuilder = new Builder();
	         // Handles fields the same way as the streaming path, driven by field names instead of
	         // tokens, so unknown names need no skipping.
	         for (final Iterator<String> fieldNameIter = jsonNode.fieldNames(); fieldNameIter.hasNext(); ) {
	             final String currentFieldName = fieldNameIter.next();
	             final JsonNode childNode = jsonNode.get(currentFieldName);
	             try {
	                 switch (currentFieldName) {
	                     case "version":
	                         resultBuilder.version = (childNode.isNull() ? null : mFragmentVersionParser.parse(childNode));
	                         break;
	                     case "options":
	                         resultBuilder.options = (childNode.isNull() ? null : mPlaybackOptionListParser.parse(childNode));
	                         break;
	                         case "validUntil":
	                             resultBuilder.validUntil = (childNode.isNull() ? null : mValidUntilTimestampParser.parse(childNode));
	                             break;
	                         
	                     default:
	                 }
	             } catch (final JsonContractException e) {
	                 // Failures are reported and swallowed field by field, as in the streaming
	                 // path.
	                 ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing PlaybackFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
	             }
	         }
	         // Same required-version check as the streaming path.
	         JsonParsingUtils.checkNotNull(resultBuilder.version, this, "version");
	         return resultBuilder.build();
	     }
	             
	     @Nonnull
	     @Override
	     public PlaybackFragmentV1 parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
	         final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
	         // The trace is ended in finally even when the required check or a sub-parser throws.
	         final Object _beginTraceObj = proxy.beginTrace("PlaybackFragmentV1:Parse");
	         try {
	             return parseInternal(jp);
	         } finally {
	             proxy.endTrace(_beginTraceObj);
	         }
	     }
	     
	     @Nonnull
	     @Override
	     public PlaybackFragmentV1 parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
	         final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
	         final Object _beginTraceObj = proxy.beginTrace("PlaybackFragmentV1:ParseTree");
	         try {
	             return parseInternal(jsonNode);
	         } finally {
	             proxy.endTrace(_beginTraceObj);
	         }
	     }
	 }

    /**
     * Only options is declared here. version and validUntil, which the parser assigns, are
     * inherited from the base Builder and are consumed by super(builder).
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PlaybackFragment.Builder {

        public ImmutableList<PlaybackOption> options;

        /**
         * Constructs a {@link PlaybackFragmentV1} with the fields set in this
         * {@link Builder}.
         *
         * @return A fully-built {@link PlaybackFragmentV1}.
         */
        @Nonnull
        public PlaybackFragmentV1 build() {
            return new PlaybackFragmentV1(this);
        }

    }

    public final Optional<ImmutableList<PlaybackOption>> options;

    private PlaybackFragmentV1(@Nonnull final Builder builder) {
        super(builder);
        // A null list, whether from a missing field, a JSON null or a caught failure, becomes
        // Optional.absent.
        this.options = Optional.fromNullable(builder.options);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof PlaybackFragmentV1 == false) {
            return false;
        }
        final PlaybackFragmentV1 thatObj = (PlaybackFragmentV1)obj;
        // Combines the base class's equality with options; the instanceof test first makes the
        // cast sound, and hashCode mixes the base hash with options in the same way.
        return super.equals(obj)
                && Objects.equal(this.options, thatObj.options);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), options);
    }

    @Override
    @Nonnull
    public String toString() {
        //@formatter:off
        return MoreObjects.toStringHelper(this)
                .add("options", options)
                .toString();
        //@formatter:on
    }
}
