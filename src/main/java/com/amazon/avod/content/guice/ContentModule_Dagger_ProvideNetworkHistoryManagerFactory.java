/*
 * Dagger factory for the NetworkHistoryManager interface. The module method returns its argument
 * unchanged, so get yields the MultiNetworkHistoryManager instance from the provider, typed as the
 * interface. The static proxy does the same with an instance that is already resolved.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.media.framework.network.MultiNetworkHistoryManager;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContentModule_Dagger_ProvideNetworkHistoryManagerFactory implements Factory<NetworkHistoryManager> {
    private final ContentModule_Dagger module;
    private final Provider<MultiNetworkHistoryManager> multiNetworkHistoryManagerProvider;

    public ContentModule_Dagger_ProvideNetworkHistoryManagerFactory(final ContentModule_Dagger module,
        final Provider<MultiNetworkHistoryManager> multiNetworkHistoryManagerProvider) {
        this.module = module;
        this.multiNetworkHistoryManagerProvider = multiNetworkHistoryManagerProvider;
    }

    @Override
    public NetworkHistoryManager get() {
        // The provider is read on every call. A null from it reaches the module unchanged and is
        // then rejected here with NullPointerException.
        return Preconditions.checkNotNull(module.provideNetworkHistoryManager(multiNetworkHistoryManagerProvider.get()),
            "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<NetworkHistoryManager> create(final ContentModule_Dagger module,
        final Provider<MultiNetworkHistoryManager> multiNetworkHistoryManagerProvider) {
        return new ContentModule_Dagger_ProvideNetworkHistoryManagerFactory(module, multiNetworkHistoryManagerProvider);
    }

    /**
     * Passes the argument through the module and returns it without a null check.
     */
    public static NetworkHistoryManager proxyProvideNetworkHistoryManager(final ContentModule_Dagger instance,
          final MultiNetworkHistoryManager multiNetworkHistoryManager) {
        return instance.provideNetworkHistoryManager(multiNetworkHistoryManager);
    }
}
