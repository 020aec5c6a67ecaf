/*
 * Holds three QA event observers that callers fetch through the getters. Each field may be
 * replaced by field injection; otherwise it keeps a LoggingEventObserver built with an empty
 * message, whose onEvent does nothing.
 */
package com.amazon.avod.util;

import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * Holds the event observers used for QA.
 */
public class QaEventObservers {
    public static interface ScreenChangeEventObserver extends Event.EventObserver { };

    /**
     * The empty-message default keeps the getter from returning null when nothing is injected.
     */
    @Inject
    ScreenChangeEventObserver mScreenChangeEventObserver = new LoggingEventObserver("");

    /**
     * Observer for page load events.
     */
    public static interface PageLoadEventObserver extends Event.EventObserver { };

    @Inject
    PageLoadEventObserver mPageLoadEventObserver = new LoggingEventObserver("");

    /**
     * Signaler for playback being ready for user input.
     */
    public static interface PlaybackUserInputReadyEventSignaler extends Event.EventObserver { };

    @Inject
    PlaybackUserInputReadyEventSignaler mPlaybackUserInputReadyEventSignaler = new LoggingEventObserver("");

    public PageLoadEventObserver getPageLoadEventObserver() {
        return mPageLoadEventObserver;
    }

    public PlaybackUserInputReadyEventSignaler getPlaybackUserInputReadyEventSignaler() {
        return mPlaybackUserInputReadyEventSignaler;
    }

    public ScreenChangeEventObserver getScreenChangeEventObserver() {
        return mScreenChangeEventObserver;
    }

    /**
     * A single class implements all three observer interfaces, so one type can serve as the
     * default for every slot.
     */
    public static class LoggingEventObserver implements PageLoadEventObserver, ScreenChangeEventObserver, PlaybackUserInputReadyEventSignaler {
        final String mMessage;

        public LoggingEventObserver(final String message) {
            mMessage = message;
        }

        @Override
        public void onEvent() {
            // A null or empty message skips logging, which is why the defaults stay silent.
            if (!Strings.isNullOrEmpty(mMessage)) {
                DLog.logf(mMessage);
            }
        }
    };
}
