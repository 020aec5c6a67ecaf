package com.amazon.avod.events;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Response from processing an event. This can be passed on from the event implementation
 * to the execution framework or the controller (EventManager in this case) to change the
 * event state or notify concerned listeners if any.
 */
public class EventResponse {

    /**
     * Failure categories passed to forFailure and reported to the profiler by DefaultEventPolicy.
     */
    public static final String FAILURE_CATEGORY_EXPIRED = "Expired";
    public static final String FAILURE_CATEGORY_PERSISTENCE = "Persistence";

    public static final String FAILURE_CATEGORY_PARSING = "Parsing";
    public static final String FAILURE_CATEGORY_BUILD_REQUEST = "BuildRequest";
    public static final String FAILURE_CATEGORY_SERVICE_CALL = "ServiceCall";

    /**
     * The value strings are labels only; DefaultEventPolicy branches on the enum constants.
     */
    public static enum ResponseCode {
        SUCCESS("Success"),
        FAILED("Failure"),
        SKIPPED("Skip");

        private final String mValue;

        private ResponseCode(final String value) {
            mValue = value;
        }

        @Nonnull
        public String getValue() {
            return mValue;
        }
    }

    /**
     * Only FAILED responses carry a failure type; it is null for success and skip.
     */
    public static enum FailureType {
      /**
       * Indicates that service responded with failure, but event can be retried later
       */
      RETRIABLE,
      /**
       * Indicates that service responded successfully that event is invalid so it needs to be deleted
       */
      NON_RETRIABLE
    };

    /**
     * forSuccess and forSkipped hand out these shared instances every time, since they carry no
     * failure data.
     */
    private static final EventResponse SUCCESS_RESPONSE = new EventResponse(ResponseCode.SUCCESS, null, null);
    private static final EventResponse SKIPPED_RESPONSE = new EventResponse(ResponseCode.SKIPPED, null, null);

    private final ResponseCode mResponseCode;
    private final FailureType mFailureType;
    private final String mFailureCategory;

    /**
     * Initialize EventResponse with responseCode, failureType,
     * failureCategory
     */
    private EventResponse(@Nonnull final ResponseCode responseCode, @Nullable final FailureType failureType,
                          @Nullable final String failureCategory) {
        // Only the code is required. The failure fields are non-null only when the response was
        // built through forFailure.
        mResponseCode = Preconditions.checkNotNull(responseCode);
        mFailureType = failureType;
        mFailureCategory = failureCategory;
    }

    @Nonnull
    public static EventResponse forFailure(@Nonnull final FailureType failureType,
                                           @Nonnull final String failureCategory) {
        // Failure responses always carry both fields, which DefaultEventPolicy needs to choose
        // between retry and delete and to name the reported category.
        Preconditions.checkNotNull(failureType, "failureType");
        Preconditions.checkNotNull(failureCategory, "failureCategory");
        return new EventResponse(
                ResponseCode.FAILED,
                failureType,
                failureCategory);
    }

    @Nonnull
    public static EventResponse forSkipped() {
        return SKIPPED_RESPONSE;
    }

    @Nonnull
    public static EventResponse forSuccess() {
        return SUCCESS_RESPONSE;
    }

    /**
     * Returns the FailureCategory of the Response
     */
    @Nullable
    public String getFailureCategory() {
        return mFailureCategory;
    }

    /**
     * Returns the FailureType of the Response
     */
    @Nullable
    public FailureType getFailureType() {
        return mFailureType;
    }

    /**
     * Returns the ResponseCode of the Response
     */
    @Nonnull
    public ResponseCode getResponseCode() {
        return mResponseCode;
    }

    /**
     * @return a string representation of the response.
     */
    @Override
    public String toString() {
        // Null fields are omitted, so success and skip responses print only their code.
        return MoreObjects.toStringHelper(this)
            .omitNullValues()
            .add("responseCode", mResponseCode)
            .add("failureType", mFailureType)
            .add("failureCategory", mFailureCategory)
            .toString();
    }
}
