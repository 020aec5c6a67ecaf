package com.amazon.avod.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses ATV response for child seasons of a show, extracting the ASINs.
 */
public class ItemFormatsParser extends ATVJsonServiceResponseParser<String[]> {
    /**
     * SeriesASIN= must start the string or follow & or $, and its value must be followed by & or
     * $. Example: "a=1&SeriesASIN=B1,B2&x=y" gives group 2 = "B1,B2".
     */
    private static final String FEED_URL_REGEX = "(^SeriesASIN=|[&$]SeriesASIN=)([,0-9A-Za-z]*)[&$][.]*";
    private static final Pattern FEED_URL_PATTERN = Pattern.compile(FEED_URL_REGEX);
    /**
     * Extract the comma-separated SeriesASIN values from the 'feedUrl' of the first 'childTitles' object.
     * @param jsonArray
     * @return ASINs as a 1D array, or null if the feed URL has no SeriesASIN
     * @throws JSONException
     */
    private String[] extractAsins(final JSONArray jsonArray) throws JSONException {
        // Only the first child title is read. A missing "feedUrl" throws JSONException.
        String feedUrl = jsonArray.getJSONObject(0).getString("feedUrl");
        Matcher matcher = FEED_URL_PATTERN.matcher(feedUrl);
        // "B1,B2" becomes ["B1", "B2"]. A match with nothing between "=" and the delimiter yields
        // a single empty string, not null.
        return !matcher.find() ? null : matcher.group(2).split(",");
    }

    @Override
    protected String[] parseJsonBody(JSONObject json) throws JSONException
    {
        // "titles" is required. An empty array makes getJSONObject(0) throw, which surfaces as
        // AVODRemoteException.
        final JSONArray titles = json.getJSONArray("titles");
       
        // ASINs are found under the childTitles objects of the show.
        final JSONObject firstTitle = titles.getJSONObject(0);
        JSONArray seasons = firstTitle.optJSONArray("childTitles");
        if (seasons != null && seasons.length() > 0) {
            return extractAsins(seasons);  // Extract ASINs from first child title
        }
        else {
            // Null means the show has no child titles, the same result as a feed URL without
            // SeriesASIN.
            return null;
        }
    }
}
