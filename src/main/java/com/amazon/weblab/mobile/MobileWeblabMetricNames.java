/*
 * Holds the metric names the client reports as string constants, plus three helpers that build
 * per-weblab names for client-side filtering. Callers pass these strings to
 * MobileWeblabMetricTask, as the executor and WeblabBase do when they log executor errors and
 * trigger outcomes. The class keeps no state and has only a private constructor, so it can't be
 * instantiated.
 */
package com.amazon.weblab.mobile;

/**
 * Container for metric operation and counter names.
 */
public final class MobileWeblabMetricNames {
    /**
     * Disable instantiation of this class.
     */
    private MobileWeblabMetricNames() {
    };

    // Prefixes and constants for reuse
    public static final String WEBLAB_ADD_DYNAMIC_WEBLAB = "DynamicWeblabAdded_";
    /**
     * The string value, not the Java constant name, is what gets reported. Renaming a constant
     * leaves reported data unchanged, while editing a value changes the reported metric name.
     */
    public static final String WEBLAB_CLIENT_BASE_GET_WEBLAB_SUCCESS = "WeblabClientBaseGetWeblabSuccess_";

    // Time metrics
    public static final String REPOSITORY_RESTORE_READ_BACKUP_TIME = "RepositoryRestoreReadBackupTime";
    /**
     * The save backup time has matching counters below that share its stem, for example
     * RepositorySaveWriteBackupTime with RepositorySaveWriteBackupSuccess and
     * RepositorySaveWriteBackupIOError.
     */
    public static final String REPOSITORY_SAVE_WRITE_BACKUP_TIME = "RepositorySaveWriteBackupTime";
    public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_INVOKE_TIME =
            "ServiceProxyGetTreatmentAssignmentsInvokeTime";
    public static final String SERVICE_PROXY_RECORD_TRIGGER_INVOKE_TIME = "ServiceProxyRecordTriggerInvokeTime";

    // Repository counters
    public static final String REPOSITORY_RESTORE_READ_BACKUP_SUCCESS = "RepositoryRestoreReadBackupSuccess";
    public static final String REPOSITORY_RESTORE_READ_BACKUP_IO_ERROR = "RepositoryRestoreReadBackupIOError";
    public static final String REPOSITORY_RESTORE_READ_BACKUP_PARSE_ERROR = "RepositoryRestoreReadBackupParseError";
    public static final String REPOSITORY_SAVE_WRITE_BACKUP_SUCCESS = "RepositorySaveWriteBackupSuccess";
    public static final String REPOSITORY_SAVE_WRITE_BACKUP_IO_ERROR = "RepositorySaveWriteBackupIOError";
    public static final String REPOSITORY_SAVE_WRITE_BACKUP_PARSE_ERROR = "RepositorySaveWriteBackupParseError";
    public static final String REPOSITORY_TREATMENT_ASSIGNMENT_NOT_FOUND_ERROR =
            "RepositoryTreatmentAssignmentNotFoundError";
    /**
     * The value drops the "On" in the constant name and reads
     * RepositoryGetTreatmentAssignmentInvalidated, so look up reported data by the value.
     */
    public static final String REPOSITORY_GET_TREATMENT_ASSIGNMENT_ON_INVALIDATED =
            "RepositoryGetTreatmentAssignmentInvalidated";
    public static final String REPOSITORY_GET_TREATMENT_ASSIGNMENT_NOT_IN_REPO =
            "RepositoryGetTreatmentAssignmentNotInRepo";

