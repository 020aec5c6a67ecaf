/*
 * Holds one catalog record for a title as an immutable value, and builds it from JSON either by
 * streaming tokens or from an already-built tree. Both Parser paths fill a mutable Builder one key
 * at a time, sending each known key to a sub-parser created in the Parser constructor. After the
 * whole object is read they check that id, version, title and type are present, then call build.
 * The private constructor copies the Builder into final fields, wraps each optional value in Guava
 * Optional and rejects a null id, title or type. A key whose value fails with
 * JsonContractException is reported and skipped, so the rest of the object still parses.
 */
package com.amazon.atv.title.v1.fragment.catalog.v1;

import com.amazon.atv.title.v1.CatalogFragment;
import com.amazon.atv.title.v1.Timestamp;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Fragment defining a piece of catalog information.
 */
public class CatalogFragmentV1
        extends CatalogFragment
{
    /**
     * The Optional fields below are absent when their JSON key was missing, was null, or failed to
     * parse; the constructor never leaves any of them null.
     */
    public final Optional<Integer> runtimeSeconds;

    /**
     * Each date field is parsed through the one shared Timestamp.Parser held by the Parser.
     */
    public final Optional<Timestamp> originalAirDate;

    /**
     * Always non-null, because the constructor throws NullPointerException when the builder's id
     * is null.
     */
    public final String id;

    public final Optional<String> regulatoryRating;

    /**
     * Comes from a JSON array whose elements are themselves arrays of GenreCode objects, so [[a,
     * b], [c]] yields two inner lists of sizes two and one, with the grouping kept as received.
     */
    public final Optional<ImmutableList<ImmutableList<GenreCode>>> genreCodes;

    public final Optional<Timestamp> productSiteLaunchDate;

    public final Optional<String> synopsis;

    /**
     * Required like id; a null builder value stops construction.
     */
    public final String title;

    public final Optional<Integer> seasonNumber;

    public final Optional<Timestamp> theatricalReleaseDate;

    public final Optional<String> amazonMaturityRating;

    public final Optional<Timestamp> dvdStreetDate;

    public final Optional<Integer> episodeNumber;

    public final Optional<String> language;

    public final Optional<Timestamp> publicReleaseDate;

    public final Optional<Timestamp> preorderReleaseDate;

    public final Optional<String> amazonMaturityRatingAstId;

    public final Optional<ImmutableList<String>> studios;

    public final Optional<ImmutableList<String>> genres;

    /**
     * Parsed as one nested value by Contributors.Parser rather than field by field here.
     */
    public final Optional<Contributors> contributors;

    public final Optional<String> entityType;

    /**
     * Required; the parser fills it through an EnumParser over TitleType.
     */
    public final TitleType type;


    /**
     * Reads each Builder field once; super(builder) runs first, so the inherited fields such as
     * version are handled before these. Preconditions.checkNotNull throws NullPointerException
     * with a message naming the field, so calling build directly without id, title or type fails
     * here even though the Parser's own checks were never run.
     */
    private CatalogFragmentV1(@Nonnull final Builder builder)
    {
        super(builder);

        runtimeSeconds = Optional.fromNullable(builder.runtimeSeconds);
        originalAirDate = Optional.fromNullable(builder.originalAirDate);
        id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        regulatoryRating = Optional.fromNullable(builder.regulatoryRating);
        genreCodes = Optional.fromNullable(builder.genreCodes);
        productSiteLaunchDate = Optional.fromNullable(builder.productSiteLaunchDate);
        synopsis = Optional.fromNullable(builder.synopsis);
        title = Preconditions.checkNotNull(builder.title, "Unexpected null field: title");
        seasonNumber = Optional.fromNullable(builder.seasonNumber);
        theatricalReleaseDate = Optional.fromNullable(builder.theatricalReleaseDate);
        amazonMaturityRating = Optional.fromNullable(builder.amazonMaturityRating);
        dvdStreetDate = Optional.fromNullable(builder.dvdStreetDate);
        episodeNumber = Optional.fromNullable(builder.episodeNumber);
        language = Optional.fromNullable(builder.language);
        publicReleaseDate = Optional.fromNullable(builder.publicReleaseDate);
        preorderReleaseDate = Optional.fromNullable(builder.preorderReleaseDate);
        amazonMaturityRatingAstId = Optional.fromNullable(builder.amazonMaturityRatingAstId);
        studios = Optional.fromNullable(builder.studios);
        genres = Optional.fromNullable(builder.genres);
        contributors = Optional.fromNullable(builder.contributors);
        entityType = Optional.fromNullable(builder.entityType);
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
    }


    /**
     * Equal only when the superclass reports equality and every field declared here matches.
     * Optional fields compare by presence and then by contained value, so absent equals absent but
     * never equals a present value.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof CatalogFragmentV1)) {
            return false;
        }

        final CatalogFragmentV1 that = (CatalogFragmentV1) obj;

        return super.equals(obj) &&
               Objects.equal(this.runtimeSeconds, that.runtimeSeconds) &&
               Objects.equal(this.originalAirDate, that.originalAirDate) &&
               Objects.equal(this.id, that.id) &&
               Objects.equal(this.regulatoryRating, that.regulatoryRating) &&
               Objects.equal(this.genreCodes, that.genreCodes) &&
               Objects.equal(this.productSiteLaunchDate, that.productSiteLaunchDate) &&
               Objects.equal(this.synopsis, that.synopsis) &&
               Objects.equal(this.title, that.title) &&
               Objects.equal(this.seasonNumber, that.seasonNumber) &&
               Objects.equal(this.theatricalReleaseDate, that.theatricalReleaseDate) &&
               Objects.equal(this.amazonMaturityRating, that.amazonMaturityRating) &&
               Objects.equal(this.dvdStreetDate, that.dvdStreetDate) &&
               Objects.equal(this.episodeNumber, that.episodeNumber) &&
               Objects.equal(this.language, that.language) &&
               Objects.equal(this.publicReleaseDate, that.publicReleaseDate) &&
               Objects.equal(this.preorderReleaseDate, that.preorderReleaseDate) &&
               Objects.equal(this.amazonMaturityRatingAstId, that.amazonMaturityRatingAstId) &&
               Objects.equal(this.studios, that.studios) &&
               Objects.equal(this.genres, that.genres) &&
               Objects.equal(this.contributors, that.contributors) &&
               Objects.equal(this.entityType, that.entityType) &&
               Objects.equal(this.type, that.type);
    }


    /**
     * Mixes super.hashCode() with the same fields that equals compares, so equal fragments get
     * equal hashes; a field added to any one of equals, hashCode or toString belongs in the other
     * two as well.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(     super.hashCode(),
                                     runtimeSeconds,
                                     originalAirDate,
                                     id,
                                     regulatoryRating,
                                     genreCodes,
                                     productSiteLaunchDate,
                                     synopsis,
                                     title,
                                     seasonNumber,
                                     theatricalReleaseDate,
                                     amazonMaturityRating,
                                     dvdStreetDate,
                                     episodeNumber,
                                     language,
                                     publicReleaseDate,
                                     preorderReleaseDate,
                                     amazonMaturityRatingAstId,
                                     studios,
                                     genres,
                                     contributors,
                                     entityType,
                                     type);
    }


    /**
     * Lists only the fields declared in this class, not inherited ones such as version; absent
     * values print through Optional's own toString.
     */
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("runtimeSeconds", this.runtimeSeconds)
                .add("originalAirDate", this.originalAirDate)
                .add("id", this.id)
                .add("regulatoryRating", this.regulatoryRating)
                .add("genreCodes", this.genreCodes)
                .add("productSiteLaunchDate", this.productSiteLaunchDate)
                .add("synopsis", this.synopsis)
                .add("title", this.title)
                .add("seasonNumber", this.seasonNumber)
                .add("theatricalReleaseDate", this.theatricalReleaseDate)
                .add("amazonMaturityRating", this.amazonMaturityRating)
                .add("dvdStreetDate", this.dvdStreetDate)
                .add("episodeNumber", this.episodeNumber)
                .add("language", this.language)
                .add("publicReleaseDate", this.publicReleaseDate)
                .add("preorderReleaseDate", this.preorderReleaseDate)
                .add("amazonMaturityRatingAstId", this.amazonMaturityRatingAstId)
                .add("studios", this.studios)
                .add("genres", this.genres)
                .add("contributors", this.contributors)
                .add("entityType", this.entityType)
                .add("type", this.type)
                .toString();
    }


    /**
     * Mutable holder that the Parser fills one key at a time; it does no checking itself, so
     * validation happens in the Parser's checkNotNull calls and in the constructor. Not for
     * sharing between threads. Each build call creates a new instance from the field values at
     * that moment, so the same Builder can be changed and built again.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
            extends CatalogFragment.Builder
    {

        /**
         * Every field stays null until its key is parsed; null means absent to the constructor,
         * except for id, title and type, which must be set.
         */
        public Integer runtimeSeconds;

        public Timestamp originalAirDate;

        public String id;

        public String regulatoryRating;

        public ImmutableList<ImmutableList<GenreCode>> genreCodes;

        public Timestamp productSiteLaunchDate;

        public String synopsis;

        public String title;

        public Integer seasonNumber;

        public Timestamp theatricalReleaseDate;

        public String amazonMaturityRating;

        public Timestamp dvdStreetDate;

        public Integer episodeNumber;

        public String language;

        public Timestamp publicReleaseDate;

        public Timestamp preorderReleaseDate;

        public String amazonMaturityRatingAstId;

        public ImmutableList<String> studios;

        public ImmutableList<String> genres;

        public Contributors contributors;

        public String entityType;

        public TitleType type;


        /**
         * Delegates to the private constructor, which throws NullPointerException if id, title or
         * type is still null.
         */
        public CatalogFragmentV1 build()
        {
            return new CatalogFragmentV1(this);
        }

    }


    /**
     * Two entry points, a streaming JsonParser and a JsonNode tree, share the same sub-parsers and
     * the same required-field checks. Their switch statements need to be kept in step, since a key
     * handled in one but not the other would give different results depending on which path the
     * caller uses.
     */
    public static class Parser extends JacksonJsonParserBase<CatalogFragmentV1>
    {

        /**
         * Two-level list parser: each element of the outer array is itself parsed as an array of
         * GenreCode.
         */
        @Nonnull
        private final ListParser<ImmutableList<GenreCode>> mGenreListParser;

        @Nonnull
        private final ListParser<String> mStringListParser;

        /**
         * Serves runtimeSeconds, seasonNumber and episodeNumber; JSON null is handled before it is
         * called, so it only receives non-null values.
         */
        @Nonnull
        private final SimpleParsers.IntegerParser mNullableIntegerParser;

        @Nonnull
        private final EnumParser<TitleType> mTitleTypeParser;

        @Nonnull
        private final Timestamp.Parser mTimestampParser;

        @Nonnull
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Same shared StringParser instance as mStringParser, held in its own field for the
         * version key.
         */
        @Nonnull
        private final SimpleParsers.StringParser mFragmentVersionParser;

        /**
         * Parses validUntil as a plain string rather than through mTimestampParser, so the builder
         * receives the raw text.
         */
        @Nonnull
        private final SimpleParsers.StringParser mValidUntilTimestampParser;

        @Nonnull
        private final Contributors.Parser mContributorsParser;


        /**
         * Builds every sub-parser once so each parse call reuses them; the ObjectMapper goes only
         * to the parsers constructed from it, those for GenreCode, Timestamp and Contributors.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);

            mGenreListParser = ListParser.newParser(ListParser.newParser(new GenreCode.Parser(objectMapper)));
            mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mNullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mTitleTypeParser = EnumParser.newParser(TitleType.class);
            mTimestampParser = new Timestamp.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
            mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;
            mContributorsParser = new Contributors.Parser(objectMapper);
        }


        /**
         * Wraps parseInternal in a trace, and the finally block ends that trace both when parsing
         * returns and when it throws.
         */
        @Override
        @Nonnull
        public CatalogFragmentV1 parse(@Nonnull final JsonParser jacksonParser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object joinPoint = serviceTypesProxy.beginTrace("CatalogFragmentV1:Parse");
            try {
                return parseInternal(jacksonParser);
            } finally {
                serviceTypesProxy.endTrace(joinPoint);
            }
        }



        @Nonnull
        private CatalogFragmentV1 parseInternal(@Nonnull final JsonParser jacksonParser) throws IOException, JsonParseException, JsonContractException
        {
            // A new Builder for each call, so nothing from an earlier parse carries into this one.
            final Builder builder = new Builder();

            // The caller must already have advanced to START_OBJECT; any other current token is
            // rejected by JsonValidator.checkEqual.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jacksonParser.getCurrentToken(), jacksonParser);

            // Runs until JsonValidator.isInsideObject reports the object has ended. The nextToken
            // at the bottom of the loop assumes each value was left on its last token, which is
            // where the default branch's skipChildren leaves a container, so the next pass starts
            // on the following key.
            JsonToken currentToken = jacksonParser.nextToken();while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentField = jacksonParser.getCurrentName();
                    // Moves from the key to its value; the VALUE_NULL tests and the sub-parsers
                    // below read the value token.
                    currentToken = jacksonParser.nextToken();
                    currentToken = jacksonParser.getCurrentToken();

                    try {
                        // A JSON null leaves the builder field null, the same result as a missing
                        // key, and a key repeated in the input is overwritten by its later value.
                        // Any non-null value goes to the field's sub-parser.
                        switch (currentField) {
                            case "runtimeSeconds":
                                builder.runtimeSeconds = currentToken == JsonToken.VALUE_NULL ? null : mNullableIntegerParser.parse(jacksonParser);
                                break;
                            case "originalAirDate":
                                builder.originalAirDate = currentToken == JsonToken.VALUE_NULL ? null : mTimestampParser.parse(jacksonParser);
                                break;
                            case "id":
                                builder.id = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jacksonParser);
                                break;
                            case "version":
                                // version is an inherited Builder field; super(builder) receives
                                // it and this class's constructor does not copy it.
                                builder.version = currentToken == JsonToken.VALUE_NULL ? null : mFragmentVersionParser.parse(jacksonParser);
                                break;
                            case "regulatoryRating":
                                builder.regulatoryRating = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jacksonParser);
                                break;
                            case "genreCodes":
                                builder.genreCodes = currentToken == JsonToken.VALUE_NULL ? null : mGenreListParser.parse(jacksonParser);
                                break;
                            case "productSiteLaunchDate":
                                builder.productSiteLaunchDate = currentToken == JsonToken.VALUE_NULL ? null : mTimestampParser.parse(jacksonParser);
                                break;
                            case "synopsis":
                                builder.synopsis = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jacksonParser);
                                break;
                            case "title":
                                builder.title = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jacksonParser);
                                break;
                            case "seasonNumber":
                                builder.seasonNumber = currentToken == JsonToken.VALUE_NULL ? null : mNullableIntegerParser.parse(jacksonParser);
                                break;
                            case "theatricalReleaseDate":
                                builder.theatricalReleaseDate = currentToken == JsonToken.VALUE_NULL ? null : mTimestampParser.parse(jacksonParser);
                                break;
                            case "amazonMaturityRating":
                                builder.amazonMaturityRating = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jacksonParser);
                                break;
                            case "dvdStreetDate":
                                builder.dvdStreetDate = currentToken == JsonToken.VALUE_NULL ? null : mTimestampParser.parse(jacksonParser);
                                break;
                            case "episodeNumber":
                                builder.episodeNumber = currentToken == JsonToken.VALUE_NULL ? null : mNullableIntegerParser.parse(jacksonParser);
                                break;
                            case "language":
                                builder.language = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jacksonParser);
                                break;
                            case "publicReleaseDate":
                                builder.publicReleaseDate = currentToken == JsonToken.VALUE_NULL ? null : mTimestampParser.parse(jacksonParser);
                                break;
                            case "preorderReleaseDate":
                                builder.preorderReleaseDate = currentToken == JsonToken.VALUE_NULL ? null : mTimestampParser.parse(jacksonParser);
                                break;
                            case "amazonMaturityRatingAstId":
                                builder.amazonMaturityRatingAstId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jacksonParser);
                                break;
                            case "studios":
                                builder.studios = currentToken == JsonToken.VALUE_NULL ? null : mStringListParser.parse(jacksonParser);
                                break;
                            case "genres":
                                builder.genres = currentToken == JsonToken.VALUE_NULL ? null : mStringListParser.parse(jacksonParser);
                                break;
                            case "validUntil":
                                builder.validUntil = currentToken == JsonToken.VALUE_NULL ? null : mValidUntilTimestampParser.parse(jacksonParser);
                                break;
                            case "contributors":
                                builder.contributors = currentToken == JsonToken.VALUE_NULL ? null : mContributorsParser.parse(jacksonParser);
                                break;
                            case "entityType":
                                builder.entityType = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jacksonParser);
                                break;
                            case "type":
                                builder.type = currentToken == JsonToken.VALUE_NULL ? null : mTitleTypeParser.parse(jacksonParser);
                                break;
                            default:
                                // Unknown keys are skipped: for an object or array value
                                // skipChildren moves to its matching end token, and for a scalar
                                // it does nothing. Example: for "extra":{"a":[1,2]} the parser
                                // moves from that START_OBJECT to its END_OBJECT, and the
                                // nextToken at the bottom then reaches the following key.
                                jacksonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jce) {
                        // Only JsonContractException is caught, so IOException and
                        // JsonParseException still end the whole parse. The failed field keeps the
                        // value it had before, which is null unless the key appeared earlier. If
                        // the parser is on a container start, skipChildren moves past the rest of
                        // that value.
                        jacksonParser.skipChildren();
                        // Reports the failure with the key name and carries on; a required field
                        // lost this way is then caught by the checks after the loop.
                        ServiceTypesProxy.getInstance().exception(jce, currentField + " failed to parse when parsing CatalogFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Steps past the value just handled, or past a token that was not a FIELD_NAME, to
                // the next key or to the closing token of the object.
                currentToken = jacksonParser.nextToken();
            }

            // Required keys are checked only after the whole object is read, because keys may
            // arrive in any order; version is checked here alongside the three fields the
            // constructor requires.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.title, this, "title");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

	        // build checks id, title and type a second time through Preconditions.
	        return builder.build();
        }


        /**
         * Same tracing as the streaming parse, under its own trace name, around the tree-based
         * parseInternal.
         */
        @Override
        @Nonnull
        public CatalogFragmentV1 parse(@Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object joinPoint = serviceTypesProxy.beginTrace("CatalogFragmentV1:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(joinPoint);
            }
        }


        @Nonnull
        private CatalogFragmentV1 parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "CatalogFragmentV1");

            final Builder builder = new Builder();

            // Walks the node's own keys. Since the whole value is already a subtree, unknown keys
            // need no skipping and the default branch does nothing.
            final Iterator<String> iter = node.fieldNames();
            while (iter.hasNext()) {
                final String currentName = iter.next();
                // The name comes from this node's fieldNames, so get returns a child and
                // currentNode is non-null; a JSON null shows up as a node whose isNull() is true.
                final JsonNode currentNode = node.get(currentName);

                try {
                    switch (currentName) {
                        case "runtimeSeconds":
                            builder.runtimeSeconds = currentNode.isNull() ? null : mNullableIntegerParser.parse(currentNode);
                            break;
                        case "originalAirDate":
                            builder.originalAirDate = currentNode.isNull() ? null : mTimestampParser.parse(currentNode);
                            break;
                        case "id":
                            builder.id = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "version":
                            builder.version = currentNode.isNull() ? null : mFragmentVersionParser.parse(currentNode);
                            break;
                        case "regulatoryRating":
                            builder.regulatoryRating = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "genreCodes":
                            builder.genreCodes = currentNode.isNull() ? null : mGenreListParser.parse(currentNode);
                            break;
                        case "productSiteLaunchDate":
                            builder.productSiteLaunchDate = currentNode.isNull() ? null : mTimestampParser.parse(currentNode);
                            break;
                        case "synopsis":
                            builder.synopsis = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "title":
                            builder.title = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "seasonNumber":
                            builder.seasonNumber = currentNode.isNull() ? null : mNullableIntegerParser.parse(currentNode);
                            break;
                        case "theatricalReleaseDate":
                            builder.theatricalReleaseDate = currentNode.isNull() ? null : mTimestampParser.parse(currentNode);
                            break;
                        case "amazonMaturityRating":
                            builder.amazonMaturityRating = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "dvdStreetDate":
                            builder.dvdStreetDate = currentNode.isNull() ? null : mTimestampParser.parse(currentNode);
                            break;
                        case "episodeNumber":
                            builder.episodeNumber = currentNode.isNull() ? null : mNullableIntegerParser.parse(currentNode);
                            break;
                        case "language":
                            builder.language = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "publicReleaseDate":
                            builder.publicReleaseDate = currentNode.isNull() ? null : mTimestampParser.parse(currentNode);
                            break;
                        case "preorderReleaseDate":
                            builder.preorderReleaseDate = currentNode.isNull() ? null : mTimestampParser.parse(currentNode);
                            break;
                        case "amazonMaturityRatingAstId":
                            builder.amazonMaturityRatingAstId = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "studios":
                            builder.studios = currentNode.isNull() ? null : mStringListParser.parse(currentNode);
                            break;
                        case "genres":
                            builder.genres = currentNode.isNull() ? null : mStringListParser.parse(currentNode);
                            break;
                        case "validUntil":
                            builder.validUntil = currentNode.isNull() ? null : mValidUntilTimestampParser.parse(currentNode);
                            break;
                        case "contributors":
                            builder.contributors = currentNode.isNull() ? null : mContributorsParser.parse(currentNode);
                            break;
                        case "entityType":
                            builder.entityType = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "type":
                            builder.type = currentNode.isNull() ? null : mTitleTypeParser.parse(currentNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // As in the streaming path, only JsonContractException is absorbed here; the
                    // field stays null and the loop moves on to the next key.
                    ServiceTypesProxy.getInstance().exception(jce, currentName + " failed to parse when parsing CatalogFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required set as the streaming path, id, version, title and type; keep the two
            // lists identical.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.title, this, "title");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

	        // Optional keys that were missing, null or failed to parse come out as
	        // Optional.absent() in the built fragment.
	        return builder.build();
        }

    }

}
