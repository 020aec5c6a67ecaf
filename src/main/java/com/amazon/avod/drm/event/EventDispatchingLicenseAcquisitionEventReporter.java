/*
 * Turns each reporter call into an event posted on one session's EventDispatcher. Licensing steps
 * become LicensingEvent instances, and each license service call becomes a
 * DrmLicenseDownloadEvent. The constructor is package-private, so code outside the package makes
 * instances through FACTORY once the dispatcher exists.
 */
package com.amazon.avod.drm.event;

import com.amazon.avod.content.event.DrmLicenseDownloadEvent;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.google.common.base.Preconditions;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports the license acquisition of a content session as events on that session's event bus:
 * {@link LicensingEvent}s for its steps, and a {@link DrmLicenseDownloadEvent} for each call to the
 * license service.
 */
public class EventDispatchingLicenseAcquisitionEventReporter implements LicenseAcquisitionEventReporter {
    /**
     * Makes the reporter of a session once its event dispatcher exists.
     */
    public interface Factory {
        @Nonnull
        LicenseAcquisitionEventReporter newEventReporter(@Nonnull EventDispatcher eventDispatcher);
    }

    /**
     * Each call builds a new reporter bound to the dispatcher it is given, so the reporter posts
     * only to that dispatcher.
     */
    public static final Factory FACTORY = new Factory() {
        @Nonnull
        @Override
        public LicenseAcquisitionEventReporter newEventReporter(@Nonnull final EventDispatcher eventDispatcher) {
            return new EventDispatchingLicenseAcquisitionEventReporter(eventDispatcher);
        }
    };

    private final EventDispatcher mEventDispatcher;

    EventDispatchingLicenseAcquisitionEventReporter(@Nonnull final EventDispatcher eventDispatcher) {
        // Fails at once with a NullPointerException on a null dispatcher, so later posts never
        // meet a null field.
        mEventDispatcher = Preconditions.checkNotNull(eventDispatcher, "eventDispatcher");
    }

    @Override
    public void reportLicensingStart(final boolean isOffline, @Nullable final String note) {
        mEventDispatcher.postEvent(new LicensingEvent(LicensingEvent.Type.START, isOffline, note, null, null));
    }

    @Override
    public void reportLicensingSuccess(@Nullable final String note) {
        // SUCCESS and ERROR events carry false as the offline flag, so a listener learns whether a
        // request is offline only from the START event.
        mEventDispatcher.postEvent(new LicensingEvent(LicensingEvent.Type.SUCCESS, false, note, null, null));
    }

    @Override
    public void reportLicensingError(@Nullable final String note, @Nullable final String errorCode) {
        reportLicensingError(note, errorCode, null);
    }

    @Override
    public void reportLicensingError(@Nullable final String note, @Nullable final String errorCode,
            @Nullable final URL url) {
        // The URL is posted as its string form, or as null when it is absent; the two-argument
        // overload arrives here with a null URL.
        mEventDispatcher.postEvent(new LicensingEvent(LicensingEvent.Type.ERROR, false, note, errorCode,
                url != null ? url.toString() : null));
    }

    @Override
    public void reportQOS2LicenseAcquisition(final boolean success, @Nonnull final DownloadStatistics statistics,
            final int responseCode, final boolean isCaching, @Nullable final String consumptionId,
            @Nullable final String url) {
        // The event constructor takes its arguments in a different order from this method's
        // parameters: the URL comes before isCaching.
        mEventDispatcher.postEvent(
                new DrmLicenseDownloadEvent(success, statistics, responseCode, url, isCaching, consumptionId));
    }
}
