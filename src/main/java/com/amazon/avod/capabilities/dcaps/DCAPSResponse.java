package com.amazon.avod.capabilities.dcaps;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Optional;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parsed response from the DCAPS endpoint.
 */
public class DCAPSResponse {
    /**
     * Exactly one of these two is present. Each constructor sets one and leaves the other absent,
     * and wasSuccessful() relies on that.
     */
    private final Optional<String> mCapabilitySetId;
    private final Optional<ErrorData> mErrorData;

    /**
     * Construct an instance with an error to convey
     *
     * @param errorData data about the error
     */
    public DCAPSResponse(@Nonnull ErrorData errorData) {
        mCapabilitySetId = Optional.absent();
        mErrorData = Optional.of(errorData);
    }

    /**
     * Construct an instance with a success to convey
     *
     * @param capabilitySetId token describing the uploaded device capabilities
     */
    public DCAPSResponse(@Nonnull String capabilitySetId) {
        mCapabilitySetId = Optional.of(capabilitySetId);
        mErrorData = Optional.absent();
    }

    /**
     * Gets the token describing the uploaded device capabilities
     *
     * @return An {@link Optional} possibly containing the token describing the uploaded device capabilities
     */
    @Nonnull
    public Optional<String> getCapabilitySetId() {
        return mCapabilitySetId;
    }

    /**
     * Gets the data about any error that occurred
     *
     * @return An {@link Optional} possibly containing the data about any error that occurred
     */
    @Nonnull
    public Optional<ErrorData> getErrorData() {
        return mErrorData;
    }

    /**
     * Gets whether the request was successful
     *
     * @return true if the request was successful, false otherwise
     */
    public boolean wasSuccessful() {
        // A present but empty id still counts as success. SuccessDataParser yields "" when
        // capabilitySetId is missing or null.
        return mCapabilitySetId.isPresent();
    }

    /**
     * Class to hold the data describing an error from the DCAPS service
     */
    public static class ErrorData {
        /**
         * Any of these fields may be null when the error block omitted it.
         */
        private final String mCode;
        private final String mMessage;
        private final JSONObject mDetails;

        /**
         * Constructs error data with the supplied fields. Pass in null to intentionally leave
         * certain fields empty.
         *
         * @param code the DCAPS error code, as may be present in the error response
         * @param message the DCAPS error message, as may be present in the error response
         * @param details the DCAPS error details, as may be present in the error response
         */
        public ErrorData(@Nullable String code, @Nullable String message, @Nullable JSONObject details) {
            mCode = code;
            mMessage = message;
            mDetails = details;
        }

        /**
         * Gets the DCAPS error code
         *
         * @return non-null if the error response contained a code block
         */
        @Nullable
        public String getCode() {
            return mCode;
        }

        /**
         * Gets the DCAPS error details
         *
         * @return non-null if the error response contained a details block
         */
        @Nullable
        public JSONObject getDetails() {
            return mDetails;
        }

        /**
         * Gets the DCAPS error message
         *
         * @return non-null if the error response contained a message block
         */
        @Nullable
        public String getMessage() {
            return mMessage;
        }
    }

    /**
     * Expects the parser to sit on the error object's opening token. It reads fields until the
     * object ends and ignores unknown ones.
     */
    private static class ErrorDataParser implements JacksonJsonStreamParser<ErrorData> {
        @Nonnull
        @Override
        public ErrorData parse(@Nonnull JsonParser jp) throws IOException, JsonContractException {
            String code = null;
            String message = null;
            JSONObject details = null;
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Advances from the field name to its value before the value is read.
                    jp.nextToken();
                    switch (fieldName) {
                        case "code":
                            code = jp.getValueAsString();
                            break;
                        case "message":
                            message = jp.getValueAsString();
                            break;
                        case "details":
                            // Details arrive as a string holding serialized JSON, which is
                            // reparsed here. If the text is not valid JSON, a warning is logged
                            // and details stays null.
                            String serializedJsonObject = jp.getValueAsString();
                            if (serializedJsonObject != null) {
                                try {
                                    details = new JSONObject(serializedJsonObject);
                                } catch (JSONException e) {
                                    DLog.warnf("Could not parse error details: %s", jp.getValueAsString());
                                }
                            }
                            break;
                        default:
                            // Skips a nested object or array whole, so its inner fields are not
                            // read as fields of this object.
                            jp.skipChildren();
                            break;
                    }
                }
            }
            return new ErrorData(code, message, details);
        }
    }

    /**
     * The JSON parser used to deanimate DCAPS responses.
     */
    public static class Parser implements JacksonJsonStreamParser<DCAPSResponse> {
        private final SuccessDataParser mSuccessDataParser = new SuccessDataParser();
        private final ErrorDataParser mErrorDataParser = new ErrorDataParser();

        @Nonnull
        @Override
        public DCAPSResponse parse(@Nonnull JsonParser jp) throws IOException, JsonContractException {
            // The top-level value must be an object; anything else raises JsonContractException.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            String capabilitySetId = null;
            ErrorData errorData = null;
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    switch (fieldName) {
                        case "success":
                            // The parser now sits on the success value, which SuccessDataParser
                            // requires to be an object.
                            capabilitySetId = mSuccessDataParser.parse(jp);
                            break;
                        case "error":
                            errorData = mErrorDataParser.parse(jp);
                            break;
                        default:
                            jp.skipChildren();
                            break;
                    }
                }
            }

            // A response must carry exactly one of "success" or "error". Both missing and both
            // present are contract violations.
            if (capabilitySetId == null && errorData == null) {
                throw new JsonContractException("Received neither success nor failure in response", jp.getCurrentLocation());
            }

            if (capabilitySetId != null && errorData != null) {
                throw new JsonContractException("Received both success and failure in response", jp.getCurrentLocation());
            }

            return capabilitySetId != null ? new DCAPSResponse(capabilitySetId) : new DCAPSResponse(errorData);
        }
    }

    private static class SuccessDataParser implements JacksonJsonStreamParser<String> {
        /**
         * Returned when capabilitySetId is missing, null or not a scalar. The response still
         * counts as success.
         */
        private static final String DEFAULT_CAPABILITY_SET_ID = "";

        @Nonnull
        @Override
        public String parse(@Nonnull JsonParser jp) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            String capabilitySetId = DEFAULT_CAPABILITY_SET_ID;
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    switch (fieldName) {
                        case "capabilitySetId":
                            // Falls back to the default when the value is null or not a scalar.
                            capabilitySetId = jp.getValueAsString(DEFAULT_CAPABILITY_SET_ID);
                            break;
                        default:
                            jp.skipChildren();
                            break;
                    }
                }
            }

            return capabilitySetId;
        }
    }
}
