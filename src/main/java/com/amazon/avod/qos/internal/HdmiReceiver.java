package com.amazon.avod.qos.internal;

import android.content.Context;
import android.content.Intent;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.reporter.PlaybackEventReporter;
import com.amazon.avod.util.DLog;

/**
 * This receiver is for delivering HDMI events to PlaybackEventReporter
 */
public class HdmiReceiver extends ReportingBroadcastReceiver<PlaybackEventReporter> {

    private static final String HDMI_STATUS_ACTION = "android.intent.action.HDMI_AUDIO_PLUG";
    private static final String HDMI_STATE = "state";

    /**
     * This value can be found the intent object when you receive the value. It this value
     * is 1 then we know there is HDMI connected to our device. If this value is anything other
     * that 1, there is no HDMI connected to our device.
     */
    private static final int HDMI_IN_USE = 1;

    public HdmiReceiver(final Context context) {
        super(context, HDMI_STATUS_ACTION);
    }

    @Override
    public void onReceive(final Intent intent) {
        // A missing extra defaults to 0, which counts as disconnected along with any other value
        // besides 1.
        final int state = intent.getIntExtra(HDMI_STATE, 0);

        // mReporter is only assigned by register(), so an intent arriving without a reporter is
        // logged and dropped.
        if (mReporter != null) {
            mReporter.onHdmiStatusChange(state == HDMI_IN_USE, TimeSpan.now());
        } else {
            DLog.warnf("Reporter is null, not sending HDMI event.");
        }
    }
}
