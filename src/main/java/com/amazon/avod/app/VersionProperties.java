package com.amazon.avod.app;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * This object is a singleton that contains application/version specific constants. This would include things like the 
 * InstallationSource of the application or a version number associated with the version being run.
 */
public class VersionProperties {
    /**
     * These are set only in initialize or the test setter, and every getter checks the latch
     * before reading them.
     */
    private InstallationSource mInstallationSource;
    private int mVersionNumber;
    
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    
    /**
     * INSTANCE is created when SingletonHolder is first loaded on the first getInstance call.
     * Class loading makes that creation happen once, even across threads.
     */
    public static VersionProperties getInstance() {
    	return SingletonHolder.INSTANCE;
    }
    
    /** 
     * Returns the installation source for this app at the point it was installed on this device. The returned value is
     * not checked for validity, it's up the the caller to determine the interpretation of the returned value.
     * @return the installationSource
     */
    public InstallationSource get() {
    	mInitializationLatch.checkInitialized();
        return mInstallationSource;
    }

    /** 
     * Returns the integer version number for this app. Requires this object to be initialized.
     * @return the versionNumber
     */
    public int getVersionNumber() {
    	mInitializationLatch.checkInitialized();
        return mVersionNumber;
    }
    
    /**
     * Initializes the VersionProperties singleton. This must be invoked before calling the methods that check for
     * initialization.
     * @param installationSource a valid, non-null InstallationSource value.
     * @param versionNumber a non-negative integer indicating the version number of the application
     */
    public void initialize(@Nonnull final InstallationSource installationSource, final int versionNumber) {
    	final long waitAtMostInSeconds = 30L;
    	final TimeUnit timeUnit = TimeUnit.SECONDS;
    	
    	// Maximum of 30 seconds to establish the state of a lock.
    	mInitializationLatch.start(waitAtMostInSeconds, timeUnit);
    
    	// If either check throws, complete is never reached, so the object is not marked
    	// initialized. A version of 0 is accepted, and a negative one is rejected.
    	mInstallationSource = Preconditions.checkNotNull(installationSource, "installationSource");
        mVersionNumber = Preconditions2.checkNonNegative(versionNumber, "versionNumber");
        
        // Completed last so the latch isn't marked initialized before all fields are set.
        mInitializationLatch.complete();
    }
    
    /**
     * @return true if this object has been initialized and false otherwise. Safe to call before initialization.
     */
    @SafeBeforeInitialization
    public boolean isInitialized() {
    	return mInitializationLatch.isInitialized();
    }
    
    //
    // Testing APIs.
    //
    @OnlyForTesting
    public void setVersionNumber(int versionNumber) {
        // Even this test setter requires initialization, so tests must call initialize first.
        mInitializationLatch.checkInitialized();
        this.mVersionNumber = versionNumber;
    }
    
    /**
     * OK to be called before VersionProperties is initialized.
     */
    public void waitForInitializationUninterruptibly() {
        // This can be called before initialization, and it waits on the latch until it is
        // initialized.
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }
    
    private static class SingletonHolder
    {
    	/**
    	 * Singleton instance to be instantiated lazily on any usage of the VersionProperties singleton.
    	 */
    	private static final VersionProperties INSTANCE = new VersionProperties();
    }
}
