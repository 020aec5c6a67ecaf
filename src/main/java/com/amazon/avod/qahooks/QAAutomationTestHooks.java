package com.amazon.avod.qahooks;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Used to enable/disable hooks in the production app for use in functional testing.
 * <p>
 * This class allows QA Automation to perform sophisticated test scenarios which otherwise could only be accomplished by manual testers.
 */
@NotThreadSafe
public class QAAutomationTestHooks {

    /**
     * Keyed by the feature's concrete class, so at most one feature per class is active, and a
     * subclass instance is a separate key from its parent. The map is unsynchronized.
     */
    private final Map<Class<? extends QATestFeature>, QATestFeature> mFeatures = new HashMap<>();

    /**
     * Volatile so a getInstance call on any thread sees the latest flag; only the flag gets this,
     * not the feature map.
     */
    private static volatile boolean sIsEnabled = false;

    /**
     * Holds the {@link QAAutomationTestHooks} singleton instances.
     */
    private static class SingletonHolder {
        /**
         * The holder class is loaded on first getInstance, which creates both instances then.
         */
        private static final QAAutomationTestHooks INSTANCE = new QAAutomationTestHooks();

        /**
         * Return this no op instance instead when QA Hooks are not enabled to avoid the overhead of repetetive conditional checks.
         */
        private static final QAAutomationTestHooks NO_OP_INSTANCE = new NoOpQAAutomationTestHooks();
    }

    private QAAutomationTestHooks() {
        // Prevent instantations outside the singleton.
    }

    /**
     * @return the singleton instance which will be {@link QAAutomationTestHooks} if and only if activated, or a no-op version of the clas
     * otherwise.
     */
    public static final QAAutomationTestHooks getInstance() {
        // The choice is made on every call, so callers should not cache the result across a
        // toggle. Features stored on the real instance stay there while disabled and show up again
        // when re-enabled.
        return sIsEnabled ? SingletonHolder.INSTANCE : SingletonHolder.NO_OP_INSTANCE;
    }

    /**
     * Controls whether or not QA hooks are enabled.
     *
     * Should only be enabled for QA apks.
     *
     * @param isEnabled whether or not QA automation is enabled.
     */
    public static void setEnabled(final boolean isEnabled) {
        sIsEnabled = isEnabled;
        // Only enabling is logged; disabling sends no event.
        if (isEnabled) {
            QALog.newQALog(QALog.QAEvent.TOGGLE_QA_HOOKS)
                    .addMetric(QALog.QAMetric.ENABLED, sIsEnabled)
                    .send();
        }
    }

    /**
     * Retrieves the Feature Hook associated with the given class instance.
     *
     * @param featureHookClass the {@link QATestFeature} Class instance with which to search.
     * @return the {@link QATestFeature} or null if it is not present.
     */
    @Nullable
    public QATestFeature getFeature(final Class<? extends QATestFeature> featureHookClass) { // NOPMD - Need to exclude because the no op version is hidden
        return mFeatures.get(featureHookClass);
    }


    /**
     * Activates the given Feature Hook, adding it to the list of hooks in the get, and allowing other components to test against it.
     *
     * @param feature the {@link QATestFeature} instance to be added to the set of features.
     */
    public void activateFeature(@Nonnull final QATestFeature feature) {
        activateFeature(feature, null, null);
    }

    /**
     * Activates the given Feature Hook, adding it to the list of hooks in the get, and allowing other components to test against it.
     *
     * @param feature the {@link QATestFeature} instance to be added to the set of features.
     * @param key the {@link QALog.QAMetric} parameter to log.
     * @param value the value to log.
     */
    public void activateFeature(@Nonnull final QATestFeature feature, @Nullable final QALog.QAMetric key, @Nullable final String value) {
        // The extra metric is logged only when key and value are both non-null.
        final boolean sendParam = key != null && value != null;
        activateFeature(feature, QALog.newQALog(QALog.QAEvent.FEATURE_ACTIVATION)
                .addMetricIf(sendParam, key, value));
    }

    private void activateFeature(@Nonnull final QATestFeature feature, @Nonnull final QALog qaLog) {
        Preconditions.checkNotNull(feature, "feature");
        Preconditions.checkNotNull(qaLog, "log");
        // A second activation of the same class is logged and ignored; the first instance stays
        // and no activation event is sent.
        if (mFeatures.containsKey(feature.getClass())) {
            DLog.errorf("Attempted to activate the %s feature that has already been activated.", feature.getClass().getSimpleName());
        } else {
            qaLog.addMetric(QALog.QAMetric.FEATURE, feature.getClass().getSimpleName()).send();
            mFeatures.put(feature.getClass(), feature);
        }
    }

    /**
     * Deactivates the given {@link QATestFeature}, removing it from the shared HashMap of features.
     *
     * @param feature the {@link QATestFeature} to remove from the HashMap.
     */
    public void deactivateFeature(@Nonnull final QATestFeature feature) {
        Preconditions.checkNotNull(feature, "feature");
        // Lookup is by class, so any instance of the same class removes the stored one.
        if (!mFeatures.containsKey(feature.getClass())) {
            DLog.errorf("Attempted to deactivate the %s feature that was never activated.", feature.getClass().getSimpleName());
        } else {
            QALog.newQALog(QALog.QAEvent.FEATURE_DEACTIVATION).addMetric(QALog.QAMetric.FEATURE, feature.getClass().getSimpleName()).send();
            mFeatures.remove(feature.getClass());
        }
    }

    /**
     * Non-valid version of the {@link QAAutomationTestHooks} class that overrides all public methods such that all operations will result
     * in a no op.
     */
    private static class NoOpQAAutomationTestHooks extends QAAutomationTestHooks {
        private NoOpQAAutomationTestHooks() {
            // Prevent instantations outside the singleton.
        }

        @Override
        public void activateFeature(final QATestFeature feature) {
            // No op.
        }

        @Override
        public void activateFeature(final QATestFeature feature, final QALog.QAMetric key, final String value) {
            // No op.
        }

        @Override
        public void deactivateFeature(final QATestFeature feature) {
            // No op.
        }

        @Override
        public QATestFeature getFeature(final Class<? extends QATestFeature> featureHookClass) {
            // Always null here, so callers of getFeature must handle a missing feature.
            return null;
        }
    }
}
