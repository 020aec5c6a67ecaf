/*
 * Picks one image link from a JSON array of image objects by a caller-set list of image types in
 * preference order. setImageTypePreferenceOrder must be called first, and until then parseImageUrl
 * returns null. The array is first indexed by type name, and the preference list is then walked so
 * the first type present wins.
 */
package com.amazon.avod.core.parser;

import com.amazon.avod.core.ImageLink;
import com.amazon.avod.core.constants.ImageType;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Responsible for parsing imageUrls out of JSONArray based on preferred ImageType.
 */
public class PreferredImageJsonParser {
    private List<ImageType> mTypesInPreferenceOrder;

    public ImageLink parseImageUrl(final JSONArray imagesArray) {
        if (mTypesInPreferenceOrder == null) {
            return null;
        }

        if (imagesArray != null) {
            final Map<String, ImageLink> mapOfUrls = new HashMap<String, ImageLink>();
            for (int i = 0; i < imagesArray.length(); i++) {
                final JSONObject jsonObject = imagesArray.optJSONObject(i);
                if (jsonObject != null) {
                    final String type = jsonObject.optString("type");
                    final String uri = jsonObject.optString("uri");
                    final int heightPx = jsonObject.optInt("heightPx", 0);
                    final int widthPx = jsonObject.optInt("widthPx", 0);
                    final ImageLink imageLink = new ImageLink(uri, widthPx, heightPx);
                    // An entry counts only with a non-empty type and uri, since optString yields
                    // an empty string for a missing key, and a repeated type keeps the earliest
                    // entry.
                    if (!Strings.isNullOrEmpty(type) && !mapOfUrls.containsKey(type) && !Strings.isNullOrEmpty(uri)) {
                        mapOfUrls.put(type, imageLink);
                    }
                }
            }

            for (final ImageType type : mTypesInPreferenceOrder) {
                // Lookup uses the enum constant's name(), so the JSON type string must match it
                // exactly.
                final ImageLink sUrl = mapOfUrls.get(type.name());
                if (sUrl != null) {
                    return sUrl;
                }
            }
        }
        return null;
    }

    public void setImageTypePreferenceOrder(final List<ImageType> typesInPreferenceOrder) {
        mTypesInPreferenceOrder = typesInPreferenceOrder;
    }

}
