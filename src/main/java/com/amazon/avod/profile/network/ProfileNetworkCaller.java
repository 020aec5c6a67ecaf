/*
 * Performs the profile service calls: listing an account's profiles for the cache layer, reading
 * active-profile permissions, fetching the next available avatar, and creating, editing or
 * dissociating a profile. Every call builds a request at CRITICAL priority and runs it
 * synchronously through ServiceClient, so these methods block the calling thread. The listing and
 * lookup methods rethrow the response's BoltException, while create, edit and dissociate log or
 * drop failures and report them as null or false. The three mutation requests share one JSON
 * header and body pattern, differing in HTTP method, path and properties.
 */
package com.amazon.avod.profile.network;

import android.support.annotation.WorkerThread;

import com.amazon.avod.cache.NetworkRetriever;
import com.amazon.avod.core.remotetransform.RemoteTransformRequestFactory;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.JsonRequestBody;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.profile.create.GetNextAvailableAvatarResponse;
import com.amazon.avod.profile.create.GetNextAvailableAvatarResponseParser;
import com.amazon.avod.profile.manager.GetActiveProfilePermissionsResponse;
import com.amazon.avod.profile.manager.GetActiveProfilePermissionsResponseParser;
import com.amazon.avod.profile.model.GetProfilesResponse;
import com.amazon.avod.profile.model.ProfileAgeGroup;
import com.amazon.avod.util.CallbackParser;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles connecting to the external network to get a new set of profiles.
 */
@WorkerThread
public class ProfileNetworkCaller extends NetworkRetriever<GetProfilesRequest, GetProfilesResponse> {
    /**
     * The paths ending in .js go through the remote-transform request factory; the others are used
     * directly by the mutation requests.
     */
    private static final String GET_PROFILES_PATH = "/profile/listPrimeVideoProfiles/v1.js";
    private static final String GET_ACTIVE_PROFILE_PERMISSIONS_PATH = "/profile/getActiveProfilePermissions/v1.js";
    private static final String GET_NEXT_AVAILABLE_AVATAR_PATH = "/profile/getNextAvailableAvatar/v1.js";
    /**
     * DISASSOCIATE_PROFILE_PATH and EDIT_PROFILE_PATH end in a slash because the profile id is
     * appended to form the full path.
     */
    private static final String DISASSOCIATE_PROFILE_PATH = "/cerberus-workflow/v1/programs/prime-video/profiles/";
    private static final String CREATE_PROFILE_PATH = "/cerberus-workflow/v1/profiles";
    private static final String EDIT_PROFILE_PATH = "/cerberus-workflow/v1/profiles/";
    /**
     * JSON property names written into mutation request bodies.
     */
    private static final String PROFILE_ID = "profileId";
    private static final String NAME = "name";
    private static final String PROFILE_AGE_GROUP = "profileAgeGroup";
    private static final String AVATAR_ID = "avatarId";

    /**
     * Captured once per instance; createProfile, disassociateProfile and editProfile call
     * ServiceClient.getInstance() again instead.
     */
    private final ServiceClient mServiceClient = ServiceClient.getInstance();

    @Nonnull
    private Request<String> makeProfileCreationRequest(@Nonnull final String name, @Nonnull final ProfileAgeGroup profileAgeGroup, @Nonnull final String avatarId)
            throws RequestBuildException {
        // Content-Type is set explicitly to application/json because the body is generated JSON.
        final ImmutableMap<String, Optional<String>> headers = ImmutableMap.of(
                "Content-Type", Optional.of("application/json")
        );
        final ProfilePropertiesJsonGenerator propertiesJsonGenerator = new ProfilePropertiesJsonGenerator();
        // The age group goes into the body as its getValue() form rather than the enum constant.
        final ImmutableMap<String, Object> properties = ImmutableMap.of(
                NAME, (Object)name,
                PROFILE_AGE_GROUP, (Object)profileAgeGroup.getValue(),
                AVATAR_ID, (Object) avatarId
        );

        final JsonRequestBody body = new JsonRequestBody<>(propertiesJsonGenerator, JacksonJsonFactoryCache.JSON_FACTORY, properties);
        // Builds a POST to the creation path whose response body ProfileCreationResponseParser
        // turns into the new profile id; a RequestBuildException from the build step reaches
        // createProfile, which catches it.
        final Request<String> request = ATVRequestBuilder.<String>newBuilder()
                .setHttpMethod(Request.HttpMethod.POST)
                .setHeaders(headers)
                .setBody(body)
                .setResponseParser(new ProfileCreationResponseParser())
                .setUrlPath(CREATE_PROFILE_PATH)
                .setRequestPriority(RequestPriority.CRITICAL)
                .legacyBuildWithFillerAuth();
        return request;
    }