    // ServiceProxy counters
    public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_SUCCESS =
            "ServiceProxyGetTreatmentAssignmentsSuccess";
    /**
     * These suffixed variants are metric names separate from the unsuffixed success name above.
     */
    public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_SUCCESS_DCM =
            "ServiceProxyGetTreatmentAssignmentsSuccessDcm";
    public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_SUCCESS_MLS =
            "ServiceProxyGetTreatmentAssignmentsSuccessMls";
    public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_FAILURE =
            "ServiceProxyGetTreatmentAssignmentsFailure";
    /**
     * This is its own failure name, distinct from the general failure counter above.
     */
    public static final String SERVICE_PROXY_GET_TREATMENT_ASSIGNMENTS_NULL_OR_EMPTY_FAILURE =
            "ServiceProxyGetTreatmentAssignmentsNullOrEmptyFailure";
    public static final String SERVICE_PROXY_RECORD_TRIGGER_SUCCESS = "ServiceProxyRecordTriggerSuccess";
    public static final String SERVICE_PROXY_RECORD_TRIGGER_FAILURE = "ServiceProxyRecordTriggerFailure";
    public static final String SERVICE_PROXY_RECORD_TRIGGER_FAILURE_URI_TOO_LONG =
            "ServiceProxyRecordTriggerFailureURITooLong";
    public static final String SERVICE_PROXY_RECORD_TRIGGER_ALLOCATION_MISMATCH =
            "ServiceProxyRecordTriggerAllocationMismatch";
    public static final String SERVICE_PROXY_RECORD_TRIGGER_DISCARD_TRIGGER =
            "ServiceProxyRecordTriggerDiscardTrigger";

    // ServiceClient counters
    public static final String SERVICE_CLIENT_INVOKE_HTTP_OK = "ServiceClientInvokeHttpOk";
    public static final String SERVICE_CLIENT_INVOKE_HTTP_NO_CONTENT = "ServiceClientInvokeHttpNoContent";
    public static final String SERVICE_CLIENT_INVOKE_FAILURE = "ServiceClientInvokeFailure";
    public static final String SERVICE_CLIENT_INVOKE_MAX_RETRIES_REACHED_FAILURE =
            "ServiceClientInvokeMaxRetriesReachedFailure";
    /**
     * Unlike their neighbours, the three payload size values start with "Mwac", and the Mls and
     * Dcm ones end in "3". Use the constants rather than building these strings from the constant
     * names.
     */
    public static final String SERVICE_CLIENT_INVOKE_PAYLOAD_SIZE = "MwacServiceClientPayloadSize";
    public static final String SERVICE_CLIENT_INVOKE_PAYLOAD_SIZE_MLS = "MwacServiceClientPayloadSizeMls3";
    public static final String SERVICE_CLIENT_INVOKE_PAYLOAD_SIZE_DCM = "MwacServiceClientPayloadSizeDcm3";
    public static final String SERVICE_CLIENT_INVOKE_REQ_TOO_LONG_SERVICE_RESP =
            "ServiceClientInvokeReqTooLongServiceResp";
    public static final String SERVICE_CLIENT_INTERNAL_SERVICE_ERROR = "ServiceClientInternalServiceError";
    public static final String SERVICE_CLIENT_INVOKE_RETRIES = "ServiceClientInvokeRetries";

    // ServiceRequest counters
    public static final String SERVICE_REQUEST_JSON_ENCODING_EXCEPTION = "ServiceRequestJsonEncodingException";
    /**
     * The value contains "Package", although the constant name does not.
     */
    public static final String SERVICE_REQUEST_HOST_APP_EMPTY = "ServiceRequestPackageHostAppEmpty";
    public static final String SERVICE_REQUEST_HOST_APP_NAME_EXCEPTION = "ServiceRequestHostAppException";

    // ServiceResponse counters
    public static final String SERVICE_RESPONSE_INVALID_WEBLAB = "ServiceResponseInvalidWeblab";

    // Cache management counters
    public static final String CLEAN_UP_EXPIRED_ASSIGNMENT = "CleanUpExpiredAssignment";
    public static final String CLEAN_UP_DEFAULT_ASSIGNMENT = "CleanUpDefaultAssignment";
    public static final String CACHED_ASSIGNMENTS = "CachedAssignments";

    // RequestFilterCache counters
    public static final String REQUEST_FILTER_CACHE_ON_REMOVAL = "RequestFilterCacheOnRemoval";
    public static final String REQUEST_FILTER_CACHE_ADD_TRIGGER_REQUEST = "RequestFilterCacheAddTriggerRequest";

