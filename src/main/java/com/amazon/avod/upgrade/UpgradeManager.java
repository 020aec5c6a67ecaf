package com.amazon.avod.upgrade;

/**
 * Brings an item from an older version to a newer one.
 *
 * @param <T> the type of item upgraded
 */
public interface UpgradeManager<T> {
    /**
     * Upgrades the item from fromVersion to toVersion.
     */
    void upgrade(T item, int fromVersion, int toVersion);
}
