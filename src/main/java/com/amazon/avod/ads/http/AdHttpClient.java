package com.amazon.avod.ads.http;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.ads.api.AdBreakErrorCode;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import javax.annotation.Nullable;

/**
 * Main class for invoking HTTP client requests and pings used by this package.
 */
public abstract class AdHttpClient {

    // VAST macros, defined by the VAST spec
    static final String VAST_ASSETURI = "[ASSETURI]";
    static final String VAST_CONTENTPLAYHEAD = "[CONTENTPLAYHEAD]";
    static final String VAST_CACHEBUSTING = "[CACHEBUSTING]";
    static final String VAST_ERRORCODE = "[ERRORCODE]";

    // VMAP macros, as defined by the VMAP spec
    static final String VMAP_ERROR_CODE = "[ERROR_CODE]";
    static final String VMAP_ERROR_MESSAGE = "[ERROR_MESSAGE]";

    private final HttpParameters mParameters;
    private final Random mRandom;

    private final AdHttpClientConfig mAdsConfig;

    protected final HttpCookieStore mCookieStore;

    /**
     * Constructor with default cookie store
     */
    public AdHttpClient(final HttpParameters parameters) {
        this(parameters, new NoopCookieStore());
    }

    /**
     * Constructor which accepts an explicit cookie store. 
     */
    public AdHttpClient(final HttpParameters parameters, final HttpCookieStore cookieStore) {
        // Uses an unseeded Random for cache-busting values and the shared config instance.
        this(parameters, cookieStore, new Random(), AdHttpClientConfig.getInstance());
    }

    @VisibleForTesting
    AdHttpClient(final HttpParameters parameters, final HttpCookieStore cookieStore, final Random random, final AdHttpClientConfig config) {
        // Parameters and cookie store must be non-null. Random is not checked, but
        // createVastMacroMap dereferences it on every call.
        mParameters = Preconditions.checkNotNull(parameters);
        mCookieStore = Preconditions.checkNotNull(cookieStore);
        mRandom = random;
        mAdsConfig = config;
    }

