/*
 * Builds a TitleFormat from a JSON object and attaches the preferred image chosen from its
 * "images" array by the supplied image parser.
 */
package com.amazon.avod.core.parser;

import com.amazon.avod.core.TitleFormat;
import com.amazon.avod.util.json.JsonObjectParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extracts the {@link TitleFormat} from a JSON payload.
 */
@Deprecated
public class TitleFormatJsonParser implements JsonObjectParser<TitleFormat> {
    private final PreferredImageJsonParser mImageParser;

    public TitleFormatJsonParser(final PreferredImageJsonParser imageParser) {
        mImageParser = imageParser;
    }

    @Override
    public TitleFormat parseJsonObject(final JSONObject jsonObject) throws JSONException {
        final TitleFormat titleFormat = new TitleFormat(jsonObject);
        // A missing or non-array "images" value gives null, which parseImageUrl turns into a null
        // preferred image.
        final JSONArray imagesArray = jsonObject.optJSONArray("images");
        titleFormat.setPreferredImage(mImageParser.parseImageUrl(imagesArray));

        return titleFormat;
    }
}
