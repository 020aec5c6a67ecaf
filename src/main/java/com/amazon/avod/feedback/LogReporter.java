package com.amazon.avod.feedback;

import android.content.Context;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface which allows features to register callbacks that allow submit logs.
 */
public interface LogReporter {

    /**
     * Base metric name that all log upload metrics should start with.
     */
    String LOG_UPLOAD_METRIC_BASE = "LogUpload:";

    /**
     * Callback signaling the user wants to provide feedback on the application. The implementation
     * should interrupt the user and prompt for feedback.
     *
     * @param context  The foreground context
     * @param feedbackCategory A category of feedback that can identify where the feedback came from
     * @param message Optional message to submit along with the logs
     */
    void captureLogs(@Nonnull Context context, @Nonnull String feedbackCategory, @Nullable String message);

    /**
     * Callback signaling the user wants to provide feedback on the application. The implementation
     * should interrupt the user and prompt for feedback.
     *
     * @param context  The foreground context
     * @param feedbackCategory A category of feedback that can identify where the feedback came from
     */
    void captureLogs(@Nonnull Context context, @Nonnull String feedbackCategory);

    /**
     * Callback informing us that the device properties failed to initialize.
     *
     * @param context The foreground context
     * @param feedbackCategory A category of feedback that can identify where the feedback came from
     * @param messageBody Optional message body.
     */
    void onDevicePropertiesFailedToInitialize(@Nonnull Context context, @Nonnull String feedbackCategory,
            @Nullable String messageBody);
}
