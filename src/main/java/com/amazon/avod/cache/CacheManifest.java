package com.amazon.avod.cache;

import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListGenerator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapGenerator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * <p>
 * Defines the interface and defaults for a cache manifest. A cache manifest describes the state
 * and configuration of a cache and contains all relevant information for expiry.
 * </p>
 * <p>
 * All caches, regardless of type, should have a corresponding CacheManifest entry that persists
 * the last time the cache was accessed, when its contents were last fresh, and what event
 * causes it to be stale.
 * </p>
 */
public class CacheManifest {
    /**
     * These keys are the JSON field names of persisted manifests. Renaming one makes stored
     * manifests fail the required-field checks or lose the optional value on the next read.
     */
    private static final String SERIALIZE_LAST_ACCESS_TIME = "lastAccessTime";
    private static final String SERIALIZE_CACHE_LOG_TEXT = "cacheLogText";
    private static final String SERIALIZE_CHILD_CACHES = "childCaches";
    private static final String SERIALIZE_EXPIRY_EVENTS = "expiryEvents";
    private static final String SERIALIZE_STALENESS_REASON = "stalenessReason";
    private static final String SERIALIZE_UPDATE_POLICY_IF_STALE = "updatePolicyIfStale";

    private final long mLastAccessTime;
    private final String mCacheLogText;
    private final ImmutableSet<String> mChildCaches;
    private final ImmutableMap<TriggerableExpiryEvent, CacheUpdatePolicy> mExpiryEvents;
    private final Optional<String> mStalenessReason;
    private final Optional<CacheUpdatePolicy> mStalenessUpdatePolicy;

    /**
     * @return A new CacheManifest with stalenessReason and updatePolicyIfStale unset, but all other
     * information retained.
     */
    static CacheManifest freshManifest(@Nonnull final CacheManifest manifest) {
        // Stamps the access time with now and drops both staleness fields, so the result reads as
        // fresh; log text, child caches and expiry events carry over.
        return new CacheManifest(
                System.currentTimeMillis(),
                manifest.getCacheLogText(),
                manifest.getChildCaches(),
                manifest.getExpiryEvents(),
                Optional.<String>absent(),
                Optional.<CacheUpdatePolicy>absent());
    }

    /**
     * @return A new instance of a CacheManifest with last access time set to now and nothing else set.
     */
    static CacheManifest newManifest() {
        // Empty log text, no child caches and no expiry events; only the access time is set. Every
        // object field is non-null, so this manifest passes the constructor checks.
        return new CacheManifest(
                System.currentTimeMillis(),
                "",
                ImmutableSet.<String>of(),
                ImmutableMap.<TriggerableExpiryEvent, CacheUpdatePolicy>of(),
                Optional.<String>absent(),
                Optional.<CacheUpdatePolicy>absent());
    }

    /**
     * @return A new CacheManifest with all existing information retained along with information
     * about staleness.
     */
    static CacheManifest staleManifest(@Nonnull final CacheManifest manifest,
                                       @Nonnull final String reason,
                                       @Nonnull final CacheUpdatePolicy updatePolicyIfStale) {
        // Keeps the old access time, so marking stale does not count as an access. A null policy
        // becomes an absent policy here rather than failing the constructor check.
        return new CacheManifest(
                manifest.getLastAccessTime(),
                manifest.getCacheLogText(),
                manifest.getChildCaches(),
                manifest.getExpiryEvents(),
                Optional.of(reason),
                Optional.fromNullable(updatePolicyIfStale));
    }

    /**
     * @return A new CacheManifest with all existing information retained, except the expiry policy
     * which is replaced entirely by the given parameter.
     */
    static CacheManifest updateManifest(@Nonnull final CacheManifest manifest,
                                        @Nonnull final String cacheLogText,
                                        @Nonnull final ImmutableSet<String> childCaches,
                                        @Nonnull final ImmutableMap<TriggerableExpiryEvent, CacheUpdatePolicy> expiryEvents) {
        // Keeps the access time and any staleness state; only log text, child caches and expiry
        // events are replaced.
        return new CacheManifest(
                manifest.getLastAccessTime(),
                cacheLogText,
                childCaches,
                expiryEvents,
                manifest.getStalenessReason(),
                manifest.getStalenessUpdatePolicy());
    }

    /**
     * A generic human-readable string description of the corresponding CacheType in CacheManager.
     *
     * This is not the same as the cacheName, which *must be unique* for that cache type (the first
     * key for serialization). This is the common name of all CacheRequests for the given
     * cacheName/cacheType combination.
     */
    @Nonnull
    public String getCacheLogText() {
        return mCacheLogText;
    }

    /**
     * These are caches that should be considered stale if this cache is stale. This allows cache
     * invalidation to cascade along child caches. I.e. if cache A has child caches B & C, then
     * when cache A is staled, B & C are staled as well.
     */
    @Nonnull
    public ImmutableSet<String> getChildCaches() {
        return mChildCaches;
    }

