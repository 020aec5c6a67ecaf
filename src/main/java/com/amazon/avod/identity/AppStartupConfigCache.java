/*
 * Fetches the app startup config from a service endpoint and keeps it per account, on disk under
 * the app's files directory and in memory, through one ServiceResponseCache that is replaced
 * whenever a different account id is asked for. Callers go through getResponse, load or
 * getCachedResponse, and each of these obtains the cache from getCache under a mutex. That cache
 * is handed the network and disk retrievers and the staleness tracker factory, which sets its
 * lifetime from the response. Both retrievers pass each loaded response to
 * AppStartupConfigPersistence before returning it. getResponse and load record their last failure
 * in a shared error holder and clear it on success, while clearAllExcept prunes on-disk caches for
 * accounts outside the household.
 */
package com.amazon.avod.identity;

import android.content.Context;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.cache.CacheStalenessTracker;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.cache.DiskCache;
import com.amazon.avod.cache.DiskRetriever;
import com.amazon.avod.cache.JsonDiskRetriever;
import com.amazon.avod.cache.NetworkRetriever;
import com.amazon.avod.cache.PrioritizedRequest;
import com.amazon.avod.cache.SerializedModelDiskRetriever;
import com.amazon.avod.cache.ServiceResponseCache;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.config.endpointexperiment.EndPointExperimentManager;
import com.amazon.avod.config.internal.AppStartupConfigPersistence;
import com.amazon.avod.config.internal.AppStartupConfigResponse;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.ServiceClientMarkers;
import com.amazon.avod.util.CallbackParser;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Caches application startup config on disk and in-memory.
 */
public class AppStartupConfigCache {
	/**
	 * Guards mCache so concurrent callers never build two caches at once or read a half-swapped
	 * reference.
	 */
	private final Object mMutex = new Object();
	
	/**
	 * Serves three roles: the directory name under the files dir, the prefix of every per-account
	 * cache file name, and a further name argument to ServiceResponseCache.
	 */
	private static final String CACHE_NAME = "AppStartupConfig";

	private final NetworkRetriever<AppStartupConfigRequest, AppStartupConfigResponse> mNetworkRetriever;
	private final DiskRetriever<AppStartupConfigResponse> mDiskRetriever;
	private final DiskCache mDiskCache;
	private final CacheStalenessTracker.Factory<AppStartupConfigRequest, AppStartupConfigResponse> mStalenessTrackerFactory;
	private final VideoRegionNotRetrievedErrorHolder mNotRetrievedErrorHolder;
	
	/**
	 * Holds at most one account's cache at a time and starts out null; getCache is the only place
	 * it is assigned.
	 */
	@GuardedBy("mMutex")
	private ServiceResponseCache<AppStartupConfigRequest, AppStartupConfigResponse> mCache = null;
	
	public AppStartupConfigCache(@Nonnull final Context context) {
		this(context, null);
	}
	
	/**
	 * The retrievers, disk cache, tracker factory and error holder are built once here and shared
	 * by every cache that createCache later makes, so switching accounts reuses them.
	 */
	public AppStartupConfigCache(@Nonnull final Context context, @Nullable final String terminatorId) {
		Preconditions.checkNotNull(context, "context");
		
		mNetworkRetriever = new AppStartupNetworkRetriever(terminatorId);
		mDiskRetriever = new AppStartupDiskRetriever();
		mDiskCache = new DiskCache(new File(context.getFilesDir(), CACHE_NAME));
		mStalenessTrackerFactory = new AppStartupStalenessTrackerFactory();
		mNotRetrievedErrorHolder = new VideoRegionNotRetrievedErrorHolder();
	}
	
	/**
	 * Creates a new cache instance for the given account id.
	 */
	@Nonnull
	private ServiceResponseCache<AppStartupConfigRequest, AppStartupConfigResponse> createCache(
			@Nullable final String accountId, @Nonnull final RequestPriority requestPriority) {
		// The file name is the prefix plus makeCacheFileName of the account id, with null mapped
		// to the empty string. A signed-out caller and an empty account id therefore share one
		// cache file, which clearAllExcept always keeps.
		return new ServiceResponseCache<AppStartupConfigRequest, AppStartupConfigResponse>(
				CACHE_NAME + "-"
				+ ServiceResponseCache.makeCacheFileName(Strings.nullToEmpty(accountId)),
				new AppStartupConfigRequest(accountId, requestPriority),
				mNetworkRetriever,
				mStalenessTrackerFactory,
				Optional.of(mDiskRetriever),
				CACHE_NAME,
				Optional.absent(),
				mDiskCache
			);
	}

