/*
 * Keeps one in-memory map of experiments by name, filled at initialization from SharedPreferences
 * JSON or, when nothing is persisted, from a clamp sync or the configured default treatment.
 * setInitializationDependencies must supply the context and the name-to-default-treatment map
 * before initialize runs; clearAll, ensureSynced, get and sync check the init latch. sync,
 * ensureSynced and clearAll lock on this and route fetched Weblabs through saveAll, which persists
 * each one and replaces the map entry only when state or treatment differ, marking the old
 * instance stale. sync also records changed treatments for drainListOfChangedUnreportedExperiments
 * and reports counter metrics.
 */
package com.amazon.avod.experiments;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.app.init.components.ReentrantInitializer;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.experiments.Experiment.State;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.json.JSONException;

/**
 * This is responsible for keeping track of the weblabs in the current app and providing a central
 * point of configuration for them. It also handles saving, loading, and synchronizing them.
 * <p>
 * An experiment that has neither been persisted nor synced starts in {@link State#UNSYNCED} with
 * its configured default treatment until the next sync.
 */
@ThreadSafe
@Deprecated
public class ExperimentManager extends ReentrantInitializer {

    /** Name of the ExperimentManager persistence namespace. */
    static final String EXPERIMENT_PREF_NAMESPACE = "Experiments";
    
    /**
     * Started at the top of initialize with a 120-second limit and completed at its end; the
     * methods that call checkInitialized depend on it.
     */
    private final InitializationLatch mInitLatch = new InitializationLatch(this);
    /**
     * Read once in initialize to decide whether a health check experiment is tracked.
     */
    private final ExperimentConfig mConfig;

    /**
     * When false, sync reports no counter metrics.
     */
    private boolean mEnableProfiling;

    private Context mContext;
    /**
     * Set by setInitializationDependencies and read by initialize; maps each experiment name to
     * its default treatment.
     */
    private Supplier<ImmutableMap<String, String>> mExperimentsForInit;

    /**
     * The "Experiments" preference namespace; each key is an experiment name and each value is the
     * JSON of its Weblab.
     */
    private SharedPreferences mPersistence;

    /**
     * May be injected through the test constructor; initialize creates one only if it is still
     * null.
     */
    private Weblabs mWeblabs;
    /**
     * Null until initialize runs, which is why the two running-experiment getters check for null.
     * The shown code only adds or replaces entries, never removes them.
     */
    private ConcurrentMap<String, Experiment> mExperiments;
    /**
     * The map actually loaded, including any health check experiment, kept so that clearAll can
     * reload the same set.
     */
    private ImmutableMap<String, String> mExperimentsToTrack;

    /**
     * Appended to by sync and emptied by drainListOfChangedUnreportedExperiments, both while
     * holding the lock on this.
     */
    @Nonnull
    private final List<Experiment> mChangedUnreportedExperiments;

    /**  The current health check configuration.  See {@link ExperimentConfig#getHealthCheckConfig}.  */
    private ExperimentConfig.HealthCheckConfig mHealthCheck;
    
    private static final boolean ENABLE_PROFILING = true;
    private static final boolean EXPERIMENT_CHANGED = true;
    
    /**
     * Used by Holder and resetInstance: real config, no Weblabs (so initialize creates one), empty
     * change list and profiling on.
     */
    private ExperimentManager() { this(new ExperimentConfig(), null, Lists.<Experiment>newArrayList(), ENABLE_PROFILING); }
    @VisibleForTesting ExperimentManager
                             (@Nonnull final ExperimentConfig config,
                              @Nullable Weblabs weblabs,
                              @Nonnull List<Experiment> changedUnreportedExperiments,
                              /* enables profiling */ boolean enable) {

        mConfig = Preconditions.checkNotNull(config, "config");
        mWeblabs = weblabs;
        mEnableProfiling = enable;
        mChangedUnreportedExperiments =
                Preconditions.checkNotNull(changedUnreportedExperiments,
                                            "changedUnreportedExperiments");
    }
    
    /**
     * Removes persisted keys that have no tracked experiment; for example, persisted {A, B, C} and
     * tracked {A, B} removes C. Runs on its own thread, started from initialize.
     */
    private void cleanup() {
        
        Set<String> persisted = mPersistence.getAll().keySet();
        Set<String> configured = mExperiments.keySet();
        final Set<String> toRemove = Sets.difference(persisted, configured);
        
        final SharedPreferences.Editor edit = mPersistence.edit();
        for (final String e : toRemove) {
            edit.remove(e);
        }
        // apply writes asynchronously, unlike the commit calls used by save and saveAll.
        edit.apply();
        
        DLog.devf("ExperimentManager: Cleaned up unused experiments %s", toRemove);
    }
    
