/*
 * Logs the outcome of a single response entry and bumps one of three counters, success,
 * client-side failure or server-side failure, chosen from the EntryStatus fields.
 */
package com.amazon.avod.service.charon;

import com.amazon.avod.metrics.pmet.CharonMetrics;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Helper class for converting from our existing EntryStatus type to pmet metrics
 */
class MetricReporter {
    private MetricReporter() { }

    /**
     * Called with no arguments, it yields the empty parameter group that every counter passes as
     * its first group.
     */
    @Nonnull
    private static ImmutableList<MetricParameter> listOf(@Nonnull final MetricParameter... params) {
        return ImmutableList.copyOf(params);
    }

    /**
     * Report a PMET for entryStatus
     */
    static void reportEntryStatus(@Nonnull final CharonApiName apiName,
                                  @Nonnull final String titleId,
                                  @Nonnull final EntryStatus entryStatus) {
        DLog.logf("DWNLD Charon: response for %s(%s) = %s", apiName.toReportableString(), titleId, entryStatus);
        // A success counter gets just the empty group, while each failure counter adds a second
        // group that holds its error code.
        if (entryStatus.isSuccess()) {
            Profiler.reportCounterWithParameters(CharonMetrics.ENTRY_SUCCESS,
                listOf(apiName),
                ImmutableList.<ImmutableList<MetricParameter>>of(listOf()));
        } else if (entryStatus.getClientErrorCode().isPresent()) {
            final MetricParameter clientErrorCode = entryStatus.getClientErrorCode().get();
            Profiler.reportCounterWithParameters(CharonMetrics.ENTRY_CLIENT_FAILURE,
                listOf(apiName),
                ImmutableList.<ImmutableList<MetricParameter>>of(listOf(), listOf(clientErrorCode)));
        } else {
            // A failed status without a client code must hold a server code; this restates that
            // before get() is called.
            Preconditions.checkState(entryStatus.getServerErrorCode().isPresent());
            // The server code is wrapped in CharonServerMetric before it is reported as a
            // parameter.
            final CharonServerMetric serverErrorCode = new CharonServerMetric(entryStatus.getServerErrorCode().get());
            Profiler.reportCounterWithParameters(CharonMetrics.ENTRY_SERVER_FAILURE,
                listOf(apiName),
                ImmutableList.<ImmutableList<MetricParameter>>of(listOf(), listOf(serverErrorCode)));
        }
    }
}
