/*
 * Supplies the launch-screens model from a remote configuration service, keyed on the household's
 * video country and a configured app id. The public get and warm both go through the private
 * get(warm, callback). It waits for identity, picks a country code, builds an ArcusRequest and
 * asks getCache for a matching ServiceResponseCache, which is rebuilt under mMutex whenever the
 * request changes. Each cache is wired with three parts: a network retriever that syncs the remote
 * configuration and blocks on the result, a disk retriever that parses the locally held
 * configuration, and a staleness tracker whose TTL comes from RemoteConfigurationManagerConfig.
 */
package com.amazon.avod.config;

import android.content.Context;
import android.os.Build;
import android.support.annotation.VisibleForTesting;

import com.amazon.avod.cache.CacheStalenessTracker;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.cache.DiskRetriever;
import com.amazon.avod.cache.NetworkRetriever;
import com.amazon.avod.cache.PrioritizedRequest;
import com.amazon.avod.cache.SerializedModelDiskRetriever;
import com.amazon.avod.cache.ServiceResponseCache;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.VideoRegion;
import com.amazon.avod.launchscreens.LaunchScreensModel;
import com.amazon.avod.launchscreens.LaunchScreensParser;
import com.amazon.avod.util.CallbackParser;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.bolthttp.BoltException;
import com.amazonaws.mobileconnectors.remoteconfiguration.Attributes;
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;
import com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client side cache which updates content in the background and always returns the cached value. 
 * It is backed by disk cache.
 */
public class ArcusConfigCache 
{

    /**
     * Used as the cache name, passed again as a later cache argument, and returned as every
     * request's metric prefix.
     */
    private static final String CACHE_NAME = "ArcusConfig";
    /**
     * Holds at most one cache, the one for the most recent request; it is only read or replaced
     * inside getCache while holding mMutex.
     */
    @GuardedBy("mMutex")
    private ServiceResponseCache<ArcusRequest, LaunchScreensModel> mCache = null;
    private final Context mContext;
    private final Identity mIdentity;
    private final Object mMutex = new Object();
    /**
     * Source of the arcus id used to build requests and of the refresh minutes used for the TTL.
     */
    private final RemoteConfigurationManagerConfig mConfig;
     
    
    /**
     * Creates a cache for a specific request
     */
    @Nonnull
    private ServiceResponseCache<ArcusRequest, LaunchScreensModel> createCache(@Nonnull final ArcusRequest request)
    {
        // Each new cache gets its own retriever pair; the disk retriever is bound to this
        // request's arcus id, so a cache never reads another id's configuration.
        final ArcusConfigRetriever networkRetriever = new ArcusConfigRetriever(mContext);
        final ArcusDiskRetriever diskRetriever = new ArcusDiskRetriever(mContext, request.getArcusId());
        // The disk retriever is wrapped in SerializedModelDiskRetriever and passed as present;
        // staleness decisions come from the tracker factory built from mConfig.
        final ServiceResponseCache<ArcusRequest, LaunchScreensModel> newCache =
                new ServiceResponseCache<ArcusRequest, LaunchScreensModel>(
                        CACHE_NAME, 
                        request, 
                        networkRetriever, 
                        new ArcusConfigStalenessTrackerFactory(mConfig),
                        Optional.of(new SerializedModelDiskRetriever<>(diskRetriever)),
                         CACHE_NAME,
                         Optional.absent());
        
        return newCache;
    };

    /**
     * Creates the cache.
     * 
     * @param context used to access the remote configuration.
     */
    public ArcusConfigCache(@Nonnull final Context context)
    {
        // The production path uses the process-wide Identity and config singletons; the
        // package-private constructor below lets tests inject them.
        this(context, Identity.getInstance(), RemoteConfigurationManagerConfig.getInstance());
    }

