package com.lanrira.player;

/**
 * What Unity has asked the player to show: the tile facing the viewer and the quality group. A
 * null quality group name lets the track selection choose the group by bandwidth. Set from
 * Unity's thread and read by the track selection on the playback thread.
 */
@SuppressWarnings("WeakerAccess")
public final class OPFSelector {
    private volatile String tileId = null;
    private volatile String qualityGroupName = null;

    public String getTileId() {
        return tileId;
    }

    public void setTileId(String tileId) {
        this.tileId = tileId;
    }

    public String getQualityGroupName() {
        return qualityGroupName;
    }

    public void setQualityGroupName(String qualityGroupName) {
        this.qualityGroupName = qualityGroupName;
    }
}
