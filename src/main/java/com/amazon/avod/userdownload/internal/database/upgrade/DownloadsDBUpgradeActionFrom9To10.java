package com.amazon.avod.userdownload.internal.database.upgrade;

import com.google.common.collect.ImmutableMap;

/**
 * Adds the DRM scheme to the drm table, from version 9 to 10. Licences stored before then have none, which stands for the current scheme.
 */
public class DownloadsDBUpgradeActionFrom9To10 extends AddColumnsUpgradeAction {

    public DownloadsDBUpgradeActionFrom9To10() {
        super("drm", new ImmutableMap.Builder<String, String>()
                .put("drm_scheme", "TEXT")
                .build());
    }
}
