package com.amazon.avod.cache;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import android.content.Context;

import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Persists cache information (metadata) about multiple different caches.
 *
 * Cache information consists of:
 *     - How recently the cache has been accessed
 *     - When the cache values were last updated/cleared
 *     - Which resources the cache is dependent on flushing upon.
 *
 * All caches should use CachePersistence to store all the persisted information about the caches.
 */
public class CachePersistence {

	/**
	 * Set only in initialize(), and null before that. Methods that reach it without the latch
	 * check fail with a NullPointerException.
	 */
	private Supplier<ConfigEditor> mPersistence;
	/**
	 * In-memory copy of manifests keyed by cache name. Reads are served from here before the
	 * persisted store is touched.
	 */
	private final ConcurrentMap<String, CacheManifest> mCacheManifestCache = Maps.newConcurrentMap();
	
	private final InitializationLatch mInitLatch = new InitializationLatch(this);

	/**
	 * Deletes all stored information in the cache manager. This does not remove single entries
	 * from caches managed by the cache manager, only from the cache persistence.
	 *
	 * @throws IllegalStateException If initialize() was not called in this process.
	 */
	public void clear() {
		mInitLatch.checkInitialized();
		mPersistence.get().getSharedPreferences().edit().clear().commit();
		mCacheManifestCache.clear();
	}

	/**
	 * @return All cache names that have registered a cache manifest (all cache names that have
	 * called CacheManager.setExpiryPolicy). If CacheManager.remove() has been called, the name
	 * will be removed from the list. This does not mean these caches/entries exist on disk, only
	 * that they have a manifest accessed and therefore are being manipulated by the CacheManager.
	 */
	@Nonnull
	public ImmutableSet<String> getAllRegisteredCaches() {
		mInitLatch.checkInitialized();
		// Reads keys from the persisted store, not the in-memory map, so it reflects what was
		// written to disk.
		return ImmutableSet.copyOf(mPersistence.get().getAll().keySet());
	}

	/**
	 * Gets the manifest for the given cache
	 * @param cacheName The name of the cache to get the manifest for
	 * @return The manifest for the listed cache.
	 */
	@Nonnull
	public CacheManifest getManifest(@Nonnull final String cacheName) {
		// A memory hit returns without checking initialisation or touching persistence.
		final CacheManifest loadedManifest = mCacheManifestCache.get(cacheName);
		if (loadedManifest != null) {
			return loadedManifest;
		}

		// If there's no manifest in memory, we'll either load the manifest if it exists or set a new one.
		return ensureCacheRegistered(cacheName);
	}

	/**
	 * Initializes this class, setting up the supplier for cache manager persistence. Must be called before
	 * all other methods in this class.
	 */
	public void initialize(@Nonnull final Context context) {
		Preconditions.checkNotNull(context, "context");
		mInitLatch.start(30L, TimeUnit.SECONDS);
		// Memoised so the config editor is looked up once, on first use rather than during
		// initialize().
		mPersistence = Suppliers.memoize(new Supplier<ConfigEditor>() {
			@Override
			public ConfigEditor get() {
				return ConfigRegistry.getInstance().getConfigEditor(ConfigType.CACHE_PERSISTENCE);
			}
		});
		mInitLatch.complete();
	}

	/**
	 * Removes any persisted information about the cache. This means on next access the cache
	 * will resolve itself as stale.
	 */
	public void remove(@Nonnull final String cacheName) {
		Preconditions.checkNotNull(cacheName, "cacheName");
		// Drops the in-memory copy as well as the stored one, so the next access loads nothing and
		// registers a new manifest.
		final CacheManifest oldManifest = mCacheManifestCache.remove(cacheName);
		DLog.devf("ManifestRemoved: %s", (oldManifest != null ? oldManifest.getCacheLogText() : "<not in cache>"));
		mPersistence.get().remove(cacheName);
	}

