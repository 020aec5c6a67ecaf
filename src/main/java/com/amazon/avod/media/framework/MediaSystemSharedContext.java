/*
 * Holds the application context, device configuration, device identity and one shared scheduled
 * thread pool for use across the media frameworks, and also reads the current cell signal strength
 * and a JSON description of the attached displays. Callers must call initialize() exactly once
 * before using the guarded getters. Until then, those getters throw IllegalStateException, because
 * they check that mAppContext or mDeviceIdentity has been set. The executor is created at
 * construction, not in initialize(), so its threads exist even before the context is supplied.
 */
package com.amazon.avod.media.framework;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.amazon.avod.media.MediaApi;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a single instance of the application's context, so we don't need
 * to pass it around throughout our entire codebase.
 */
@MediaApi
@Singleton
@NotThreadSafe
public class MediaSystemSharedContext {
    /**
     * Null until initialize(), and this null is the signal the getters check to refuse early
     * access; it is assigned only once.
     */
    private Context mAppContext;

    private final DeviceConfiguration mDeviceConfig;

    /**
     * A single shared thread-pool used by multiple frameworks.
     */
    private final ScheduledExecutorService mSharedExecutor;
    /**
     * Set in initialize() together with mAppContext, so the two are either both null or both set.
     */
    private DeviceIdentity mDeviceIdentity;

    /**
     * Constructor which creates the default dependencies.
     */
    @Inject
    public MediaSystemSharedContext() {
        // Default wiring is a fixed pool of 4 threads with profiler tracing at DEBUG level; all
        // shared work from every framework competes for these 4 threads.
        this(new DeviceConfiguration(), ScheduledExecutorBuilder.newBuilderFor(MediaSystemSharedContext.class)
                                                                .withFixedThreadPoolSize(4)
                                                                .withProfilerTraceLevel(
                                                                    Profiler.TraceLevel.DEBUG)
                                                                .build());
    }

    /**
     * Constructor which allows explicit specification of all dependencies.
     */
    @VisibleForTesting
    MediaSystemSharedContext(@Nonnull final DeviceConfiguration deviceConfig, @Nonnull final ScheduledExecutorService sharedExecutor) {
        mDeviceConfig = deviceConfig;
        mSharedExecutor = sharedExecutor;
    }

    /**
     * Whether the caller of this API should be granted location permissions in its call stack.
     */
    private boolean hasLocationPermissions() {
        // Uses checkCallingOrSelfPermission, so the check passes if either the current IPC caller
        // or this app holds coarse location.
        int response = mAppContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        return response == PackageManager.PERMISSION_GRANTED;
    }

    @Nonnull
    public Context getAppContext() {
        Preconditions.checkState(mAppContext != null, "Cannot get Context until initialize() completes.");
        return mAppContext;
    }

