package com.amazon.weblab.mobile;

import android.content.Context;

import com.amazon.weblab.mobile.experimental.PlatformWeblabs;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory class for creating new instances of {@link IMobileWeblabClient}.
 */
public class MobileWeblabClientFactory {
    // Map of all existing Weblab clients.
    private static HashMap<String, WeakReference<IMobileWeblabClient>> sClients =
            new HashMap<String, WeakReference<IMobileWeblabClient>>();

    /**
     * Static create method to create a MobileWeblabClient without a metrics group name.
     *
     * @param clientAttr
     *            client specific attributes.
     * @param runtimeConfig
     *            Weblab runtime configuration settings.
     * @param hawkingClientName
     *            the client name.
     * @param applicationVersionCode
     *            the application version code.
     * @param context
     *            the Android application context.
     * @return a new IMobileWeblabClient object.
     * @throws IllegalArgumentException
     *             if clientAttr is null, or its identifier is already used by a live client, or context is null.
     */
    public static IMobileWeblabClient createMobileWeblabClient(final MobileWeblabClientAttributes clientAttr,
                                                               final MobileWeblabRuntimeConfiguration runtimeConfig,
                                                               final String hawkingClientName,
                                                               final String applicationVersionCode,
                                                               final Context context)
            throws IllegalArgumentException {

        // Same as the overload below with a null metrics group name.
        return createMobileWeblabClient(clientAttr,
                                        runtimeConfig,
                                        hawkingClientName,
                                        applicationVersionCode,
                                        null,
                                        context);
    }

    /**
     * Static create method to create a MobileWeblabClient.
     *
     * @param clientAttr
     *            client specific attributes.
     * @param runtimeConfig
     *            Weblab runtime configuration settings.
     * @param hawkingClientName
     *            the client name.
     * @param applicationVersionCode
     *            the application version code.
     * @param metricsGroupName
     *            metrics group name.
     * @param context
     *            the Android application context.
     * @return a new IMobileWeblabClient object.
     * @throws IllegalArgumentException
     *             if clientAttr is null, or its identifier is already used by a live client, or context is null.
     */
    public static IMobileWeblabClient createMobileWeblabClient(final MobileWeblabClientAttributes clientAttr,
                                                               final MobileWeblabRuntimeConfiguration runtimeConfig,
                                                               final String hawkingClientName,
                                                               final String applicationVersionCode,
                                                               final String metricsGroupName,
                                                               final Context context)
            throws IllegalArgumentException {
        // The class lock is shared with getClients(), so the identifier check and the put below
        // happen as one step with respect to other create calls.
        synchronized (MobileWeblabClientFactory.class) {
            if (clientAttr == null) {
                // A null clientAttr is rejected here, before getIdentifier() is called on it.
                throw new IllegalArgumentException("clientAttr has no registered weblabs");
            }
            // An identifier can be reused once its earlier client has been garbage-collected and
            // its weak reference is cleared. Only a client that is still reachable blocks the
            // identifier.
            if (sClients.containsKey(clientAttr.getIdentifier())) {
                final WeakReference<IMobileWeblabClient> clientRef = sClients.get(clientAttr.getIdentifier());
                if (clientRef.get() != null) {
                    throw new IllegalArgumentException("attr must have a unique identifier");
                }
            }
            // This runs after the identifier check, so a duplicate identifier is reported even
            // when context is also null.
            if (context == null) {
                throw new IllegalArgumentException("application context cannot be null");
            }

            // Copy the mutable objects so that the new client has its own state.
            final MobileWeblabClientAttributes clientAttrsWithPlatformWeblabs =
                    new MobileWeblabClientAttributes(clientAttr, PlatformWeblabs.values());
            final MobileWeblabRuntimeConfiguration runtimeConfigClone =
                    new MobileWeblabRuntimeConfiguration(runtimeConfig);

            // The client is built before it is registered. If construction throws, sClients is
            // left unchanged and the identifier stays free.
            final WeblabClientWithNameValidation client =
                    new WeblabClientWithNameValidation(clientAttrsWithPlatformWeblabs,
                                                       runtimeConfigClone,
                                                       hawkingClientName,
                                                       applicationVersionCode,
                                                       metricsGroupName,
                                                       context);

            // The key is the caller's identifier. A cleared entry for the same key is replaced
            // here. Entries are never removed, and the weak reference does not keep the client
            // alive.
            sClients.put(clientAttr.getIdentifier(), new WeakReference<IMobileWeblabClient>(client));
            return client;
        }
    }

    /**
     * Gets an Map of all clients created by this factory. Modifications to returned map are not allowed.
     *
     * @return an unmodifiable map of all available clients.
     */
    public static Map<String, WeakReference<IMobileWeblabClient>> getClients() {
        synchronized (MobileWeblabClientFactory.class) {
            // The copy is taken under the lock. The returned map is a read-only snapshot of
            // sClients, so it does not show clients created later.
            return Collections.unmodifiableMap(
                    new HashMap<String, WeakReference<IMobileWeblabClient>>(sClients));
        }
    }
}