    /**
     * Obtains the weblabs that are in the passed in states.
     */
    private ImmutableSet<String> getExperimentsInState(final State ... states) {
        
        // EnumSet.of(first, rest...) needs at least one element, so the empty case is handled
        // here. Passing states[0] again in the varargs is harmless because a set keeps one copy.
        if (states.length == 0) {
            return ImmutableSet.of();
        }
        
        final Collection<State> inState = EnumSet.of(states[0], states);
        
        final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        for (final Experiment exp : mExperiments.values()) {
            if (inState.contains(exp.getState())) {
                builder.add(exp.getName());
            }
        }
        return builder.build();
    }

    /** Returns an instance. */
    public static ExperimentManager getInstance() {
        // The holder class creates the instance on first use; resetInstance can replace it.
        return Holder.sInstance;
    }

    @Nullable
    @VisibleForTesting
    static Experiment load(SharedPreferences persistence, String key) {
        // A missing key yields null. Unparseable JSON is logged and its key removed, also yielding
        // null, so the caller treats the experiment as never persisted.
        String json = persistence.getString(key, null);
        Weblab weblab = null;

        if (json != null) {
            try {
                weblab = Weblabs.fromJson(key, json);
            } catch (final JSONException e) {
                DLog.exceptionf(e, "ExperimentManager: Failed to load experiment %s. Reverting to UNSYNCED until next sync.", json);
                persistence.edit().remove(key).apply();
            }
        }

        return weblab;
    }

    /**
     * For each name: use the persisted Weblab if any. Otherwise ask for a clamp on that single
     * name; if nothing comes back, create an UNSYNCED Weblab with the default treatment; if one
     * comes back, persist it and use it.
     */
    private void loadAll(@Nonnull ImmutableMap<String, String> experiments) {
        for (Map.Entry<String, String> experiment : experiments.entrySet()) {
            String weblabName = experiment.getKey();
            String weblabDefaultTreatment = experiment.getValue();

            Experiment program = load(mPersistence, weblabName);
            
            if (program == null) {
                ImmutableSet<Weblab> syncedExperiments = mWeblabs.syncClamps(ImmutableSet.of(weblabName)); 
                
                if (syncedExperiments.isEmpty()) {
                    //Nothing persisted or synced yet.
                    //Assign the experiment a default (that might change later on the next sync)
                    program = new Weblab(weblabName, State.UNSYNCED, weblabDefaultTreatment, Optional.<Long>absent());
                } else {
                    //Found experiment. Need to update persistent storage (since this was brand new).
                    saveAll(syncedExperiments);
                    
                    // getOnlyElement throws IllegalArgumentException if the sync returned more
                    // than one Weblab for the single requested name.
                    Weblab w = Iterables.getOnlyElement(syncedExperiments);
                    program = w;
                }
            }
            
            // When the clamp path ran, saveAll has already stored this same instance, so this put
            // only matters for the other two paths.
            mExperiments.put(weblabName, program);
        }

        DLog.logf("ExperimentManager: Loaded %d experiments: %s", mExperiments.size(), mExperiments);
    }

    @OnlyForTesting
    public static void resetInstance() {
        // Replaces the singleton with a fresh instance that has not been initialized.
        Holder.sInstance = new ExperimentManager();
    }

    @VisibleForTesting
    static boolean save(final SharedPreferences persistence, final Weblab weblab) {
        // commit writes synchronously and returns whether it succeeded.
        return persistence.edit().putString(weblab.getName(), Weblabs.toJson(weblab)).commit();
    }