    /**
     * Returns the dBm reading of the first registered CDMA, GSM or LTE cell, or -1 if none is
     * found. It reads mAppContext without a state check, so it needs initialize() first.
     */
    public int getCellSignalStrength() {
        // -1 is what callers get when the API level is below 17, location permission is missing,
        // there is no telephony service, the cell list is null, no registered cell matches, or a
        // SecurityException occurs.
        int singalStrength = -1;
        if (Build.VERSION.SDK_INT >= 17) {
            TelephonyManager telephonyManager = null;
            boolean hasLocation = hasLocationPermissions();
            try {
                if (hasLocation) {
                    telephonyManager = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {

                        final List<CellInfo> cellStrengthInfoList = telephonyManager.getAllCellInfo();
                        if (cellStrengthInfoList != null) {

                            // Gets the strength of first registered cell by iterating
                            // through cellStrengthInfoList
                            for (int i = 0; i < cellStrengthInfoList.size(); i++) {

                                final CellInfo cellStrengthInfo = cellStrengthInfoList.get(i);
                                // A registered cell of some other type, such as WCDMA, matches no
                                // branch below, so the loop keeps looking at later cells instead
                                // of stopping.
                                if (cellStrengthInfo.isRegistered()) {
                                    if (cellStrengthInfo instanceof CellInfoCdma) {
                                        singalStrength =
                                                ((CellInfoCdma) cellStrengthInfo)
                                                        .getCellSignalStrength().getDbm();
                                        break;

                                    } else if (cellStrengthInfo instanceof CellInfoGsm) {
                                        singalStrength = ((CellInfoGsm) cellStrengthInfo)
                                                        .getCellSignalStrength().getDbm();
                                        break;

                                    } else if (cellStrengthInfo instanceof CellInfoLte) {
                                        singalStrength = ((CellInfoLte) cellStrengthInfo)
                                                        .getCellSignalStrength().getDbm();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (SecurityException e) {
                // Reports the failure but does not rethrow, so the method still returns -1 unless
                // a reading was taken before the exception.
                Preconditions2.failWeakly("Attempted to get location permission but we hit a security exception: %s", e);
            }
        }

        return singalStrength;
    }

    @Nonnull
    public DeviceConfiguration getDeviceConfiguration() {
        // Guards on mAppContext rather than mDeviceConfig, since mDeviceConfig is only usable
        // after initialize() has passed it the context.
        Preconditions.checkState(mAppContext != null, "Cannot get DeviceConfiguration until initialize() completes.");
        return mDeviceConfig;
    }

    /**
     * Returns the identity container for this device instance.
     * @return the {@link DeviceIdentity}
     */
    @Nonnull
    public DeviceIdentity getDeviceIdentity() {
        Preconditions.checkState(mDeviceIdentity != null, "Cannot get DeviceIdentity until initialize() completes.");
        return mDeviceIdentity;
    }

    /**
     * @return An array of Display objects represented as JSON strings
     */
    @Nonnull
    public String getDisplayInfo() {
        // The result is one JSON array string, for example
        // [{"id":0,"name":...,"flags":...,"refreshRate":...,"isValid":true}] with one object per
        // display.
        Preconditions.checkState(mAppContext != null, "Cannot call getDisplayInfo() until initialize() completes.");

        JSONArray displayArray = new JSONArray();

        // Below JELLY_BEAN_MR1 the array stays empty, so "[]" is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayManager displayManager = (DisplayManager) mAppContext.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = displayManager.getDisplays();

            try {
                // A JSONException stops the loop, and the array holds only the displays added
                // before the failure.
                for (Display display : displays) {
                    JSONObject displayJson = new JSONObject();
                    displayJson.put("id", display.getDisplayId());
                    displayJson.put("name", display.getName());
                    displayJson.put("flags", display.getFlags());
                    displayJson.put("refreshRate", display.getRefreshRate());
                    displayJson.put("isValid", display.isValid());
                    displayArray.put(displayJson);
                }
            } catch (JSONException e) {
                DLog.warnf("Unable to format JSON array at MediaSystemSharedContext.getDisplayInfo()");
            }
        }
        return displayArray.toString();
    }

    /**
     * Returns the same pool object as getScheduledExecutorService(), only under the narrower type.
     */
    @Nonnull
    public ExecutorService getExecutorService() {
        Preconditions.checkState(mAppContext != null, "Cannot get ExecutorService until initialize() completes.");
        return mSharedExecutor;
    }

    @Nonnull
    public ScheduledExecutorService getScheduledExecutorService() {
        Preconditions.checkState(mAppContext != null, "Cannot get ExecutorService until initialize() completes.");
        return mSharedExecutor;
    }

    public void initialize(@Nonnull final Context appContext, @Nonnull final DeviceIdentity deviceIdentity) {
        // A second call throws IllegalStateException, even with the same arguments, because
        // mAppContext is already non-null.
        Preconditions.checkState(mAppContext == null, "Initialize should only be called once.");
        mAppContext = Preconditions.checkNotNull(appContext);
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");

        // Runs after mAppContext is assigned, so the configuration is initialized with the
        // checked, non-null context.
        mDeviceConfig.intialize(mAppContext);
    }
}
