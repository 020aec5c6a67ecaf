/*
 * Moves a map of keys to DownloadabilityState values into a Bundle and back, storing each state as
 * its string form, so writeMapToBundle followed by readMapFromBundle returns a map with the same
 * keys and states.
 */
package com.amazon.avod.sdk;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of utility functions for moving downloadability states between maps and
 * {@link Bundle} objects.
 */
public class DownloadabilityParcelUtils {

    public static Map<String, DownloadabilityState> readMapFromBundle(final Bundle b) {
        final Map<String, DownloadabilityState> map = new HashMap<String, DownloadabilityState>();
        for (final String key : b.keySet()) {
            // A value that matches no state's string, including null, becomes CANNOT_DOWNLOAD.
            map.put(key, DownloadabilityState.fromString(b.getString(key)));
        }

        return map;
    }

    public static Bundle writeMapToBundle(final Map<String, DownloadabilityState> map) {
        final Bundle b = new Bundle();
        for (final Map.Entry<String, DownloadabilityState> entry : map.entrySet()) {
            b.putString(entry.getKey(), entry.getValue().getDownloadabilityState());
        }

        return b;
    }
}
