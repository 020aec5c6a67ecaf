/*
 * Turns each lifecycle callback it overrides into a single runAction call, ignoring the activity
 * and every other argument. A subclass only implements runAction; ActivityRefMarkerTracker uses
 * one to check initialization on every callback it gets.
 */
package com.amazon.avod.client.activity.clickstream;

import amazon.android.di.activity.ActivityLifecycleListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ensure that the listener will perform a single, identical, action for every
 * activity lifecycle callback.  Useful for lifecycle listeners that need to do the
 * same "thing" regardless of the method they were triggered from.
 */
abstract class SingleActionActivityLifecycleListener implements ActivityLifecycleListener {
    /**
     * Each override below drops its arguments and only forwards to runAction, so runAction's
     * effect is the listener's whole behavior.
     */
    @Override
    public void onActivityResult(
            @Nonnull final Activity activity,
            final int requestCode,
            final int resultCode,
            @Nullable final Intent data) {
        runAction();
    }

    @Override
    public void onCreate(@Nonnull final Activity activity, @Nullable final Bundle savedInstanceState) {
        runAction();
    }

    @Override
    public void onDestroy(@Nonnull final Activity activity) {
        runAction();
    }

    @Override
    public void onNewIntent(@Nonnull final Activity activity, @Nullable final Intent intent) {
        runAction();
    }

    @Override
    public void onPause(@Nonnull final Activity activity) {
        runAction();
    }

    @Override
    public void onPostCreate(
            @Nonnull final Activity activity,
            @Nullable final Bundle savedInstanceState) {
        runAction();
    }

    @Override
    public void onRestart(@Nonnull final Activity activity) {
        runAction();
    }

    @Override
    public void onRestoreInstanceState(
            @Nonnull final Activity activity,
            @Nullable final Bundle savedInstanceState) {
        runAction();
    }

    @Override
    public void onResume(@Nonnull final Activity activity) {
        runAction();
    }

    @Override
    public void onSaveInstanceState(
            @Nonnull final Activity activity,
            @Nullable final Bundle outState) {
        runAction();
    }

    @Override
    public void onStart(@Nonnull final Activity activity) {
        runAction();
    }

    @Override
    public void onStop(@Nonnull final Activity activity) {
        runAction();
    }

    /**
     * Called once per callback received, with no hint of which callback it was, so it must suit
     * every lifecycle stage. An exception thrown here propagates out of that callback.
     */
    protected abstract void runAction();
}
