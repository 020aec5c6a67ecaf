package com.amazon.weblab.mobile.experimental;

/**
 * A list of Weblabs used internally by the weblab client itself.
 */
public enum PlatformWeblabs {

    // wl-name, default treatment, update only on client start
    MLS_VS_DCM_TEST("MLS_VS_DCM_153342", "C", false),
    MBM_AUTOMATION("MBM_AUTOMATION_140447", "C_Client", false),
    DCM_INTERVAL("MWAC_DCM_INTERVAL_132263", "C_Client", true),
    WL_DWR_METRIC("DWR_METRIC_106487", "C", false),
    WL_CACHE_DWR_UPDATE_FIX("MWAC_CACHE_DWR_UPDATE_FIX_V2_115756", "C", true),
    DEFAULT_METRIC_PUBLISH("MWAC_DEFAULT_WEBLABS_METRIC_120228", "C_Client", false),
    CACHE_FILTERING_DURATION("MWAC_FILTERING_PERIOD_123750", "C", false),
    REPOSITORY_CACHE_DURATION("MWAC_CACHE_DURATION_124156", "C", false);

    /**
     * Treatment ids that PlatformWeblabsGlobalState compares against. C and C_CLIENT match the
     * default treatments above, so a weblab with no assignment set reads as control.
     */
    public static final String T1 = "T1";
    public static final String T2 = "T2";
    public static final String T3 = "T3";
    public static final String T4 = "T4";
    public static final String T5 = "T5";
    public static final String C = "C";
    public static final String C_CLIENT = "C_Client";
    private String mWeblabName;
    private String mDefaultTreatment;
    /**
     * When true, the first assignment stored for this weblab is the one getWeblabTreatment returns
     * for the rest of the process.
     */
    private final boolean mUpdateOnlyOnce;

    /**
     * Constructor Method.
     * 
     * @param weblabName
     *            name of the Weblab
     * @param defaultTreatment
     *            Default treatment
     * @param updateOnce
     *            if {@literal true}, update only once on client start
     */
    private PlatformWeblabs(String weblabName, String defaultTreatment, boolean updateOnce) {
        mWeblabName = weblabName;
        mDefaultTreatment = defaultTreatment;
        mUpdateOnlyOnce = updateOnce;
    }

    /**
     * @return the mDefaultTreatment
     */
    public String getDefaultTreatment() {
        return mDefaultTreatment;
    }

    /**
     * @return the mWeblabName
     */
    public String getWeblabName() {
        return mWeblabName;
    }

    /**
     * @return {@literal true} if configuration for this weblab is only updated on Client Start.
     */
    public boolean isUpdateOnlyOnce() {
        return mUpdateOnlyOnce;
    }
}
