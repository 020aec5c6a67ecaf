/*
 * Extends Rating with an optional list of territory strings and parses it from JSON through a
 * streaming route and a tree route. Its Builder adds territoriesList to the name and type fields
 * it inherits from Rating.Builder. Each parse reads name, type and territoriesList into that one
 * builder, logs a field that breaks the contract and moves on. It then requires name and type
 * before build. Equality and hashing combine Rating's own result with territoriesList.
 */
package com.amazon.atv.catalog.ratings;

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
 * Represents information specific to international Rating
 */
public class InternationalRating extends Rating {
    /**
     * Absent when the key was missing, null or failed to parse; otherwise it holds the strings
     * produced by the list parser in document order.
     */
    public final Optional<ImmutableList<String>> territoriesList;

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Rating.Builder
    {
        /**
         * build is overridden so that a Builder of this type produces an InternationalRating
         * carrying territoriesList as well as the inherited fields.
         */
        public ImmutableList<String> territoriesList;

        /**
        * Creates a new {@link InternationalRating} using the current builder state
        */
       @Override
       public InternationalRating build() {
           return new InternationalRating(this);
       }
    }

    /**
     * super(builder) applies Rating's own construction to the inherited fields before
     * territoriesList is wrapped, with null becoming Optional.absent().
     */
    private InternationalRating(final Builder builder) {
       super(builder);
        this.territoriesList = Optional.fromNullable(builder.territoriesList);
    }

    /**
     * The instanceof test and super.equals must both pass, so a plain Rating argument is never
     * equal to an InternationalRating here.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean result;

        if (obj == this) {
            result = true;
        } else if (!(obj instanceof InternationalRating)) {
            result = false;
        } else {
            final InternationalRating other = (InternationalRating)obj;
            result = super.equals(obj)
                && Objects.equal(territoriesList, other.territoriesList) ;
        }
        return result;
    }

    @Override
    public int hashCode() {
         // super.hashCode() is folded in with territoriesList, so two objects that are equal under
         // equals also produce the same hash.
         return Objects.hashCode(super.hashCode(), territoriesList);
    }

    @Override
    public String toString() {
        // Only territoriesList is listed; the inherited name and type are not included in this
        // string.
        return MoreObjects.toStringHelper(this)
                .add("territoriesList", territoriesList)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<InternationalRating> {
        private final ListParser<String> mStringListParser;
        private final SimpleParsers.StringParser mbasicStringParser;

        public Parser(
                @Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // One parser handles the list of strings, wrapping the shared string parser that also
            // reads name and type.
            mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public InternationalRating parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // beginTrace is paired with endTrace in finally, so a JsonContractException thrown by
            // the required-field checks still ends the trace.
            Object trace = serviceTypesProxy.beginTrace("InternationalRating:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private InternationalRating parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {

            Builder builder = new Builder();
            // The parser must stand on this rating's START_OBJECT; when a ListParser parses a list
            // of these, each element reaches here positioned on its own START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken jt = jp.nextToken();
            while (JsonValidator.isInsideObject(jt)) {
                if (jt == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    jt = jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "name" :
                                // name and type go into fields inherited from Rating.Builder; a
                                // JSON null stores null, which the checks after the loop then
                                // reach.
                                builder.name = valueToken == JsonToken.VALUE_NULL ?
                                        null : mbasicStringParser.parse(jp);
                                break;

                            case "territoriesList" :
                                // A JSON null here leaves territoriesList absent in the result,
                                // the same as when the key is missing.
                                builder.territoriesList = valueToken == JsonToken.VALUE_NULL ?
                                        null : mStringListParser.parse(jp);
                                break;

                            case "type" :
                                builder.type = valueToken == JsonToken.VALUE_NULL ?
                                        null : mbasicStringParser.parse(jp);
                                break;
                        default:
                            // skipChildren on an unknown object or array value jumps to its
                            // matching end token, so nested fields cannot be mistaken for name or
                            // type.
                            jp.skipChildren();
                            break;
                        }
                    }
                    catch (JsonContractException e)
                    {
                        // The failure is logged and reading goes on; if the failed field was name
                        // or type, the checks after the loop still see null for it.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, 
                                fieldName + " failed to parse when parsing InternationalRating so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                jt = jp.nextToken();
            }

            // Both checks run after the loop, so a rating missing either field is reported by
            // JsonParsingUtils.checkNotNull even when every other field parsed; territoriesList
            // stays optional.
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();

        }

        @Override
        @Nonnull
        public InternationalRating parse(@Nonnull JsonNode rootNode)
                throws IOException, JsonContractException{
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object trace = serviceTypesProxy.beginTrace("InternationalRating:ParseTree");
            try
            {
                return parseInternal(rootNode);
            }
            finally
            {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private InternationalRating parseInternal(@Nonnull final JsonNode rootNode)
                throws IOException, JsonContractException {

            // The tree route reads the same three keys and applies the same name and type checks;
            // throwIfNotObject rejects a root that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "InternationalRating");
            Builder builder = new Builder();
            Iterator<String> fieldNames = rootNode.fieldNames();

            // Values are fetched with rootNode.get, which consumes nothing, so unknown keys fall
            // to the empty default and failed fields need no skipping.
            while(fieldNames.hasNext())
            {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "name" :
                            builder.name = fieldNode.isNull() ?
                                    null : mbasicStringParser.parse(fieldNode);
                            break;
                        case "territoriesList" :
                            builder.territoriesList = fieldNode.isNull() ?
                                    null : mStringListParser.parse(fieldNode);
                            break;
                        case "type" :
                            builder.type = fieldNode.isNull() ?
                                    null : mbasicStringParser.parse(fieldNode);
                            break;
                    default:
                        break;
                    }
                }
                catch (JsonContractException e)
                {
                    ServiceTypesProxy.getInstance().exception(e, 
                            fieldName + " failed to parse when parsing InternationalRating so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The same rule as in the streaming route applies: name and type must be non-null
            // after all keys are read, whatever order they came in.
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }
    }
}