	/**
	 * Registers (or updates) the metadata associated with a cache (child caches and cache events
	 * that determine relevancy of the cache).
	 *
	 * @param cacheName Unique identifier for the cache to set the policy for.
	 * @param childCaches A set of other caches that should be invalidated whenever this cache is
	 *                    invalidated.
	 * @param expiryEvents A set of expiry events that causes this cache to be invalidated along
	 *                     with the update policy to use when the events are triggered.
	 */
	public void setExpiryPolicy(@Nonnull final String cacheName,
	                            @Nonnull final String cacheLogText,
	                            @Nonnull final ImmutableSet<String> childCaches,
	                            @Nonnull final ImmutableMap<TriggerableExpiryEvent, CacheUpdatePolicy> expiryEvents) {
		Preconditions.checkNotNull(cacheName, "cacheName");
		Preconditions.checkNotNull(cacheLogText, "cacheLogText");
		Preconditions.checkNotNull(childCaches, "childCaches");
		Preconditions.checkNotNull(expiryEvents, "expiryEvents");
		mInitLatch.checkInitialized();

		// Don't bother persisting the manifest if nothing has changed
		final CacheManifest cacheManifest = ensureCacheRegistered(cacheName);
		// Only child caches and expiry events are compared; a change to log text alone is not
		// persisted.
		if (Objects.equal(cacheManifest.getChildCaches(), childCaches)
				&& Objects.equal(cacheManifest.getExpiryEvents(), expiryEvents)) {
			return;
		}

		DLog.devf("Setting cache (%s) expiry policy (%s, %s)", cacheName, childCaches, expiryEvents);
		// updateManifest keeps the existing access time and any staleness state.
		persistManifest(cacheName, CacheManifest.updateManifest(cacheManifest, cacheLogText, childCaches, expiryEvents));
	}

	/**
	 * Sets the most recently stored value for the cache to fresh.
	 *
	 * @param cacheName Unique identifier for the cache to set as fresh
	 * @param cacheLogText A human-readable string describing the cache
	 */
	public void setFresh(@Nonnull final String cacheName,
						 @Nonnull final String cacheLogText) {
		mInitLatch.checkInitialized();
		Preconditions.checkNotNull(cacheName, "cacheName");
		Preconditions.checkNotNull(cacheLogText, "cacheLogText");

		final CacheManifest cacheManifest = ensureCacheRegistered(cacheName);
		DLog.logf("Cache (%s) set to fresh", cacheLogText);

		// freshManifest resets the access time to now and clears staleness.
		persistManifest(cacheName, CacheManifest.freshManifest(cacheManifest));
	}

	/**
	 * Sets the most recently store value for the cache to stale.
	 *
	 * @param cacheName Unique identifier for the cache to set as stale.
	 * @param cacheLogText A human-readable string describing what caches are being invalidated
	 * @param event The event that caused the cache to become invalidated .
	 */
	public void setStale(@Nonnull final String cacheName,
						 @Nonnull final String cacheLogText,
						 @Nonnull final String event,
						 @Nonnull final CacheUpdatePolicy policyIfStale) {
		mInitLatch.checkInitialized();
		final CacheManifest cacheManifest = ensureCacheRegistered(cacheName);

		// Keep the previous staleness policy if it already takes precedence over the new one.
		final CacheUpdatePolicy prevStaleUpdatePolicy = cacheManifest.getStalenessUpdatePolicy().orNull();
		// When the existing policy wins against the new one, nothing is written, and the earlier
		// event stays the recorded reason. With no previous policy, the new one is always stored.
		if (prevStaleUpdatePolicy != null && Objects.equal(
				CacheUpdatePolicy.determineCachePolicyToUse(prevStaleUpdatePolicy, policyIfStale),
				prevStaleUpdatePolicy)) {
			DLog.devf("Cache (%s) set to stale (because of %s); policy already set to %s",
					cacheLogText, event, prevStaleUpdatePolicy);
			return;
		}

		DLog.logf("Cache (%s) set to stale (because of %s); will update with policy %s ", cacheLogText, event,
				policyIfStale);
		persistManifest(cacheName, CacheManifest.staleManifest(cacheManifest, event, policyIfStale));
	}

