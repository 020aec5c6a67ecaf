/*
 * Holds a title record made of nine optional fragments plus the version set through Title.Builder,
 * and reads it from JSON. Parser passes each known top-level key to a per-fragment parser built
 * from one shared ObjectMapper, fills a mutable Builder, and Builder.build wraps each fragment
 * reference in an Optional, so an absent fragment and a JSON-null fragment look the same. There
 * are two paths: a streaming one over a JsonParser and a tree one over a JsonNode, each wrapped in
 * begin and end trace calls. A fragment that fails with JsonContractException is logged and left
 * out instead of failing the whole title.
 */
package com.amazon.atv.title.v1;

import com.amazon.atv.title.Title;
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
 * Each fragment is absent when its key was missing, was JSON null, or failed to parse, so callers
 * must check isPresent before get.
 */
public class TitleV1 extends Title {
    public final Optional<ReviewsFragment> reviews;
    public final Optional<PlaybackFragment> playback;
    public final Optional<ImdbFragment> imdb;
    public final Optional<AcquisitionFragment> acquisition;
    public final Optional<ComputedFragment> computed;
    public final Optional<CatalogFragment> catalog;
    public final Optional<FamilyFragment> family;
    public final Optional<ImagesFragment> images;
    public final Optional<AccessibilityFragment> accessibility;

    /**
     * Nulls become Optional.absent() and non-null references are wrapped as they are, so
     * reassigning a builder field after build does not change this object.
     */
    private TitleV1(TitleV1.Builder builder) {
        super(builder);
        this.reviews = Optional.fromNullable(builder.reviews);
        this.playback = Optional.fromNullable(builder.playback);
        this.imdb = Optional.fromNullable(builder.imdb);
        this.acquisition = Optional.fromNullable(builder.acquisition);
        this.computed = Optional.fromNullable(builder.computed);
        this.catalog = Optional.fromNullable(builder.catalog);
        this.family = Optional.fromNullable(builder.family);
        this.images = Optional.fromNullable(builder.images);
        this.accessibility = Optional.fromNullable(builder.accessibility);
    }

    @Override
    public boolean equals(Object __obj) {
        if (__obj == this) {
            return true;
        } else if (!(__obj instanceof TitleV1)) {
            return false;
        } else {
            TitleV1 other = (TitleV1)__obj;
            // Superclass fields are compared first and short-circuit to false. Then all nine
            // Optionals are compared: two absents are equal, and present values compare with the
            // fragments' own equals.
            return !super.equals(__obj) ? false : Objects.equal(this.reviews, other.reviews) && Objects.equal(this.playback, other.playback) && Objects.equal(this.imdb, other.imdb) && Objects.equal(this.acquisition, other.acquisition) && Objects.equal(this.computed, other.computed) && Objects.equal(this.catalog, other.catalog) && Objects.equal(this.family, other.family) && Objects.equal(this.images, other.images) && Objects.equal(this.accessibility, other.accessibility);
        }
    }

    @Override
    public int hashCode() {
        // Folds super.hashCode in with the same nine fields that equals checks, so equal objects
        // keep equal hashes.
        return Objects.hashCode(new Object[]{super.hashCode(), this.reviews, this.playback, this.imdb, this.acquisition, this.computed, this.catalog, this.family, this.images, this.accessibility});
    }

    @Override
    public String toString() {
        // Only the nine fragments are printed; fields set through Title.Builder, such as version,
        // do not appear.
        return MoreObjects.toStringHelper(this).add("reviews", this.reviews).add("playback", this.playback).add("imdb", this.imdb).add("acquisition", this.acquisition).add("computed", this.computed).add("catalog", this.catalog).add("family", this.family).add("images", this.images).add("accessibility", this.accessibility).toString();
    }

    /**
     * The fields are public, mutable and unchecked, and parsers assign them directly, possibly
     * several times over. Each build call creates a new TitleV1 from the current values, so one
     * builder can produce several instances, but it must not be shared across threads.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Title.Builder {
        public ReviewsFragment reviews;
        public PlaybackFragment playback;
        public ImdbFragment imdb;
        public AcquisitionFragment acquisition;
        public ComputedFragment computed;
        public CatalogFragment catalog;
        public FamilyFragment family;
        public ImagesFragment images;
        public AccessibilityFragment accessibility;

        public TitleV1 build() {
            return new TitleV1(this);
        }
    }

    /**
     * Every field is a final sub-parser created once in the constructor, and each parseInternal
     * call starts from a fresh Builder, so one instance can parse many documents in turn.
     */
    public static class Parser extends JacksonJsonParserBase<TitleV1> {
        private final ReviewsFragment.Parser mReviewsFragmentParser;
        private final AcquisitionFragment.Parser mAcquisitionFragmentParser;
        private final ComputedFragment.Parser mComputedFragmentParser;
        private final PlaybackFragment.Parser mPlaybackFragmentParser;
        private final ImagesFragment.Parser mImagesFragmentParser;
        private final ImdbFragment.Parser mImdbFragmentParser;
        private final AccessibilityFragment.Parser mAccessibilityFragmentParser;
        private final CatalogFragment.Parser mCatalogFragmentParser;
        private final FamilyFragment.Parser mFamilyFragmentParser;
        private final SimpleParsers.StringParser mTitleVersionParser;

