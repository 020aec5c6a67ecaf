package com.amazon.avod.metrics.pmet;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Keeps track of the various values used for metrics in the PmetAlexaService segment of this application. This type is not meant to be used
 * outside of metrics.pmet.internal, though various other parts of the application will have to use it ephemerally.
 */
public enum AlexaMetricDetails implements MetricParameter {

    /**
     * Reports an exception in AlexaContextApplier.addDeviceContext
     */
    ADD_DEVICE_CONTEXT_ERROR("AddDeviceContextError"),

    /**
     * Reports an error inserting an entry to the DeviceContextMap.
     */
    DEVICE_CONTEXT_INSERTION_ERROR("DeviceContextInsertionError"),

    /**
     * This metric is used to count how often specific directives types are received.
     */
    DIRECTIVE_RECEIVED("DirectiveReceived"),

    /**
     * Reports when the zoom feature being disabled.
     */
    DISABLED_ZOOM_FEATURE("DisabledZoomFeature"),

    /**
     * Reports when VoiceInteractionActivity has set null client to HeadsetDoubleTapForExplicitFocusClient.
     */
    EXPLICIT_FOCUS_CLIENT_NULL("ExplicitFocusClientNull"),

    /**
     * Reports when the device could not be found.
     */
    FAILED_TO_FIND_DEVICE("FailedToFindDevice"),

    /**
     * Reports when the hint service responded without a hint.
     */
    HINT_SERVICE_RESPONSE_NO_HINT("HintServiceResponseNoHint"),

    /**
     * Used when the invoked Alexa action is not supported in the PlaybackActionInvoker.
     */
    INVALID_ACTION("InvalidAction"),

    /**
     * Used when an invalid resume point value is provided.
     */
    INVALID_RESUME_POINT("InvalidResumePoint"),

    /**
     * Reports an invalid URL type.
     */
    INVALID_URL_TYPE("InvalidUrlType"),

    /**
     * Reports a JSONException in this request.
     */
    JSON_EXCEPTION("JSONException"),

    /**
     * Indicates that context was missing when making a request to Adaptive Hint.
     */
    MISSING_CONTEXT_ERROR("MissingContextError"),

    /**
     * Reports the case where the device is null for Alexa.
     */
    MISSING_DEVICE("MissingDevice"),

    /**
     * Reports the case where the item is null for Alexa.
     */
    MISSING_ITEM("MissingItem"),

    /**
     * Reports the case where the item list is empty.
     */
    MISSING_ITEMS("MissingItems"),

    /**
     * Reports an error preparing a link when a URL token is missing.
     */
    MISSING_MEDIA_TOKEN("MissingMediaToken"),

    /**
     * Reported when the directive is missing a payload.
     */
    MISSING_PAYLOAD("MissingPayload"),

    /**
     * Used when there is no titleID present.
     */
    MISSING_TITLE_ID("MissingTitleId"),

    /**
     * Reports an error preparing a link when a URL is missing.
     */
    MISSING_URL_TYPE("MissingUrlType"),

    /**
     * Reports an error switching modes.
     */
    MODE_SWITCH_FAILED("ModeSwitchFailed"),

    /**
     * Used when negative resume point value is provided.
     */
    NEGATIVE_RESUME_POINT("NegativeResumePoint"),

    /**
     * Used when the user is not entitled to playback related to a TitleID.
     */
    NOT_ENTITLED("NotEntitled"),

    /***
     * Reports the case where this request could not be parsed
     */
    PARSE_FAILED("ParseFailed"),

    /**
     * Reports an error parsing the keys from the mDeviceContextMap for supported zoom.
     */
    PARSE_KEYS_FAILED("ParseKeysFailed"),

    /**
     * Used when a playback action is invoked but there is no active playback session.
     */
    PLAYBACK_NOT_ACTIVE("PlaybackNotActive"),

    /**
     * Reports an exception in AlexaContextApplier.removeDeviceContext
     */
    REMOVE_DEVICE_CONTEXT_ERROR("RemoveDeviceContextError"),

    /**
     * Reports an attempt to query Adaptive Hint from a service.
     */
    REQUEST_HINT_FROM_SERVICE("RequestHintFromService"),

    /***
     * Reported when there is a failure to write to the callback
     */
    SEND_FAILED("SendFailed"),

    /***
     * Reported when the writing to the callback was successful
     */
    SEND_SUCCESS("SendSuccess"),

    /**
     * Reports the case where the SimClient is null for Alexa.
     */
    SIM_CLIENT_NULL("SimClientNull"),

    /**
     * Reported when a directive action is not supported.
     */
    UNSUPPORTED_DIRECTIVE_ACTION("UnsupportedDirectiveAction"),

    /**
     * Reports when a zoom level does not have equal x/y values.
     */
    UNSUPPORTED_ZOOM_LEVEL("UnsupportedZoomLevel"),

    /**
     * Reports when the voice zoom request cannot zoom in further.
     */
    ZOOM_VOICE_ERROR_MAX_ZOOM("Zoom:VoiceError:MaxZoom"),

    /**
     * Reports when the voice zoom request cannot zoom out further.
     */
    ZOOM_VOICE_ERROR_MIN_ZOOM("Zoom:VoiceError:MinZoom");

    /**
     * This is the segment written into the metric name for this detail. Changing a constant's
     * string changes the reported metric name, so existing dashboards and alarms keyed on it stop
     * matching.
     */
    private final String mValue;

    private AlexaMetricDetails(final String value) {
        // Every constant must supply a non-null string, or class initialization fails with a
        // NullPointerException.
        mValue = Preconditions.checkNotNull(value, "value");
    }

    /**
     * The string is used as a name parameter by AlexaMetrics. Values such as
     * "Zoom:VoiceError:MaxZoom" already contain colons, so they contribute more than one
     * colon-delimited piece to the final name.
     */
    @Nonnull
    @Override
    public String toReportableString() {
        return mValue;
    }
}
