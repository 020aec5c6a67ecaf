/*
 * Holds an offer's acquisition metadata as an immutable value and builds it from JSON. The value
 * is a required-looking preorder flag plus optional offer type, quality and family enums. Parser
 * reads either a streaming JsonParser or a JsonNode tree. Each public parse opens a
 * ServiceTypesProxy trace, runs its private parseInternal, and closes the trace. parseInternal
 * fills a fresh Builder field by field and finishes with build. A field that raises
 * JsonContractException is reported and skipped, so its Builder field keeps its earlier value and
 * the remaining fields still parse. Instances come from Builder.build, since the constructor is
 * private.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class Metadata
{

    /**
     * A primitive, so a missing, null or rejected "preorder" all come out as false; the result
     * cannot tell these cases apart.
     */
    public final boolean preorder;

    /**
     * Like quality and family, this is absent both when the key is missing and when the JSON value
     * is null.
     */
    public final Optional<com.amazon.atv.title.v1.fragment.acquisition.v1.OfferType> offerType;

    public final Optional<com.amazon.atv.title.v1.fragment.acquisition.v1.Quality> quality;

    public final Optional<com.amazon.atv.title.v1.fragment.acquisition.v1.Family> family;

    /**
     * Optional.fromNullable turns each unset Builder reference into Optional.absent(). The Builder
     * fields are read only here, so changing the Builder afterwards does not alter this instance.
     */
    private Metadata(final Metadata.Builder builder) {
        preorder = builder.preorder;
        offerType = Optional.fromNullable(builder.offerType);
        quality = Optional.fromNullable(builder.quality);
        family = Optional.fromNullable(builder.family);
    }
    @Override
    public boolean equals(final java.lang.Object obj){
        if (obj == this) return true;
        if (!(obj instanceof Metadata)) return false;
        final Metadata cast = (Metadata) obj;
        // preorder is autoboxed to Boolean for Objects.equal, which still compares the two flags
        // by value.
        if (!Objects.equal(preorder, cast.preorder)){
            return false;
        }
        if (!Objects.equal(offerType, cast.offerType)){
            return false;
        }
        if (!Objects.equal(quality, cast.quality)){
            return false;
        }
        if (!Objects.equal(family, cast.family)){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hashCode(preorder, offerType, quality, family);
    }

    @Override
    public java.lang.String toString() {
        return MoreObjects.toStringHelper(this)
                .add("preorder", preorder)
                .add("offerType", offerType)
                .add("quality", quality)
                .add("family", family)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<Metadata> {
        
        /**
         * The three enum parsers are made once per Parser and reused on every parse call.
         */
        private final EnumParser<Quality> mQualityParser;
        
        private final EnumParser<OfferType> mOfferTypeParser;
        
        private final EnumParser<Family> mFamilyParser;
        

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mQualityParser = EnumParser.newParser(Quality.class);
            mOfferTypeParser = EnumParser.newParser(OfferType.class);
            mFamilyParser = EnumParser.newParser(Family.class);
        }

        @Nonnull
        private Metadata parseInternal(@Nonnull final JsonParser parser) throws java.io.IOException, JsonParseException, JsonContractException {
            final Metadata.Builder builder = new Metadata.Builder();

            // Precondition: the caller must leave the parser on the object's opening token, not on
            // the field before it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Only FIELD_NAME tokens are acted on. The value parsers below consume each field's
            // value, so the next nextToken lands on the following field.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value, so jsonToken and the value parsers below see the value
                    // rather than the name. If a key repeats, the later value overwrites the
                    // earlier one in the Builder.
                    parser.nextToken();
                    final JsonToken jsonToken = parser.getCurrentToken();
                    try {switch(fieldName) {
                        case "preorder":
                            if(JsonToken.VALUE_NULL == jsonToken){
                                    // Thrown on purpose so the catch below reports it. For
                                    // example, {"preorder":null,"quality":…} leaves preorder false
                                    // but still goes on to parse quality.
                                    throw new JsonContractException("primitive field preorder can't be null");
                                }
                            builder.preorder = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "offerType":
                                // A JSON null sets the Builder field to null, which the
                                // constructor turns into Optional.absent().
                                builder.offerType = JsonToken.VALUE_NULL == jsonToken ? null : mOfferTypeParser.parse(parser);
                                break;
                        case "quality":
                                builder.quality = JsonToken.VALUE_NULL == jsonToken ? null : mQualityParser.parse(parser);
                                break;
                        case "family":
                                builder.family = JsonToken.VALUE_NULL == jsonToken ? null : mFamilyParser.parse(parser);
                                break;
                        default:
                            // For an unknown key holding an object or array, skipChildren jumps to
                            // its matching end token; for a scalar it does nothing, since the
                            // value is already consumed.
                            parser.skipChildren();
                        }} catch (final JsonContractException exception) {
                            // Only JsonContractException is caught. IOException and
                            // JsonParseException still abort the whole parse. skipChildren steps
                            // over the failed value when the parser is still on its opening token,
                            // letting the loop resume at the next field.
                            parser.skipChildren();
                            ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing Metadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                }
            }

            final Metadata result = builder.build();

            return result;
        }

        @Nonnull
        private Metadata parseInternal(@Nonnull final JsonNode tree) throws java.io.IOException, JsonContractException {
            // This check sits outside the per-field try, so a tree that is not an object fails the
            // whole call instead of being reported and skipped.
            JsonParsingUtils.throwIfNotObject(tree, "Metadata");
            final Metadata.Builder builder = new Metadata.Builder();
            final java.util.Iterator<String> treeFieldIterator = tree.fieldNames();
            while (treeFieldIterator.hasNext()) {
                final String fieldName = treeFieldIterator.next();
                // Each value is fetched directly from the tree. An unknown key needs no skipping
                // here, which is why default just breaks.
                final JsonNode node = tree.get(fieldName);
                try {
                    switch(fieldName) {
                    case "preorder":
                        if(node.isNull()){
                                throw new JsonContractException("primitive field preorder can't be null");
                            }
                        builder.preorder = SimpleParsers.parsePrimitiveBoolean(node);
                        break;
                    case "offerType":
                            builder.offerType = node.isNull() ? null : mOfferTypeParser.parse(node);
                            break;
                    case "quality":
                            builder.quality = node.isNull() ? null : mQualityParser.parse(node);
                            break;
                    case "family":
                            builder.family = node.isNull() ? null : mFamilyParser.parse(node);
                            break;
                    default:
                        break;
                    }} catch (final JsonContractException exception) {
                        ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing Metadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
    
            }

            final Metadata result = builder.build();

            return result;
        }

        @Override
        @Nonnull
        public Metadata parse(@Nonnull final JsonParser parser) throws java.io.IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The streaming and tree paths use different trace names. The finally block closes the
            // trace even when parseInternal throws.
            final Object metricTrace = serviceTypesProxy.beginTrace("Metadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(metricTrace);
            }
        }

        @Override
        @Nonnull
        public Metadata parse(@Nonnull final JsonNode tree) throws java.io.IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object metricTrace = serviceTypesProxy.beginTrace("Metadata:ParseTree");
            try {
                return parseInternal(tree);            
            } finally {
                serviceTypesProxy.endTrace(metricTrace);
            }
        }
    }

    
    /**
     * Fields are public and mutable, and start at Java defaults (false and null). Each build call
     * makes a new Metadata from the current values, so one Builder can produce several instances.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public boolean preorder;
        
        public OfferType offerType;
        
        public Quality quality;
        
        public Family family;
	
        public Metadata build() {
            return new Metadata(this);
        }
    }
}
