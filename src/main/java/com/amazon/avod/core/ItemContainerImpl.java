package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ItemContainerImpl implements ItemContainer<Item> {
    /**
     * A shared empty container with no items, a null query, and -1 for end index, timestamp and
     * total size.
     */
    public static final ItemContainerImpl EMPTY_RESULT = new ItemContainerImpl();

    public static final Parcelable.Creator<ItemContainer<Item>> CREATOR = new Parcelable.Creator<ItemContainer<Item>>() {
        @Override
        public ItemContainer<Item> createFromParcel(final Parcel source) {
            return new ItemContainerImpl(source);
        }

        @Override
        public ItemContainer<Item>[] newArray(final int size) {
            return new ItemContainerImpl[size];
        }
    };

    /**
     * The parcel constructor adds to this initial list, while the public constructors replace it
     * with the caller's list.
     */
    private List<Item> mItemList = new ArrayList<>();
    /**
     * The query used to obtain the result set.
     */
    private final String mQuery;
    /**
     * The time of creation of this {@code ItemContainer}.
     */
    private long mTimestamp;
    /**
     * The end index is used when the result returned by the query had size limit.
     * Client can query for the next set of items using a new query that starts from this index.
     */
    private final int mEndIndex;
    /**
     * The total number of items that may be in the result set.
     * Client can use this to calculate an approximate total grid size (if there were more pages).
     */
    private final int mTotalSize;

    private ItemContainerImpl() {
        this(Collections.<Item> emptyList(), null, -1);
    }

    private ItemContainerImpl(final Parcel source) {
        // Reads the query, timestamp, end index, total size and then the items, which is the order
        // writeToParcel writes them.
        mQuery = source.readString();
        mTimestamp = source.readLong();
        mEndIndex = source.readInt();
        mTotalSize = source.readInt();

        final ArrayList<Item> list = new ArrayList<>();
        source.readTypedList(list, Item.CREATOR);
        mItemList.addAll(list);
    }

    /**
     * Constructor for input list with timestamp information.
     *
     * @param data The items in this list.
     * @param timestamp The time of creation.
     */
    public ItemContainerImpl(final List<Item> data, final long timestamp) {
        // -1 is the "not available" marker for end index and total size, matching the timestamp
        // convention described in ItemContainer.
        this(data, null, -1 /* End Index */, timestamp, -1 /* Total Size */);
    }

    /**
     * Constructor for input list with a specific query that was used to obtain the list.
     *
     * @param data The items in this list.
     * @param query The query that was used to lead to this result set. Null is acceptable is this is not used.
     * @param endIndex The index for paging.
     */
    public ItemContainerImpl(final List<Item> data, final String query, final int endIndex) {
        this(data, query, endIndex, -1 /* Timestamp */, -1 /* Total Size */);
    }

    /**
     * Constructor for input list with a specific query that was used to obtain the list.
     *
     * @param data The items in this list.
     * @param query The query that was used to lead to this result set. Null is acceptable is this is not used.
     * @param totalSize The approximate grid size (not including paging).
     * @param endIndex The index for paging.
     */
    public ItemContainerImpl(final List<Item> data, final String query, final int totalSize, final int endIndex) {
        // Here the parameter order is totalSize then endIndex. The call swaps them into the
        // five-argument constructor's endIndex-then-totalSize order. Mixing these up would
        // silently swap paging with size.
        this(data, query, endIndex, -1 /* Timestamp */, totalSize);
    }

    /**
     * Constructor for input list with a specific query that was used to obtain the list.
     *
     * @param data The items in this list. Must not be null.
     * @param query The query that was used to lead to this result set. Null is acceptable is this is not used.
     * @param endIndex The index for paging.
     * @param timestamp The time of creation.
     * @param totalSize The approximate grid size (not including paging).
     */
    public ItemContainerImpl(final List<Item> data, final String query, final int endIndex,
                             final long timestamp, final int totalSize) {
        // Keeps the caller's list itself, so later changes to that list show through size and
        // getItemByIndex.
        mItemList = data;
        mQuery = query;
        mEndIndex = endIndex;
        mTimestamp = timestamp;
        mTotalSize = totalSize;
    }

    @Override
    public int approximateSize() {
        return mTotalSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getEndIndex() {
        return mEndIndex;
    }

    @Override
    public Item getItemByIndex(final int index) {
        // Bounds checking is left to the underlying list.
        return mItemList.get(index);
    }

    @Override
    public String getQuery() {
        return mQuery;
    }

    @Override
    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public Iterator<Item> iterator() {
        // Iteration is read-only, and remove() throws UnsupportedOperationException.
        return Collections.unmodifiableCollection(mItemList).iterator();
    }

    @Override
    public int size() {
        return mItemList.size();
    }

    @Override
    public String toString() {
        if (mItemList == null) {
            return "empty";
        } else {
            return String.format(Locale.US, "%d items: %s", mItemList.size(), TextUtils.join(", ", mItemList));
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // This layout must stay in step with the parcel constructor's read order.
        dest.writeString(mQuery);
        dest.writeLong(mTimestamp);
        dest.writeInt(mEndIndex);
        dest.writeInt(mTotalSize);
        dest.writeTypedList(mItemList);
    }
}
