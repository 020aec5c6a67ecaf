package com.amazon.avod.threading.activity;

import android.app.Activity;

import javax.annotation.Nonnull;

/**
 * Work to run on the main thread against an activity, if the activity is still there to run it on
 * (see {@link ActivityUiExecutor}).
 */
public interface ActivityRunnable {
    void run(@Nonnull Activity activity);
}