    /**
     * Defines what cache events will make the cache become stale (and the update policy for how
     * the caches becoming stale should be handled).
     */
    @Nonnull
    public ImmutableMap<TriggerableExpiryEvent, CacheUpdatePolicy> getExpiryEvents() {
        return mExpiryEvents;
    }

    /**
     * @return the last access time of this cache in epoch milliseconds.
     */
    public long getLastAccessTime() {
        return mLastAccessTime;
    }

    /**
     * If a human-readable message if the cache is stale and we are therefore using a stale cache
     * (per-UpdatePolicy).
     */
    @Nonnull
    public Optional<String> getStalenessReason() {
        return mStalenessReason;
    }

    /**
     * The cache policy to use if this cache is considered stale, used to determine whether the
     * cache should be removed, etc.
     */
    @Nonnull
    public Optional<CacheUpdatePolicy> getStalenessUpdatePolicy() {
        return mStalenessUpdatePolicy;
    }

    CacheManifest(final long lastAccessTime,
                  @Nonnull final String cacheLogText,
                  @Nonnull final ImmutableSet<String> childCaches,
                  @Nonnull final ImmutableMap<TriggerableExpiryEvent, CacheUpdatePolicy> expiryEvents,
                  @Nonnull final Optional<String> stalenessReason,
                  @Nonnull final Optional<CacheUpdatePolicy> stalenessUpdatePolicy) {
        // Last access time is a primitive, if the caller passes null, it will NPE already.
        mLastAccessTime = lastAccessTime;
        // Every object field must be non-null; absence is expressed with Optional.absent() or an
        // empty collection. The access time is not range-checked, so 0 is accepted.
        mCacheLogText = Preconditions.checkNotNull(cacheLogText, "cacheLogText");
        mChildCaches = Preconditions.checkNotNull(childCaches, "childCaches");
        mExpiryEvents = Preconditions.checkNotNull(expiryEvents, "expiryEvents");
        mStalenessReason = Preconditions.checkNotNull(stalenessReason, "stalenessReason");
        mStalenessUpdatePolicy = Preconditions.checkNotNull(stalenessUpdatePolicy, "updatePolicyIfStale");
    }

    /**
     * If deserialization for CacheManifest fails, fall back to a manifest marked as stale.
     */
    static final CacheManifest DESERIALIZE_FALLBACK = new CacheManifest(
            0, "UnableToSerializeLogText", ImmutableSet.<String>of(),
            ImmutableMap.<TriggerableExpiryEvent, CacheUpdatePolicy>of(), 
            Optional.of("UnableToDeserialize"), Optional.of(CacheUpdatePolicy.NeverStale));

    /**
     * Writes a CacheManifest to its serialized JSON representation.
     */
    static class Serializer implements JacksonJsonGenerator<CacheManifest> {
        /**
         * One shared instance; its generators are built once in field initialisers and reused for
         * every manifest.
         */
        static final Serializer INSTANCE = new Serializer();

        private final ListGenerator<String> mChildCachesGenerator = 
            ListGenerator.newGenerator(new SimpleGenerators.StringGenerator());
        private final EnumGenerator<CacheUpdatePolicy> mCacheUpdatePolicyGenerator =
            EnumGenerator.newGenerator(CacheUpdatePolicy.class);
        /**
         * Expiry events are written as a map keyed by the enum, with values written by the same
         * enum generator used for the staleness policy.
         */
        private final MapGenerator<TriggerableExpiryEvent, CacheUpdatePolicy> mExpiryEventsGenerator = 
            MapGenerator.newGenerator(TriggerableExpiryEvent.class, mCacheUpdatePolicyGenerator);

        @Override
        public void generate(@Nonnull final CacheManifest object, @Nonnull final JsonGenerator out) throws IOException {
            // {
            out.writeStartObject();
            {
                // Fields are written in a fixed order, but the deserializer matches by name, so it
                // accepts them in any order.
                out.writeNumberField(SERIALIZE_LAST_ACCESS_TIME, object.mLastAccessTime);
                out.writeStringField(SERIALIZE_CACHE_LOG_TEXT, object.mCacheLogText);

                // "childCaches": [ ... ],
                out.writeFieldName(SERIALIZE_CHILD_CACHES);
                // The set is written as a JSON list in the set's iteration order. Reading copies
                // it back into a set, so any duplicate names in stored JSON collapse.
                mChildCachesGenerator.generate(object.mChildCaches.asList(), out);

                // "expiryEvents": { ... },
                out.writeFieldName(SERIALIZE_EXPIRY_EVENTS);
                mExpiryEventsGenerator.generate(object.mExpiryEvents, out);

                // Absent optionals are omitted entirely rather than written as null. The
                // deserializer then leaves them absent, so a round trip keeps a fresh manifest
                // fresh.
                if (object.mStalenessReason.isPresent()) {
                    out.writeStringField(SERIALIZE_STALENESS_REASON, object.mStalenessReason.get());
                }
                if (object.mStalenessUpdatePolicy.isPresent()) {
                    out.writeFieldName(SERIALIZE_UPDATE_POLICY_IF_STALE);
                    mCacheUpdatePolicyGenerator.generate(object.mStalenessUpdatePolicy.get(), out);
                }
            }
            // }
            out.writeEndObject();
        }
    }

