/*
 * Reads a JSON array of channel entries, each with three string fields, into a list. Single
 * entries are parsed only through the list method, since the per-object parse is private.
 */
package com.valvovik.sye.syeClient.generated;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Channel2 {
    private String channelId;
    private String EPGId;
    private String type;

    /**
     * Elements are re-serialized and handed to parse one by one in array order. An element that is
     * not an object, or one lacking any of the three keys, aborts the whole list with a
     * RuntimeException.
     */
    public static List<Channel2> parseList(String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            List<Channel2> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(Channel2.parse(jsonArray.getJSONObject(i).toString()));
            }
            return list;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static Channel2 parse(String json) {
        if ("null".equals(json)) {
            return null;
        }
        try {
            return new Channel2(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private Channel2(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        channelId = jsonObject.getString("channelId");
        EPGId = jsonObject.getString("EPGId");
        type = jsonObject.getString("type");
    }

    public final String getChannelId() {
        return channelId;
    }

    public final String getEPGId() {
        return EPGId;
    }

    public final String getType() {
        return type;
    }
}