    // WeblabBase metrics
    public static final String WEBLAB_BASE_RECORD_TRIGGER_FAILURE = "WeblabBaseRecordTriggerFailure";
    public static final String WEBLAB_BASE_RECORD_TRIGGER_SUCCESS = "WeblabBaseRecordTriggerSuccess";
    /**
     * This value ends in an underscore. WeblabBase logs it as-is, both directly and as a periodic
     * metric, so the reported name keeps the trailing underscore.
     */
    public static final String WEBLAB_BASE_RECORD_TRIGGER_OVERRIDEN = "WeblabBaseRecordTriggerOverriden_";
    /**
     * WeblabBase logs this when a locked assignment ends the trigger early. Unlike the name above,
     * it has no trailing underscore.
     */
    public static final String WEBLAB_BASE_RECORD_TRIGGER_OVERRIDEN_LOCALLY = "WeblabBaseRecordTriggerOverridenLocally";

    // Executor counters
    public static final String WEBLAB_EXECUTOR_EXCEPTION = "WeblabExecutorError";

    // WeblabClientBase counters
    public static final String WEBLAB_CLIENT_BASE_CLIENT_DEFAULT_GET = "WeblabClientBaseGetWeblabDefaultFilledByClient";
    /**
     * This and the Static and Dynamic variants below share the value stem
     * "WeblabClientBaseGetWeblabDefaultFilledByClient", which differs from the constant name's
     * wording.
     */
    public static final String WEBLAB_CLIENT_BASE_CLIENT_DEFAULT_GET_STATIC =
            "WeblabClientBaseGetWeblabDefaultFilledByClientStatic";
    public static final String WEBLAB_CLIENT_BASE_CLIENT_DEFAULT_GET_DYNAMIC =
            "WeblabClientBaseGetWeblabDefaultFilledByClientDynamic";
    public static final String WEBLAB_CLIENT_BASE_GET_WEBLAB_FAILURE = "WeblabClientBaseGetWeblabFailure";
    public static final String WEBLAB_CLIENT_BASE_GET_WEBLAB_LOCKED_WEBLAB = "WeblabClientBaseGetWeblabLockedWeblab";
    public static final String WEBLAB_CLIENT_BASE_GET_WEBLAB_NOT_REGISTERED = "WeblabClientBaseGetWeblabNotRegistered";
    public static final String WEBLAB_CLIENT_BASE_CACHE_LISTENER_REFRESH_ON_CACHE_MISS =
            "WeblabClientBaseCacheListenerRefreshOnCacheMiss";

    // WeblabRegistration warnings
    public static final String WEBLAB_REGISTRATION_INVALID_WEBLAB = "WeblabRegistrationInvalidFormat";

    /**
     * Creates a metric name representing a request which is allowed by client-side filtering.
     *
     * @param weblabName
     *            Name of the weblab that triggers the allow.
     * @return The metric name.
     */
    public static String policyAllowRequest(final String weblabName) {
        // Builds the name by plain concatenation with no separator, so weblabName "ABC_1" gives
        // "ClientSideABC_1AllowedRequest". A null name yields "ClientSidenullAllowedRequest".
        return "ClientSide" + weblabName + "AllowedRequest";
    }

    /**
     * Creates a metric name representing a request which is denied by client-side filtering.
     *
     * @param weblabName
     *            Name of the weblab that triggers the deny.
     * @return The metric name.
     */
    public static String policyDeniedRequest(final String weblabName) {
        // Follows the same pattern with the "DeniedRequest" suffix: "ABC_1" gives
        // "ClientSideABC_1DeniedRequest". Allow and deny names for one weblab therefore differ
        // only in their suffix.
        return "ClientSide" + weblabName + "DeniedRequest";
    }

    /**
     * Creates a metric name indicating that a policy/weblab has been applied.
     *
     * @param weblabName
     *            Name of the weblab which has been applied.
     * @return The metric name.
     */
    public static String policyApplied(final String weblabName) {
        // "ABC_1" gives "ClientSideABC_1PolicyApplied". The name is not checked, so whatever the
        // caller passes ends up in the metric name.
        return "ClientSide" + weblabName + "PolicyApplied";
    }
}
