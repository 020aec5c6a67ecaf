package com.amazon.avod.launchscreens;

import android.app.Activity;
import android.content.Intent;

import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * Shows launch screens (sunset, welcome or push screens) over an activity; the app supplies the
 * way they are shown.
 */
public interface LaunchScreensInitiator {
    /**
     * @param activity the activity the screens are shown over
     * @param launchScreensModel the screens the service sent
     * @param launchScreenType which kind of the screens to show
     * @param splashScreenIntent the intent to go on with after the screens, if the activity was
     *                           started as a splash screen
     */
    void showLaunchScreens(@Nonnull Activity activity, @Nonnull LaunchScreensModel launchScreensModel,
            @Nonnull LaunchScreensModel.LaunchScreenType launchScreenType, @Nonnull Optional<Intent> splashScreenIntent);
}