	@Nonnull
	private ServiceResponseCache<AppStartupConfigRequest, AppStartupConfigResponse> getCache(
			@Nullable final String accountId, @Nonnull final RequestPriority requestPriority) {
		// The priority only matters when a cache is (re)created; later calls for the same account
		// reuse the existing cache with whatever priority it was first built with.
		synchronized (mMutex) {

			// On an initial launch of the app we would have a null cache.
			if (mCache == null) {
				mCache = createCache(accountId, requestPriority);
				// If we have a cache but it was meant for a different user, recreate
			} else if (Objects.equal(mCache.getRequest().getAccountId(), accountId)) {
				// No op, keep using the existing cache
			} else { 
				// Objects.equal treats two nulls as equal. With calls for "A", then "B", then "A"
				// again, the cache is rebuilt twice, because only the most recent account's cache
				// is held.
				mCache = createCache(accountId, requestPriority);
			}
			
			return mCache;
		}
	}

	/**
	 * Remove all file system caches except for those associated with the given user
	 * @param householdUsers A set of users to keep. All other caches will be removed.
	 */
	public void clearAllExcept(@Nonnull final ImmutableSet<User> householdUsers) {
		// Keep-names must match those that createCache produces, so each account id goes through
		// the same prefix and nullToEmpty handling before the whole name is passed through
		// makeCacheFileName once more.
		Preconditions.checkNotNull(householdUsers, "householdUsers");

		ImmutableSet.Builder<String> cacheNamesBuilder = new ImmutableSet.Builder<String>();
		
		for (User u : householdUsers) {
			cacheNamesBuilder.add(ServiceResponseCache.makeCacheFileName(CACHE_NAME + "-" + ServiceResponseCache.makeCacheFileName(Strings.nullToEmpty(u.getAccountId()))));
		}
		
		// The empty-account name is always kept, so the signed-out cache survives even when no
		// household user maps to it.
		cacheNamesBuilder.add(ServiceResponseCache.makeCacheFileName(CACHE_NAME + "-" + ServiceResponseCache.makeCacheFileName("")));
		
		mDiskCache.clearAllExceptForSpecifiedCaches(cacheNamesBuilder.build());
	}
	
	/**
	 * Retrieve cached response if available
	 * @param accountId account id of the response
	 * @param priority request priority
	 * @return cached response if cached, null value otherwise
	 * @throws DataLoadException error when creating cache
	 */
	@Nullable
	public AppStartupConfigResponse getCachedResponse(@Nullable final String accountId, @Nonnull final RequestPriority priority) throws DataLoadException {
		DLog.devf("Returning cache for %s", DLog.maskString(accountId));
		// Unlike getResponse and load, this path never touches the error holder, so a miss here
		// leaves the last recorded failure in place.
		return getCache(accountId, priority).getFromCacheIfPossible();
	}
	
	/**
	 * Returns the configuration response for the given account.
	 * @param accountId account id of the response
	 * @param priority request priority
	 * @return config response for a given account
	 * @throws DataLoadException error when creating cache or if the response is expired
	 */
	@Nonnull
	public AppStartupConfigResponse getResponse(@Nullable final String accountId, @Nonnull RequestPriority priority) throws DataLoadException {
		DLog.devf("Returning cache for %s", DLog.maskString(accountId));

		final AppStartupConfigResponse response;
		
		// Any exception, including DataLoadException, is stored in the holder and then rethrown
		// unchanged, so the holder reflects the most recent failed fetch until a later success
		// clears it.
		try {
			response = getCache(accountId, priority).get();
		} catch (final Exception e) {
			mNotRetrievedErrorHolder.setLastException(e);
			throw e;
		}
		
		mNotRetrievedErrorHolder.clearLastException();
		
		return response;
	}
	
	@Nonnull
	public VideoRegionNotRetrievedErrorHolder getVideoRegionNotRetrievedErrorHolder() {
		return mNotRetrievedErrorHolder;
	}
	
	/**
	 * Attempts to load the cache from any source for the given user.
	 * @param accountId account id
	 * @param priority The priority of the request
	 * @throws DataLoadException error when creating cache or if the response is expired
	 */
	@Nonnull
	public void load(@Nullable final String accountId, @Nonnull RequestPriority priority) throws DataLoadException {
		DLog.devf("Returning cache for %s", DLog.maskString(accountId));
		// Same error-holder bookkeeping as getResponse, but the value is discarded; this is only
		// used to warm the cache.
		try {
			getCache(accountId, priority).get();
		} catch (final Exception e) {
			mNotRetrievedErrorHolder.setLastException(e);
			throw e;
		}
		
		mNotRetrievedErrorHolder.clearLastException();
	}
	
