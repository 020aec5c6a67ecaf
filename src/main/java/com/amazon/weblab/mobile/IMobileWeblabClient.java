package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * A weblab client: keeps the treatments of its registered weblabs for a session, marketplace and
 * customer, updates them from the service and records triggers.
 */
public interface IMobileWeblabClient {
    void addWeblab(String weblab, String defaultTreatment) throws IllegalArgumentException, TooManyRegisteredWeblabsException;

    /**
     * Drops the stored treatments of weblabs no longer registered.
     */
    Future<Boolean> cleanUpUnregisteredWeblabs() throws RejectedExecutionException;

    String getDirectedId();

    IMobileWeblabClientAttributes getIMobileWeblabClientAttributes();

    IMobileWeblabRuntimeConfiguration getIMobileWeblabRuntimeConfiguration();

    String getMarketplace();

    String getSession();

    IMobileWeblab getWeblab(String weblabName) throws IllegalArgumentException, IllegalStateException;

    boolean isWeblabLocked(String weblabName);

    /**
     * Fixes the weblab to the treatment locally, until unlocked.
     */
    void lockWeblab(String weblab, String treatment) throws IllegalStateException, IllegalArgumentException;

    void setDirectedId(String directedId);

    void setMarketplaceId(String marketplaceId) throws IllegalArgumentException;

    void setSessionAndMarketplaceId(String session, String marketplace) throws IllegalArgumentException;

    void setSessionId(String session) throws IllegalArgumentException;

    void unlockWeblab(String weblabName);

    /**
     * Updates the treatments from the service on the calling thread.
     */
    boolean update() throws MobileWeblabException;

    Future<Boolean> updateAsync() throws RejectedExecutionException;
}