    /**
     * Reads a CacheManifest from its serialized JSON representation.
     */
    static class Deserializer implements JacksonJsonStreamParser<CacheManifest> {
        static final Deserializer INSTANCE = new Deserializer();

        /**
         * Field parsers mirror the serializer's generators, so a value written by one is read back
         * by the other.
         */
        private final ListParser<String> mChildCachesParser = ListParser.newParser(new SimpleParsers.StringParser());
        private final EnumParser<CacheUpdatePolicy> mCacheUpdatePolicyParser = EnumParser.newParser(CacheUpdatePolicy.class);
        private final MapParser<TriggerableExpiryEvent, CacheUpdatePolicy> mExpiryEventsParser =
            MapParser.newParser(EnumParser.newParser(TriggerableExpiryEvent.class), mCacheUpdatePolicyParser);

        @Override
        public CacheManifest parse(@Nonnull final JsonParser in) throws IOException, JsonContractException {
            // The caller must already have advanced the parser onto the opening brace; this method
            // does not call nextToken first.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, in.getCurrentToken(), in);

            // Parse items from the JSON
            Optional<Long> lastAccessTime = Optional.absent();
            Optional<String> cacheLogText = Optional.absent();
            // Null marks "not seen yet" for the two required collections; the checks below reject
            // them if they stay null.
            ImmutableSet<String> childCaches = null;
            ImmutableMap<TriggerableExpiryEvent, CacheUpdatePolicy> expiryEvents = null;
            Optional<String> stalenessReason = Optional.absent();
            Optional<CacheUpdatePolicy> stalenessUpdatePolicy = Optional.absent();

            // Walks the tokens of this object until the matching end. Nested arrays and objects
            // are consumed by the field parsers or skipChildren, so their inner end tokens never
            // end this loop.
            for (JsonToken jsonToken = in.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = in.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = in.getCurrentName();
                    // Advance the cursor over the FIELD_NAME token so that it points to the VALUE_* token
                    in.nextToken();

                    switch (fieldName) {
                        case SERIALIZE_LAST_ACCESS_TIME:
                            // Requires a numeric token; a string or other type here makes Jackson
                            // throw, which the caller treats as a failed read.
                            lastAccessTime = Optional.of(in.getLongValue());
                            break;
                        case SERIALIZE_CACHE_LOG_TEXT:
                            cacheLogText = Optional.of(in.getText());
                            break;
                        case SERIALIZE_CHILD_CACHES:
                            childCaches = ImmutableSet.copyOf(mChildCachesParser.parse(in));
                            break;
                        case SERIALIZE_EXPIRY_EVENTS:
                            expiryEvents = mExpiryEventsParser.parse(in);
                            break;
                        case SERIALIZE_STALENESS_REASON:
                            // Uses fromNullable so a null from getText gives an absent reason
                            // instead of failing.
                            stalenessReason = Optional.fromNullable(in.getText());
                            break;
                        case SERIALIZE_UPDATE_POLICY_IF_STALE:
                            stalenessUpdatePolicy = Optional.of(mCacheUpdatePolicyParser.parse(in));                        break;
                        // Unknown fields are skipped, so manifests with extra fields still load.
                        // For a scalar value skipChildren does nothing and the next nextToken
                        // moves past it.
                        default:
                            // Unknown field; ignore it.
                            in.skipChildren();
                    }
                }
            }

            // Ensure non-optional fields were received
            JsonParsingUtils.checkPresent(lastAccessTime, this, SERIALIZE_LAST_ACCESS_TIME);
            // Only the staleness fields are optional; a manifest missing any of these four fails
            // to load.
            JsonParsingUtils.checkPresent(cacheLogText, this, SERIALIZE_CACHE_LOG_TEXT);
            JsonParsingUtils.checkNotNull(childCaches, this, SERIALIZE_CHILD_CACHES);
            JsonParsingUtils.checkNotNull(expiryEvents, this, SERIALIZE_EXPIRY_EVENTS);

            return new CacheManifest(
                    lastAccessTime.get(),
                    cacheLogText.get(),
                    childCaches,
                    expiryEvents,
                    stalenessReason,
                    stalenessUpdatePolicy
            );
        }
    }

}