	/**
	 * Reads the JSON written for the cache back into a response and, as a side effect, saves it
	 * into AppStartupConfigPersistence. Loading from disk thus updates the persisted config just
	 * as a network fetch does.
	 */
	private static class AppStartupDiskRetriever extends SerializedModelDiskRetriever<AppStartupConfigResponse> {
		private final AppStartupConfigPersistence mConfigPersistence = new AppStartupConfigPersistence();

		public AppStartupDiskRetriever() {
			super(JsonDiskRetriever.forParser(new AppStartupConfigResponse.Parser()));
		}
		
		@Override
		@Nonnull
		public AppStartupConfigResponse get(@Nonnull final File file) throws Exception {
			final AppStartupConfigResponse value = super.get(file);
			// Runs only after a successful parse; if super.get throws, nothing is saved and the
			// exception propagates to the cache.
			mConfigPersistence.saveConfig(value);
			return value;
		}
	}

	private static class AppStartupNetworkRetriever extends NetworkRetriever<AppStartupConfigRequest, AppStartupConfigResponse> {
		private static final String PATH = "/cdp/usage/v2/GetAppStartupConfig";
		private static final String VERSION_PARAM_VALUE = "1";
		private final ServiceClient mServiceClient = ServiceClient.getInstance();
		private final AppStartupConfigPersistence mConfigPersistence = new AppStartupConfigPersistence();
		private final EndPointExperimentManager mEndPointExperimentManager = EndPointExperimentManager.getInstance();
		private final String mTerminatorId;
		
		private final ServiceResponseParser<AppStartupConfigResponse> mParser = new ServiceResponseParser<AppStartupConfigResponse>(new AppStartupConfigResponse.Parser()) {
			@Nonnull
			@Override
			public String getSaveFilename(@Nonnull final Request<AppStartupConfigResponse> request) {
				return "appStartupConfig";
			}
		};
		
		AppStartupNetworkRetriever(@Nullable final String terminatorId) {
			mTerminatorId = terminatorId;
		}
		
		/**
		 * Adding URL parameters that will send back customer specific configurations.
		 * 
		 * @param accountId Will only add parameters if the user is signed in.
		 * @return a map of url params
		 */
		private ImmutableMap<String, String> setCustomerBenefits(final String accountId) {
			final ImmutableMap<String, String> customerBenefits;
			
			// Null and empty account ids both count as signed out and add no extra parameters. A
			// non-empty id adds four flags, each set to "true".
			if (null == accountId || accountId.isEmpty()) {
				customerBenefits = ImmutableMap.of();
			} else {
				customerBenefits = ImmutableMap.of("customer", "true", 
						"customer.benefits", "true",
						"territory", "true",
						"device", "true");
			}
			
			return customerBenefits;
		}

		@Override
		public AppStartupConfigResponse get(
				@Nonnull final AppStartupConfigRequest request,
				@Nonnull final Optional<CallbackParser.Callback<AppStartupConfigResponse>> callback)
				throws BoltException, RequestBuildException {

			// Blocks until the shared service components are initialized, because the localization
			// object and service client below depend on them.
			ServiceClientSharedComponents.getInstance().waitForInitializationUninterruptibly();
			Profiler.trigger(ServiceClientMarkers.EXPIRED_SERVER_CONFIG);
			
			// Parameters are version=1, the comma-separated supported locales, and, for a
			// signed-in account, the four benefit flags. The Accept-Language header is suppressed.
			final ImmutableMap<String, String> customerBenefits = setCustomerBenefits(request.getAccountId()); 
			
			final ImmutableSet<Locale> supportedLocales = ServiceClientSharedComponents.getInstance().getLocalization().getSupportedLocales();
			
			final com.amazon.avod.http.ATVRequestBuilder atvRequestBuilder = ATVRequestBuilder.<AppStartupConfigResponse>newBuilder()
				.setUrlPath(PATH)
				.setUrlParamMap(new ImmutableMap.Builder<String, String>()
					.put("version", VERSION_PARAM_VALUE)
					.put("supportedLocales", IETFUtils.toAmazonLocaleStringCommaSeparated(supportedLocales))
					.putAll(customerBenefits)
					.build())
				.suppressAcceptLanguageHeader()
				.setTerminatorId(mTerminatorId)
				.setResponseParser(CallbackParser.forParser(mParser, callback))
				.setAuthentication(request.getAccountId() == null ? null : TokenKey.forAccount(request.getAccountId()))
				.setRequestPriority(request.getRequestPriority());
			// Applied to the builder before build so that any endpoint override is part of the
			// built request.
			mEndPointExperimentManager.setGASCEndPointOverrideIfNeeded(atvRequestBuilder);
			final Request<AppStartupConfigResponse> req = atvRequestBuilder.build();
			
			final Response<AppStartupConfigResponse> response = mServiceClient.executeSync(req);

			// Failures carried inside the response are rethrown as-is, so nothing is persisted and
			// the cache sees the original exception.
			if (response.hasException()) {
				throw response.getException();
			}
			
			DLog.logf("Successfully parsed app startup config");
			// Persists the parsed response before handing it back, so the persisted config stays
			// in step with the value the cache stores.
			mConfigPersistence.saveConfig(response.getValue());
			DLog.logf("Successfully saved app startup config");
			return response.getValue();
		}
	}
	
