package com.amazon.weblab.mobile;

/**
 * Singleton holder of IMobileWeblabClient. This is meant to be used by Applications that create a single
 * instance of the IMobileWeblabClient.
 */
public final class MobileWeblabClientSingletonImpl {
    // The singleton instance
    private static IMobileWeblabClient sClient = null;

    /**
     * Get the only instance of MobileWeblabClient.
     *
     * @return the instance that was set
     * @throws IllegalStateException
     *             if no instance was set
     */
    public static IMobileWeblabClient getInstance() throws IllegalStateException {
        // Calling this before setInstance() always fails. There is no default client.
        if (sClient == null) {
            throw new IllegalStateException("An instance has not yet been set.");
        }
        return sClient;
    }

    /**
     * Sets the only instance of IMobileWeblabClient. This can only be set once during the lifecycle of the application
     *
     * @param client
     *            the instance to hold
     * @throws IllegalArgumentException
     *             if client is null
     * @throws IllegalStateException
     *             if the instance has already been set
     */
    public static void setInstance(final IMobileWeblabClient client)
            throws IllegalArgumentException, IllegalStateException {
        // The null check comes first, so a null client gets IllegalArgumentException even after an
        // instance was set.
        if (client == null) {
            throw new IllegalArgumentException("client can't be null");
        }
        // Set-once: nothing here clears sClient, so every later call fails for the rest of the
        // process.
        if (sClient != null) {
            throw new IllegalStateException("An instance has already been set");
        }
        sClient = client;
    }
}
