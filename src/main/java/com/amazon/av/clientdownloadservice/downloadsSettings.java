/*
 * Holds three optional download settings, two booleans and an integer count, as an immutable value
 * that is built through a mutable Builder and converted to and from JSON. Parser reads a JSON
 * object from either a streaming JsonParser or a JsonNode tree, fills a Builder key by key and
 * then calls build, which wraps each null in an absent Optional. Generator writes the same three
 * keys back and leaves out the absent ones, so a key that was null or missing on input is omitted
 * on output. A field value that fails its contract is reported and skipped, and the rest of the
 * object is still parsed.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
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
 * Amazon Video DownloadsSettings
 */

public class downloadsSettings {

    /**
     * Each field is absent when its JSON key was missing, explicitly null, or failed to parse; the
     * constructor wraps through fromNullable, so it is never a null reference.
     */
    public final Optional<Boolean> deleteWatchedDownloads;
    public final Optional<Integer> autoDownloadsCount;
    public final Optional<Boolean> autoDownloads;

    private downloadsSettings(@Nonnull final Builder builder) {
        // fromNullable turns a null builder field into an absent Optional, so a Builder with only
        // autoDownloadsCount = 3 yields absent, present(3), absent.
        this.deleteWatchedDownloads = Optional.fromNullable(builder.deleteWatchedDownloads);
        this.autoDownloadsCount = Optional.fromNullable(builder.autoDownloadsCount);
        this.autoDownloads = Optional.fromNullable(builder.autoDownloads);
    }