    /**
     * Saves experiments to shared persistence.
     *
     * @param syncedExperiments the experiments to save.
     */
    private void saveAll(ImmutableSet<? extends Experiment> syncedExperiments) {
        // Expects Weblab instances; the casts throw ClassCastException otherwise. Example: if the
        // existing entry is RUNNING with treatment T1, a synced RUNNING T1 is only persisted and
        // the existing instance stays, while a synced RUNNING T2 replaces it and the old one is
        // marked stale.
        for (final Experiment experiment : syncedExperiments) {
            if (mPersistence.edit().putString(experiment.getName(), Weblabs.toJson((Weblab) experiment)).commit()) {
                final Weblab existing = (Weblab) mExperiments.get(experiment.getName());
                if (existing == null || !Objects.equal(existing.getState(), experiment.getState())
                        || !Objects.equal(existing.getTreatment(), experiment.getTreatment())) {
                    mExperiments.put(experiment.getName(), experiment);

                    if (existing != null) {
                        existing.setStale();
                    }
                }
            } else {
                // A failed commit leaves the in-memory entry unchanged.
                DLog.warnf("ExperimentManager: Failed to save experiment: %s", experiment);
            }
        }
    }

    /** Clears all local experiment data and restarts manager from scratch. */
    public void clearAll() {
        // Holding the lock keeps sync and ensureSynced from interleaving with the wipe and reload.
        synchronized (this) { //Don't allow games with sync.
            mInitLatch.checkInitialized();

            DLog.logf("ExperimentManager: resetting all data");

            // Existing instances are marked stale before their data is wiped.
            for (final Experiment e : mExperiments.values()) {
                ((Weblab) e).setStale();
            }

            // After this synchronous clear, loadAll finds nothing persisted, so every tracked name
            // goes through a clamp sync or falls back to its default; mExperiments is not cleared,
            // and each key is overwritten instead.
            mPersistence.edit().clear().commit();

            loadAll(mExperimentsToTrack);
        }
    }

    /**
     * Creates a list of all the changed but unreported experiments and removes them from the manager's list of
     * unreported experiments.
     */
     public List<Experiment> drainListOfChangedUnreportedExperiments() {
        // Copies and then clears under the lock, so the caller's list is separate from the
        // internal one and no change is reported twice.
        synchronized (this) {
            final List<Experiment> changedUnreportedExperiments = Lists.newArrayList();
            changedUnreportedExperiments.addAll(mChangedUnreportedExperiments);
            mChangedUnreportedExperiments.clear();
            return changedUnreportedExperiments;
        }
    }

    /**
     * Force a sync on this experiment if the treatment is not found in shared storage.
     *
     * @param experimentName The name of the experiment.
     * @throws DataLoadException if an error occurs while getting the weblab treatment.
     */
    public Experiment ensureSynced(@Nonnull String experimentName) throws DataLoadException {
        synchronized (this) {
            mInitLatch.checkInitialized();
            // Syncs only names with no persisted entry; a name already in preferences is returned
            // as it is. A DataLoadException from syncWeblabs propagates to the caller.
            if (!mPersistence.contains(experimentName)) {
                DLog.logf("ExperimentManager: Force syncing new experiment %s", experimentName);
                saveAll(mWeblabs.syncWeblabs(ImmutableSet.of(experimentName)));
            } else {
                DLog.logf("ExperimentManager: Skipping force sync of existing experiment %s", experimentName);
            }

            // saveAll puts any returned Weblab into the map even for an untracked name, so this
            // can be non-null for such a name; it is null when the sync returned nothing and the
            // name was not tracked.
            return get(experimentName);
        }
    }

    /**
     * Get an experiment by name.
     *
     * @param experimentName The name of the experiment associated with the program.
     * @return The experiment associated with the given weblab name. Null if the weblab name isn't
     *         registered.
     */
    @Nullable
    public Experiment get(final String experimentName) {
        // Not synchronized; it relies on mExperiments being a concurrent map. A null name throws
        // NullPointerException.
        mInitLatch.checkInitialized();
        
        Preconditions.checkNotNull(experimentName, "experiment name");
        final Experiment experiment = mExperiments.get(experimentName);
        return experiment;
    }

