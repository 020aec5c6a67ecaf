/*
 * Builds sets of weblab treatments from three sources: clamp values in server config, override
 * values in server config, and a POST to the treatment service. syncWeblabs resolves overrides
 * first and removes those names. It then sends only the remaining names through
 * WeblabRequestBuilder, whose request uses WeblabResponseParser to turn the reply into a
 * name-to-treatment map. syncClamps runs on its own and yields EXPIRED weblabs for clamped names
 * only. fromJson and toJson convert one Weblab to and from a small JSON object of state, treatment
 * and sync time.
 */
package com.amazon.avod.experiments;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.atv.datacollection.Treatment;
import com.amazon.atv.datacollection.WeblabTreatmentRequest;
import com.amazon.atv.datacollection.WeblabTreatmentResponse;
import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.JsonRequestBody;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Weblab client for fetching and managing client-side running weblabs.
 */
@Deprecated
class Weblabs {

    /**
     * Relative URL path of the treatment service, passed to setUrlPath for every sync request.
     */
    private static final String PATH = "/cdp/usage/GetWeblabTreatment";
    /**
     * toJson writes and fromJson reads these three keys, so changing one breaks the round trip
     * between them.
     */
    private static final String STATE_KEY = "state";
    private static final String TREATMENT_KEY = "treatment";
    private static final String LAST_UPDATED_KEY = "mtime";

    /**
     * Every collaborator is injected so tests can substitute fakes; none of them is replaced after
     * construction.
     */
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final ServiceClientSharedComponents mServiceClientSharedComponents;
    private final ServiceClient mServiceClient;
    private final Identity mIdentity;
    private final Clamps mClamps;
    private final Overrides mOverrides;
    private final WeblabRequestBuilder mRequestBuilder;

    /**
     * Wires the process-wide singletons with fresh clamp, override and request-building helpers.
     */
    public Weblabs() {
        this(NetworkConnectionManager.getInstance(),
             ServiceClientSharedComponents.getInstance(),
             ServiceClient.getInstance(),
             Identity.getInstance(),
             new Clamps(),
             new Overrides(),
             new WeblabRequestBuilder(new WeblabResponseParser()));
    }

    /**
     * Each argument is null-checked, so a null fails at once with a NullPointerException naming
     * that argument.
     */
    @VisibleForTesting
    Weblabs(@Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final ServiceClientSharedComponents serviceClientSharedComponents,
            @Nonnull final ServiceClient serviceClient,
            @Nonnull final Identity identity,
            @Nonnull final Clamps clamps,
            @Nonnull final Overrides overrides,
            @Nonnull final WeblabRequestBuilder requestBuilder) {
        mNetworkConnectionManager = checkNotNull(networkConnectionManager, "networkConnectionManager");
        mServiceClientSharedComponents = checkNotNull(serviceClientSharedComponents,
                "serviceClientSharedComponents");
        mServiceClient = checkNotNull(serviceClient, "serviceClient");
        mIdentity = checkNotNull(identity, "identity");
        mClamps = checkNotNull(clamps, "clamps");
        mOverrides = checkNotNull(overrides, "overrides");
        mRequestBuilder = checkNotNull(requestBuilder, "requestBuilder");
    }

    /**
     * The state string must equal an Experiment.State constant name exactly, or valueOf throws
     * IllegalArgumentException; a missing state or treatment key throws JSONException.
     */
    @Nonnull
    static Weblab fromJson(@Nonnull final String weblabName,
                           @Nonnull final String json) throws JSONException {
        final JSONObject j = new JSONObject(json);
        final Experiment.State state = Experiment.State.valueOf(j.getString(STATE_KEY));
        final String treatment = j.getString(TREATMENT_KEY);

        // For {"state":"RUNNING","treatment":"T1","mtime":7000} lastUpdated is Optional.of(7000L);
        // without the mtime key it is absent.
        final Optional<Long> lastUpdated = j.has(LAST_UPDATED_KEY)
                                         ? Optional.of(j.getLong(LAST_UPDATED_KEY))
                                         : Optional.<Long>absent();
        return new Weblab(weblabName, state, treatment, lastUpdated);
    }