    @Override
    public boolean equals(final Object obj) {
       if (obj == this)
       {
           return true;
       }

       if (!(obj instanceof downloadsSettings))
       {
           return false;
       }

       final downloadsSettings other = (downloadsSettings) obj;
       // Optional equality compares the wrapped values, so two instances built from the same
       // Boolean and Integer values are equal, and absent matches only absent; hashCode below uses
       // the same three fields to stay consistent with this.
       return Objects.equal(this.deleteWatchedDownloads, other.deleteWatchedDownloads)
            && Objects.equal(this.autoDownloadsCount, other.autoDownloadsCount)
            && Objects.equal(this.autoDownloads, other.autoDownloads);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.deleteWatchedDownloads, this.autoDownloadsCount, this.autoDownloads);
    }

    public String toString() {
        return MoreObjects.toStringHelper(this)
                          
                          .add("deleteWatchedDownloads", this.deleteWatchedDownloads)
                          .add("autoDownloadsCount", this.autoDownloadsCount)
                          .add("autoDownloads", this.autoDownloads)
                          .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Null means unset; the parsers assign these public fields directly and build snapshots
         * them, and because Boolean and Integer are immutable, later changes to the builder do not
         * alter an object already built.
         */
        public Boolean deleteWatchedDownloads;
        public Integer autoDownloadsCount;
        public Boolean autoDownloads;

        public Builder() {
        }

        public downloadsSettings build() {
            return new downloadsSettings(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<downloadsSettings> {
        
        /**
         * Shared singleton parsers; one boolean parser serves both boolean fields.
         */
        private final SimpleParsers.BooleanParser mboolTypeParser = SimpleParsers.BooleanParser.INSTANCE;
        private final SimpleParsers.IntegerParser mintTypeParser = SimpleParsers.IntegerParser.INSTANCE;

		public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private downloadsSettings parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must already have the parser on this object's START_OBJECT token; reading
            // begins with the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken nextToken = parser.nextToken();
            for (; JsonValidator.isInsideObject(nextToken); nextToken = parser.nextToken()) {

              // Must always be the case for the next token. The stream should consist of matching
              // key-value pairs. 
              if (nextToken != JsonToken.FIELD_NAME) {
                 // Any token other than a field name at this level is passed over, and once a
                 // value is consumed, the loop's next token is expected to be the following key.
                 continue;
              }

              String fieldName = parser.getCurrentName();
              // Moves onto the value token so the parsers below read the value itself; its type is
              // kept to detect an explicit JSON null.
              final JsonToken fieldNameToken = parser.nextToken();

              try {
                switch(fieldName) {
                    case "deleteWatchedDownloads":
                        // An explicit null stores null, so the field ends absent just as if the
                        // key were missing; a repeated key overwrites the earlier one, so
                        // "autoDownloads":true followed by "autoDownloads":null ends absent.
                        builder.deleteWatchedDownloads = fieldNameToken == JsonToken.VALUE_NULL ? null : mboolTypeParser.parse(parser);
                        break;
                    case "autoDownloadsCount":
                        builder.autoDownloadsCount = fieldNameToken == JsonToken.VALUE_NULL ? null : mintTypeParser.parse(parser);
                        break;
                    case "autoDownloads":
                        builder.autoDownloads = fieldNameToken == JsonToken.VALUE_NULL ? null : mboolTypeParser.parse(parser);
                        break;
                    default:
                        // Unknown keys are skipped with skipChildren, which consumes a whole
                        // nested object or array such as "extra":{"a":[1,2]} so the loop resumes
                        // at the next key on this level; for a scalar value it does nothing
                        // because that value is already the current token.
                        parser.skipChildren();
                        break;
                }
                } catch (final JsonContractException t) {
                  // On a contract failure, the builder field keeps its previous value (null unless
                  // an earlier duplicate key set it), skipChildren passes over a nested value if
                  // the parser still sits on its start token, and the error is reported before the
                  // loop moves on.
                  parser.skipChildren();
                  ServiceTypesProxy.getInstance().exception(t, fieldName + " failed to parse when parsing downloadsSettings " +
                          "so we may drop this from the response (if field was required). Will try to continue parsing.");
              }
            }
            
            // Only JsonContractException is absorbed per field; IOException and JsonParseException
            // propagate and no object is returned.
            return builder.build();
        }

        @Nonnull
        private downloadsSettings parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // The root must be a JSON object; otherwise the call throws before any field is read.
            JsonParsingUtils.throwIfNotObject(root, "downloadsSettings");

            final Builder builder = new Builder();
            final Iterator<String> treeIter = root.fieldNames();

            while (treeIter.hasNext()) {
                String fieldName = treeIter.next();
                // The tree is already fully built, so no token skipping is needed and unknown keys
                // simply fall through to the empty default.
                final JsonNode value = root.get(fieldName);

                try { 
                    switch(fieldName) {
                        case "deleteWatchedDownloads":
                            // Same rules as the streaming path: a JSON null leaves the field
                            // absent, and a JsonContractException is reported and the field left
                            // unset while the remaining keys are still read.
                            builder.deleteWatchedDownloads = value.isNull() ? null : mboolTypeParser.parse(value);
                            break;
                        case "autoDownloadsCount":
                            builder.autoDownloadsCount = value.isNull() ? null : mintTypeParser.parse(value);
                            break;
                        case "autoDownloads":
                            builder.autoDownloads = value.isNull() ? null : mboolTypeParser.parse(value);
                            break;
                        default:
                            break;
                    }
                 } catch (final JsonContractException t) {
                    ServiceTypesProxy.getInstance().exception(t, fieldName + " failed to parse when parsing downloadsSettings" +
                        " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return builder.build();
        }

        @Nonnull
        @Override
        public downloadsSettings parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is opened here and closed in finally, so it ends whether parsing returns
            // or throws.
            final Object _trace = proxy.beginTrace("downloadsSettings:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(_trace);
            }
        }

        @Nonnull
        @Override
        public downloadsSettings parse(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object _trace = proxy.beginTrace("downloadsSettings:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(_trace);
            }
        }
    }

    public static class Generator implements JacksonJsonGenerator<downloadsSettings> {

        private final SimpleGenerators.BooleanGenerator mboolTypeGenerator = SimpleGenerators.BooleanGenerator.INSTANCE;
        private final SimpleGenerators.IntegerGenerator mintTypeGenerator = SimpleGenerators.IntegerGenerator.INSTANCE;

        public Generator() {  
        }

        /**
         * Writes a complete JSON object; with all three fields absent the output is just {}.
         */
        public void generate(@Nonnull final downloadsSettings obj, @Nonnull final JsonGenerator generator) throws IOException {
            generator.writeStartObject();
            writeFields(obj, generator);
            generator.writeEndObject();
        }

        /**
         * Writes only key-value pairs without braces, so the generator must already be inside an
         * open object. Keys go out in a fixed order, deleteWatchedDownloads, autoDownloadsCount,
         * autoDownloads, and absent ones are skipped rather than written as null; with only
         * autoDownloadsCount present(3), the output is "autoDownloadsCount":3.
         */
        public void writeFields (@Nonnull final downloadsSettings obj, @Nonnull final JsonGenerator generator) throws IOException {
                         if (obj.deleteWatchedDownloads.isPresent()) {
                             generator.writeFieldName("deleteWatchedDownloads");
                             mboolTypeGenerator.generate(obj.deleteWatchedDownloads.get(),generator);
                         }
                         if (obj.autoDownloadsCount.isPresent()) {
                             generator.writeFieldName("autoDownloadsCount");
                             mintTypeGenerator.generate(obj.autoDownloadsCount.get(),generator);
                         }
                         if (obj.autoDownloads.isPresent()) {
                             generator.writeFieldName("autoDownloads");
                             mboolTypeGenerator.generate(obj.autoDownloads.get(),generator);
                         }
        }
    }
}
