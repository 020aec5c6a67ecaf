package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Adds the renderer scheme to the drm table, from version 10 to 11. Licences stored before then
 * were acquired for the one renderer the device played with: OMX IL on Amazon devices, MediaCodec
 * with MediaDrm elsewhere.
 */
public class DownloadsDBUpgradeActionFrom10To11 extends AddColumnsUpgradeAction {
    private final DeviceProperties mDeviceProperties;

    public DownloadsDBUpgradeActionFrom10To11(@Nonnull final DeviceProperties deviceProperties) {
        super("drm", new ImmutableMap.Builder<String, String>()
                .put("renderer_scheme", "TEXT")
                .build());
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
    }

    @Override
    protected void populateNewColumns(@Nonnull final SQLiteDatabase instance) {
        final RendererSchemeType rendererScheme = mDeviceProperties.isAmazonDevice()
                ? RendererSchemeType.OMXIL
                : RendererSchemeType.MEDIACODEC_MEDIADRM;
        instance.execSQL("UPDATE drm SET renderer_scheme = ?", new Object[] {rendererScheme.toString()});
    }
}
