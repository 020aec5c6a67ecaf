package com.amazon.avod.playbackclient;

import javax.annotation.Nonnull;

/**
 * What an application says about itself to the playback client.
 */
public interface ApplicationMetadata {
    /**
     * @return the name of the top level client (the app) that hosts playback.
     */
    @Nonnull
    String topLevelClient();
}