    @VisibleForTesting
    ArcusConfigCache(@Nonnull final Context context,
                     @Nonnull final Identity identity,
                     @Nonnull final RemoteConfigurationManagerConfig config)
    {
        // Null arguments fail here at construction instead of later inside get.
        mContext = Preconditions.checkNotNull(context, "context");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    /**
     * @return Optional containing a long cached configuration that is refreshed asynchronously, 
     * Optional.absent() when warming, or if the values for videoRegion, arcusId or the country
     * code are not present.
     */
    @Nonnull
    private Optional<LaunchScreensModel> get(final boolean warm, @Nullable final 
    									ServiceResponseCache.WarmupTask<LaunchScreensModel>callback) 
    										throws DataLoadException, JSONException, 
    										JsonContractException 
    {
        // Blocks until identity is initialized, ignoring interrupts, so the household info read
        // next is available.
        mIdentity.waitOnInitializationUninterruptibly();
        // An absent video region becomes null, which sends the call down the empty-result branch.
        final VideoRegion videoRegion = mIdentity.getHouseholdInfo().getVideoRegion().orNull();
        final String arcusId = mConfig.getArcusConfigId();

        // If we don't have the config values then simply return an empty config.
        if (videoRegion == null || Strings.isNullOrEmpty(arcusId)) {
            // The message names whichever value is missing; for example, a null region with an
            // empty id logs "videoRegion and arcusId both missing". Nothing is fetched, and the
            // method falls through to return absent.
            DLog.logf("%s missing, returning empty JSONObject", 
                    videoRegion == null && Strings.isNullOrEmpty(arcusId) ?
                            "videoRegion and arcusId both" :
                              videoRegion == null ? "videoRegion" : 
                            	  "arcusId");
        } else {
        	// The country of record wins over the current country; for example, record "" and
        	// current "GB" gives "GB". If both are empty, countryCode stays null and nothing is
        	// requested.
        	String countryCode = null;
        	if (!Strings.isNullOrEmpty(videoRegion.getVideoCountryOfRecordString())) {
        		countryCode = videoRegion.getVideoCountryOfRecordString();
            } else if (!Strings.isNullOrEmpty(videoRegion.getCurrentCountry())) {
            	countryCode = videoRegion.getCurrentCountry();
            }
        	if (countryCode != null) {
        		// Priority takes no part in ArcusRequest equality, so requests that differ only in
        		// priority reuse the same cache.
        		final ArcusRequest arcusRequest = new ArcusRequest(countryCode, arcusId,
                        RequestPriority.CRITICAL);
                // A change of country or arcus id replaces the held cache, and the previous one is
                // dropped.
                final ServiceResponseCache<ArcusRequest, LaunchScreensModel> cache = this.getCache(arcusRequest);

                // Warming hands the optional callback to the cache and still ends with an absent
                // result.
                if (warm) {
                    cache.warm(callback);
                } else {
                   // cache.get() may throw DataLoadException; Guava's Optional.of throws if the
                   // model is null.
                   final LaunchScreensModel model = cache.get();
                   return Optional.<LaunchScreensModel>of(model);
        		}
        	} else {
        		// Reached when both region country strings are empty; no request is built and
        		// absent is returned.
        		DLog.logf("%s missing, returning empty JSONObject", "arcusId");
        	}
    	}
    	// Every path returns here except a successful non-warm lookup.
    	return Optional.absent();
    }
    
    /**
     * Returns the cache for a request. If the cache is currently representing a different request,
     * it is replaced by a new cache for the given request. 
     */
    @Nonnull
    private ServiceResponseCache<ArcusRequest, LaunchScreensModel> getCache(@Nonnull final ArcusRequest request) {
        // Synchronizing keeps concurrent callers from each creating a cache for the same request.
        synchronized(mMutex) {
            // Comparison uses ArcusRequest.equals, which checks country code and arcus id only.
            if (mCache == null || !Objects.equal(mCache.getRequest(), request)) {
                mCache = createCache(request);
            }
            return mCache;
        }
    }

    /**
     * Get the launch screen configuration.
     * 
     * @return the cached launch screen configuration or absent if no cache can be built.
     */
    public @Nonnull Optional<LaunchScreensModel> get() 
    		throws DataLoadException, JSONException, JsonContractException {
        // The read path never passes a warm-up callback.
        return this.get(false, null);
    }

    /**
     * Warms the cache.
     */
    public void warm() throws DataLoadException, JSONException, JsonContractException {
        this.warm(null);
    }

    /**
     * Warms the cache, passing the given task to the cache.
     */
    public void warm(@Nullable final ServiceResponseCache.WarmupTask<LaunchScreensModel> callback)
    		throws DataLoadException, JSONException, JsonContractException {
        // The Optional returned by get is discarded, since warming yields no model.
        this.get(true, callback);
    }

  //--------- Static Classes ---------//
    private static class ArcusDiskRetriever implements DiskRetriever<LaunchScreensModel> {

        private final Context mContext;
        private final String mArcusId;

        public ArcusDiskRetriever(@Nonnull final Context context, @Nonnull final String arcusId) {
            mContext = Preconditions.checkNotNull(context, "context");
            mArcusId = Preconditions.checkNotNull(arcusId, "arcusId");
        }

        @Override
        @Nonnull
        public LaunchScreensModel get(@Nonnull File file) throws Exception {
            // Reads whatever configuration the manager for this arcus id currently holds, not the
            // given file, and parses it the same way the network path does.
            final RemoteConfigurationManager remoteConfigurationManager = RemoteConfigurationManager.forAppId(mContext, mArcusId).createOrGet();
            final Configuration configuration = remoteConfigurationManager.openConfiguration();
            return new LaunchScreensParser().parseLaunchScreensData(configuration.getAsJsonObject());
        }
    }

    /**
     * Turns the asynchronous sync callbacks into a blocking result: the first callback to fire
     * settles the future, and getResult waits on it. Each instance serves one sync.
     */
    private static class ArcusSyncCallback implements ConfigurationSyncCallback {
        private final SettableFuture<Configuration> mResult = SettableFuture.create();

        @Nonnull
        public JSONObject getResult() throws ExecutionException, InterruptedException {
            // Blocks until a callback fires; a failure or throttle surfaces here as an
            // ExecutionException wrapping the error.
            return mResult.get().getAsJsonObject();
        }

        @Override
        public void onConfigurationModified(Configuration modifiedData) {
            // Both modified and unmodified outcomes count as success, so an unchanged
            // configuration is still parsed and returned.
            mResult.set(modifiedData);
        }

        @Override
        public void onConfigurationUnmodified(Configuration modifiedData) {
            mResult.set(modifiedData);
        }

        @Override
        public void onFailure(Exception error) {
            mResult.setException(error);
        }

        @Override
        public void onThrottle(long retryAfterInSeconds) {
            // Throttling is treated as a failure, and the suggested retry delay is not kept.
            mResult.setException(new DataLoadException("RemoteConfigurationManager is throttling requests"));
        }
    }

    private  static class ArcusConfigRetriever extends NetworkRetriever<ArcusRequest, LaunchScreensModel> {
        /**
         * These keys are sent as attributes on each sync, carrying the request's country code and
         * the device SDK level.
         */
        private static final String VCR_ATTRIBUTE_KEY = "launch_screens_vcr";
        private static final String BUILD_VERSION_ATTRIBUTE_KEY = "launch_screens_build_version";
        private final Context mContext;

        public ArcusConfigRetriever(@Nonnull final Context context) {
            mContext = Preconditions.checkNotNull(context, "context");
        }

        // Send the request to Arcus and wait for the sync result.
        @Override
        public LaunchScreensModel get(@Nonnull final ArcusRequest request,
                                      @Nonnull final Optional<CallbackParser.Callback<LaunchScreensModel>> parseCallback)
                                      		throws BoltException, RequestBuildException {
            DLog.logf("Arcus: retrieving data for %s", request);

            // Attributes are added before sync so that this sync carries them.
            final RemoteConfigurationManager remoteConfigurationManager = RemoteConfigurationManager.forAppId(mContext, request.getArcusId()).createOrGet();
            final Attributes attributes = remoteConfigurationManager.openAttributes();
            attributes.addAttribute(VCR_ATTRIBUTE_KEY, request.getCountryCode());
            attributes.addAttribute(BUILD_VERSION_ATTRIBUTE_KEY, Integer.valueOf(Build.VERSION.SDK_INT));
            final ArcusSyncCallback callback = new ArcusSyncCallback();

            // The calling thread then blocks in getResult until one of the callback methods runs;
            // no timeout is applied here.
            remoteConfigurationManager.sync(callback);

            try {
                final JSONObject resultJson = callback.getResult();
                final LaunchScreensModel launchScreensModel = new LaunchScreensParser().parseLaunchScreensData(resultJson);
                if (parseCallback.isPresent()) {
                	// There is no raw response body on this path, so the parse callback receives
                	// an empty byte array with the parsed model.
                	parseCallback.get().onParse(new byte[0], launchScreensModel);
                }
                return launchScreensModel;
            } catch (final ExecutionException | InterruptedException | JsonContractException | JSONException e) {
                // Sync failures, interruption and parse errors are all rethrown as
                // RequestBuildException.
                throw new RequestBuildException(e);
            } 
        }
    }

    /**
     * Identifies one cached configuration by country code and arcus id; priority rides along for
     * the request machinery.
     */
    public static final class ArcusRequest extends PrioritizedRequest {

        private final String mCountryCode;
        private final String mArcusId;

        /**
         * @param countryCode the country of record or the current country if the country of
         * record is not present 
         */
        ArcusRequest(@Nonnull final String countryCode, @Nonnull final String arcusId,
                @Nonnull final RequestPriority priority) {
            super(priority);
            mCountryCode = Preconditions.checkNotNull(countryCode, "countryCode");
            mArcusId = Preconditions.checkNotNull(arcusId, "arcusId");
        }

        /**
         * Equality ignores priority and matches hashCode, which also uses only country code and
         * arcus id.
         */
        @Override
        public boolean equals(final Object object) {
        	boolean returnValue = false;
        	
            if (this == object) {
               returnValue = true;
            } else {
                if (object instanceof ArcusRequest) {
                   final ArcusRequest other = (ArcusRequest) object;
                   returnValue = (Objects.equal(mCountryCode, other.mCountryCode) &&
                        Objects.equal(mArcusId, other.mArcusId));
                }
            }
           return returnValue;
        }

        @Nonnull
        public String getArcusId() {
            return mArcusId;
        }

        @Override
        public String getCacheName() {
            // For example, country "US" and id "app1" give "US:app1".
            return mCountryCode + ":" + mArcusId;
        }

        @Nonnull
        public String getCountryCode() {
            return mCountryCode;
        }

        @Override
        public String getMetricPrefix() {
            // All requests share one metric prefix, whatever their country or id.
            return CACHE_NAME;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mCountryCode, mArcusId);
        }

        @Override
        @Nonnull
        public PrioritizedRequest recreateWithPriority(@Nonnull final RequestPriority priority) {
            // The copy keeps country and id, so it equals the original and maps to the same cache.
            return new ArcusRequest(mCountryCode, mArcusId,  priority);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("countryCode", mCountryCode)
                .add("arcusId", mArcusId)
                .toString();
        }
    }
    