	/**
	 * Turns the response's "expiresIn" entry into the cache time-to-live and registers the events
	 * that expire the entry early.
	 */
	private static class AppStartupStalenessTrackerFactory implements CacheStalenessTracker.Factory<AppStartupConfigRequest, AppStartupConfigResponse> {
		private static final String EXPIRES_IN = "expiresIn";
		/**
		 * Default cache expiration time when not set by the service response.
		 */
		private static final long DEFAULT_EXPIRY_TIME = TimeUnit.MINUTES.toMillis(60l);
		
		AppStartupStalenessTrackerFactory() {}
		
		@Override
		public CacheStalenessTracker create(
				@Nonnull final CacheStalenessTracker.Builder builder,
				@Nonnull final AppStartupConfigRequest request,
				@Nonnull final AppStartupConfigResponse value) {
			long expiryTime = DEFAULT_EXPIRY_TIME;
			
			// The value is whole minutes. For example, "30" gives 30 × 60,000 = 1,800,000 ms. A
			// missing key keeps the 3,600,000 ms default, and a value such as "abc" or "1.5" fails
			// Integer.parseInt, is logged, and also keeps the default.
			final String expiresIn = value.customerConfig.get(EXPIRES_IN);
			if (expiresIn != null) {
				//GASC returns the expiration time in number of minutes from now
				try {
					expiryTime = TimeUnit.MINUTES.toMillis(Integer.parseInt(expiresIn));
				} catch (final NumberFormatException e) {
					DLog.exceptionf(e, "NumberFormatException when parsing expiry time from app startup "
							+ "config response, using default time %d milliseconds", DEFAULT_EXPIRY_TIME);
				}
			}
			
			// Expiry by time, force sync, an explicit refresh or a language change all use
			// StaleWhileRefresh, while a newly acquired user is registered with NeverStale.
			return builder.withTTL(expiryTime, CacheUpdatePolicy.StaleWhileRefresh)
			.withTrigger(TriggerableExpiryEvent.FORCE_SYNC, CacheUpdatePolicy.StaleWhileRefresh)
			.withTrigger(TriggerableExpiryEvent.REFRESH_APP_STARTUP_CONFIG, CacheUpdatePolicy.StaleWhileRefresh)
			.withTrigger(TriggerableExpiryEvent.LANGUAGE_CHANGE, CacheUpdatePolicy.StaleWhileRefresh)
			.withTrigger(TriggerableExpiryEvent.NEW_USER_ACQUIRED_NEVER_STALE, CacheUpdatePolicy.NeverStale)
			.build();
		}
	}
	
	/**
	 * The cache key for one account. Priority is carried by the superclass but deliberately left
	 * out of equals and hashCode.
	 */
	public static final class AppStartupConfigRequest extends PrioritizedRequest {
		private final String mAccountId;
	
		AppStartupConfigRequest(@Nullable final String accountId, @Nonnull final RequestPriority requestPriority) {
			super(requestPriority);
			
			mAccountId = accountId;
		}
		
		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof AppStartupConfigRequest)) {
				return false;
			}
			
			final AppStartupConfigRequest other = (AppStartupConfigRequest)obj;
			// Two requests that differ only in priority compare equal, which keeps a
			// re-prioritized request matching the same cached entry.
			return Objects.equal(mAccountId, other.mAccountId);
		}
		
		@Nullable
		public String getAccountId() {
			return mAccountId;
		}
		
		@Override
		public String getCacheName() {
			// Returns the raw account id, which may be null for a signed-out caller.
			return getAccountId();
		}
		
		@Override
		public String getMetricPrefix() {
			return "AppStartupConfig";
		}
	
		@Override
		public int hashCode() {
			return Objects.hashCode(mAccountId);
		}

		@Override
		@Nonnull
		public PrioritizedRequest recreateWithPriority(@Nonnull final RequestPriority requestPriority) {
			// Keeps the account id and changes only the priority, so the result stays equal to
			// this request.
			return new AppStartupConfigRequest(mAccountId, requestPriority);
		}
	}
}
