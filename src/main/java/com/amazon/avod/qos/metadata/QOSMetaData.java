package com.amazon.avod.qos.metadata;

import com.google.common.collect.ImmutableMap;

/**
 * Names used in QoS reports.
 */
public final class QOSMetaData {
    /**
     * The reporting attribute under which the availability of a playback plugin is reported, by
     * plugin name. Plugins not listed are reported under their own name.
     */
    public static final ImmutableMap<String, String> PLUGIN_NAME_TO_AVAILABILITY_ATTRIBUTES_MAP =
            ImmutableMap.of("TrickPlay", "trickPlayAvailableForTitle");

    private QOSMetaData() {
    }
}
