/*
 * Implements the downloads API over a bound AivDownloadSdk service: calls are marshalled into
 * Bundles or lists, sent through getService, which binds on demand, and the returned Bundles
 * become results, exceptions, or fallback values such as -1, false or empty lists. Most public
 * methods first reject the main thread. Bitrate lookups mix service calls with values read from
 * the AIV package's SDKPreferences through a package context. A single-thread executor performs
 * cleanup, and the nested connection class attaches the download event listener once the service
 * connects.
 */
package com.amazon.avod.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.avod.sdk.internal.AivPackageDetector;
import com.amazon.avod.sdk.internal.BlockingBindingConnection;
import com.amazon.avod.sdk.internal.SdkServiceConnection;
import com.amazon.avod.sdk.internal.aidl.AivDownloadSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class AivDownloads implements Downloads {
    /**
     * Stateless adapter shared by all instances that turns the raw IBinder of the bound service
     * into an AivDownloadSdk proxy through the generated Stub.asInterface; it is handed to the
     * nested connection.
     */
    private static final BlockingBindingConnection.BinderAsInterface<AivDownloadSdk> BINDER_AS_DOWNLOAD_SDK = new BlockingBindingConnection.BinderAsInterface<AivDownloadSdk>() {
        @Override
        public AivDownloadSdk asInterface(IBinder binder) {
            return AivDownloadSdk.Stub.asInterface(binder);
        }
    };
    /**
     * Owns the binding to the downloads service; connect, cleanup, isConnected and getService all
     * go through it.
     */
    private final BlockingBindingConnection<AivDownloadSdk> mConnection;
    private final AivPackageDetector mPackageDetector;
    /**
     * Runs only the unbind task queued by cleanup; cleanup shuts it down right after queuing, so
     * it accepts no further tasks.
     */
    private final ExecutorService mBackgroundExecutor;
    private final Map<String, String> mVideoQualityMap;
    private final Context mContext;

    /**
     * Builds the package detector and the connection wrapper but does not bind; binding happens in
     * connect or lazily in getService.
     */
    AivDownloads(Context context, ConnectionListener connectionListener, DownloadEventListener downloadEventListener) {
        this.mContext = context;
        this.mPackageDetector = new AivPackageDetector(this.mContext.getPackageManager());
        // Maps each of six SDK preference names to one of three quality keys;
        // getMaxPreferredDeviceBitrate uses it to reject unknown names and
        // getMaxBitrateFromPreferences to build keys such as "sd_good_bitrate".
        this.mVideoQualityMap = createFallbackVideoQualityMap();
        this.mConnection = new BlockingBindingConnection<>(context, AivDownloadSdk.class, new DownloadServiceConnection(context, BINDER_AS_DOWNLOAD_SDK, connectionListener, downloadEventListener));
        // Zero core threads, at most one thread and an unbounded queue: tasks run one at a time on
        // a single worker that ends after 30 idle seconds.
        this.mBackgroundExecutor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue());
    }

    private Map<String, String> createFallbackVideoQualityMap() {
        Map<String, String> videoQualityMap = new HashMap<>();
        videoQualityMap.put("QUALITY_GOOD", "good");
        videoQualityMap.put("CUST_PREF_OR_GOOD", "good");
        videoQualityMap.put("QUALITY_BETTER", "better");
        videoQualityMap.put("CUST_PREF_OR_BETTER", "better");
        videoQualityMap.put("QUALITY_BEST", "best");
        videoQualityMap.put("CUST_PREF_OR_BEST", "best");
        return videoQualityMap;
    }

    /**
     * Returns false both when the service answers no and when the call fails or is interrupted, so
     * callers cannot tell the two apart.
     */
    public boolean canPlayHd() {
        this.checkOffMainThread();
        try {
            return this.getService().canPlayHd();
        } catch (RemoteException | InterruptedException e) {
            Log.e("AmazonInstantVideoSDK", "Error getting 'can play hd' status", e);
            return false;
        }
    }

    /**
     * Compares the calling thread's Looper with the main Looper, so a thread with no Looper
     * passes; most public methods and getService call this before any other work.
     */
    void checkOffMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Can't call on main thread");
        }
    }

    /**
     * Queues the disconnect and returns at once. If a bind is still in progress, getService is
     * called before unbind; an interruption there is logged and unbind still runs. shutdown lets
     * the queued task finish but refuses new ones.
     */
    public void cleanup() {
        this.mBackgroundExecutor.execute(new Runnable() {
            public void run() {
                if (AivDownloads.this.mConnection.isBinding()) {
                    try {
                        AivDownloads.this.mConnection.getService();
                    } catch (InterruptedException e) {
                        Log.e("AmazonInstantVideoSDK", "InterruptedException calling to the service during disconnect", e);
                    }
                }
                AivDownloads.this.mConnection.unbind();
            }
        });
        this.mBackgroundExecutor.shutdown();
    }

    /**
     * Returns false with a warning when the connection reports it cannot bind; otherwise returns
     * whatever bind reports.
     */
    public boolean connect() {
        if (!this.mConnection.canBind()) {
            Log.w("AmazonInstantVideoSDK", "Cannot connect to the downloads service because it is not supported by the installed AV app.");
            return false;
        }
        return this.mConnection.bind();
    }

    /**
     * Returns the service's answer, or false when the call fails or is interrupted;
     * enableDownloadQueue below follows the same pattern.
     */
    public boolean disableDownloadQueue() {
        this.checkOffMainThread();
        try {
            return this.getService().disableDownloadQueue();
        } catch (InterruptedException | RemoteException e) {
            Log.e("AmazonInstantVideoSDK", "disableDownloadQueue interrupted ", e);
            return false;
        }
    }

    public boolean enableDownloadQueue() {
        this.checkOffMainThread();
        try {
            return this.getService().enableDownloadQueue();
        } catch (InterruptedException | RemoteException e) {
            Log.e("AmazonInstantVideoSDK", "enableDownloadQueue interrupted ", e);
            return false;
        }
    }

    /**
     * Sends the marshalled request and returns the download key; remote or interrupt failures
     * become EnqueueFailedException with the cause attached.
     */
    public String enqueue(DownloadRequest request) throws EnqueueFailedException {
        this.checkOffMainThread();
        Bundle ret;
        try {
            ret = this.getService().enqueue(this.marshallRequest(request));
        } catch (InterruptedException | RemoteException e) {
            Log.e("AmazonInstantVideoSDK", "enqueue interrupted", e);
            throw new EnqueueFailedException("Remote call failed", e);
        }
        // Bundle.getInt yields 0 when errorCode is absent. A result without downloadKey, or with
        // errorCode 9, throws the exception built for that code; for example an empty Bundle
        // throws forErrorCode(0).
        int errorCode = ret.getInt("errorCode");
        if (!ret.containsKey("downloadKey") || errorCode == 9) {
            throw EnqueueFailedException.forErrorCode(errorCode);
        }
        return ret.getString("downloadKey");
    }

    /**
     * Owner, title and location are always written, even when null; path, app-specific id,
     * quality, audio language and notification visibility are written only when set, so unset
     * options reach the service as absent keys.
     */
    private Bundle marshallRequest(DownloadRequest request) {
        Bundle bundle = new Bundle();
        bundle.putString("directedCustomerId", request.getOwnerId());
        bundle.putString("titleId", request.getTitleId());
        bundle.putString("location", request.getSdkDownloadLocation());
        if (request.getDownloadRoot() != null) {
            bundle.putString("path", request.getDownloadRoot());
        }
        if (request.getAppSpecificId() != null) {
            bundle.putString("owningAppSpecificId", request.getAppSpecificId());
        }
        if (request.getDownloadQuality() != null) {
            bundle.putString("quality", request.getDownloadQuality());
        }
        if (request.getAudioLanguage() != null) {
            bundle.putString("audioLanguage", request.getAudioLanguage());
        }
        if (request.getNotificationVisibility() != null) {
            bundle.putInt("notificationVisibility", request.getNotificationVisibility().intValue());
        }
        return bundle;
    }

    /**
     * Same as getDownloadDetails with the all-pass filter, including its main-thread check and
     * failure handling.
     */
    public Collection<DownloadDetails> getAllDownloadDetails() throws OperationFailedException {
        return this.getDownloadDetails(DownloadDetailsFilter.all());
    }

    /**
     * Returns the service's bitrate for the key, or -1 when the call fails; the
     * customer-preference branch of getMaxBitrateFromPreferences treats -1 as no value.
     */
    public int getBitrateForKey(Constants.Bitrates bitrate) {
        this.checkOffMainThread();
        try {
            return this.getService().getBitrateForKey(bitrate.getValue());
        } catch (RemoteException | InterruptedException e) {
            Log.e("AmazonInstantVideoSDK", "Error getting bitrate for " + bitrate.getValue(), e);
            return -1;
        }
    }

    /**
     * A null filter is rejected after the main-thread check and before any remote work; the filter
     * travels as a Parcelable under downloadDetailsFilter.
     */
    public Collection<DownloadDetails> getDownloadDetails(DownloadDetailsFilter filter) throws OperationFailedException {
        this.checkOffMainThread();
        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null, try using DownloadDetailsFilter.all()");
        }
        final Bundle marshalledFilter = new Bundle();
        marshalledFilter.putParcelable("downloadDetailsFilter", filter);
        try {
            Bundle result = this.getService().getDownloadDetails(marshalledFilter);
            // Setting the class loader lets the returned Bundle unparcel DownloadDetails objects;
            // the list is null if the service omits multipleDownloadDetails.
            result.setClassLoader(DownloadDetails.class.getClassLoader());
            return result.getParcelableArrayList("multipleDownloadDetails");
        } catch (InterruptedException | RemoteException e) {
            Log.e("AmazonInstantVideoSDK", "getDownloadDetails operation interrupted ", e);
            throw new OperationFailedException(e);
        }
    }

    /**
     * An empty ASIN list returns a new empty map without contacting the service. Otherwise the
     * ASINs are copied into an ArrayList for the Bundle, and remote failures or errorCode 16 in
     * the result become OperationFailedException.
     */
    public Map<String, DownloadabilityState> getDownloadabilityState(List<String> asinList) throws OperationFailedException {
        Bundle bundleResult;
        this.checkOffMainThread();
        if (asinList.isEmpty()) {
            return new HashMap<>();
        }
        Bundle queryBundle = new Bundle();
        queryBundle.putStringArrayList("downloadabilityStatusQueryList", new ArrayList<>(asinList));
        try {
            bundleResult = this.getService().getDownloadabilityState(queryBundle);
        } catch (InterruptedException | RemoteException e) {
            throw new OperationFailedException("Remote call failed", e);
        }
        if (bundleResult.getInt("errorCode") == 16) {
            throw new OperationFailedException("Failed to retrieve data from service");
        }
        return DownloadabilityParcelUtils.readMapFromBundle(bundleResult);
    }

    /**
     * Returns -1 when no AIV package is found or the preference is not one of the six names in
     * mVideoQualityMap; otherwise the bitrate comes from getMaxBitrateFromPreferences.
     */
    public int getMaxPreferredDeviceBitrate(String videoSdkPreference) {
        this.checkOffMainThread();
        String aivPackageName = this.mPackageDetector.getAIVPackageName();
        if (aivPackageName == null) {
            Log.e("AmazonInstantVideoSDK", "AIV must be installed to get preferred bitrate");
            return -1;
        } else if (!this.mVideoQualityMap.containsKey(videoSdkPreference)) {
            Log.e("AmazonInstantVideoSDK", "defaultQuality must be from SdkVideoQualityPreference");
            return -1;
        } else {
            return this.getMaxBitrateFromPreferences(aivPackageName, videoSdkPreference);
        }
    }

    /**
     * Prefers a positive bitrate stored in the AIV package's preferences and asks the service only
     * when that lookup yields -1; returns -1 when no AIV package is found.
     */
    @Deprecated
    public int getPreferredBitrate(VideoFormat videoFormat) {
        this.checkOffMainThread();
        String aivPackageName = this.mPackageDetector.getAIVPackageName();
        if (aivPackageName != null) {
            int bitrateFromPreferences = getBitrateFromPreferences(videoFormat, aivPackageName);
            if (bitrateFromPreferences == -1) {
                bitrateFromPreferences = getBitrateFromApk(videoFormat);
            }
            return bitrateFromPreferences;
        }
        return -1;
    }

    /**
     * Asks the service using the format's toString name; any failure yields -1.
     */
    private int getBitrateFromApk(VideoFormat videoFormat) {
        int bitrate;
        try {
            bitrate = this.getService().getPreferredBitrate(videoFormat.toString());
        } catch (InterruptedException | RemoteException e) {
            Log.e("AmazonInstantVideoSDK", "getPreferredBitrate operation interrupted ", e);
            bitrate = -1;
        }
        return bitrate;
    }

    /**
     * Reads "hd_bitrate" for HD_VIDEO and "sd_bitrate" for any other format. Only a positive value
     * is returned; zero, a missing key or a missing package logs a warning and returns -1.
     */
    @Deprecated
    private int getBitrateFromPreferences(VideoFormat videoFormat, String aivPackageName) {
        try {
            SharedPreferences sharedPref = this.mContext.createPackageContext(aivPackageName, 2).getSharedPreferences("SDKPreferences", 4);
            String quality = videoFormat == VideoFormat.HD_VIDEO ? "hd" : "sd";
            int bitrate = sharedPref.getInt(quality + "_bitrate", -1);
            if (bitrate > 0) {
                return bitrate;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        Log.w("AmazonInstantVideoSDK", "Couldn't find a valid bitrate in preferences, falling back to the service");
        return -1;
    }

    /**
     * Fetches the SD and HD bitrates for the quality tier, then chooses between them. QUALITY_*
     * names take max(hd, sd) when HD is playable, else sd; CUST_PREF_OR_* names prefer the
     * customer-preference bitrates and use the tier values only when those are -1.
     */
    private int getMaxBitrateFromPreferences(String aivPackageName, String videoSdkPreference) {
        int bitrate;
        int sdBitrate;
        int hdBitrate;
        String qualityKey = this.mVideoQualityMap.get(videoSdkPreference);
        boolean isCustomerPreference = "CUST_PREF_OR_GOOD".equals(videoSdkPreference) || "CUST_PREF_OR_BETTER".equals(videoSdkPreference) || "CUST_PREF_OR_BEST".equals(videoSdkPreference);
        switch (videoSdkPreference) {
            case "QUALITY_GOOD":
            case "CUST_PREF_OR_GOOD":
                sdBitrate = this.getBitrateForKey(Constants.Bitrates.SdGoodBitrate);
                hdBitrate = this.getBitrateForKey(Constants.Bitrates.HdGoodBitrate);
                break;
            case "QUALITY_BETTER":
            case "CUST_PREF_OR_BETTER":
                sdBitrate = this.getBitrateForKey(Constants.Bitrates.SdBetterBitrate);
                hdBitrate = this.getBitrateForKey(Constants.Bitrates.HdBetterBitrate);
                break;
            case "QUALITY_BEST":
            case "CUST_PREF_OR_BEST":
                sdBitrate = this.getBitrateForKey(Constants.Bitrates.SdBestBitrate);
                hdBitrate = this.getBitrateForKey(Constants.Bitrates.HdBestBitrate);
                break;
            // Unreachable for callers that first check the name against mVideoQualityMap, as
            // getMaxPreferredDeviceBitrate does.
            default:
                throw new IllegalStateException("unexpected case statement");
        }
        boolean canPlayHd = this.canPlayHd();
        // Fall back to the values the AIV app stored in its shared preferences
        if (sdBitrate == 0 && hdBitrate == 0) {
            try {
                // Example: for QUALITY_BETTER the keys read are "sd_better_bitrate" and
                // "hd_better_bitrate", each -1 when missing, and canPlayHd is replaced by the
                // stored "canPlayHD" flag, false when missing. A missing package leaves the zeros
                // and the service's canPlayHd in place.
                SharedPreferences sharedPref = mContext.createPackageContext(aivPackageName, 2).getSharedPreferences("SDKPreferences", 4);
                sdBitrate = sharedPref.getInt("sd_" + qualityKey + "_bitrate", -1);
                hdBitrate = sharedPref.getInt("hd_" + qualityKey + "_bitrate", -1);
                canPlayHd = sharedPref.getBoolean("canPlayHD", false);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (!isCustomerPreference) {
            // Example: sd 1500 and hd 3000 give 3000 when HD is playable and 1500 when not.
            bitrate = canPlayHd ? Math.max(hdBitrate, sdBitrate) : sdBitrate;
        } else {
            // With HD playable the larger of the customer SD and HD bitrates wins, and hdBitrate
            // is used only if both are -1; without HD, sdBitrate is used only if the customer SD
            // value is -1. For example customer SD -1 and HD 2500 give 2500.
            int customerPreferenceSdBitrate = this.getBitrateForKey(Constants.Bitrates.CustomerPreferenceSdBitrate);
            if (canPlayHd) {
                int customerPreferenceHdBitrate = this.getBitrateForKey(Constants.Bitrates.CustomerPreferenceHdBitrate);
                customerPreferenceSdBitrate = Math.max(customerPreferenceHdBitrate, customerPreferenceSdBitrate);
                if (customerPreferenceSdBitrate == -1) {
                    customerPreferenceSdBitrate = hdBitrate;
                }
            } else if (customerPreferenceSdBitrate == -1) {
                customerPreferenceSdBitrate = sdBitrate;
            }
            bitrate = customerPreferenceSdBitrate;
        }
        return bitrate;
    }

    /**
     * Binds first when not connected, then returns the connection's service; InterruptedException
     * is left to the caller, and every caller in this class catches it.
     */
    AivDownloadSdk getService() throws InterruptedException {
        this.checkOffMainThread();
        if (!this.mConnection.isConnected()) {
            this.mConnection.bind();
        }
        return this.mConnection.getService();
    }

    public boolean isConnected() {
        return this.mConnection.isConnected();
    }

    /**
     * Builds one DownloadStatus per key found in multipleDownloadStates; a key missing from
     * multipleDownloadErrors gets error 0. Requested keys absent from the states bundle produce no
     * entry, and a failed call returns an empty list.
     */
    public Collection<DownloadStatus> query(String... downloadKeys) {
        this.checkOffMainThread();
        Bundle result;
        try {
            result = this.getService().query(Arrays.asList(downloadKeys));
        } catch (InterruptedException | RemoteException e) {
            Log.e("AmazonInstantVideoSDK", "query operation interrupted ", e);
            return Collections.emptyList();
        }
        Bundle bundleDownloadStates = result.getBundle("multipleDownloadStates");
        Bundle bundleDownloadErrors = result.getBundle("multipleDownloadErrors");
        List<DownloadStatus> downloadStatusList = new ArrayList<>();
        for (String key : bundleDownloadStates.keySet()) {
            String downloadState = bundleDownloadStates.getString(key);
            int downloadError = bundleDownloadErrors.getInt(key, 0);
            downloadStatusList.add(new DownloadStatus(key, DownloadState.fromSdkState(downloadState), downloadError));
        }
        return downloadStatusList;
    }

    /**
     * Returns the keys under deletingDownloads followed by those under missingDownloads; either
     * section may be absent. A failed call returns an empty list.
     */
    public List<String> remove(String... downloadKeysToDelete) {
        this.checkOffMainThread();
        try {
            List<String> downloadKeys = new ArrayList<>();
            Bundle bReturn = this.getService().remove(Arrays.asList(downloadKeysToDelete));
            if (bReturn.containsKey("deletingDownloads")) {
                downloadKeys.addAll(bReturn.getStringArrayList("deletingDownloads"));
            }
            if (bReturn.containsKey("missingDownloads")) {
                downloadKeys.addAll(bReturn.getStringArrayList("missingDownloads"));
            }
            return downloadKeys;
        } catch (InterruptedException | RemoteException e) {
            Log.e("AmazonInstantVideoSDK", "remove interrupted ", e);
            return Collections.emptyList();
        }
    }
    /**
     * Before handing out the service it checks that the foreground user has not changed, and after
     * connecting it attaches the download event listener on its own single-thread executor.
     */
    private static class DownloadServiceConnection<T extends IInterface> extends SdkServiceConnection {
        private final ExecutorService mBackgroundExecutor;
        private final DownloadEventListener mEventListener;

        DownloadServiceConnection(Context activityContext, BlockingBindingConnection.BinderAsInterface<T> binderAsInterface, ConnectionListener connectionListener, DownloadEventListener downloadEventListener) {
            super(activityContext, binderAsInterface, connectionListener);
            this.mEventListener = downloadEventListener;
            // Same shape as the outer executor: at most one worker, which ends after 30 idle
            // seconds.
            this.mBackgroundExecutor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }

        @Override
        protected void getServiceInner() {
            this.checkForegroundUserHasNotChanged();
        }

        @Override
        protected void onServiceConnectedInner() {
            super.onServiceConnectedInner();
            // Runs after the superclass handling; the proxy is rebuilt from mServiceHolder's
            // binder, and the listener given at construction is wrapped in a DownloadEventReceiver
            // before being sent to the service.
            this.mBackgroundExecutor.execute(new Runnable() {
                public void run() {
                    try {
                        // On RemoteException no listener is attached and the failure is logged.
                        AivDownloadSdk service = AivDownloadSdk.Stub.asInterface(DownloadServiceConnection.this.mServiceHolder.asBinder());
                        service.attachDownloadEventListener(new DownloadEventReceiver(DownloadServiceConnection.this.mEventListener));
                    } catch (RemoteException e) {
                        Log.e("AmazonInstantVideoSDK", "Error attaching download event listener", e);
                    }
                }
            });
        }
    }
}
