package com.amazon.weblab.mobile.experimental;

import static com.amazon.weblab.mobile.experimental.PlatformWeblabs.C;
import static com.amazon.weblab.mobile.experimental.PlatformWeblabs.C_CLIENT;
import static com.amazon.weblab.mobile.experimental.PlatformWeblabs.T1;
import static com.amazon.weblab.mobile.experimental.PlatformWeblabs.T2;
import static com.amazon.weblab.mobile.experimental.PlatformWeblabs.T3;
import static com.amazon.weblab.mobile.experimental.PlatformWeblabs.T4;
import static com.amazon.weblab.mobile.experimental.PlatformWeblabs.T5;

import android.util.Log;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the state of all PlatformWeblabs from every client. Make sure that all operations of this class are thread
 * safe.
 *
 */
public class PlatformWeblabsGlobalState {
    /**
     *  Log tag, the class name of this module
     */
    private static final String TAG = PlatformWeblabsGlobalState.class.getName();

    /**
     * Minimum time of trigger interval in milliseconds.
     * Default value is set 10 minutes (in milliseconds).
     */
    private static final long MIN_TRIGGER_INTERVAL_MILLIS = 10 * 60 * 1000;

    /**
     * Map of PlatformWeblabs to the {@link TreatmentAssignment} last set for them.
     */
    private static final ConcurrentHashMap<PlatformWeblabs, TreatmentAssignment> mInternalWeblabs = 
            new ConcurrentHashMap<PlatformWeblabs, TreatmentAssignment>();

    /**
     * key = {@link PlatformWeblabs} <br/>
     * value = {@link TreatmentAssignment} <br/>
     * Map of PlatformWeblabs that are only updated once (on start).
     */
    static final ConcurrentHashMap<PlatformWeblabs, TreatmentAssignment> mUpdatedOnlyOnStartupWeblabs = 
            new ConcurrentHashMap<PlatformWeblabs, TreatmentAssignment>();

    /*
     * Field to store the time stamp of last triggered PlatformWeblabs in milliseconds. 
     */
    private static long lastTriggeredTime = 0;

    /**
     * Check if this {@link TreatmentAssignment} can be triggered for PlatformWeblabs. It checks if
     * {@link TreatmentAssignment} exist, can be triggered and it is not a locked {@link TreatmentAssignment}.
     * 
     * @param freshTreatment
     * @return true if the given TreatmentAssignment can be triggered, false otherwise.
     */
    private static boolean canTrigger(TreatmentAssignment freshTreatment) {
        // Locked assignments are never returned for triggering.
        return freshTreatment != null && freshTreatment.canTrigger() && !freshTreatment.isLocked();
    }

    /**
     * This method clears the internal PlatformWeblabs cache
     */
    public static void clear() {
        // Clears only the regularly updated map. Assignments pinned in
        // mUpdatedOnlyOnStartupWeblabs are kept.
        mInternalWeblabs.clear();
    }

    /**
     * Create default TreatmentAssignment object
     * 
     * @param weblabName
     *            name of the Weblab
     * @param defaultTreatmentId
     *            default Treatment for the weblab
     * @return {@link TreatmentAssignment} for a given {@link PlatformWeblabs}
     */
    private static TreatmentAssignment createDefaultTreatment(final String weblabName, final String defaultTreatmentId) {
        // Epoch dates and a fixed version string mark this as a locally built default, not a
        // fetched assignment.
        TreatmentAssignment treatment = new TreatmentAssignment(weblabName, defaultTreatmentId,
                "com.amazon.weblab.mobile.version.Default", new Date(0), new Date(0), false, Calendar.getInstance()
                        .getTimeInMillis());
        treatment.setLocked(false);

        return treatment;
    }

