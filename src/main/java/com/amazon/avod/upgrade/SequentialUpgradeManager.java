package com.amazon.avod.upgrade;

import com.amazon.avod.util.DLog;

import java.util.Collection;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Registers upgrade actions to be performed on an item sequentially as the
 * current version of the item falls below the registered Integer version.
 * Does sequential upgrades.
 * To upgrade version 1 to 2, perform 1 -> 2
 * To upgrade version 1 to 4, perform 1 -> 2, 2 -> 3, and 3 -> 4
 */
public class SequentialUpgradeManager<T> implements UpgradeManager<T> {
    /**
     * Sorted by version, so subMap returns the actions in the order they must run.
     */
    private final SortedMap<Integer, UpgradeAction<? super T>> mSortedMap =
            new TreeMap<Integer, UpgradeAction<? super T>>();

    /**
     * Upgrade actions will be applied in increasing Integer sequence;.
     * For version i to j, upgrade actions {i, i+1, ... j-1} will be completed in sequence.
     *
     * @param upgradeVersionNum the upgrade version that corresponds to the given UpgradeAction
     */
    public void register(final int upgradeVersionNum, final UpgradeAction<? super T> action) {
        if (action == null) {
            throw new NullPointerException();
        }
        // Registering the same version again replaces the earlier action.
        mSortedMap.put(upgradeVersionNum, action);
    }

    @Override
    public void upgrade(final T item, final int fromVersion, final int toVersion) {
        DLog.logf("Upgrading %s from %d to %d", item, fromVersion, toVersion);

        // Equal versions also throw, so callers must skip upgrades that would do nothing.
        if (fromVersion >= toVersion) {
            throw new IllegalStateException(String.format(Locale.US, "fromVersion(%d) should be less than toVersion(%d)", fromVersion, toVersion));
        }
        // subMap: Returns a view of the portion of this map whose keys range from fromKey, inclusive, to toKey, exclusive.
        final Collection<UpgradeAction<? super T>> actionsToInvoke = mSortedMap.subMap(fromVersion, toVersion).values();
        // Example: with actions at 1, 2, 3 and 4, an upgrade from 1 to 4 runs 1, 2 and 3. Versions
        // with no action are skipped. An exception from an action stops the rest, leaving the item
        // partly upgraded.
        for (final UpgradeAction<? super T> action : actionsToInvoke) {
            DLog.logf("Upgrading %s from %d to %d. Applying action [%s].", item, fromVersion, toVersion, action);
            action.applyUpgrade(item);
            DLog.logf("Action [%s] complete.", action);
        }
    }
}