    /**
     * Builds a DELETE whose path ends in the profile id and whose JSON body repeats it;
     * NO_OP_PARSER leaves the response with no value to read.
     */
    private Request<Void> makeProfileDissociationRequest(@Nonnull final String profileId) throws RequestBuildException {
        final ImmutableMap<String, Optional<String>> headers = ImmutableMap.of(
                "Content-Type", Optional.of("application/json")
        );
        final ProfilePropertiesJsonGenerator propertiesJsonGenerator = new ProfilePropertiesJsonGenerator();
        final ImmutableMap<String, Object> properties = ImmutableMap.of(
                PROFILE_ID, (Object)profileId
        );

        final JsonRequestBody body = new JsonRequestBody<>(propertiesJsonGenerator, JacksonJsonFactoryCache.JSON_FACTORY, properties);
        final Request<Void> request = ATVRequestBuilder.<Void>newBuilder()
                .setHttpMethod(Request.HttpMethod.DELETE)
                .setHeaders(headers)
                .setBody(body)
                .setResponseParser(Parser.NO_OP_PARSER)
                .setUrlPath(DISASSOCIATE_PROFILE_PATH + profileId)
                .setRequestPriority(RequestPriority.CRITICAL)
                .legacyBuildWithFillerAuth();
        return request;
    }

    @Nonnull
    private Request<Void> makeProfileEditRequest(@Nonnull final String profileId, @Nonnull final String profileName, @Nonnull final String avatarId)
            throws RequestBuildException {
        final ImmutableMap<String, Optional<String>> headers = ImmutableMap.of(
                "Content-Type", Optional.of("application/json")
        );
        final ProfilePropertiesJsonGenerator propertiesJsonGenerator = new ProfilePropertiesJsonGenerator();
        // Unlike creation, an edit sends only the id, name and avatar; the age group is not part
        // of it.
        final ImmutableMap<String, Object> properties = ImmutableMap.of(
                PROFILE_ID, (Object) profileId,
                NAME, (Object)profileName,
                AVATAR_ID, (Object) avatarId
        );

        final JsonRequestBody body = new JsonRequestBody<>(propertiesJsonGenerator, JacksonJsonFactoryCache.JSON_FACTORY, properties);
        // A PUT to the edit path with the profile id appended; the response carries no value, so
        // editProfile judges success only by whether the response holds an exception.
        final Request<Void> request = ATVRequestBuilder.<Void>newBuilder()
                .setHttpMethod(Request.HttpMethod.PUT)
                .setHeaders(headers)
                .setBody(body)
                .setResponseParser(Parser.NO_OP_PARSER)
                .setUrlPath(EDIT_PROFILE_PATH + profileId)
                .setRequestPriority(RequestPriority.CRITICAL)
                .legacyBuildWithFillerAuth();
        return request;
    }

    /**
     * Create
     */
    public @Nullable String createProfile(@Nonnull final String name, @Nonnull final ProfileAgeGroup profileAgeGroup, @Nonnull final String avatarId) {
        // Null arguments throw NullPointerException before any request is built.
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(profileAgeGroup, "profileAgeGroup");
        Preconditions.checkNotNull(avatarId, "avatarId");
        // Stays null unless the request both builds and completes without an exception.
        String profileId = null;

        final Request<String> request;
        try {
            request = makeProfileCreationRequest(name, profileAgeGroup, avatarId);
        } catch (final RequestBuildException rbe) {
            DLog.exceptionf(rbe, "Service request built incorrectly.");
            // Returns the still-null id, so a build failure and a failed call look the same to the
            // caller.
            return profileId;
        }

        // Blocks until the call finishes; a recorded failure is logged and leaves the result null,
        // otherwise the id from ProfileCreationResponseParser is returned.
        final Response<String> response = ServiceClient.getInstance().executeSync(request);
        if (response.getException() != null) {
            DLog.exceptionf(response.getException(), "Fail to create profile");
        } else {
            profileId = response.getValue();
        }
        return profileId;
    }

    /**
     * Disassociation
     */
    public boolean disassociateProfile(@Nonnull final String profileId) {
        Preconditions.checkNotNull(profileId, "profileId");

        final Request<Void> request;
        try {
            request = makeProfileDissociationRequest(profileId);
        } catch (final RequestBuildException rbe) {
            DLog.exceptionf(rbe, "Service request built incorrectly.");
            return false;
        }

        final Response<Void> response = ServiceClient.getInstance().executeSync(request);
        // True only when the synchronous DELETE finishes with no exception; a build failure also
        // returns false, after logging.
        return !response.hasException();
    }

