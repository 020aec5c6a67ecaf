package com.amazon.avod.clickstream.ui;

import android.view.View;

import com.amazon.avod.clickstream.DeviceOrientation;
import com.amazon.avod.clickstream.HitType;
import com.amazon.avod.clickstream.PageAction;
import com.amazon.avod.clickstream.RefData;
import com.amazon.avod.clickstream.api.ClickstreamDataBuilder;
import com.amazon.avod.clickstream.logger.ClickstreamLogger;
import com.amazon.avod.clickstream.page.PageInfo;
import com.amazon.avod.clickstream.page.PageInfoSource;
import com.amazon.avod.clickstream.util.RefMarkerUtils;
import com.amazon.avod.experiments.Experiment;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * UI layer specific proxy for building a {@link com.amazon.avod.clickstream.api.ClickstreamData}
 * object, which can handle usages of frameworks like Android in UI code.
 *
 * Example:
 * <code>
 * new ClickstreamDataUIBuilder(mUILogger)
 *     .withHitType(mHitType)
 *     .getPageInfoFromSource(getActivity())
 *     .report();
 * </code>
 *
 * In the above example, the Activity will be assumed to hold PageInformation. For the case,
 * when it's not clear which activity that should be, the method
 * {@link #withPageInfo(com.amazon.avod.clickstream.page.PageInfo)} can be used instead.
 */
public class ClickstreamDataUIBuilder {

    /**
     * Holds no event state of its own; every with* call forwards to mBuilder and returns this for
     * chaining.
     */
    private final ClickstreamLogger mLogger;
    private final ClickstreamDataBuilder mBuilder;

    /**
     * Constructs a new builder.
     *
     * @param logger Used to report the data constructed once the builder is used.
     */
    public ClickstreamDataUIBuilder(@Nonnull final ClickstreamLogger logger) {
        // A fresh ClickstreamDataBuilder per instance, so each UI builder describes a single
        // event.
        this(logger, ClickstreamDataBuilder.newBuilder());
    }

    /**
     * Constructs a new builder.
     *
     * @param logger Used to report the data constructed once the builder is used.
     * @param builder Used to construct the underlying
     *                {@link com.amazon.avod.clickstream.api.ClickstreamData} object that will
     *                be reported.
     */
    @VisibleForTesting
    ClickstreamDataUIBuilder(@Nonnull final ClickstreamLogger logger, @Nonnull final ClickstreamDataBuilder builder) {
        // Both are checked here so that report() and the forwarding calls can rely on them being
        // non-null.
        mLogger = Preconditions.checkNotNull(logger, "clickstreamLogger");
        mBuilder = Preconditions.checkNotNull(builder, "builder");
    }

    /**
     * Gleans the PageInfo from a {@link com.amazon.avod.clickstream.page.PageInfoSource PageInfoSource}.
     *
     * @param pageInfoSource the source that provides the PageInfo you want to use. {@code null} is not allowed.
     * @return this builder.
     */
    public ClickstreamDataUIBuilder getPageInfoFromSource(@Nonnull final PageInfoSource pageInfoSource) {
        // The source itself is not null-checked; a null source throws NullPointerException here.
        // The PageInfo it returns is passed on unchecked.
        return withPageInfo(pageInfoSource.getPageInfo());
    }

    /**
     * Extracts a refMarker from a given view.
     * @param view the view.
     * @return this builder, so that further calls can be chained.
     */
    public ClickstreamDataUIBuilder getRefMarkerFromView(@Nonnull final View view) {
        Preconditions.checkNotNull(view, "view");

        // Whatever RefMarkerUtils finds on the view is passed on without checking.
        final String refMarker = RefMarkerUtils.getRefMarker(view);
        return withRefMarker(refMarker);
    }

    /**
     * End the builder chain, and report the event through the logger given to this builder
     * instance in the constructor.
     */
    public void report() {
        // Each call runs build() on the same underlying builder and reports the result, so calling
        // twice reports twice with the values set so far.
        mLogger.report(mBuilder.build());
    }

    public ClickstreamDataUIBuilder withAdditionalData(@Nonnull final String key, @Nonnull final String value) {
        mBuilder.withAdditionalData(key, value);
        return this;
    }

    public ClickstreamDataUIBuilder withDeviceOrientation(final DeviceOrientation deviceOrientation) {
        mBuilder.withDeviceOrientation(deviceOrientation);
        return this;
    }

    @Deprecated
    public ClickstreamDataUIBuilder withExperiment(@Nullable final Experiment experiment) {
        mBuilder.withExperiment(experiment);
        return this;
    }

    public ClickstreamDataUIBuilder withHitType(final HitType hitType) {
        mBuilder.withHitType(hitType);
        return this;
    }

    public ClickstreamDataUIBuilder withOrderId(final String orderId) {
        mBuilder.withOrderId(orderId);
        return this;
    }

    public ClickstreamDataUIBuilder withPageAction(final PageAction pageAction) {
        mBuilder.withPageAction(pageAction);
        return this;
    }

    public ClickstreamDataUIBuilder withPageInfo(final PageInfo pageInfo) {
        mBuilder.withPageInfo(pageInfo);
        return this;
    }

    public ClickstreamDataUIBuilder withRefData(final RefData refData) {
        mBuilder.withRefData(refData);
        return this;
    }

    public ClickstreamDataUIBuilder withRefMarker(final String refMarker) {
        mBuilder.withRefMarker(refMarker);
        return this;
    }

    public ClickstreamDataUIBuilder withSessionId(final String sessionId) {
        mBuilder.withSessionId(sessionId);
        return this;
    }
}
