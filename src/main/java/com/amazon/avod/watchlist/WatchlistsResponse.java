/*
 * Immutable holder for one parsed watchlists response: the server message, the list metadata
 * entries and the reported list count. The count is stored separately from the entries and is
 * never checked against their number.
 */
package com.amazon.avod.watchlist;

import com.amazon.avod.core.UserListMetadata;
import com.google.common.collect.ImmutableList;

public class WatchlistsResponse {
    private final String mMessage;
    private final int mNumListsInResponse;
    private final ImmutableList<UserListMetadata> mLists;

    public WatchlistsResponse(final String message,
                              final ImmutableList<UserListMetadata> lists,
                              final int numListsInResponse) {
        mMessage = message;
        mLists = lists;
        mNumListsInResponse = numListsInResponse;
    }

    public ImmutableList<UserListMetadata> getLists() {
        return mLists;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getNumListsInResponse() {
        return mNumListsInResponse;
    }
}
