/*
 * Turns the body of an ATV title response into an ItemContainer of Item objects. The base parser
 * has already unwrapped message.body and rejected error statuses. A JSONException raised here,
 * such as a missing "titles" array, reaches the caller as an AVODRemoteException.
 */
package com.amazon.avod.net;

import com.amazon.avod.core.Item;
import com.amazon.avod.core.ItemContainer;
import com.amazon.avod.core.ItemContainerImpl;
import com.amazon.avod.json.ServiceResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses ATV response for a title object.
 */
public class TitleResponseParser extends ATVJsonServiceResponseParser<ItemContainer<Item>>
{

	private ItemContainer<Item> getTitles(final JSONObject json) throws JSONException
	{
		final String query = json.optString("query", null);
		// Absent paging fields default to -1 and an absent query to null; these values pass
		// unchanged into ItemContainerImpl.
		final int endIndex = json.optInt("endIndex", -1);
		final int approxSize = json.optInt("approximateSize", -1);
        // Ownership data is assumed present unless the response says otherwise, while watchlist
        // data is assumed absent. Both flags are copied onto every item.
        boolean isOwnershipInfoValid = json.optBoolean("playbackInformationIncluded", true);
        boolean hasWatchlistInfo = json.optBoolean("listInformationIncluded", false);

		final List<Item> items = new ArrayList<Item>();

		final JSONArray titles = json.getJSONArray("titles");

        for (int i = 0; i < titles.length(); i++)
        {
            final JSONObject jsonItem = titles.getJSONObject(i);
            Item item = new Item(jsonItem);
            item.setHasWatchlistData(hasWatchlistInfo);
            item.setOwnershipInfoValid(isOwnershipInfoValid);
            items.add(item);
            // Each raw title object is written out under a name built from its title and ASIN when
            // debugging persistence is enabled.
            ServiceResponseParser.persistToDiskIfDebuggingEnabled(jsonItem, "itemDetails_%s_%s.json", item.getTitle(), item.getAsin());
        }

		return new ItemContainerImpl(items, query, approxSize, endIndex);
	}

    @Override
    public ItemContainer<Item> parseJsonBody(JSONObject json) throws JSONException
    {
        return getTitles(json);
    }
}
