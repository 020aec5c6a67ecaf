package com.amazon.identity.platform.metric.csm;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One page transition of the sign-in portal as the user sees it: when it started (the click),
 * checkpoints marked on the way, tags and attributes. Stopping it logs the whole transition.
 */
public class MAPCSMTransition {
    private static final String TAG = MAPCSMTransition.class.getName();

    private final long mStartEpochMillis;
    private final Map<String, Long> mMarks = new LinkedHashMap<>();
    private final List<String> mTags = new ArrayList<>();
    private final Map<String, String> mAttributes = new LinkedHashMap<>();
    private String mRequestId;
    private boolean mStopped;

    MAPCSMTransition(final long startEpochMillis) {
        mStartEpochMillis = startEpochMillis;
    }

    public synchronized void addTag(final String tag) {
        mTags.add(tag);
    }

    public synchronized void addAttribute(final String name, final String value) {
        mAttributes.put(name, value);
    }

    public synchronized void setRequestId(final String requestId) {
        mRequestId = requestId;
    }

    /**
     * @return the milliseconds from the start of the transition to this checkpoint
     */
    public synchronized long mark(final String checkpoint) {
        final long elapsed = System.currentTimeMillis() - mStartEpochMillis;
        mMarks.put(checkpoint, elapsed);
        return elapsed;
    }

    /**
     * Ends the transition and logs it; later calls do nothing.
     */
    public synchronized void stopTransition(final Context context) {
        if (mStopped) {
            return;
        }
        mStopped = true;
        Log.i(TAG, "Transition of " + context.getPackageName() + ": requestId=" + mRequestId
                + ", marks=" + mMarks + ", tags=" + mTags + ", attributes=" + mAttributes);
    }
}
