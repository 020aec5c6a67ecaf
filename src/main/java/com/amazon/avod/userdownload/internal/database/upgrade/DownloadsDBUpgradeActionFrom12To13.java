package com.amazon.avod.userdownload.internal.database.upgrade;

import com.google.common.collect.ImmutableMap;

/**
 * Adds the audio track metadata to the download table, from version 12 to 13.
 */
public class DownloadsDBUpgradeActionFrom12To13 extends AddColumnsUpgradeAction {

    public DownloadsDBUpgradeActionFrom12To13() {
        super("download", new ImmutableMap.Builder<String, String>()
                .put("audio_track_metadata_json", "TEXT")
                .build());
    }
}