    /**
     * This method return the operational Interval duration for DCM
     * 
     * @return Interval Duration
     */
    public static int getDCMIntervalInSeconds() {
        TreatmentAssignment t = getWeblabTreatment(PlatformWeblabs.DCM_INTERVAL);
        String s = t.getTreatment();
        // Seconds per treatment: T1=1, T2=5, T3=15, T4=30, T5=120. Anything else, including C and
        // C_Client, gives 3600.
        return (T1.equals(s)) ? 1 * 1 : ((T2.equals(s)) ? 5 * 1 : ((T3.equals(s)) ? 15 * 1 : ((T4.equals(s)) ? 30 * 1
                : ((T5.equals(s)) ? 120 * 1 : 3600 * 1))));
    }

    /**
     * This method gets the treatment assigned to DEFAULT_METRIC_PUBLISH weblab.
     * 
     * @return String Treatment
     */
    public static String getDefaultMetricPublisherTreatment() {
        TreatmentAssignment weblabTreatment = getWeblabTreatment(PlatformWeblabs.DEFAULT_METRIC_PUBLISH);
        return weblabTreatment.getTreatment();
    }

    /**
     * This method returns the filtering period in minutes for MWAC DWR
     * 
     * @return int Filtering Period duration in minutes. Default value is one minute.
     */
    public static int getFilteringDurationInMinutes() {
        TreatmentAssignment t = getWeblabTreatment(PlatformWeblabs.CACHE_FILTERING_DURATION);
        String s = t.getTreatment();
        // Minutes per treatment: T1=2, T2=3, T3=5, T4=10. Anything else gives 1.
        return (T1.equals(s)) ? 2 : ((T2.equals(s)) ? 3 : (T3.equals(s)) ? 5 : (T4.equals(s)) ? 10 : 1);
    }

    /**
     * This method returns the repository cache DWR refresh duration in days.
     * 
     * @return int cache duration in days to be store in repository.
     */
    public static int getRepositoryCacheDurationInDays() {
        TreatmentAssignment t = getWeblabTreatment(PlatformWeblabs.REPOSITORY_CACHE_DURATION);
        String s = t.getTreatment();
        // Days per treatment: T1=25, T2=20, T3=15, T4=10, T5=5. Anything else gives 30.
        return (T1.equals(s)) ? 25
                : ((T2.equals(s)) ? 20 : (T3.equals(s)) ? 15 : (T4.equals(s)) ? 10 : (T5.equals(s)) ? 5 : 30);
    }

    /**
     * Return the list of {@link TreatmentAssignment} that should be triggered for PlatformWeblabs.
     * 
     * @return list of {@link TreatmentAssignment} that should be triggered for PlatformWeblabs.
     */
    public static synchronized List<TreatmentAssignment> getTreatmentsToTrigger() {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Throttled to one batch per 10 minutes; abs also throttles after a backward clock change.
        // Example: last 1,000,000 ms, now 1,500,000 ms, gap 500,000 < 600,000, so null.
        if ((Math.abs(currentTime - lastTriggeredTime) < MIN_TRIGGER_INTERVAL_MILLIS)) {
            return null;
        }

        // Set before filtering, so a call that finds nothing to trigger still starts a new
        // 10-minute window.
        lastTriggeredTime = currentTime;
        Collection<TreatmentAssignment> freshTreatments = mInternalWeblabs.values();
        ArrayList<TreatmentAssignment> treatmentsToTrigger = new ArrayList<TreatmentAssignment>();
        for (TreatmentAssignment freshTreatment : freshTreatments) {
            if (canTrigger(freshTreatment)) {
                treatmentsToTrigger.add(freshTreatment);
            }
        }

        // Callers get null, never an empty list, both when throttled and when nothing qualifies.
        if (treatmentsToTrigger.isEmpty()) {
            return null;
        }

        return treatmentsToTrigger;
    }

