package com.amazon.avod.client.activity.clickstream;

import amazon.android.di.activity.BaseActivityLifecycleListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.avod.clickstream.Clickstream;
import com.amazon.avod.clickstream.HitType;
import com.amazon.avod.clickstream.RefData;
import com.amazon.avod.clickstream.page.PageInfo;
import com.amazon.avod.clickstream.ui.ClickstreamDataUIBuilder;
import com.amazon.avod.config.endpointexperiment.EndPointExperimentManager;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports clickstream page hits for page transitions of an activity while it is in the foreground.
 */
public class ActivityPageHitReporter extends BaseActivityLifecycleListener {

    /**
     * Indicates if the current activity is in foreground.
     */
    private boolean mIsInForeground = false;

    /**
     * Carries the current page information that needs to be reported.
     */
    private PageInfo mPageInfo = null;

    /**
     * Basic information about the current page.
     */
    private final PageInfo mDefaultPageInfo;

    /**
     * The default page is what getPageInfo returns until the first reported transition.
     */
    public ActivityPageHitReporter(@Nonnull final PageInfo defaultPageInfo) {
        mDefaultPageInfo = Preconditions.checkNotNull(defaultPageInfo);
    }

    /**
     * Returns the page info reported by the transition method.
     */
    @Nonnull
    public PageInfo getPageInfo() {
        // Return default page info if current page is not set yet
        return MoreObjects.firstNonNull(mPageInfo, mDefaultPageInfo);
    }

    /**
     * Every lifecycle callback here except onPause marks the activity as foreground. onPause is
     * the only place that clears it.
     */
    @Override
    public void onActivityResult(@Nonnull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        mIsInForeground = true;
    }

    @Override
    public void onCreate(@Nonnull Activity activity, @Nullable Bundle savedInstanceState) {
        mIsInForeground = true;
    }

    @Override
    public void onNewIntent(@Nonnull Activity activity, @Nullable Intent intent) {
        mIsInForeground = true;
    }

    @Override
    public void onPause(Activity activity) {
        // Transitions arriving between this pause and the next foreground callback are dropped.
        // The current page is kept, so the activity resumes on it.
        mIsInForeground = false;
    }

    @Override
    public void onRestart(@Nonnull Activity activity) {
        mIsInForeground = true;
    }

    @Override
    public void onResume(@Nonnull Activity activity) {
        mIsInForeground = true;
    }

    protected void reportTransition(@Nonnull final RefData refData, @Nonnull final PageInfo targetPageInfo) {

        //Report the transition
        final ClickstreamDataUIBuilder  clickstreamDataUIBuilder = Clickstream.newEvent()
                         .withHitType(HitType.PAGE_HIT)
                         .withRefData(refData)
                         .withPageInfo(targetPageInfo);

        //Report which EdgeCache endpoint is in use as a counter metric
        final String shouldUseTransparentEndPoint;
        // "T1" is reported when the edge cache endpoint is in use and "C" otherwise. The third
        // counter entry reads, for example, "M2-T1-<metric type>".
        if (EndPointExperimentManager.getInstance().shouldUseEdgeCacheEndPoint()) {
            shouldUseTransparentEndPoint = "T1";
        } else {
            shouldUseTransparentEndPoint = "C";
        }
        Profiler.reportCounterMetric(new SimpleCounterMetric("AV_ANDROID_EDGE_CACHE_END_POINT",
                ImmutableList.of("Counter", shouldUseTransparentEndPoint,
                                    String.format("M2-%s-%s", shouldUseTransparentEndPoint,
                                    EndPointExperimentManager.getInstance().getEndPointMetricType()))));
        // The endpoint counter is emitted on every reported transition, just before the page hit
        // itself.
        clickstreamDataUIBuilder.report();
    }

    /**
     * Implements logic of evaluating the page hit report condition.
     */
    protected boolean shouldTransition(@Nonnull final RefData refData, @Nonnull final PageInfo targetPageInfo) {

        // Dev warning that we are trying to navigate when the current Activity is in background.
        if (!mIsInForeground) {
            // The transition is only logged; no page hit is reported and the current page stays
            // unchanged.
            DLog.devf("Attempting to transition to [%s] via [%s] while in background. Ignoring.",
                    targetPageInfo, refData);
            return false;
        }

        return true;
    }

    public void transition(@Nonnull final RefData refData, @Nonnull final PageInfo targetPageInfo) {
        Preconditions.checkNotNull(refData, "refData");
        Preconditions.checkNotNull(targetPageInfo, "targetPage");

        // The current page is updated only after a report, so a skipped transition keeps the
        // previous page. Subclasses may override shouldTransition and reportTransition to change
        // this.
        if (this.shouldTransition(refData, targetPageInfo)) {
            reportTransition(refData, targetPageInfo);
            this.mPageInfo = targetPageInfo;
        }
    }
}