    /**
     * Edit profile
     */
    public boolean editProfile(@Nonnull final String profileId, @Nonnull final String name, @Nonnull final String avatarId) {
        Preconditions.checkNotNull(profileId, "profileId");
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(avatarId, "avatarId");

        final Request<Void> request;
        try {
            request = makeProfileEditRequest(profileId, name, avatarId);
        } catch (final RequestBuildException rbe) {
            DLog.exceptionf(rbe, "Service request built incorrectly.");
            return false;
        }

        final Response<Void> response = ServiceClient.getInstance().executeSync(request);
        // Same rule as dissociation: false on a build failure or any response exception, true
        // otherwise.
        return !response.hasException();
    }

    /**
     * Fetches profiles data.
     */
    @Override
    public GetProfilesResponse get(@Nonnull final GetProfilesRequest request,
                         @Nonnull final Optional<CallbackParser.Callback<GetProfilesResponse>> callback)
            throws BoltException, RequestBuildException {
        // Builds the listing request through the remote-transform factory with no extra
        // parameters, authenticated with the token for the request's account id; CallbackParser
        // wraps the parser so the optional callback, when present, is wired into parsing, and
        // GetProfilesResponseParser rejects duplicate ids or a default-profile count other than
        // one.
        final Request serviceRequest =
                new RemoteTransformRequestFactory<GetProfilesResponse>(GET_PROFILES_PATH)
                        .createRequestBuilder(ImmutableMap.<String, String>of(),
                                RequestPriority.CRITICAL,
                                CallbackParser.forParser(new GetProfilesResponseParser(), callback)
                        ).setAuthentication(TokenKey.forAccount(request.getAccountId()))
                        .build();
        // Runs on the calling thread and blocks until the response is ready.
        final Response<GetProfilesResponse> serviceResponse =
            mServiceClient.executeSync(serviceRequest);

        // The recorded exception is rethrown; the value is returned only when no exception is
        // present.
        final BoltException exception = serviceResponse.getException();
        if (exception != null) {
            throw exception;
        }
        return serviceResponse.getValue();
    }

    /**
     * Fetches active profile permissions data.
     */
    public @Nullable GetActiveProfilePermissionsResponse getActiveProfilePermissionsResponse()
            throws BoltException, RequestBuildException {
        // Unlike get, this uses createRequest directly, with no callback and no account
        // authentication set on a builder.
        final Request<GetActiveProfilePermissionsResponse> request =
                new RemoteTransformRequestFactory<GetActiveProfilePermissionsResponse>(
                        GET_ACTIVE_PROFILE_PERMISSIONS_PATH)
                        .createRequest(ImmutableMap.<String, String>of(),
                                RequestPriority.CRITICAL,
                                CallbackParser.forParser(new GetActiveProfilePermissionsResponseParser(),
                                        Optional.<CallbackParser.Callback<GetActiveProfilePermissionsResponse>>absent()));
        final Response<GetActiveProfilePermissionsResponse> response = mServiceClient.executeSync(request);
        // Rethrows any recorded failure; otherwise returns the parsed value, which the signature
        // allows to be null.
        final BoltException exception = response.getException();
        if (exception != null) {
            throw exception;
        }
        return response.getValue();
    }

    /**
     * Fetches next available avatar data.
     */
    public @Nullable GetNextAvailableAvatarResponse getNextAvailableAvatarResponse() throws BoltException, RequestBuildException {
        // Same pattern as the permissions lookup: no parameters, no callback, CRITICAL priority,
        // and a recorded BoltException is rethrown rather than returned.
        final Request<GetNextAvailableAvatarResponse> request = new RemoteTransformRequestFactory<GetNextAvailableAvatarResponse>(GET_NEXT_AVAILABLE_AVATAR_PATH)
                .createRequest(
                        ImmutableMap.<String, String>of(),
                        RequestPriority.CRITICAL,
                        CallbackParser.forParser(new GetNextAvailableAvatarResponseParser(), Optional.<CallbackParser.Callback<GetNextAvailableAvatarResponse>>absent())
                );

        final Response<GetNextAvailableAvatarResponse> response = mServiceClient.executeSync(request);

        final BoltException ex = response.getException();
        if (null != ex) {
            throw ex;
        }
        return response.getValue();
    }
}
