/*
 * Holds the runtime settings for the weblab client: cache time to live, network retry count,
 * maximum parallelism, cache policy, service endpoint, two init flags and a storage directory.
 * Instances start either from fixed defaults plus a directory or as a copy of another instance,
 * and both paths run through one private constructor. After that, the public setters change single
 * values and reject null or out-of-range input with IllegalArgumentException. The directory is
 * checked against the file system whenever it is set, including during construction.
 */
package com.amazon.weblab.mobile.settings;

import java.io.File;
import java.util.concurrent.TimeUnit;

public final class MobileWeblabRuntimeConfiguration implements
        IMobileWeblabRuntimeConfiguration {
    private final static boolean DEFAULT_CLEAN_UP_AT_INIT = false;
    private final static int DEFAULT_MAX_THREADS = 4;
    private final static int DEFAULT_RETRIES = 1;
    private final static boolean DEFAULT_UPDATE_AT_INIT = true;
    /**
     * Upper bound enforced by setNetworkRetries; zero retries remain allowed.
     */
    private final static int MAX_NUMBER_OF_RETRIES = 10;
    /**
     * Upper bound enforced by setMaxDegreeOfParallelism, which also requires at least 1.
     */
    private final static int MAX_NUMBER_OF_THREADS = 10;

    /**
     * 1440 minutes is 24 × 60, so the default time to live is one day, stored by Interval as
     * 86,400,000 milliseconds.
     */
    private final static Interval DEFAULT_TTL = new Interval(1440,
            TimeUnit.MINUTES);
    private final static MobileWeblabCachePolicyType DEFAULT_CACHE_POLICY = MobileWeblabCachePolicyType.AUTO;
    private final static MobileWeblabServiceEndpoint DEFAULT_ENDPOINT = MobileWeblabServiceEndpoint.PROD;

    private boolean mCleanUpAtInit;
    private String mDirectory;
    private MobileWeblabServiceEndpoint mEndpoint;
    private int mMaxDegree;
    private int mRetries;
    private Interval mTtl;
    private boolean mUpdateAtInit;
    /**
     * Backs getCachePolicy and setCachePolicy despite its name.
     */
    private MobileWeblabCachePolicyType mUpdatePolicy;

    /**
     * Assigns every value as given and validates only the directory, so a missing or inaccessible
     * directory makes construction fail.
     */
    private MobileWeblabRuntimeConfiguration(Interval ttl, int retries, int max,
                                             MobileWeblabCachePolicyType updatePolicy,
                                             MobileWeblabServiceEndpoint endpoint, boolean cleanUpAtInit,
                                             boolean updateAtInit, String dir) {
        mTtl = ttl;
        mRetries = retries;
        mMaxDegree = max;
        mUpdatePolicy = updatePolicy;
        mEndpoint = endpoint;
        mCleanUpAtInit = cleanUpAtInit;
        mUpdateAtInit = updateAtInit;
        // Runs last; if it throws, no object is returned, so the fields set above never escape.
        setDirectory(dir);
    }

    public MobileWeblabRuntimeConfiguration(MobileWeblabRuntimeConfiguration rc) {
        // The directory checks run again against the current file system, so copying throws
        // IllegalArgumentException if the source's directory was removed or lost read/write access
        // after the source was built. The Interval instance is shared with the source, not
        // duplicated.
        this(rc.mTtl, rc.mRetries, rc.mMaxDegree, rc.mUpdatePolicy, rc.mEndpoint, rc.mCleanUpAtInit, rc.mUpdateAtInit, rc.mDirectory);
    }

    /**
     * Creates a default MobileWeblabsRuntimeConfiguration object. dirUri has to be
     * the path to a directory that exists and read/write access has been granted to the client application of the MobileWeblab Client Library.
     *
     * @param dirUri Path to the directory to store the configuration.
     */
    public MobileWeblabRuntimeConfiguration(String dirUri) {
        // Everything except the directory comes from the defaults: one day TTL, 1 retry, 4
        // threads, AUTO cache policy, PROD endpoint, no clean-up at init, update at init enabled.
        this(DEFAULT_TTL, DEFAULT_RETRIES, DEFAULT_MAX_THREADS,
                DEFAULT_CACHE_POLICY, DEFAULT_ENDPOINT, DEFAULT_CLEAN_UP_AT_INIT, DEFAULT_UPDATE_AT_INIT, dirUri);
    }

    /**
     * Compares the same eight fields that hashCode folds in, so equal objects get equal hash
     * codes. Interval equality is by milliseconds, so a 60-minute TTL equals a 1-hour one.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof MobileWeblabRuntimeConfiguration) {
            MobileWeblabRuntimeConfiguration config = (MobileWeblabRuntimeConfiguration) obj;
            if (config.mDirectory.equals(this.mDirectory)
                    && config.mEndpoint.equals(this.mEndpoint)
                    && config.mMaxDegree == this.mMaxDegree
                    && config.mRetries == this.mRetries
                    && config.mTtl.equals(this.mTtl)
                    && config.mUpdatePolicy.equals(this.mUpdatePolicy)
                    && config.mCleanUpAtInit == this.mCleanUpAtInit
                    && config.mUpdateAtInit == this.mUpdateAtInit)
                result = true;
        }
        return result;
    }

    @Override
    public MobileWeblabCachePolicyType getCachePolicy() {
        return mUpdatePolicy;
    }

    /**
     * Returns the path to the directory where the MobileWeblab service configuration information is stored.
     *
     * @return the path in which configuration files will be used and stored for the MobileWeblab Client Library.
     */
    @Override
    public String getDirectory() {
        return mDirectory;
    }

    @Override
    public MobileWeblabServiceEndpoint getEndpoint() {
        return mEndpoint;
    }

    @Override
    public int getMaxDegreeOfParallelism() {
        return mMaxDegree;
    }

    @Override
    public int getNetworkRetries() {
        return mRetries;
    }

    @Override
    public Interval getTtl() {
        return mTtl;
    }

    @Override
    public int hashCode() {
        int cleanUpAtInitHashCode;
        int directoryHashCode;
        int endpointHashCode;
        int maxDegreeHashCode;
        int networkRetriesHashCode;
        int ttlHashCode;
        int updateAtInitHashCode;
        int updatePolicyHashCode;

        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        cleanUpAtInitHashCode = this.mCleanUpAtInit ? 1231 : 1237;
        directoryHashCode = mDirectory == null ? 0 : mDirectory.hashCode();
        endpointHashCode = mEndpoint == null ? 0 : mEndpoint.hashCode();
        maxDegreeHashCode = mMaxDegree;
        networkRetriesHashCode = mRetries;
        ttlHashCode = mTtl == null ? 0 : mTtl.hashCode();
        updateAtInitHashCode = mUpdateAtInit ? 1231 : 1237;
        updatePolicyHashCode = mUpdatePolicy == null ? 0 : mUpdatePolicy
                .hashCode();

        // Field order matters here: swapping two lines changes every hash code but leaves equality
        // unaffected.
        final int prime = 31;
        int result = 1;
        result = prime * result + cleanUpAtInitHashCode;
        result = prime * result + directoryHashCode;
        result = prime * result + endpointHashCode;
        result = prime * result + maxDegreeHashCode;
        result = prime * result + networkRetriesHashCode;
        result = prime * result + ttlHashCode;
        result = prime * result + updateAtInitHashCode;
        result = prime * result + updatePolicyHashCode;

        return result;
    }

    @Override
    public boolean isCleanUpAtInitEnabled() {
        return mCleanUpAtInit;
    }

    @Override
    public boolean isUpdateAtInitEnabled() {
        return mUpdateAtInit;
    }

    public void setCachePolicy(
            MobileWeblabCachePolicyType updatePolicy) throws IllegalArgumentException {
        // Cache Policy can't be null
        if (updatePolicy == null)
            throw new IllegalArgumentException(
                    "updatePolicy can't be null");
        mUpdatePolicy = updatePolicy;
    }

    public void setCleanUpAtInitEnabled(boolean cleanUp) {
        mCleanUpAtInit = cleanUp;
    }

    /**
     * Sets the path to the directory where the MobileWeblab service configuration information is stored.
     *
     * @param dir Path in which configuration files will be used and stored for the MobileWeblab Client Library.
     */
    public void setDirectory(String dir) throws IllegalArgumentException {
        // Directory cannot be null or empty
        if (dir == null || dir.isEmpty())
            throw new IllegalArgumentException("directory cannot be null or empty");

        // The File is built only after the null/empty check, because new File(null) would throw
        // NullPointerException instead of IllegalArgumentException.
        File f = new File(dir);

        // Directory must exists
        if (!f.exists())
            throw new IllegalArgumentException(dir + " doesn't exist");

        // Uri must be a directory
        if (!f.isDirectory())
            throw new IllegalArgumentException(dir + " is not a directory");

        // Directory must be readable and writable for the client
        if (!(f.canRead() && f.canWrite())) {
            // Read and write access are both required, so a read-only directory fails here. The
            // checks reflect the file system only at the moment of the call.
            throw new IllegalArgumentException(
                    "Application needs read and write access to " + dir);
        }
        mDirectory = dir;
    }

    public void setEndpoint(MobileWeblabServiceEndpoint endpoint) {
        // Endpoint can't be null
        if (endpoint == null)
            throw new IllegalArgumentException("endpoint cannot be null.");

        mEndpoint = endpoint;
    }

    /**
     * Accepts 1 to 10 inclusive; for example, 11 fails this check and 0 fails the next.
     */
    public void setMaxDegreeOfParallelism(int max) throws IllegalArgumentException {
        // Max degree of parallelism must be between 1 and MAX_NUMBER_OF_THREADS
        if (max > MAX_NUMBER_OF_THREADS)
            throw new IllegalArgumentException(
                    "max degree can't be greater than " + MAX_NUMBER_OF_THREADS);

        if (max < 1)
            throw new IllegalArgumentException("max must be greater than 0");

        mMaxDegree = max;
    }

    public void setNetworkRetries(int retries) throws IllegalArgumentException {
        // Network Retries must not be negative
        if (retries < 0)
            throw new IllegalArgumentException(
                    "networkRetries must be greater than or equal to 0");

        // Together with the check above, accepts 0 to 10 inclusive; -1 and 11 are rejected with
        // different messages.
        if (retries > MAX_NUMBER_OF_RETRIES)
            throw new IllegalArgumentException(
                    "networkRetries can't be greater than " + MAX_NUMBER_OF_RETRIES);

        mRetries = retries;
    }

    /**
     * Only null is rejected; a zero-length Interval is accepted, since Interval itself allows a
     * duration of 0.
     */
    public void setTtl(Interval ttl) throws IllegalArgumentException {
        // Time to live can't be null
        if (ttl == null)
            throw new IllegalArgumentException("ttl can't be null");

        mTtl = ttl;
    }

    public void setUpdateAtInitEnabled(boolean updateAtInit) {
        mUpdateAtInit = updateAtInit;
    }
}