    @Nonnull
    static String toJson(@Nonnull final Weblab weblab) {
        final JSONObject j = new JSONObject();

        // put declares the checked JSONException; it is rethrown unchecked so callers need no
        // handler.
        try {
            j.put(STATE_KEY, weblab.getState().name());
            j.put(TREATMENT_KEY, weblab.getTreatment());

            // Store the synchronization time in epoch ms, if the weblab has been synced.
            if (weblab.getState() != Experiment.State.UNSYNCED) {
                // Turns elapsed time since sync into an absolute epoch time: with the clock at
                // 10000 ms and a sync 3000 ms ago, 7000 is stored, which fromJson later reads as
                // lastUpdated.
                j.put(LAST_UPDATED_KEY,
                        System.currentTimeMillis() - weblab.getTimeSinceSync(TimeUnit.MILLISECONDS));
            }
        } catch (final JSONException e) {
            throw new IllegalStateException("unreachable", e);
        }

        return j.toString();
    }

    /**
     * Synchronize clamped weblabs, which are remotely held constant.
     *
     * @param weblabNames The weblab names to synchronize.
     */
    @Nonnull
    public ImmutableSet<Weblab> syncClamps(@Nonnull final Set<String> weblabNames) {
        checkNotNull(weblabNames, "weblabNames");

        final ImmutableSet<Weblab> ret;

        // An empty request returns an empty set without any config lookups.
        if (weblabNames.isEmpty()) {
            ret = ImmutableSet.of();
        } else {
            final ImmutableSet.Builder<Weblab> builder = ImmutableSet.builder();
            // One timestamp is taken before the loop, so every weblab built in this call shares
            // the same sync time.
            final Optional<Long> now = Optional.of(System.currentTimeMillis());
            for (final String weblabName : weblabNames) {
                final String treatment = mClamps.getClamp(weblabName);

                // UNCLAMPED is the default returned when no clamp key is configured, so only names
                // with a real clamp value appear, each marked EXPIRED.
                if (!Clamps.UNCLAMPED.equals(treatment)) {
                    final Weblab weblab = new Weblab(weblabName, Experiment.State.EXPIRED, treatment, now);
                    builder.add(weblab);
                }
            }

            ret = builder.build();
        }

        return ret;
    }

    @Nonnull @VisibleForTesting
    ImmutableSet<Weblab> syncOverrides(@Nonnull final Set<String> weblabNames) {
        // Unlike the public sync methods this one does not null-check its argument; each name with
        // a non-default override becomes a RUNNING weblab stamped with one shared time.
        final ImmutableSet.Builder<Weblab> builder = ImmutableSet.builder();
        final Optional<Long> now = Optional.of(System.currentTimeMillis());

        for (final String weblabName : weblabNames) {
            final Optional<String> treatment = mOverrides.getOverride(weblabName);

            if (treatment.isPresent()) {
                final Weblab weblab
                        = new Weblab(weblabName, Experiment.State.RUNNING, treatment.get(), now);
                builder.add(weblab);
            }
        }

        return builder.build();
    }