    /**
     * Return the TreatmentAssignment for a given Platform Weblab. It return a TreatmentAssignment with default
     * treatment if there is no pre existing one found in map and then return the same.
     * 
     * @param weblab
     *            : The Mobile Weblab for which {@link TreatmentAssignment} must be returned
     * @return TreatmentAssignment for the given Mobile Weblabs
     */
    public static TreatmentAssignment getWeblabTreatment(PlatformWeblabs weblab) {
        TreatmentAssignment weblabTreatment;
        if (weblab.isUpdateOnlyOnce()) {
            // A read before any set pins the default for the whole run. Later setWeblabTreatment
            // calls can't replace it, because they use putIfAbsent.
            if (mUpdatedOnlyOnStartupWeblabs.get(weblab) == null) {
                Log.d(TAG, "Internal one time update weblab " + weblab + " get before setting it, "
                        + "using default this run");
                // putIfAbsent keeps whichever value another thread stored first.
                mUpdatedOnlyOnStartupWeblabs.putIfAbsent(weblab,
                        createDefaultTreatment(weblab.getWeblabName(), weblab.getDefaultTreatment()));
            }
            weblabTreatment = mUpdatedOnlyOnStartupWeblabs.get(weblab);
        } else {
            weblabTreatment = mInternalWeblabs.get(weblab);
            if (weblabTreatment == null) {
                // Built fresh on each call and not stored, so a later set takes effect.
                weblabTreatment = createDefaultTreatment(weblab.getWeblabName(), weblab.getDefaultTreatment());
            }
        }
        return weblabTreatment;
    }

    /**
     * This method returns true if MWAC_CACHE_DWR_UPDATE_FIX_V2_115756 is enabled, Else false
     * 
     * @return boolean
     */
    public static boolean isDWRCacheFixEnabled() {
        TreatmentAssignment weblabTreatment = getWeblabTreatment(PlatformWeblabs.WL_CACHE_DWR_UPDATE_FIX);
        // Only T1 enables it. The default C and every other treatment return false.
        return weblabTreatment.getTreatment().equals(T1);
    }

    /**
     * This method return true if DWR metric should be triggered
     * 
     * @return boolean Treatment of weblab is T1
     */
    public static boolean isDWRMetricEnabled() {
        TreatmentAssignment dwrWeblabTreatment = getWeblabTreatment(PlatformWeblabs.WL_DWR_METRIC);
        return dwrWeblabTreatment.getTreatment().equals(T1);
    }

    /**
     * This method returns true if MLS_VS_DCM_153342 is enabled, Else false
     * 
     * @return boolean
     */
    public static boolean isMlsVsDcmTestEnabled() {
        TreatmentAssignment weblabTreatment = getWeblabTreatment(PlatformWeblabs.MLS_VS_DCM_TEST);
        return weblabTreatment.getTreatment().equals(T1);
    }

    /**
     * This method returns true if TreatmentAssignment for  PlatformWeblabs.DCM_INTERVAL
     * is C or C_Client  
     * else false
     * 
     * @return boolean
     */
    public static boolean isPeriodicMetricReportingDisabled() {
        TreatmentAssignment weblabTreatment = getWeblabTreatment(PlatformWeblabs.DCM_INTERVAL);
        final String treatment = weblabTreatment.getTreatment();
        
        // Only the two control treatments disable reporting. T1 to T5, or any other value, enable
        // it.
        return treatment.equals(C) || treatment.equals(C_CLIENT) ;
    }

    /**
     * this method reset LastTriggeredTime
     */
    static void resetLastTriggeredTime() {
        // Lets the next getTreatmentsToTrigger call pass the 10-minute throttle.
        lastTriggeredTime = 0;
    }

    /**
     * This method is used to set the PlatformWeblabs with a fresh TreatmentAssignment. Also adds TreatmentAssignment to
     * the update-on-start map if the weblab is updated only on start and not set there yet
     * 
     * @param weblab
     * @param treatment
     */
    public static void setWeblabTreatment(PlatformWeblabs weblab, TreatmentAssignment treatment) {

        if (weblab.isUpdateOnlyOnce()) {
            // For startup-only weblabs, the first set wins. mInternalWeblabs still takes every
            // update, so triggering uses the latest assignment.
            mUpdatedOnlyOnStartupWeblabs.putIfAbsent(weblab, treatment);
        }
        mInternalWeblabs.put(weblab, treatment);
    }
}
