package com.amazon.avod.playback.sye.statistics;

import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.playback.sye.events.BitstreamEvent;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An implementation of {@link StatisticsListener} that reports the statistics as {@link BitstreamEvent}s to Aloysius.
 *
 * When {@link StatisticsListener#onStatisticsAvailable(String)} is called, the calling thread converts the statistics
 * into a {@link BitstreamEvent} for the current CDN and posts it on the event bus.
 */
public class AloysiusStatisticsListener implements StatisticsListener {
    private final BitstreamEvent.Factory mBitstreamFactory = new BitstreamEvent.Factory();
    private final EventDispatcher mEventBus;
  private final SyeCdnSelector mSyeCdnSelector;

  /**
   * Both collaborators must be non-null. The selector is shared with its other users, not copied.
   */
  public AloysiusStatisticsListener(@Nonnull final EventDispatcher eventBus, @Nonnull final SyeCdnSelector syeCdnSelector) {
    mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
    mSyeCdnSelector = Preconditions.checkNotNull(syeCdnSelector, "syeCdn");
    }

    @Override
    public void onStatisticsAvailable(final String statistics) {
        try {
          // The CDN is read when the report is made. If switchCdn ran after the statistics were
          // gathered, they are tagged with the new CDN.
          mEventBus.postEvent(mBitstreamFactory.fromStatistics(statistics, mSyeCdnSelector.getCdn()));
        } catch (final Exception ex) {
            // Reporting errors are logged and swallowed so that they do not affect playback.
            DLog.warnf("Skip reporting and swallow error %s", ex.getMessage());
        }
    }
}
