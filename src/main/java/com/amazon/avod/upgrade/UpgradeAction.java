package com.amazon.avod.upgrade;

/**
 * One step of an upgrade: brings an item from one version to the next.
 *
 * @param <T> the type of item upgraded, e.g. a database connection
 */
public interface UpgradeAction<T> {
    /**
     * Applies this step to the item in place.
     */
    void applyUpgrade(T item);
}