    /**
     * Get all currently running experiments that should be "runnable" on the device.
     *
     * @param deviceTypeId The device type id.
     * @return The experiments to run on the device, sorted by name; empty if there are none.
     */
    @Nonnull
    public List<Experiment> getDeviceRelevantRunningExperiments(@Nonnull final String deviceTypeId) {
        Preconditions.checkNotNull(deviceTypeId, "deviceTypeId");

        // Before initialize, this returns an empty list instead of failing on the latch.
        if (mExperiments == null) {
            return Collections.emptyList();
        }

        //Provide a predictable output order for the call
        final ImmutableSet<String> runningExperiments = getExperimentsInState(State.RUNNING);
        final String[] runningExperimentsArray = new String[runningExperiments.size()];
        runningExperiments.toArray(runningExperimentsArray);
        // Sorting by name gives a stable order; for example, running {b, a, c} yields a, b, c,
        // each kept only if ActiveWeblabs allows it for this device type.
        Arrays.sort(runningExperimentsArray);

        final LinkedList<Experiment> experiments = Lists.newLinkedList();
        for (final String runningExperimentName : runningExperimentsArray) {
            if (ActiveWeblabs.shouldDoQosTagging(runningExperimentName, deviceTypeId)) {
                final Experiment experiment = mExperiments.get(runningExperimentName);
                if (experiment != null) {
                    experiments.addLast(experiment);
                }
            }
        }

        return experiments;
    }
    
    @Nullable
    public Experiment getHealthCheck(@Nullable String hitType, @Nullable String pageType) {
        // Before initialization, this reports a weak failure and returns null instead of throwing.
        if (!mInitLatch.isInitialized()) {
            Preconditions2.failWeakly("health check retrieval called too early");
            return null;
        }

        // Both types must be in the configured sets; ImmutableSet.contains returns false for null,
        // so a null hitType or pageType yields no health check. With the config defaults, only a
        // PAGE_HIT on a DETAIL page matches.
        final boolean loadHealthCheck = mHealthCheck != null && mHealthCheck.getHitTypes().contains(hitType)
                && mHealthCheck.getPageTypes().contains(pageType);

        return loadHealthCheck ? get(mHealthCheck.getExperimentName()) : null;
    }

    /** Returns the running experiments. */
    @Nullable
    public ImmutableSet<Experiment> getRunningExperiments() {
        // Before initialize, this returns an empty set.
        if (mExperiments == null) return ImmutableSet.of();

        ImmutableSet.Builder<Experiment> builder = ImmutableSet.builder();

        for (final String experimentName : getExperimentsInState(State.RUNNING)) {
            final Experiment experiment = mExperiments.get(experimentName);
            if (experiment != null) { builder.add(experiment); }
        }
        return builder.build();
    }

    @Override
    protected void initialize() {
        mInitLatch.start(120, TimeUnit.SECONDS);

        // Private mode limits the preference file to this app.
        mPersistence = mContext.getSharedPreferences(EXPERIMENT_PREF_NAMESPACE, Context.MODE_PRIVATE);

        mHealthCheck = mConfig.getHealthCheckConfig();
        final ImmutableMap<String, String> experimentsToTrack;
        if (mHealthCheck != null) {
            DLog.logf("ExperimentManager: health check enabled with %s", mHealthCheck);
            // The health check experiment is tracked with default treatment "C".
            // ImmutableMap.Builder.build throws IllegalArgumentException if the supplier's map
            // already contains that name.
            experimentsToTrack = ImmutableMap.<String, String>builder()
                    .putAll(mExperimentsForInit.get())
                    .put(mHealthCheck.getExperimentName(), "C")
                    .build();
        } else {
            DLog.logf("ExperimentManager: health check disabled");
            experimentsToTrack = mExperimentsForInit.get();
        }
        mExperimentsToTrack = experimentsToTrack;

        final int numExperiments = experimentsToTrack.size();
        // Concurrent map sized to the number of tracked experiments.
        mExperiments = new MapMaker().initialCapacity(numExperiments).makeMap();

        if (mWeblabs == null) {
            mWeblabs = new Weblabs();
        }

        /* Load the experiments requested. */
        loadAll(experimentsToTrack);

        /* Remove orphan experiments. */
        ProfiledThread.startFor(() -> cleanup(),
                "ExperimentManager:Initialize:cleanup");

        // The cleanup thread may still be running when the latch completes.
        mInitLatch.complete();
    }

    @SafeBeforeInitialization
    public boolean isInitialized() {
        return mInitLatch.isInitialized();
    }

