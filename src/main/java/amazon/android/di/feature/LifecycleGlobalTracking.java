package amazon.android.di.feature;

import android.app.Activity;

import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * This class tracks per-type counts of created and live Activities.
 */
@NotThreadSafe
public class LifecycleGlobalTracking {
    /**
     * Keyed by exact runtime class, so a subclass gets its own record. Nothing in this class
     * removes entries.
     */
    final Map<Class<? extends Activity>, ActivityTypeRecord> mActivityTypeRecordMap = Maps.newHashMap();

    private LifecycleGlobalTracking() {

    }

    /**
     * Gets the existing {@link ActivityTypeRecord} for the given {@link Activity} type, or else creates a new
     * one, putting it in the {@link #mActivityTypeRecordMap}
     */
    private ActivityTypeRecord ensureActivityRecord(final Class<? extends Activity> type) {
        final ActivityTypeRecord record;
        if (mActivityTypeRecordMap.containsKey(type)) {
            record = mActivityTypeRecordMap.get(type);
        } else {
            record = new ActivityTypeRecord(type);
            mActivityTypeRecordMap.put(type, record);
        }
        return record;
    }

    /**
     * Gets a singleton instance of {@link LifecycleGlobalTracking}
     */
    public static LifecycleGlobalTracking getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Creates and stores an empty record on first lookup, so just asking adds the type to the map.
     * The returned record is live and shows later count changes.
     */
    public ActivityTypeRecord getActivityTypeRecord(final Class<? extends Activity> activityType) {
        return ensureActivityRecord(activityType);
    }

    /**
     * Each create raises both counts. After three creates and one destroy, created is 3 and live
     * is 2.
     */
    public void trackOnCreate(final Class<? extends Activity> activityType) {
        final ActivityTypeRecord activityTypeRecord = ensureActivityRecord(activityType);
        activityTypeRecord.mNumberCreated++;
        activityTypeRecord.mNumberLive++;
    }

    /**
     * Only lowers the live count. A destroy with no matching create takes it below zero: one
     * destroy on a new type gives 0 created and -1 live.
     */
    public void trackOnDestroy(final Class<? extends Activity> activityType) {
        final ActivityTypeRecord activityTypeRecord = ensureActivityRecord(activityType);
        activityTypeRecord.mNumberLive--;
    }

    /**
     * Holds lifecycle information about a specific {@link Activity} type
     */
    public static class ActivityTypeRecord {
        private final Class<? extends Activity> mActivityType;
        private int mNumberCreated;
        private int mNumberLive;

        private ActivityTypeRecord(final Class<? extends Activity> activityType) {
            mActivityType = activityType;
            mNumberCreated = 0;
            mNumberLive = 0;
        }

        /**
         * Gets the number of times {@link Activity#onCreate(android.os.Bundle)} has been called for
         * this type of activity.
         */
        public int getNumberCreated() {
            return mNumberCreated;
        }

        /**
         * Gets the number of {@link Activity}s of this type that are currently live or paused.
         */
        public int getNumberLive() {
            return mNumberLive;
        }

        /**
         * Gets the type of {@link Activity} that is described by this {@link ActivityTypeRecord}
         */
        public Class<? extends Activity> getType() {
            return mActivityType;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "Totals for type %s: %d created; %d currently alive.",
                    mActivityType.getSimpleName(), mNumberCreated, mNumberLive);
        }
    }

    /**
     * Holder class delays building the instance until getInstance first runs. JVM class
     * initialisation builds it exactly once.
     */
    private static class SingletonHolder {
        public static final LifecycleGlobalTracking INSTANCE = new LifecycleGlobalTracking();
    }
}
