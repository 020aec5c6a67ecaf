package com.amazon.avod.core;

import android.os.Parcelable;

/**
 * Provides an interface for accessing a list of items.
 *
 * @param <T> The generic type of item contained in this item container.
 */
public interface ItemContainer<T extends Item> extends Iterable<T>, Parcelable {
    /**
     * Returns an approximate -- but not necessarily accurate -- number of possible items contained in this list, which
     * may be used to estimate the result set size.
     * <p>
     * During paging, this number may be incorrect, so the list is not to be treated as a definitive size.
     * <p>
     * @return a best-effort attempt at calculating the size of the grid. May be off if {@link #getEndIndex()} != 0.
     *         However, will be set to -1 if could not be calculated.
     */
    int approximateSize();

    /**
     * @return the index in the grid from which the next results page should be requested.
     */
    int getEndIndex();

    /**
     * @param index The index of the item to be returned.
     * @return the item at the specified position in this list.
     * @throws IndexOutOfBoundsException if the index is out of range (index < 0 || index >= size()).
     */
    Item getItemByIndex(int index);

    /**
     * @return the query used to retrieve the item list.
     */
    String getQuery();

    /**
     * @return the time at which the container was created, or {@code -1} if unavailable.
     */
    long getTimestamp();

    /**
     * @return the number of the {@link Item}s contained by this {@link ItemContainer}.
     */
    int size();
}
