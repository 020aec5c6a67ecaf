/*
 * Holds the playback device's identity values in one lazily created instance. initialize fills
 * every field once, from InitParams and from the app's package info, between starting and
 * completing mInitializationLatch. Most getters call checkInitialized before returning a field, so
 * initialize must run first, or callers should block in waitOnInitialized. The version number and
 * the three boolean flags at the end skip the latch.
 */
package com.amazon.avod.playback.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class AndroidDeviceIdentity implements DeviceIdentity {
    
    /**
     * Fallback client version, used when the package info or its versionName cannot be read.
     */
    private static final String DEFAULT_VERSION_NAME = "1.01.000";
        
    private PackageInfo mPackageInfo;

    private String mATVClientVersion;

    private String mDeviceId;

    private String mDeviceTypeId;

    private String mScreenWidthBucket;

    private String mScreenDensityBucket;

    private boolean mCompressedTextureSupported;
    
    private final InitializationLatch mInitializationLatch;
    
    private AndroidDeviceIdentity() {
            mInitializationLatch = new InitializationLatch(this);
    }
    
    /**
     * The holder idiom builds the instance when SingletonHolder is first loaded, and the JVM's
     * class initialization ensures concurrent first callers share one instance.
     */
    public static AndroidDeviceIdentity getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    @Override
    public String getATVClientVersion() {
        mInitializationLatch.checkInitialized();
        return mATVClientVersion;
    }
    
    @Override
    public int getAppMajorVersion() {
        // Reads VersionProperties directly, so it does not depend on initialize having run.
        return VersionProperties.getInstance().getVersionNumber();
    }
    
    @Override
    @Nonnull
    public String getDeviceId() {
        mInitializationLatch.checkInitialized();
        return mDeviceId;
    }
    
    @Override
    @Nonnull
    public String getDeviceTypeId() {
        mInitializationLatch.checkInitialized();
        return mDeviceTypeId;
    }

    /**
     * @return the screenDensityBucket
     */
    @Override
    public String getScreenDensityBucket() {
        mInitializationLatch.checkInitialized();
        return mScreenDensityBucket;
    }

    /**
     * @return the screenWidthBucket
     */
    @Override
    public String getScreenWidthBucket() {
        mInitializationLatch.checkInitialized();
        return mScreenWidthBucket;
    }

    public void initialize(@Nonnull final ApplicationComponents.InitParams initParams) throws InitializationException {
        Preconditions.checkNotNull(initParams, "initParams");

        // The latch is started, with a 120-second limit, before any field is written.
        mInitializationLatch.start(120, TimeUnit.SECONDS);

        String packageName = initParams.getContext().getPackageName();
        // A null package name aborts before complete() is reached, so the latch is never completed
        // by this call.
        if (packageName == null) {
            throw new InitializationException(InitializationErrorCode.NULL_PACKAGE_NAME,
                    "ATV PackageName is null. Unable to continue with device initialization.");
        }
        DLog.logf("ATV PackageName: %s", packageName);

        try {
            // Flags 0 request no extra package details. A missing package only logs a warning,
            // which leaves mPackageInfo null.
            mPackageInfo = initParams.getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            DLog.warnf("Couldn't read package version");
        }

        // For example, if the package lookup failed, or versionName is null, the version becomes
        // "1.01.000".
        mATVClientVersion = (mPackageInfo != null && mPackageInfo.versionName != null) ? mPackageInfo.versionName : DEFAULT_VERSION_NAME;
        DLog.logf("ATV Client Version: %s", mATVClientVersion);

        mDeviceId = initParams.getDeviceId();
        mDeviceTypeId = initParams.getDeviceTypeId();
        mScreenWidthBucket = initParams.getScreenWidthBucket();
        mScreenDensityBucket = initParams.getScreenDensityBucket();
        mCompressedTextureSupported = initParams.isCompressedTextureSupported();
        
        // Completed only after every field is assigned, so callers blocked in waitOnInitialized
        // resume once all values are set.
        mInitializationLatch.complete();
    }

    @Override
    public boolean isCompressedTextureSupported() {
        mInitializationLatch.checkInitialized();
        return mCompressedTextureSupported;
    }

    @Override
    public boolean isInitialized() {
        return mInitializationLatch.isInitialized();
    }
    
    @Override
    public void waitOnInitialized() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }
    
    private static class SingletonHolder {
        private static final AndroidDeviceIdentity INSTANCE = new AndroidDeviceIdentity();
    }

    /**
     * This and the next two flags return a fixed false without checking initialization.
     */
    @Override
    public boolean isPositanoClient() {
        return false;
    }

    @Override
    public boolean isKidsEditionDevice() {
        return false;
    }
    
    @Override
    public boolean isThirdParty() {
        return false;
    }
}
