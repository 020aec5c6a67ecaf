package com.amazon.avod.ads.http;

import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.api.TEVSClientDecorator;
import com.amazon.avod.ads.api.livetracking.LiveAdTracking;
import com.amazon.avod.ads.api.livetracking.LiveBeacons;
import com.amazon.avod.ads.config.AdsConfig;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;

/*
 * Makes a GET request to a live tracking URL and retrieves the ad tracking events
 */
public class AdTEVSClient  {

    private static final String ANDROID = "android";
    private static final String CONSUMPTION_ID = "consumptionId";
    private static final String HAS_OPTED_OUT = "optOut";
    private static final String GPAID = "advertisingId";
    private static final String PLATFORM = "platform";
    private final ServiceClient mServiceClient;
    private final ResponseParser<LiveAdTracking> mResponseParser;
    private TEVSClientDecorator mTEVSClientDecorator;
    private final Set<String> mSupportedLiveAdTrackingEvents;

    /**
     * Builds an instance of AdTEVSClient
     *
     * @param serviceClient ServiceClient to make remote requests against
     * @param tevsClientDecorator supplies data that should be present in query parameter
     */
    public AdTEVSClient(@Nonnull final ServiceClient serviceClient, @Nullable final TEVSClientDecorator tevsClientDecorator) {
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mResponseParser = new ResponseParser<>(LiveAdTracking.class);
        mTEVSClientDecorator = tevsClientDecorator;
        // Read once at construction. Later config changes are not seen by this instance.
        mSupportedLiveAdTrackingEvents = AdsConfig.getInstance().getLiveSupportedAdTrackingEvents();
    }

    private LiveAdTracking getTrackingEvents(final String audienceAuthUrl) throws BoltException, RequestBuildException, MalformedURLException {

        // Throws MalformedURLException for an unparsable string before any request is built.
        final URL url = new URL(audienceAuthUrl);
        final Map<String, String> queryParameterMap = new HashMap<>();
        queryParameterMap.put(PLATFORM, ANDROID);
        
        // These parameters are added only when a decorator is set. String.valueOf turns a null
        // advertising or consumption id into the text "null".
        if (mTEVSClientDecorator != null) {
            queryParameterMap.put(GPAID, String.valueOf(mTEVSClientDecorator.getAdvertisingId()));
            queryParameterMap.put(HAS_OPTED_OUT, String.valueOf(mTEVSClientDecorator.getUserOptOutSetting()));
            queryParameterMap.put(CONSUMPTION_ID, String.valueOf(mTEVSClientDecorator.getConsumptionId()));
            DLog.devf("adid = %s, UserOptOut = %b, consumptionId = %s", mTEVSClientDecorator.getAdvertisingId(), 
                    mTEVSClientDecorator.getUserOptOutSetting(), mTEVSClientDecorator.getConsumptionId());
        }

        // The endpoint is rebuilt from protocol, host and any explicit port in the URL. The URL's own
        // query string is kept and the map parameters are added to
        // it.
        final ATVRequestBuilder<LiveAdTracking> atvRequestBuilder = ATVRequestBuilder
                .<LiveAdTracking>newBuilder()
                .setOverriddenEndpoint(url.getProtocol() + "://" + url.getHost()
                        + (url.getPort() == -1 ? "" : ":" + url.getPort()))
                .setUrlPath(url.getPath())
                .setUrlParamString(url.getQuery())
                .setUrlParamMap(queryParameterMap)
                .suppressAtvUrlParams()
                .setHttpMethod(Request.HttpMethod.GET)
                .setResponseParser(mResponseParser);

        return request(atvRequestBuilder);
    }

    private <T> T request(final ATVRequestBuilder<T> atvRequestBuilder) 
            throws BoltException, RequestBuildException {

        try {
            final Request<T> request = atvRequestBuilder.legacyBuildWithFillerAuth();
            DLog.devf("TEVSRequest=%s", request.getUrl().toString());

            final Response<T> response = mServiceClient.executeSync(request);
            // A failure comes back inside the Response rather than being thrown. Rethrowing it
            // keeps the caller's BoltException contract.
            if (response.hasException()) {
                DLog.exceptionf(response.getException(), "Response Exception");
                throw response.getException();
            }
            return response.getValue();
        } catch (RequestBuildException e) {
            DLog.exceptionf(e, "Request Builder Exception");
            throw e;
        }
    }

    /**
     * Replaces the decorator for later requests. Passing null stops the advertising, opt-out and
     * consumption parameters from being sent.
     */
    public void decorateTEVSRequest(@Nullable final TEVSClientDecorator tevsClientDecorator) {
        mTEVSClientDecorator = tevsClientDecorator;
    }

    /**
     * Returns a list of beacons created from the tracking events retrieved from the given URL
     *
     * @param audienceAuthUrl unique URL that might contain tracking URLs
     * @param httpAdClient AdHttpClient used to construct an AdBeacon
     */
    public List<Beacon> getBeaconList(final String audienceAuthUrl, final AdHttpClient httpAdClient) throws RequestBuildException, MalformedURLException, BoltException {

        try {
            DLog.devf("url = %s", audienceAuthUrl);
            // Only events in the configured set are turned into beacons. Each catch below logs and
            // then rethrows the same exception unchanged.
            return LiveBeacons.getLiveTimeTranslatedBeacons(getTrackingEvents(audienceAuthUrl), httpAdClient, mSupportedLiveAdTrackingEvents);
        } catch(RequestBuildException e) {
            DLog.exceptionf(e, "Invalid Request");
            throw e;
        } catch(MalformedURLException e){
            DLog.exceptionf(e, "Malformed Url");
            throw e;
        } catch(BoltException e){
            DLog.exceptionf(e, "Server response exception");
            throw e;
        }
    }

    /*
     * A simple response parser which reads the JSON payload into the given class
     */
    public static class ResponseParser<T> implements Parser<T> {
        private final Class<T> mTClass;

        /**
         * Builds an instance of ResponseParser
         *
         * @param tClass class that packages the information returned by the parser
         */
        public ResponseParser(@Nonnull final Class<T> tClass) {
            mTClass = Preconditions.checkNotNull(tClass);
        }

        @Override
        public T parse(@Nonnull final Request<T> request, @Nonnull final Headers headers, @Nonnull final byte[] payload) throws Exception {
            // Jackson maps the whole payload onto the given class. Malformed JSON propagates as an
            // exception from parse.
            return JacksonCache.OBJECT_MAPPER.readValue(payload, mTClass);
        }
    }
}
