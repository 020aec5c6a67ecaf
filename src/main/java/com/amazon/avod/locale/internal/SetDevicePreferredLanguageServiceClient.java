package com.amazon.avod.locale.internal;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Call the setDevicePreferredLanguage Locale Preference Service API.
 */
public class SetDevicePreferredLanguageServiceClient {

    private final Identity mIdentity;
    private final ServiceClient mServiceClient;
    private final LocalizationConfig mLocalizationConfig;

    /**
     * One parser instance serves every request, and all of them share the same save filename.
     */
    private final ServiceResponseParser<SetDevicePreferredLanguageResponse> mParser
        = new ServiceResponseParser<SetDevicePreferredLanguageResponse>(new ResponseParser()) {
        @Nonnull
        @Override
        public String getSaveFilename(@Nonnull final Request<SetDevicePreferredLanguageResponse> request) {
            return "SetDevicePreferredLanguageResponse";
        }
    };

    /**
     * Instantiates a new SetDevicePreferredLanguageServiceClient.
     */
    public SetDevicePreferredLanguageServiceClient() {
        this(ServiceClient.getInstance(), Identity.getInstance(), LocalizationConfig.getInstance());
    }

    @VisibleForTesting
    SetDevicePreferredLanguageServiceClient(@Nonnull final ServiceClient serviceClient,
            @Nonnull final Identity identity,
            @Nonnull final LocalizationConfig localizationConfig) {
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mLocalizationConfig = Preconditions.checkNotNull(localizationConfig, "localizationConfig");
    }

    /**
     * The different ways the call to the Locale Preference Service can be made.
     */
    public enum PreferenceType {
        /**
         * Preference was explicitly chosen by the user.
         */
        EXPLICIT,

        /**
         * Preference was derived/inferred from user-selections.
         */
        IMPLICIT,

        /**
         * Preference was overridden by the underlying OS-level settings.
         */
        SYSTEM_OVERRIDE;
    }

    /**
     * Calls the Locale Preference Service API to set a new device preferred language.
     *
     * @param preferenceType how the preference was made
     * @param newLocale the new locale to report
     * @throws BoltException If the request could not be sent to the server.
     * @throws RequestBuildException if Request could not be built correctly, invalid params expected.
     * @throws SetDevicePreferredLanguageError if the call failed for any reason.
     */
    public void setLanguage(@Nonnull final PreferenceType preferenceType, @Nonnull final Locale newLocale)
            throws BoltException, RequestBuildException, SetDevicePreferredLanguageError {

        // preferenceType is not checked here, but name() below dereferences it, so a null still
        // fails.
        Preconditions.checkNotNull(newLocale, "locale");

        // The enum constant name is sent verbatim, so renaming a PreferenceType constant changes
        // the value the service receives.
        final ImmutableMap<String,String> paramsMap = ImmutableMap.of("preferenceType", preferenceType.name(),
                "locale", IETFUtils.toAmazonLocaleString(newLocale));

        final Optional<User> currentAdultUser = mIdentity.getHouseholdInfo().getCurrentUser();
        // Null when the household has no current user; the request is then built with no account
        // token.
        final TokenKey creds = currentAdultUser.isPresent() ? TokenKey.forAccount(currentAdultUser.get()) : null;

        final Request<SetDevicePreferredLanguageResponse> request = ATVRequestBuilder.<SetDevicePreferredLanguageResponse>newBuilder()
                .setHttpMethod(Request.HttpMethod.POST)
                .setUrlPath("/lps/setDevicePreferredLanguage/v1")
                .setUrlParamMap(paramsMap)
                .setResponseParser(mParser)
                .setAuthentication(creds)
                .setRequestPriority(RequestPriority.CRITICAL)
                .build();

        // Synchronous call; the calling thread waits for the response.
        final Response<SetDevicePreferredLanguageResponse> response = mServiceClient.executeSync(request);
        // Local state is updated only after both checks pass, so a failed call leaves the last
        // reported language unchanged.
        if (response.hasException()) {
            throw response.getException();
        } else if (!response.getValue().isSuccess()) {
            // These get() calls rely on ResponseParser having rejected any failed response that
            // lacks errorCode or errorMessage.
            throw new SetDevicePreferredLanguageError(response.getValue().getErrorCode().get(), response.getValue().getErrorMessage().get());
        }

        // update the client state because it should be in-sync
        mLocalizationConfig.setLastReportedLanguageSelectionToLDS(newLocale);
    }

