/*
 * Builds a snapshot of the display, the player view and the window mode, and adds it to the shared
 * media event queue. A snapshot is built both when produce is called and whenever an HDMI audio
 * plug broadcast arrives, because the reporter is itself the broadcast receiver. initialize
 * registers it for that broadcast and terminate unregisters it. Each broadcast updates the
 * connected flag, which this and every later snapshot carries. The player size and mode come from
 * the view and activity held by the shared PlaybackDisplayContext, and fall back to the full
 * display size and Fullscreen when either is absent.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link AloysiusDisplayReporter} is an implementation of {@link MediaEventProducer} and
 * {@link MediaEventReporter} which reports on:
 *
 * <ol>
 *     <li>HDMI connection and disconnection events</li>
 *     <li>Current display dimensions</li>
 *     <li>Current video player dimensions</li>
 *     <li>Currently visible video player pixels</li>
 *     <li>Current configuration (fullscreen, embedded window or picture-in-picture)</li>
 * </ol>
 */
public class AloysiusDisplayReporter extends BroadcastReceiver implements MediaEventProducer, MediaEventReporter {
    /**
     * Action that initialize listens for from API level 21 upward.
     */
    private static final String HDMI_AUDIO_PLUG_MEDIA = "android.media.action.HDMI_AUDIO_PLUG";
    /**
     * Action that initialize listens for below API level 21.
     */
    private static final String HDMI_AUDIO_PLUG_INTENT = "android.intent.action.HDMI_AUDIO_PLUG";

    /**
     * Guards registration and the initialized flag so initialize and terminate do not interleave.
     */
    private final Object mMutex = new Object();

    private final Context mContext;
    private final MediaEventQueue mMediaEventQueue;
    private final PlaybackDisplayContext mPlaybackDisplayContext;
    private final WindowManager mWindowManager;
    /**
     * Connection state from the most recent plug broadcast; it stays false until a broadcast
     * reports state 1.
     */
    private boolean mIsConnected = false;
    /**
     * Set only after registerReceiver returns, so terminate unregisters only a receiver that was
     * registered.
     */
    private boolean mIsInitialized = false;

    public AloysiusDisplayReporter(@Nonnull final MediaEventQueue mediaEventQueue, @Nonnull final Context context) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mContext = Preconditions.checkNotNull(context, "context");

        // Looked up once here; each snapshot asks its default display for fresh metrics.
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        // Shared holder whose view and activity references are read on every snapshot.
        mPlaybackDisplayContext = PlaybackDisplayContext.getInstance();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A missing extra yields -1, and only the exact value 1 counts as connected, so 0, -1 or
        // any other value is reported as disconnected.
        final int state = intent.getIntExtra("state", -1);
        mIsConnected = state == 1;