    /**
     * Synchronize running weblabs at the treatment level by fetching treatments from the server.
     *
     * @param weblabNames The weblab names to synchronize.
     *
     * @return Returns the synchronized weblabs, including overridden ones.
     *
     * @throws DataLoadException Thrown if the weblabs could not be successfully synchronized.
     */
    @Nonnull
    public ImmutableSet<Weblab> syncWeblabs(@Nonnull final Set<String> weblabNames) throws DataLoadException {
        checkNotNull(weblabNames, "weblabNames");

        final ImmutableSet<Weblab> ret;

        if (weblabNames.isEmpty()) {
            ret = ImmutableSet.of();
        } else {
            // Overrides are resolved first so they take precedence over server treatments for the
            // same name.
            final ImmutableSet<Weblab> overrides = syncOverrides(weblabNames);

            final ImmutableSet.Builder<Weblab> builder = ImmutableSet.builder();
            builder.addAll(overrides);

            // Only weblabs without an override are fetched from the server
            final Iterable<String> weblabsRemainingToSync
                    = Iterables.filter(weblabNames, new OverridesFilter(overrides));

            // Iterables.filter is a lazy view; copying it evaluates the predicate once per name.
            // If every name is overridden the set is empty and no network work is done.
            final ImmutableSet<String> syncWeblabs = ImmutableSet.copyOf(weblabsRemainingToSync);

            if (syncWeblabs.isEmpty()) {
                ret = builder.build();
            } else {
                final ImmutableMap<String, String> treatments;
                try {
                    // Fails fast with DataLoadException when there is no data connection, before
                    // blocking on initialization.
                    if (!mNetworkConnectionManager.hasDataConnection()) {
                        final String message = "Unable to sync running weblabs - no network";
                        DLog.warnf(message);
                        throw new DataLoadException("Unable to sync weblabs - no network");
                    }

                    // Both waits must finish before household info is read and the request is
                    // built; they ignore interrupts.
                    mServiceClientSharedComponents.waitForInitializationUninterruptibly();
                    mIdentity.waitOnInitializationUninterruptibly();

                    Optional<User> user = mIdentity.getHouseholdInfo().getCurrentUser();
                    // With no current user the account id is null, and the request is then built
                    // without an authentication token.
                    String accountId = user.isPresent() ? user.get().getAccountId() : null;

                    final Request<ImmutableMap<String, String>> request =
                            mRequestBuilder.newSyncRequest(syncWeblabs, accountId);

                    final Response<ImmutableMap<String, String>> response =
                            mServiceClient.executeSync(request);

                    // A failed execution is logged and rethrown as DataLoadException, so the
                    // caller gets no partial result, not even the overrides.
                    if (response.hasException()) {
                        DLog.exceptionf(response.getException(), "Failed to sync running weblabs");
                        throw new DataLoadException(response.getException());
                    }

                    treatments = response.getValue();
                } catch (final RequestBuildException e) {
                    DLog.exceptionf(e, "Failed to create weblab request");
                    throw new DataLoadException(e);
                }

                final Optional<Long> now = Optional.of(System.currentTimeMillis());

                // Only names present in the server reply are added; a requested name the server
                // omits is simply missing from the result.
                for (final Map.Entry<String, String> entry : treatments.entrySet()) {
                    final Weblab weblab
                            = new Weblab(entry.getKey(), Experiment.State.RUNNING, entry.getValue(), now);

                    builder.add(weblab);
                }

                ret = builder.build();
            }
        }

        return ret;
    }

    @VisibleForTesting
    static class Clamps extends ServerConfigBase {

        /**
         * Sentinel default for clamp lookups; a clamp configured with this literal text is treated
         * as no clamp.
         */
        static final String UNCLAMPED = "UNCLAMPED";

        @Nonnull
        String getClamp(@Nonnull final String weblabName) {
            checkNotNull(weblabName, "name");

            // For weblab "Foo" the config key is "Weblab_clamp_Foo".
            final String clampName = String.format("Weblab_clamp_%s", weblabName);
            final ConfigurationValue<String> weblabClampValue
                    = newStringConfigValue(clampName, UNCLAMPED);
            return weblabClampValue.getValue();
        }
    }

    @VisibleForTesting
    static class Overrides extends ServerConfigBase {

        static final String DEFAULT_VALUE = "DEFAULT";

        @Nonnull
        Optional<String> getOverride(@Nonnull final String weblabName) {
            checkNotNull(weblabName, "name");

            // For weblab "Foo" the config key is "Weblab_override_Foo".
            final String overrideName = String.format("Weblab_override_%s", weblabName);
            final ConfigurationValue<String> weblabOverrideValue
                    = newStringConfigValue(overrideName, DEFAULT_VALUE);

            final String override = weblabOverrideValue.getValue();
            // The DEFAULT sentinel maps to absent, so an override whose value is literally
            // "DEFAULT" cannot take effect.
            return Optional.fromNullable(DEFAULT_VALUE.equals(override) ? null : override);
        }
    }

    /**
     * Keeps only names that have no matching weblab in the override set; each check is a linear
     * scan by name.
     */
    private static class OverridesFilter implements Predicate<String> {

        /**
         * Holds the override weblabs whose names are excluded from the server request.
         */
        final ImmutableSet<Weblab> mOverrides;