    public void setInitializationDependencies(@Nonnull final Context context,
                                              @Nonnull final Supplier<ImmutableMap<String, String>> experiments) {

        // mDependenciesLatch is started here with a 30-second limit and completed once both
        // dependencies are stored.
        mDependenciesLatch.start(30, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        mExperimentsForInit = Preconditions.checkNotNull(experiments, "experiments");
        mDependenciesLatch.complete();
    }
    
    /**
     * Synchronizes all unsynced and running experiments with the server, and saves the
     * results returned.
     * 
     * @return a set of experiments whose treatments have changed.
     */
    public ImmutableSet<Experiment> sync() throws DataLoadException {
        // The snapshot is taken before any saveAll, because saveAll replaces map entries and the
        // comparison needs the old instances.
        synchronized (this) {
            mInitLatch.checkInitialized();

            if (mExperiments.isEmpty()) {
                return ImmutableSet.of();
            }

            //Copy the data... state may change over time
            ImmutableMap<String, Experiment> originalExperiments = ImmutableMap.copyOf(mExperiments);
            //Sync the experiments

            saveAll(mWeblabs.syncWeblabs(getExperimentsInState(State.UNSYNCED, State.RUNNING)));
            // States are re-read after the first saveAll, so an experiment that became RUNNING
            // there is not clamp-synced again.
            saveAll(mWeblabs.syncClamps(getExperimentsInState(State.UNSYNCED, State.EXPIRED)));

            //Persist any experiments that are still unsynced.
            final ImmutableSet.Builder<Experiment> unsyncedBuilder = ImmutableSet.builder();
           
            // Saving the remaining UNSYNCED entries only persists them (their state and treatment
            // match), so the next load finds them instead of syncing again.
            final ImmutableSet<String> unsynced = getExperimentsInState(State.UNSYNCED);
            if (!unsynced.isEmpty()) {
                for (final String u : unsynced) {
                    final Experiment e = mExperiments.get(u);
                    unsyncedBuilder.add(e);
                }
                saveAll(unsyncedBuilder.build());
            }
    
            //Compare to the old experiment state
            final ImmutableSet.Builder<Experiment> builder = ImmutableSet.builder();
            for (Map.Entry<String, Experiment> entryPair : originalExperiments.entrySet()) {
                String experimentName = entryPair.getKey();
                Experiment originalExperiment = entryPair.getValue();
                // Entries are only added or replaced in the shown code, so every snapshot name
                // still has a current entry here.
                Experiment currentExperiment = get(experimentName);

                // For example, original treatment C and current T1 adds the experiment to the
                // result and the unreported list, and reports "WeblabChange-X" with 1 and
                // "WeblabChange-X-C-to-T1".
                if (!Objects.equal(originalExperiment.getTreatment(), currentExperiment.getTreatment())) {
                    builder.add(currentExperiment);
                    mChangedUnreportedExperiments.add(currentExperiment);

                    if (mEnableProfiling) {
                        Profiler.reportCounterMetric(new ExperimentChangeCounter(experimentName, EXPERIMENT_CHANGED));
                        Profiler.reportCounterMetric(new ExperimentTreatmentChangeCounter(
                                experimentName, originalExperiment.getTreatment(), currentExperiment.getTreatment()));
                    }
                } else {
                    if (mEnableProfiling) {
                        // An unchanged treatment still reports "WeblabChange-X", with value 0.
                        Profiler.reportCounterMetric(new ExperimentChangeCounter(experimentName, !EXPERIMENT_CHANGED));
                    }
                }
            }

            ImmutableSet<Experiment> changedExperiments = builder.build();
            return changedExperiments;
        }
    }

    /** Waits uninterruptibly for this initializer to initialize itself. */
    public void waitOnInitializationUninterruptibly() {
        mInitLatch.waitOnInitializationUninterruptibly();
    }

    private static final class ExperimentChangeCounter extends SimpleCounterMetric {
        public ExperimentChangeCounter(@Nonnull final String experiment, final boolean changed) {
            // The counter value is 1 for a changed treatment and 0 otherwise.
            super("WeblabChange-" + experiment, DEFAULT_TYPE_LIST, changed ? 1L : 0L);
        }
    }

    private static final class ExperimentTreatmentChangeCounter extends SimpleCounterMetric {
        public ExperimentTreatmentChangeCounter(@Nonnull final String experiment, @Nonnull final String originalTreatment,
                                                @Nonnull final String newTreatment)  {
            // For experiment X going from C to T1, the name is "WeblabChange-X-C-to-T1".
            super("WeblabChange-" + experiment + "-" + originalTreatment + "-to-" + newTreatment, DEFAULT_TYPE_LIST);
        }
    }

    // Holds the singleton instance.
    private static final class Holder {
        /**
         * volatile so that a replacement from resetInstance is seen by getInstance on other
         * threads.
         */
        static volatile ExperimentManager sInstance = new ExperimentManager();
    }
}