    @VisibleForTesting
    static String convertStreamToString(final InputStream inputStream) {
        // "\\A" matches only at the start of input, so next() returns the whole stream as one
        // token. An empty stream has no token and yields "".
        final Scanner s = new Scanner(inputStream, Charsets.UTF_8.name()).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Helper method around pingHttpServer() that wraps URL and I/O errors in an AdNetworkException and uses
     * the retry/timeouts from the passed in HttpParameters specific to beacons.
     */
    private void sendBeacon(final URI uri,  final Map<String, String> macroMap)
            throws AdNetworkException {
        try {
            // uri.toURL() throws IllegalArgumentException for a non-absolute URI. new URL in
            // processMacros throws MalformedURLException, which is an IOException. Both are
            // wrapped so that callers see only AdNetworkException.
            final URL url = processMacros(uri.toURL(), macroMap);
            DLog.logf("Sending beacon: %s", url);
            // Uses the beacon retry and timeout settings, not the request ones used by
            // processRequest.
            pingHttpServer(url, mParameters.getBeaconRetries(), mParameters.getBeaconTimeout());
        } catch (final IllegalArgumentException e) {
            throw new AdNetworkException(e);
        } catch (final IOException e) {
            throw new AdNetworkException(e);
        }
    }

    @VisibleForTesting
    static void updateParameters(final HttpURLConnection connection, final HttpParameters parameters) {
        // Applies redirect handling and User-Agent from the same HttpParameters that
        // BoltHttpAdClient reads for its header.
        connection.setInstanceFollowRedirects(parameters.getFollowRedirects());
        connection.setRequestProperty("User-Agent", parameters.getUserAgent());
    }

    static String urlEncode(final String string) throws UnsupportedEncodingException {
        return URLEncoder.encode(string, Charsets.UTF_8.name());
    }

    /**
     * Construct a map of VAST macros to their values
     */
    @VisibleForTesting
    Map<String, String> createVastMacroMap(final Duration position, final URI assetUri, final AdInfoErrorCode errorCode) {
        // Only non-null inputs become entries. A macro without an entry is left literally in the
        // URL, for example "[ASSETURI]".
        final Map<String,String> macroMap = Maps.newHashMap();
        if (position != null) {
            macroMap.put(VAST_CONTENTPLAYHEAD, position.toBeaconString());
        }
        if (assetUri != null) {
            macroMap.put(VAST_ASSETURI, assetUri.toString());
        }
        if (errorCode != null) {
            macroMap.put(VAST_ERRORCODE, String.valueOf(errorCode.getErrorCode()));
        }
        final int endExclusive = 90000000;
        // nextInt(90000000) gives 0..89999999. Adding 10000000 yields 10000000..99999999, so the
        // value always has exactly eight digits.
        macroMap.put(VAST_CACHEBUSTING, String.valueOf(10000000 + mRandom.nextInt(endExclusive)));
        return macroMap;
    }

    /**
     * Construct a map of VMAP macros to their values
     */
    @VisibleForTesting
    Map<String, String> createVmapMacroMap(final AdBreakErrorCode errorCode,
            final String errorMsg) {
        // As in the VAST map, a null code or message leaves its macro unreplaced in the URL.
        final Map<String, String> macroMap = Maps.newHashMap();

        if (errorMsg != null) {
            macroMap.put(VMAP_ERROR_MESSAGE, errorMsg);
        }

        if (errorCode != null) {
            macroMap.put(VMAP_ERROR_CODE, String.valueOf(errorCode.getErrorCode()));
        }

        return macroMap;
    }

    protected HttpParameters getHttpParameters() {
        return mParameters;
    }
    /**
     * Make an HTTP GET call to the given URL, but don't care about the response. Delegate to the subclass implementation
     *
     * @throws AdNetworkException if any error occurs attempting to connect.
     */
    protected abstract void pingHttpServer(URL url, int retries, int timeout) throws AdNetworkException;

    /**
     * Make a blocking HTTP GET call to the given URL and read the response. Delegate to the subclass implementation
     *
     * @return the HTTP response payload received, exceptions will be propagated.
     * @throws AdNetworkException if any error occurs attempting to connect.
     */
    protected abstract String processHttpRequest(URL url, int retries, int timeout) throws AdNetworkException;

    /**
     * Process a set of macros and their values by (urlencoded) replacing them on the input URL; return an equivalent URL with the
     * <code>macroMap</code> and URLencoded values replaced.
     * 
     * @param   url      The input URL.  Should be encoded, or correct results may not be obtained.
     * @param   macroMap The macro substitutions to make.  It's key is a statically defined prefix, it's value is the substitution.
     * @return  An equivalent <code>url</code> with the <code>macroMap</code> replaced in it. Will be encoded.
     * @throws  IOException if the resulting URL isn't well formed. Or if something else goes wrong.
     */
    @VisibleForTesting
    URL processMacros(final URL url, final Map<String, String> macroMap) throws IOException {
        // NB url is guaranteed to have been encoded, so we don't need to worry about
        // the values from the macroMap being pre-encoded.
        String urlString = url.toString();
        // String.replace swaps every literal occurrence of the key, with no regex. Values are
        // URL-encoded first, so "[" and "]" in a value become "%5B" and "%5D" and cannot form
        // another macro key. This makes the HashMap's iteration order irrelevant.
        for (Map.Entry<String,String> entry : macroMap.entrySet()) {
            urlString = urlString.replace(entry.getKey(), urlEncode(entry.getValue()));
        }
        // Throws MalformedURLException, which is an IOException, if the substituted string is not
        // a valid URL.
        return new URL(urlString);
    }

    /**
     * Make a blocking HTTP GET call to the given URL and read the response, delegating logic to {@link #processHttpRequest(URL, int, int)}
     *
     * @return the HTTP response payload received.
     * @throws AdNetworkException if any error occurs attempting to connect.
     */
    @Nullable
    public String processRequest(final URI url) throws AdNetworkException {
        try {
            // toURL() throws IllegalArgumentException for a relative URI and MalformedURLException
            // for an unknown protocol. Both are wrapped below.
            final URL urlObject = url.toURL();
            return processHttpRequest(urlObject, mParameters.getRequestRetries(), mParameters.getRequestTimeout());
        } catch (IllegalArgumentException e) {
            throw new AdNetworkException(e);
        } catch (MalformedURLException e) {
            throw new AdNetworkException(e);
        }
    }

    /**
     * Sends a basic beacon.  Ignores the template string.
     *
     * @param uri Is the beacon URI to call.
     * @throws AdNetworkException if an error is caught in connecting.
     */

    public void sendSimpleBeacon(final URI uri) throws AdNetworkException {
        try {
            // Goes through the URI's string form with no macro processing, so any "[...]"
            // placeholders are sent as-is. A relative URI fails here as MalformedURLException and
            // is wrapped.
            final URL url = new URL(uri.toString());
            DLog.logf("Sending beacon: %s", url);
            pingHttpServer(url, mParameters.getBeaconRetries(), mParameters.getBeaconTimeout());
        } catch (final IOException e) {
            throw new AdNetworkException(e);
        }
    }

    /**
     * Helper to simply send a VAST complaint beacon with processing metadata macros and doesn't supply an errorCode.
     *
     * @param uri is the template beacon URI to substitute macros into and call.
     * @param position is the position in the current playing time, supplied to the macro metadata
     * @param assetUri is the URI of the video asset that is currently playing, supplied to the macro metadata.
     * @throws AdNetworkException if an error is caught in connecting.
     */
    public void sendVastBeacon(final URI uri, final Duration position, final URI assetUri) throws AdNetworkException {
        sendVastBeacon(uri, position, assetUri, null);
    }

    /**
     * Helper to simply send a VAST complaint beacon with processing metadata macros and may or may not supply an errorCode.
     * 
     * @param uri is the template beacon URI to substitute macros into and call.
     * @param position is the position in the current playing time, supplied to the macro metadata
     * @param assetUri is the URI of the video asset that is currently playing, supplied to the macro metadata.
     * @param errorCode the error code that occurred. May be null.
     * @throws AdNetworkException if an error is caught in connecting.
     */
    public void sendVastBeacon(final URI uri, final Duration position, final URI assetUri, final AdInfoErrorCode errorCode)
            throws AdNetworkException {
        sendBeacon(uri, createVastMacroMap(position, assetUri, errorCode));
    }

    /**
     * Helper to send VAST complaint beacons with processing metadata macros
     *
     * @param uriList is the template beaconUris to substitute macros into and call.
     * @param position is the position in the current playing time, supplied to the macro metadata
     * @param assetUri is the URI of the video asset that is currently playing, supplied to the macro metadata.
     * @throws AdNetworkException if an error is caught in connecting.
     */
    public void sendVastBeacon(final List<URI> uriList, final Duration position, final URI assetUri) throws AdNetworkException {
        sendVastBeacon(uriList, position, assetUri, null);
    }

    /**
     * Helper to send VAST complaint beacons with processing metadata macros and error codes
     *
     * @param uriList is the  template beaconUris to substitute macros into and call.
     * @param position is the position in the current playing time, supplied to the macro metadata
     * @param assetUri is the URI of the video asset that is currently playing, supplied to the macro metadata.
     * @param errorCode the error code that occurred. May be null.
     * @throws AdNetworkException if an error is caught in connecting.
     */
    public void sendVastBeacon(final List<URI> uriList, final Duration position, final URI assetUri, final AdInfoErrorCode errorCode)
            throws AdNetworkException {
        // Builds a fresh macro map per URI, so each beacon gets its own cache-busting number. The
        // first failing URI throws, and the URIs after it are not sent. An empty list sends
        // nothing.
        for (final URI nextUri : uriList) {
            sendBeacon(nextUri, createVastMacroMap(position, assetUri, errorCode));
        }
    }

    /**
     * Helper to send VMAP compliant beacons with processing metadata macros
     *
     * @param uri is the template beaconUris to substitute macros into and call.
     * @throws AdNetworkException if an error is caught in connecting.
     */
    public void sendVmapBeacon(final URI uri) throws AdNetworkException {
        sendVmapBeacon(uri, null, null);
    }

    /**
     * Helper to send VMAP compliant beacons with processing error metadata macros
     *
     * @param uri is the template beaconUris to substitute macros into and call.
     * @param adBreakErrorCode the error code that occurred. May be null.
     * @param errorMessage the error message that occurred, formatted appropriately as per the VMAP spec. May be null.
     * @throws AdNetworkException if an error is caught in connecting.
     */
    public void sendVmapBeacon(final URI uri, final AdBreakErrorCode adBreakErrorCode, final String errorMessage)
            throws AdNetworkException {
        sendBeacon(uri, createVmapMacroMap(adBreakErrorCode, errorMessage));
    }

    /**
     * Sets all of the cookies received on the connection
     */
    protected void setCookies(final HttpURLConnection connection) {
        // The lookup returns null when the response carries no Set-Cookie header. In that case
        // nothing is stored.
        final List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        final URL url = connection.getURL();
        if (cookies != null) {
            for (final String cookie : cookies) {
                // Each header value is stored separately against the connection's URL.
                mCookieStore.setCookie(url, cookie);
            }
        }
    }

    @VisibleForTesting
    static class AdHttpClientConfig extends ConfigBase {

        private static final String LOCAL_NAMESPACE = "com.amazon.avod.ads.http";

        /**
         * Server-side boolean that defaults to true when no server value is present.
         */
        private final ConfigurationValue<Boolean> mShouldEnableEmptyAdsManifestParsingOptimization = 
                newBooleanConfigValue("ads_ShouldEnableEmptyAdsManifestParsingOptimization", true, ConfigType.SERVER);

        private AdHttpClientConfig() {
            super(LOCAL_NAMESPACE);
        }

        /**
         * The holder class is initialized on the first call. JVM class initialization makes the
         * lazy creation thread-safe without locking.
         */
        public final static AdHttpClientConfig getInstance() {
            return InstanceHolder.INSTANCE;
        }

        public boolean shouldEnableEmptyAdsManifestParsingOptimization() {
            return mShouldEnableEmptyAdsManifestParsingOptimization.getValue();
        }

        private static class InstanceHolder {
            public static final AdHttpClientConfig INSTANCE = new AdHttpClientConfig();
        }
    }
}