    /**
     * The model object for the response to the Locale Preference Service API.
     *
     */
    public static class SetDevicePreferredLanguageResponse {
        /**
         * When built by ResponseParser with mSuccess false, both Optionals are present.
         */
        private final boolean mSuccess;
        private final Optional<String> mErrorCode;
        private final Optional<String> mErrorMessage;

        /**
         * Instantiates a new SetDevicePreferredLanguage response.
         * @param success true if the call to <code>setDevicePreferredLanguage</code> was successful
         * @param errorCode if the call was not a success, what was the error code?
         * @param errorMessage if the call was not a success, what was the error message?
         */
        public SetDevicePreferredLanguageResponse(final boolean success, @Nonnull final Optional<String> errorCode,
                @Nonnull final Optional<String> errorMessage) {
            mSuccess = success;
            mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
            mErrorMessage = Preconditions.checkNotNull(errorMessage, "errorMessage");
        }

        @Nonnull
        public Optional<String> getErrorCode() {
            return mErrorCode;
        }

        @Nonnull
        public Optional<String> getErrorMessage() {
            return mErrorMessage;
        }

        public boolean isSuccess() {
            return mSuccess;
        }
    }

    /**
     * Parser for the SetDevicePreferredLanguage API response.
     */
    public static class ResponseParser implements JacksonJsonStreamParser<SetDevicePreferredLanguageResponse> {

        @Override
        public SetDevicePreferredLanguageResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonContractException {

            // The parser must already be on the object's opening token when parse is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            //CHECKSTYLE:OFF
            Boolean success = null;
            String errorCode = null;
            String errorMessage = null;
            //CHECKSTYLE:ON

            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value, so the reads below see the value rather than the field
                    // name.
                    parser.nextToken(); // consume field name
                    switch (fieldName) {
                    case "success":
                        // getBooleanValue accepts only a JSON boolean token; a string such as
                        // "true" makes it throw.
                        success = parser.getBooleanValue();
                        break;
                    case "errorCode":
                        errorCode = parser.getValueAsString();
                        break;
                    case "errorMessage":
                        errorMessage = parser.getValueAsString();
                        break;
                    default:
                        // Skips unknown fields whole. For nested objects or arrays this keeps
                        // their inner fields from being read as top-level ones; for scalars it
                        // does nothing.
                        parser.skipChildren();
                        break;
                    }
                }

                // The loop ends on the closing token of the top-level object.
                token = parser.nextToken();
            }

            // checkNotNull has the side effect of throwing a contract exception
            JsonParsingUtils.checkNotNull(success, this, "success", parser.getCurrentLocation());
            // success is always required; the error fields are required only when it is false.
            // {"success":true} parses, but {"success":false} raises a contract exception.
            if (!success) {
                JsonParsingUtils.checkNotNull(errorCode, this, "errorCode", parser.getCurrentLocation());
                JsonParsingUtils.checkNotNull(errorMessage, this, "errorMessage", parser.getCurrentLocation());
            }

            return new SetDevicePreferredLanguageResponse(success, Optional.fromNullable(errorCode), Optional.fromNullable(errorMessage));
        }
    }

    /**
     * The call to the Locale Preference Service was not successful.
     */
    public static class SetDevicePreferredLanguageError extends Exception {
        SetDevicePreferredLanguageError(@Nonnull final String errorCode, @Nonnull final String errorMessage) {
            // Message takes the form "errorCode: errorMessage".
            super(String.format("%s: %s", errorCode, errorMessage));
        }
    }
}
