package com.amazon.avod.capabilities.dcaps;

import android.net.Uri;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.http.JsonRequestBody;
import com.amazon.avod.http.MetricEventListener;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.User;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.service.AmazonOAuthHttpInterceptor;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.net.URISyntaxException;

import javax.annotation.Nonnull;

/**
 * ServiceClient for sending DCAPS information (via {@link AVAndroidDeviceCapabilities}) to the download capabilities endpoint
 */
public class DCAPSServiceClient {
    private final ServiceClient mServiceClient;
    private final DCAPSConfig mDCAPSConfig;
    private final ServiceClientSharedComponents mServiceClientSharedComponents;

    /**
     * Constructor for a default usage of the DCAPS client
     */
    public DCAPSServiceClient() {
        // Wires the process-wide singletons.
        this(ServiceClient.getInstance(), DCAPSConfig.getInstance(), ServiceClientSharedComponents.getInstance());
    }

    /**
     * Dependency injection for unit testing.
     */
    @VisibleForTesting
    DCAPSServiceClient(
        @Nonnull final ServiceClient serviceClient,
        @Nonnull final DCAPSConfig dcapsConfig,
        final ServiceClientSharedComponents sharedComponents) {
        // Null dependencies fail here with NullPointerException instead of later, at request time.
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mDCAPSConfig = Preconditions.checkNotNull(dcapsConfig, "dcapsConfig");
        mServiceClientSharedComponents = Preconditions.checkNotNull(sharedComponents, "sharedComponents");
    }

    private Request<DCAPSResponse> createRequest(
            @Nonnull final AVAndroidDeviceCapabilities avAndroidDeviceCapabilities,
            @Nonnull Optional<User> accountUser) throws RequestBuildException {
        final JsonRequestBody<AVAndroidDeviceCapabilities> jsonRequestBody =
                new JsonRequestBody<>(
                        new AVAndroidDeviceCapabilities.JsonRequestGenerator(),
                        JacksonJsonFactoryCache.JSON_FACTORY,
                        avAndroidDeviceCapabilities);

        final Uri endpointURI;
        try {
            // Converts java.net.URL to android.net.Uri through java.net.URI. A configured URL that
            // is not a valid URI surfaces as RequestBuildException.
            endpointURI = Uri.parse(mDCAPSConfig.getDCAPSEndpoint().toURI().toString());
        } catch (final URISyntaxException e) {
            throw new RequestBuildException(e);
        }

        final Optional<TokenKey> accountTokenKey;
        // With no user, an absent token key is passed to the OAuth interceptor.
        if (accountUser.isPresent()) {
            accountTokenKey = Optional.of(TokenKey.forAccount(accountUser.get()));
        } else {
            accountTokenKey = Optional.absent();
        }

        // A new request, response handler and interceptor are built on every call, so the current
        // endpoint config value is read each time.
        return HttpRequestBuilder.<DCAPSResponse>newBuilder()
                .setUri(endpointURI)
                .setHttpMethod(Request.HttpMethod.POST)
                .setBody(jsonRequestBody)
                .setResponseHandler(Optional.of(new DCAPSResponseHandler()))
                .setHttpInterceptor(
                        new AmazonOAuthHttpInterceptor(
                                mServiceClientSharedComponents.getTokenCache(),
                                accountTokenKey
                        ))
                .addEventListener(new MetricEventListener(new DCAPSMetricNameProvider()))
                .build();
    }

    /**
     * Registers the Android device capabilities provided with the DCAPS service.
     *
     * @param avAndroidDeviceCapabilities The device capabilities which should be recorded by the DCAPS service
     * @param accountUser The user for which we're uploading device capabilities, if present
     *
     * @return The parsed DCAPS response, carrying the capabilitySetId if the registration was successful.
     *
     * @throws RequestBuildException if the request could not be built.
     * @throws BoltException if there's an error executing the request or if the response was parsed as an error from the service and
     *                       contains an exception.
     */
    @Nonnull
    public DCAPSResponse registerDeviceCapabilities(
        @Nonnull final AVAndroidDeviceCapabilities avAndroidDeviceCapabilities,
        @Nonnull final Optional<User> accountUser) throws RequestBuildException, BoltException {
        Preconditions.checkNotNull(avAndroidDeviceCapabilities, "avAndroidDeviceCapabilities");
        Preconditions.checkNotNull(accountUser, "user");

        Request<DCAPSResponse> registerCapabilitiesRequest = createRequest(avAndroidDeviceCapabilities, accountUser);

        // Blocks the calling thread until the request completes.
        final Response<DCAPSResponse> response = mServiceClient.executeSync(registerCapabilitiesRequest);

        // Failures, including DCAPSException and HttpStatusCodeException from the response
        // handler, come back on the response. They are rethrown here so callers never receive a
        // value for a failed request.
        if (response.hasException()) {
            throw response.getException();
        } else {
            return response.getValue();
        }
    }

    private static class DCAPSMetricNameProvider implements MetricEventListener.ServiceNameProvider {
        @Nonnull
        @Override
        public String getApiShortName(@Nonnull Request<?> request) {
            // The metric name is the same for every request, "DCAPS-capabilities/register/v2",
            // whatever endpoint is configured.
            return "DCAPS-" + DCAPSConfig.ENDPOINT;
        }
    }
}
