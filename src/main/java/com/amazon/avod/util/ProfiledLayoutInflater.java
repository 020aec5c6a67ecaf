/*
 * Times Android layout inflation by opening a Profiler trace named after the layout resource
 * before each inflation and closing it right after. Each instance holds a context, the
 * LayoutInflater taken from it, and the trace level. The static factories use INFO as the level.
 * Every inflate variant follows the same begin, inflate, end order.
 */
package com.amazon.avod.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wraps a LayoutInflater and profiles View inflation.
 */
public class ProfiledLayoutInflater {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final TraceLevel mTraceLevel;

    public ProfiledLayoutInflater(@Nonnull final Context context, @Nonnull final TraceLevel traceLevel) {
        mContext = Preconditions.checkNotNull(context, "Context");
        // Resolved once here and reused by both resource-based inflate methods.
        mLayoutInflater = LayoutInflater.from(mContext);
        mTraceLevel = Preconditions.checkNotNull(traceLevel, "TraceLevel");
    }

    public static ProfiledLayoutInflater from(@Nonnull final Context context) {
        return new ProfiledLayoutInflater(context, TraceLevel.INFO);
    }

    /**
     * Use {@code ProfiledLayoutInflater#inflateStub(ViewStub)} if a {@code ProfiledLayoutInflater} instance is available.
     */
    @Deprecated
    public static View inflate(@Nonnull final ViewStub viewStub) {
        Preconditions.checkNotNull(viewStub, "ViewStub");

        // Builds a new INFO-level instance from the stub's own context on each call.
        return from(viewStub.getContext()).inflateStub(viewStub);
    }

    private TraceKey beginInflateTrace(final int resourceId) {
        // The trace title uses the resource entry name, so a layout referenced as
        // R.layout.player_row is traced as "InflateView:player_row".
        return Profiler.beginTrace(mTraceLevel, "InflateView:%s", mContext.getResources().getResourceEntryName(resourceId));
    }

    /**
     * Per LayoutInflater, this form attaches the view to root when root is non-null and then
     * returns root.
     */
    public View inflate(final int resource, @Nullable final ViewGroup root) {
        final TraceKey viewInflation = beginInflateTrace(resource);
        final View inflatedView = mLayoutInflater.inflate(resource, root);
        Profiler.endTrace(viewInflation);
        return inflatedView;
    }

    public View inflate(final int resource, @Nullable final ViewGroup root, final boolean attachToRoot) {
        final TraceKey viewInflation = beginInflateTrace(resource);
        final View inflatedView = mLayoutInflater.inflate(resource, root, attachToRoot);
        Profiler.endTrace(viewInflation);
        return inflatedView;
    }

    public View inflateStub(@Nonnull final ViewStub viewStub) {
        Preconditions.checkNotNull(viewStub, "ViewStub");

        // The stub's layout resource names the trace, which opens before ViewStub.inflate() swaps
        // the stub for its inflated view in the parent.
        final TraceKey viewInflation = beginInflateTrace(viewStub.getLayoutResource());
        final View inflatedView = viewStub.inflate();
        Profiler.endTrace(viewInflation);
        return inflatedView;
    }
}
