/*
 * Reports whether the player has ever offered closed-caption channels: the flag turns true on the
 * first non-empty channel list and nothing sets it back to false, so a later null or empty list
 * leaves it unchanged.
 */
package com.amazon.avod.playback.sye.listeners;

import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex;
import com.valvovik.sye.syeClient.playerListeners.IClosedCaptionListener;

import java.util.List;

public class SubtitleTracksHolder implements IClosedCaptionListener {
    private boolean mHasSubtitle;

    public SubtitleTracksHolder() {
        mHasSubtitle = false;
    }

    public boolean hasSubtitle() {
        return mHasSubtitle;
    }

    @Override
    public void onAvailableClosedCaptionChannels(List<ChannelIndex> channels) {
        if (channels != null && !channels.isEmpty()) {
            mHasSubtitle = true;
        }
    }
}
