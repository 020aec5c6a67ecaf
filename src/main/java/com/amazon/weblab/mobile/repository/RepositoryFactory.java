package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.cache.ICachePolicy;

/**
 * Creates the repository of a client.
 */
public final class RepositoryFactory {
    private RepositoryFactory() {
    }

    /**
     * @param type where to keep the treatments
     * @param directory the client's folder
     * @param clientIdentifier the client's identifier, naming its backup
     * @param cachePolicy told of every treatment read
     */
    public static IRepository createRepository(final RepositoryType type, final String directory,
            final String clientIdentifier, final ICachePolicy cachePolicy) {
        if (type == null) {
            throw new IllegalArgumentException("type can't be null");
        }
        switch (type) {
            case FILE:
                return new FileRepository(directory, clientIdentifier, cachePolicy);
            default:
                throw new UnsupportedOperationException(type + " is not supported");
        }
    }
}