    /**
     * Builds the tracker that decides when a cached model needs refreshing; every cache built by
     * createCache uses one.
     */
    private static class ArcusConfigStalenessTrackerFactory implements 
    		CacheStalenessTracker.Factory<ArcusRequest, LaunchScreensModel> {
        
        private final RemoteConfigurationManagerConfig mConfig;
        
        ArcusConfigStalenessTrackerFactory(@Nonnull final RemoteConfigurationManagerConfig config) {
            mConfig = Preconditions.checkNotNull(config, "config");
        }
    
        /**
         * Construct an Arcus config cache tracker.
         */
        @Override    
        public CacheStalenessTracker create(
                @Nonnull final CacheStalenessTracker.Builder trackerBuilder,
                @Nonnull final ArcusRequest arcusRequest,
                @Nonnull final LaunchScreensModel arcusResponse) {
            Preconditions.checkNotNull(trackerBuilder, "trackerBuilder");
            Preconditions.checkNotNull(arcusRequest, "arcusRequest");
            Preconditions.checkNotNull(arcusResponse, "arcusResponse");
    
            // The TTL is read from config each time a tracker is built; for example, 60 minutes
            // gives 3,600,000 ms.
            final long refreshTimeInMilliseconds = TimeUnit.MINUTES.toMillis(mConfig.getArcusRefreshTimeInMinutes());
            final long elapsedDurationThreshold = refreshTimeInMilliseconds;
            // The TTL uses StaleWhileRefresh. The country, marketplace and new-user events are
            // registered with NeverStale, and FORCE_SYNC is registered with StaleWhileRefresh like
            // the TTL.
            return trackerBuilder.withTTL(elapsedDurationThreshold, 
                    CacheUpdatePolicy.StaleWhileRefresh )

                    .withTrigger(TriggerableExpiryEvent.CURRENT_COUNTRY_CHANGED, 
                    		CacheUpdatePolicy.NeverStale)
                    .withTrigger(TriggerableExpiryEvent.VIDEO_COUNTRY_OF_RECORD_CHANGED, 
                    		CacheUpdatePolicy.NeverStale)
                    .withTrigger(TriggerableExpiryEvent.AV_MARKETPLACE_CHANGED, 
                    		CacheUpdatePolicy.NeverStale)
                    .withTrigger(TriggerableExpiryEvent.NEW_USER_ACQUIRED, 
                    		CacheUpdatePolicy.NeverStale)
                    .withTrigger(TriggerableExpiryEvent.FORCE_SYNC, 
                    		CacheUpdatePolicy.StaleWhileRefresh)
                    .build();
        }
    }
}
