package com.amazon.avod.clickstream.ui;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.amazon.avod.clickstream.DeviceOrientation;
import com.amazon.avod.clickstream.api.ClickstreamData;
import com.amazon.avod.clickstream.logger.ClickstreamLogger;
import com.amazon.avod.clickstream.logger.event.ClickstreamEventLogger;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Interface to the clickstream logging functionality, which handles the complexity around
 * obtaining common data from the Android system.
 */
public class ClickstreamUILogger {

    /**
     * Guards newEvent: mDisplay, mSessionManager and mClickstreamLogger stay null until initialize
     * completes.
     */
    private final InitializationLatch mInitLatch = new InitializationLatch(this);

    private SessionManager mSessionManager;
    private Display mDisplay;
    private ClickstreamLogger mClickstreamLogger;

    @VisibleForTesting
    public ClickstreamUILogger() {
    }

    private DeviceOrientation getCurrentDeviceOrientation() {
        // Compared on every call, so a rotation after initialize is reflected. A 1920x1080 display
        // gives HORIZONTAL, 1080x1920 gives VERTICAL, and a square one counts as VERTICAL.
        return mDisplay.getWidth() > mDisplay.getHeight() ? DeviceOrientation.HORIZONTAL
                : DeviceOrientation.VERTICAL;
    }

    /**
     * Performs the initialization work needed before events can be created: looks up the
     * default display, the session manager and creates the underlying logger.
     *
     * @param context the context that will be used for native system service lookups. It's
     *                important that it provides a valid view root context, since for example the
     *                Android display is extracted from it.
     */
    public void initialize(final Context context) {
        // Started before any lookup. If a lookup below throws, complete() is never reached.
        mInitLatch.start(30, TimeUnit.SECONDS);

        final Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null display fails with IllegalArgumentException and leaves the logger uninitialized.
        Preconditions.checkArgument(null != display, "Couldn't access valid display object");
        mDisplay = display;

        mSessionManager = SessionManager.getInstance();

        mClickstreamLogger = new ClickstreamEventLogger();
        // Must stay last, after all three fields are assigned, because newEvent reads them once
        // the latch reports initialized.
        mInitLatch.complete();
    }

    /**
     * Constructs a new {@link ClickstreamDataUIBuilder} builder with the current device
     * orientation and session id already set.
     *
     * Example:
     * <code>
     * mUILogger.newEvent()
     *     .withHitType(...)
     *     .getPageInfoFromSource(mPageInfoSource)
     *     .report();
     * </code>
     *
     * @return a builder.
     */
    public ClickstreamDataUIBuilder newEvent() {
        mInitLatch.checkInitialized();

        return new ClickstreamDataUIBuilder(mClickstreamLogger)
                .withDeviceOrientation(getCurrentDeviceOrientation())
                .withSessionId(mSessionManager.getSessionId());
    }

    /**
     * Immediately reports the given {@link ClickstreamData}.
     *
     * @param clickstreamData the data to report, must not be null
     */
    public void report(@Nonnull final ClickstreamData clickstreamData) {
        Preconditions.checkNotNull(clickstreamData, "clickstreamData");
        // Unlike newEvent this skips the latch check. initialize must already have run, otherwise
        // mClickstreamLogger is still null.
        mClickstreamLogger.report(clickstreamData);
    }
}