        private OverridesFilter(@Nonnull final ImmutableSet<Weblab> overrides) {
            mOverrides = checkNotNull(overrides, "overrides");
        }

        @Override
        public boolean apply(final String weblabName) {
            boolean hasOverride = false;

            for (final Weblab override : mOverrides) {
                if (override.getName().equals(weblabName)) {
                    hasOverride = true;
                    break;
                }
            }

            return !hasOverride;
        }
    }

    @VisibleForTesting
    static class WeblabRequestBuilder {

        private final WeblabResponseParser mResponseParser;
        /**
         * Serializes the request object to JSON; one instance is reused for every request this
         * builder makes.
         */
        private final WeblabTreatmentRequest.Generator mGenerator;

        WeblabRequestBuilder(final WeblabResponseParser responseParser) {
            mResponseParser = checkNotNull(responseParser, "responseParser");
            mGenerator = new WeblabTreatmentRequest.Generator();
        }

        @Nonnull
        public Request<ImmutableMap<String, String>> newSyncRequest(
                @Nonnull final Collection<String> weblabsToSync,
                @Nullable final String accountId)
                throws RequestBuildException {

            final WeblabTreatmentRequest.Builder requestBuilder = new WeblabTreatmentRequest.Builder();
            // Copies the names into an immutable list, so later changes to the caller's collection
            // do not alter the body.
            requestBuilder.WeblabList = ImmutableList.copyOf(weblabsToSync);

            final JsonRequestBody<WeblabTreatmentRequest> body = new JsonRequestBody<>(
                    mGenerator,
                    JacksonJsonFactoryCache.JSON_FACTORY,
                    requestBuilder.build());

            // POSTs the JSON body at critical priority and decodes the reply with the injected
            // parser; authentication is set only when an account id is given.
            return ATVRequestBuilder.<ImmutableMap<String, String>>newBuilder()
                    .setHttpMethod(Request.HttpMethod.POST)
                    .setUrlPath(PATH)
                    .setBody(body)
                    .setResponseParser(mResponseParser)
                    .setAuthentication(accountId == null ? null : TokenKey.forAccount(accountId))
                    .setRequestPriority(RequestPriority.CRITICAL)
                    .build();
        }
    }

    @VisibleForTesting
    static final class WeblabResponseParser implements Parser<ImmutableMap<String, String>> {

        /**
         * A single static parser built on the shared Jackson object mapper, reused across every
         * response.
         */
        private static final WeblabTreatmentResponse.Parser RAW_RESPONSE_PARSER =
                new WeblabTreatmentResponse.Parser(
                        JacksonCache.OBJECT_MAPPER
                );

        @Override
        public ImmutableMap<String, String> parse(@Nonnull final Request<ImmutableMap<String, String>> request,
                                                  @Nonnull final Headers headers,
                                                  @Nonnull final byte[] bytes)
                throws Exception {

            final TraceKey uid = Profiler.beginTrace(Profiler.TraceLevel.INFO, "WeblabClient:ParseResponse");

            try {
                final JsonParser jsonParser = JacksonJsonFactoryCache.JSON_FACTORY.createParser(bytes);
                // Moves the stream onto its first token, which the generated parser expects before
                // reading the object.
                jsonParser.nextToken();

                final WeblabTreatmentResponse response = RAW_RESPONSE_PARSER.parse(jsonParser);
                final ImmutableMap.Builder<String, String> treatments = ImmutableMap.builder();
                // A reply without TreatmentList yields an empty map. An entry missing its weblab
                // or treatment name makes Optional.get throw, and a repeated weblab name makes the
                // map build throw, so either case fails the whole parse.
                for (final Treatment treatment : response.TreatmentList.or(ImmutableList.<Treatment>of())) {
                    treatments.put(treatment.weblabName.get(), treatment.treatmentName.get());
                }
                final ImmutableMap<String, String> built = treatments.build();
                DLog.logf("Fetched weblabs %s", built);
                return built;
            } finally {
                // Ending the trace in finally closes it even when parsing throws.
                Profiler.endTrace(uid);
            }
        }
    }
}
