/*
 * Turns a watchlists service JSON body, handed over by the base class through parseJsonBody, into
 * a WatchlistsResponse. Each listInfo entry is converted in order into UserListMetadata and
 * collected in an immutable list, while the reported list count is stored as sent.
 */
package com.amazon.avod.watchlist;

import com.amazon.avod.core.UserListMetadata;
import com.amazon.avod.net.ATVJsonServiceResponseParser;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchlistResponseParser extends ATVJsonServiceResponseParser<WatchlistsResponse> {

    /**
     * A null body yields null. A missing listInfo array or a non-object entry throws
     * JSONException.
     */
    private WatchlistsResponse getList(final JSONObject watchlistsResponseObject) throws JSONException {
        if (watchlistsResponseObject == null) {
            return null;
        }

        // optString and optInt fall back to an empty string and 0 when the keys are absent.
        final String message = watchlistsResponseObject.optString("message");
        final int numListsInResponse = watchlistsResponseObject.optInt("numListsInResponse");
        final JSONArray listInfoArray = watchlistsResponseObject.getJSONArray("listInfo");

        final ImmutableList.Builder<UserListMetadata> listsBuilder = ImmutableList.builder();
        for (int i = 0; i < listInfoArray.length(); ++i) {
            listsBuilder.add(UserListMetadata.fromJSON(listInfoArray.getJSONObject(i)));
        }

        return new WatchlistsResponse(message, listsBuilder.build(), numListsInResponse);
    }

    @Override
    protected WatchlistsResponse parseJsonBody(final JSONObject responseJSON)
            throws JSONException {
        return getList(responseJSON);
    }
}