        // Queues a snapshot right away, so the queue sees the new connection state without waiting
        // for produce.
        addEventToQueue();
    }

    @Override
    public void produce() {
        addEventToQueue();
    }

    @Override
    public void initialize() {
        synchronized (mMutex) {
            // Picks the action name by platform level, for example the intent-namespace action on
            // API 19 and the media-namespace action on API 21 or later.
            final String intent = Build.VERSION.SDK_INT < 21 ? HDMI_AUDIO_PLUG_INTENT : HDMI_AUDIO_PLUG_MEDIA;
            mContext.registerReceiver(this, new IntentFilter(intent));
            mIsInitialized = true;
        }
    }

    @Override
    public void terminate() {
        synchronized (mMutex) {
            if (mIsInitialized) {
                mContext.unregisterReceiver(this);
            }
        }
    }

    private void addEventToQueue() {
        final DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        // Pixel count of the whole display, for example 1920 x 1080 = 2073600.
        final int displaySize = metrics.widthPixels * metrics.heightPixels;

        // Visible is given the display pixel count as both total and visible, so the reported
        // visible share is always the full display.
        final DisplayMediaEvent.Builder builder = new DisplayMediaEvent.Builder()
            .connected(mIsConnected)
            .display(metrics.widthPixels, metrics.heightPixels)
            .visible(displaySize, displaySize);

        // Either the holder or the object it refers to may be null; both cases leave view null and
        // take the fallback below.
        View view = null;
        if (mPlaybackDisplayContext.getPlaybackView() != null) {
            view = mPlaybackDisplayContext.getPlaybackView().get();
        }

        if (view != null) {
            builder.player(view.getWidth(), view.getHeight());
        } else {
            // Without a view, the player is reported as filling the display, for example 1920 x
            // 1080.
            builder.player(metrics.widthPixels, metrics.heightPixels);
        }

        Activity activity = null;
        if (mPlaybackDisplayContext.getActivity() != null) {
            activity = mPlaybackDisplayContext.getActivity().get();
        }

        // The version guards keep these Activity calls off platforms older than O and N.
        // Picture-in-picture is tested first because an activity in that mode also counts as
        // multi-window, and it must be reported as PictureInPicture rather than Embedded.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.isInPictureInPictureMode()) {
            builder.mode(DisplayMediaEvent.Mode.PictureInPicture);
        } else if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && activity.isInMultiWindowMode()) {
            builder.mode(DisplayMediaEvent.Mode.Embedded);
        } else {
            builder.mode(DisplayMediaEvent.Mode.Fullscreen);
        }

        // Every snapshot is added, even when nothing has changed since the previous one.
        mMediaEventQueue.add(builder.build());
    }

    @VisibleForTesting
    static class DisplayMediaEvent implements MediaEvent {
        @Nonnull
        private final DisplayInfo mDisplay;
        private final boolean mConnected;
        @Nonnull
        private final DisplayInfo mPlayer;
        /**
         * Nullable in this type, but addEventToQueue always sets it.
         */
        @Nullable
        private final Visible mVisible;
        @Nonnull
        private final Mode mMode;

        private DisplayMediaEvent(@Nonnull final Builder builder) {
            // Only the builder itself is checked; addEventToQueue sets every field before build,
            // so the Nonnull getters hold for events it creates.
            mConnected = Preconditions.checkNotNull(builder, "builder").mConnected;
            mDisplay = builder.mDisplay;
            mPlayer = builder.mPlayer;
            mVisible = builder.mVisible;
            mMode = builder.mMode;
        }

        @Nonnull
        public DisplayInfo getDisplay() {
            return mDisplay;
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Display;
        }

        @Nonnull
        public Mode getMode() {
            return mMode;
        }

        @Nonnull
        public DisplayInfo getPlayer() {
            return mPlayer;
        }

        @Nullable
        public Visible getVisible() {
            return mVisible;
        }

        public boolean isConnected() {
            return mConnected;
        }

        @VisibleForTesting
        enum Mode {
            Fullscreen,
            Embedded,
            PictureInPicture
        }

        @VisibleForTesting
        static class DisplayInfo {
            @Nonnegative
            private final int mWidth;
            @Nonnegative
            private final int mHeight;

            /**
             * Negative sizes throw IllegalArgumentException when the builder is called; zero is
             * accepted.
             */
            private DisplayInfo(@Nonnegative final int width, @Nonnegative final int height) {
                Preconditions.checkArgument(width >= 0, "width must be non negative");
                Preconditions.checkArgument(height >= 0, "height must be non negative");

                mWidth = width;
                mHeight = height;
            }

            @Nonnegative
            public int getHeight() {
                return mHeight;
            }

            @Nonnegative
            public int getWidth() {
                return mWidth;
            }
        }

        @VisibleForTesting
        static class Visible {
            @Nonnegative
            private final int mPixelsTotal;
            @Nonnegative
            private final int mPixelsVisible;

            /**
             * Negative counts throw IllegalArgumentException; zero is accepted, and visible is not
             * checked against total.
             */
            private Visible(@Nonnegative final int pixelsTotal, @Nonnegative final int pixelsVisible) {
                Preconditions.checkArgument(pixelsTotal >= 0, "pixelsTotal must be non negative");
                Preconditions.checkArgument(pixelsVisible >= 0, "pixelsVisible must be non negative");

                mPixelsTotal = pixelsTotal;
                mPixelsVisible = pixelsVisible;
            }

            @Nonnegative
            public int getPixelsTotal() {
                return mPixelsTotal;
            }

            @Nonnegative
            public int getPixelsVisible() {
                return mPixelsVisible;
            }
        }

        /**
         * Private, so events can only be built inside this file. Each setter replaces the earlier
         * value, and build does no checks of its own.
         */
        private static class Builder {
            private boolean mConnected;
            private DisplayInfo mDisplay;
            private Mode mMode;
            private DisplayInfo mPlayer;
            private Visible mVisible;

            public MediaEvent build() {
                return new DisplayMediaEvent(this);
            }

            public Builder connected(final boolean connected) {
                mConnected = connected;

                return this;
            }

            public Builder display(@Nonnegative final int width, @Nonnegative final int height) {
                mDisplay = new DisplayInfo(width, height);

                return this;
            }

            public Builder mode(@Nonnull final Mode mode) {
                mMode = Preconditions.checkNotNull(mode, "mode");

                return this;
            }

            public Builder player(@Nonnegative final int width, @Nonnegative final int height) {
                mPlayer = new DisplayInfo(width, height);

                return this;
            }

            public Builder visible(@Nonnegative final int pixelsTotal, @Nonnegative final int pixelsVisible) {
                mVisible = new Visible(pixelsTotal, pixelsVisible);

                return this;
            }
        }
    }
}