        public Parser(@Nonnull ObjectMapper __objectMapper) {
            super(__objectMapper);
            this.mReviewsFragmentParser = new ReviewsFragment.Parser(__objectMapper);
            this.mAcquisitionFragmentParser = new AcquisitionFragment.Parser(__objectMapper);
            this.mComputedFragmentParser = new ComputedFragment.Parser(__objectMapper);
            this.mPlaybackFragmentParser = new PlaybackFragment.Parser(__objectMapper);
            this.mImagesFragmentParser = new ImagesFragment.Parser(__objectMapper);
            this.mImdbFragmentParser = new ImdbFragment.Parser(__objectMapper);
            this.mAccessibilityFragmentParser = new AccessibilityFragment.Parser(__objectMapper);
            this.mCatalogFragmentParser = new CatalogFragment.Parser(__objectMapper);
            this.mFamilyFragmentParser = new FamilyFragment.Parser(__objectMapper);
            this.mTitleVersionParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming path: the parser must sit on the object's START_OBJECT token, and tokens are
         * consumed up to its end. Each fragment parser must leave the stream on the last token of
         * its value, so that the loop's next nextToken lands on the following field name or the
         * closing token.
         */
        @Nonnull
        private TitleV1 parseInternal(@Nonnull JsonParser __parser) throws IOException, JsonParseException, JsonContractException {
            TitleV1.Builder __result = new TitleV1.Builder();
            // Rejects the call unless the current token opens an object, so a top-level array or
            // scalar never reaches the loop.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, __parser.getCurrentToken(), __parser);

            for(JsonToken __token = __parser.nextToken(); JsonValidator.isInsideObject(__token); __token = __parser.nextToken()) {
                // Tokens other than FIELD_NAME at this level are ignored; values never show up
                // here because each one is consumed inside the switch.
                if (__token == JsonToken.FIELD_NAME) {
                    String __propertyName = __parser.getCurrentName();
                    __parser.nextToken();
                    JsonToken __fieldValueToken = __parser.getCurrentToken();

                    try {
					// A JSON null sets the field back to null, the same as a missing key. With
					// duplicate keys the last one wins: {"imdb":{...},"imdb":null} ends with imdb
					// absent.
					switch(__propertyName) {
                        case "reviews":
							 __result.reviews = __fieldValueToken == JsonToken.VALUE_NULL ? null : this.mReviewsFragmentParser.parse(__parser);
							break;
                        case "playback":
							 __result.playback = __fieldValueToken == JsonToken.VALUE_NULL ? null : this.mPlaybackFragmentParser.parse(__parser);
							break;
                        case "imdb":
							 __result.imdb = __fieldValueToken == JsonToken.VALUE_NULL ? null : this.mImdbFragmentParser.parse(__parser);
							break;
                        case "acquisition":
							 __result.acquisition = __fieldValueToken == JsonToken.VALUE_NULL ? null : this.mAcquisitionFragmentParser.parse(__parser);
							break;
                        case "version":
							 // version is a field of the inherited Title.Builder and is read as a
							 // plain string.
							 __result.version = __fieldValueToken == JsonToken.VALUE_NULL ? null : this.mTitleVersionParser.parse(__parser);
							break;
                        case "computed":
							 __result.computed = __fieldValueToken == JsonToken.VALUE_NULL ? null : this.mComputedFragmentParser.parse(__parser);
							break;
                        case "catalog":
							 __result.catalog = __fieldValueToken == JsonToken.VALUE_NULL ? null : this.mCatalogFragmentParser.parse(__parser);
							break;
                        case "family":
							 __result.family = __fieldValueToken == JsonToken.VALUE_NULL ? null : this.mFamilyFragmentParser.parse(__parser);
							break;
                        case "images":
							 __result.images = __fieldValueToken == JsonToken.VALUE_NULL ? null : this.mImagesFragmentParser.parse(__parser);
							break;
                        case "accessibility":
							 __result.accessibility = __fieldValueToken == JsonToken.VALUE_NULL ? null : this.mAccessibilityFragmentParser.parse(__parser);
							break;
                        default:
							// For unknown keys, skipChildren jumps past a nested object or array
							// to its matching end token and does nothing for a scalar, which the
							// current token already covers.
							__parser.skipChildren();	
                        }
                    } catch (JsonContractException e) {
                        // Only JsonContractException is caught, so IOException and
                        // JsonParseException still abort the whole parse. The failing field keeps
                        // whatever it held before this key, which is null unless a duplicate key
                        // set it earlier. skipChildren then advances only when the current token
                        // opens an object or array.
                        __parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, __propertyName + " failed to parse when parsing TitleV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // No key is required here, so {} yields a TitleV1 whose fragments are all absent.
            return __result.build();
        }

        /**
         * Tree path: the same key handling runs over an already-built JsonNode. There is no
         * default branch and nothing to skip, since reading a node moves no stream, so unknown
         * keys are simply passed over without logging.
         */
        @Nonnull
        private TitleV1 parseInternal(@Nonnull JsonNode __node) throws IOException, JsonContractException {
            // Rejects any node that is not a JSON object before a builder is made.
            JsonParsingUtils.throwIfNotObject(__node, "TitleV1");
            TitleV1.Builder __result = new TitleV1.Builder();
            Iterator<String> __nodeFieldNameIter = __node.fieldNames();

            while(__nodeFieldNameIter.hasNext()) {
                String __propertyName = __nodeFieldNameIter.next();
                JsonNode __fieldNode = __node.get(__propertyName);

                try {
					switch(__propertyName) {
                        case "reviews":
							__result.reviews = __fieldNode.isNull() ? null : this.mReviewsFragmentParser.parse(__fieldNode);
							break;
                        case "playback":
							__result.playback = __fieldNode.isNull() ? null : this.mPlaybackFragmentParser.parse(__fieldNode);
							break;
                        case "imdb":
							__result.imdb = __fieldNode.isNull() ? null : this.mImdbFragmentParser.parse(__fieldNode);
							break;
                        case "acquisition":
							__result.acquisition = __fieldNode.isNull() ? null : this.mAcquisitionFragmentParser.parse(__fieldNode);
							break;
                        case "version":
							__result.version = __fieldNode.isNull() ? null : this.mTitleVersionParser.parse(__fieldNode);
							break;
                        case "computed":
							__result.computed = __fieldNode.isNull() ? null : this.mComputedFragmentParser.parse(__fieldNode);
							break;
                        case "catalog":
							__result.catalog = __fieldNode.isNull() ? null : this.mCatalogFragmentParser.parse(__fieldNode);
							break;
                        case "family":
							__result.family = __fieldNode.isNull() ? null : this.mFamilyFragmentParser.parse(__fieldNode);
							break;
                        case "images":
							__result.images = __fieldNode.isNull() ? null : this.mImagesFragmentParser.parse(__fieldNode);
							break;
                        case "accessibility":
							__result.accessibility = __fieldNode.isNull() ? null : this.mAccessibilityFragmentParser.parse(__fieldNode);
						}
                    } catch (JsonContractException e) {
                    // Logging and moving on is enough here, because unlike the streaming catch
                    // there is no cursor to reposition.
                    ServiceTypesProxy.getInstance().exception(e, __propertyName + " failed to parse when parsing TitleV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return __result.build();
        }

        /**
         * Opens a trace labelled for the streaming path and closes it in finally, so a thrown
         * exception still ends the trace before it propagates.
         */
        @Override
        @Nonnull
        public TitleV1 parse(@Nonnull JsonParser __parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object __beginTrace = proxy.beginTrace("TitleV1:Parse");

            TitleV1 result;
            try {
                result = this.parseInternal(__parser);
            } finally {
                proxy.endTrace(__beginTrace);
            }

            return result;
        }

        /**
         * Same wrapper for the tree path; the separate label tells the two paths apart in trace
         * output.
         */
        @Override
        @Nonnull
        public TitleV1 parse(@Nonnull JsonNode __node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object __beginTrace = proxy.beginTrace("TitleV1:ParseTree");

            TitleV1 result;
            try {
                result = this.parseInternal(__node);
            } finally {
                proxy.endTrace(__beginTrace);
            }

            return result;
        }
    }
}
