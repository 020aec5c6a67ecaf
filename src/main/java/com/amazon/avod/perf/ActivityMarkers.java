package com.amazon.avod.perf;

/**
 * {@link Marker}s of the activities' lifecycle and page load observers. The names are reported in
 * metrics and must not change.
 */
public final class ActivityMarkers {
    /** First cold start of the app after install or upgrade. */
    public static final Marker ACTIVITY_COLD_FIRST_START = new Marker("ACTIVITY_COLD_FIRST_START");
    /** A cold start: the process was started for the activity. */
    public static final Marker ACTIVITY_COLD_START = new Marker("ACTIVITY_COLD_START");
    /** First warm start after install or upgrade. */
    public static final Marker ACTIVITY_WARM_FIRST_START = new Marker("ACTIVITY_WARM_FIRST_START");
    /** A warm start: the process was running. */
    public static final Marker ACTIVITY_WARM_START = new Marker("ACTIVITY_WARM_START");
    /** The app went to the background. */
    public static final Marker ACTIVITY_TO_BACKGROUND = new Marker("ACTIVITY_TO_BACKGROUND");
    /** The screen change of a page load was observed. */
    public static final Marker SC_OBSERVER = new Marker("SC_OBSERVER");
    /** The critical feature of the page was observed. */
    public static final Marker CF_OBSERVER = new Marker("CF_OBSERVER");
    /** The above-the-fold content of the page was observed. */
    public static final Marker ATF_OBSERVER = new Marker("ATF_OBSERVER");
    /** The page load was observed. */
    public static final Marker PL_OBSERVER = new Marker("PL_OBSERVER");

    private ActivityMarkers() {
    }
}