	/**
	 * Ensures the CacheManager has a cache manifest entry for the specified cache. This should be
	 * called *anytime* a cache is accessed in the CacheManager (i.e. marking a cache as fresh/stale),
	 * regardless of whether the cache currently exists. This entry will be used to determine if
	 * the cache needs update or not.
	 *
	 * @return The cache manifest registered for the named cache. Any mutators (even reads) should
	 * call this method first, to ensure the caches is registered.
	 */
	private CacheManifest ensureCacheRegistered(@Nonnull final String cacheName) {
		CacheManifest cacheManifest = mCacheManifestCache.get(cacheName);

		if (cacheManifest == null) {
			// A null default means the cache has never been persisted under this name.
			final String persistedCache = mPersistence.get().getStringConfig(cacheName, null);
			if (persistedCache != null) {
				// A stored value that fails to parse yields the shared fallback manifest. It is
				// cached in memory but not written back, so the bad stored value stays until
				// overwritten.
				cacheManifest = deserializeFromString(persistedCache);
				mCacheManifestCache.put(cacheName, cacheManifest);
			} else {
				cacheManifest = CacheManifest.newManifest();
				// A new manifest is written at once, so the name shows up in
				// getAllRegisteredCaches().
				persistManifest(cacheName, cacheManifest);
			}
		}

		return cacheManifest;
	}

	/**
	 * Persists the manifest for the cache.
	 */
	private void persistManifest(@Nonnull final String cacheName, @Nonnull final CacheManifest manifest) {
		// The in-memory map is updated before serialising, so reads in this process see the new
		// manifest even if writing fails.
		mCacheManifestCache.put(cacheName, manifest);

		final String serializedManifest = serializeToString(manifest);
		DLog.devf("Manifest Persisted: %s", serializedManifest);
		mPersistence.get().setStringConfig(cacheName, serializedManifest);
	}

	@Nonnull
	private CacheManifest deserializeFromString(@Nonnull final String serializedCacheManifest) {
		JsonParser jsonParser = null;
		try {
			jsonParser = JacksonJsonFactoryCache.JSON_FACTORY.createParser(serializedCacheManifest);
			// Moves onto the opening brace, which the Deserializer requires as its starting token.
			jsonParser.nextToken();
			return CacheManifest.Deserializer.INSTANCE.parse(jsonParser);
		} catch (final IOException | JsonContractException e) {
			DLog.exceptionf(e, "Unable to deserialize CacheManifest; assuming stale cache");
			return CacheManifest.DESERIALIZE_FALLBACK;
		} finally {
			if (jsonParser != null) {
				try {
					jsonParser.close();
				} catch (final IOException e) {
					DLog.exceptionf(e, "Unable to close JsonParser for CacheManifest; unexpected "
							+ "since we're parsing from a String...");
				}
			}
		}
	}
	
	@Nonnull
	private String serializeToString(@Nonnull final CacheManifest manifest) {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final JsonGenerator jsonGenerator = JacksonJsonFactoryCache.JSON_FACTORY.createGenerator(baos);
			CacheManifest.Serializer.INSTANCE.generate(manifest, jsonGenerator);
			// Closing flushes the generator's buffer into the stream; reading the bytes before
			// this would lose output.
			jsonGenerator.close();
			// Jackson writes UTF-8 by default to an OutputStream, so the bytes are decoded with
			// the same charset.
			return new String(baos.toByteArray(), "UTF-8");
		} catch (final IOException ex) {
			throw new IllegalStateException("Unexpected IOException during CacheManifest serialization "
					+ "(unexpected because we serialize to memory, not disk)", ex);
		}
	}
}
