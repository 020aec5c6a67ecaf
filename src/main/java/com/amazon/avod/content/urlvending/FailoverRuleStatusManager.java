/*
 * Counts consecutive download failures per failover rule and turns them into a failover decision
 * once a rule's retry count is reached. Rules are copied from the FailoverMap and sorted by rule
 * id, so lower ids are tried first, and each rule id starts with a zero counter. A failure goes in
 * through getFailoverType, which normalizes the source and calls updateStatusAndGetFailoverType.
 * clearStatusMap resets every counter, both when a rule fires and when callers report success.
 */
package com.amazon.avod.content.urlvending;

import android.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The purpose of this object is to keep track of the error statuses
 * being seen while downloading media so that this information can be
 * used to determine what the failover logic should be.
 */
public class FailoverRuleStatusManager {

    private static final String CLEAR_ERROR_COUNTS_REASON = "FailoverRuleStatusManager clearing error map reason:%s";

    private final List<FailoverRule> mFailoverRuleList;
    private final Map<Integer, Integer> mFailoverStatusMap;
    /**
     * Guards both the counter map and mIsStatusMapEmpty; clearStatusMap is re-entered from
     * updateStatusAndGetFailoverType while this lock is held, which Java monitors allow.
     */
    private final Object mStatusMapMutex = new Object();

    /**
     * False once any counter has been incremented, letting clearStatusMap skip the reset and its
     * log when nothing has changed.
     */
    private boolean mIsStatusMapEmpty;

    public FailoverRuleStatusManager(@Nonnull final FailoverMap failoverMap) {
        Preconditions.checkNotNull(failoverMap, "failoverMap");
        mFailoverRuleList = Lists.newArrayList();
        mFailoverRuleList.addAll(failoverMap.getFailoverRuleList());
        // Sorting uses compareTo on rule id, which fixes the order in which rules are matched
        // below.
        Collections.sort(mFailoverRuleList);
        mFailoverStatusMap = Maps.newHashMap();
        // set all the initial counts to 0, they will get incremented as we go
        for (final FailoverRule failoverRule : mFailoverRuleList) {
            // Rules that share a rule id also share one counter.
            mFailoverStatusMap.put(failoverRule.getRuleId(), 0);
        }
        mIsStatusMapEmpty = true;
    }

    public void clearStatusMap(@Nullable final String reason) {
        synchronized (mStatusMapMutex) {
            if (!mIsStatusMapEmpty) {
                DLog.devf(CLEAR_ERROR_COUNTS_REASON, reason);
                for (final int key : mFailoverStatusMap.keySet()) {
                    mFailoverStatusMap.put(key, 0);
                }
                mIsStatusMapEmpty = true;
            }
        }
    }

    @Nonnull
    public Pair<FailoverType, String> getFailoverType(@Nonnull final ContentException contentException, @Nonnull final DownloadType downloadType) {
        Preconditions.checkNotNull(contentException, "contentException");
        // Null or empty sources become the empty string, so the non-null check in matches passes;
        // other sources are trimmed and lower-cased with a fixed locale.
        final String sanitizedFailoverSource = Strings.isNullOrEmpty(contentException.getFailoverSource()) ? ""
                : contentException.getFailoverSource().trim().toLowerCase(Locale.US);
        return updateStatusAndGetFailoverType(sanitizedFailoverSource, contentException.getStatusCode(), downloadType);
    }

    @VisibleForTesting
    @Nonnull
    Pair<FailoverType, String> updateStatusAndGetFailoverType(@Nonnull final String failoverSource, final int statusCode, @Nonnull final DownloadType downloadType) {
        // Match failure to rule
        synchronized (mStatusMapMutex) {
            DLog.logf("FailoverRuleStatusManager registering failure: %s-%s-%s", failoverSource, statusCode, downloadType.toString());
            for (FailoverRule failoverRule : mFailoverRuleList) {
                int count = mFailoverStatusMap.get(failoverRule.getRuleId());
                DLog.devf("FailoverRuleStatusManager RuleId:%s Count:%s", failoverRule.getRuleId(), count);
            }
            // Only the first matching rule in id order is counted, because the loop either returns
            // or breaks at it.
            for (final FailoverRule failoverRule : mFailoverRuleList) {
                if (failoverRule.matches(failoverSource, statusCode, downloadType)) {
                    int count = mFailoverStatusMap.get(failoverRule.getRuleId());
                    // With retryCount 3, the first two matching failures raise the counter to 1
                    // and 2 and yield NO_ACTION; the third sees 2 + 1 >= 3, resets all counters
                    // and returns the rule's type. A retryCount of 0 or 1 fires on the first
                    // failure.
                    if (count + 1 >= failoverRule.getRetryCount()) {
                        clearStatusMap(failoverRule.getFailoverType().toString());
                        DLog.logf("FailoverRuleStatusManager returning %s for %s-%s", failoverRule.getFailoverType().toString(), failoverSource, statusCode);
                        return new Pair<>(failoverRule.getFailoverType(), Integer.toString(failoverRule.getRuleId()));
                    } else {
                        mFailoverStatusMap.put(failoverRule.getRuleId(), count + 1);
                        mIsStatusMapEmpty = false;
                        break;
                    }
                }
            }
            DLog.logf("FailoverRuleStatusManager returning %s for %s-%s", FailoverType.NO_ACTION.toString(), failoverSource, statusCode);
            // Reached when no rule matched or the matching rule is still under its retry count;
            // the empty string stands for no rule id.
            return new Pair<>(FailoverType.NO_ACTION, "");
        }
    }

}
