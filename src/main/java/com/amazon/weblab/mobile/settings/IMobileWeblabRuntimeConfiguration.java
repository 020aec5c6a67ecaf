package com.amazon.weblab.mobile.settings;

/**
 * How a weblab client runs: where it keeps its treatments, when it refreshes them, and how it calls
 * the service.
 */
public interface IMobileWeblabRuntimeConfiguration {
    MobileWeblabCachePolicyType getCachePolicy();

    /**
     * @return the folder the treatments are saved in
     */
    String getDirectory();

    MobileWeblabServiceEndpoint getEndpoint();

    int getMaxDegreeOfParallelism();

    int getNetworkRetries();

    /**
     * @return how long fetched treatments are valid when the service gives no time to live
     */
    Interval getTtl();

    /**
     * @return true if saved treatments are dropped when the client starts
     */
    boolean isCleanUpAtInitEnabled();

    /**
     * @return true if the client fetches the treatments when it starts
     */
    boolean isUpdateAtInitEnabled();
}
