package com.amazon.avod.drm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;

import com.amazon.asxr.positano.videoplayer.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.drm.playready.PlayReadyContentIdentifier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * License records and their owners kept in the DRM content database.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidDrmContentRegistryTest {
    /** The storage singleton outlives a test, so it is set up once. */
    private static boolean sStorageInitialized;

    private AndroidDrmContentRegistry mRegistry;

    /** A PlayReady header object naming a key id that ends with the given byte. */
    private static String drmAssetId(final int keyByte) {
        final byte[] keyId = new byte[16];
        keyId[15] = (byte) keyByte;
        final byte[] record = ("<WRMHEADER><DATA><KID>" + Base64.encodeToString(keyId, Base64.NO_WRAP)
                + "</KID></DATA></WRMHEADER>").getBytes(Charset.forName("UTF-16LE"));
        final ByteBuffer buffer = ByteBuffer.allocate(10 + record.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(buffer.capacity()).putShort((short) 1).putShort((short) 1).putShort((short) record.length);
        buffer.put(record);
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    @Before
    public void openRegistry() {
        final Context context = RuntimeEnvironment.getApplication();
        if (!sStorageInitialized) {
            try {
                StorageHelper.getInstance().initialize(context, PlatformStorageFactory.createNonSharedStorage(context),
                        new NoOpSDCardStorageUtils());
            } catch (final IllegalStateException initializedByAnotherTest) {
                // the storage is process-wide; a test run earlier in this process set it up
            }
            sStorageInitialized = true;
        }
        mRegistry = new AndroidDrmContentRegistry(context);
        mRegistry.removeAllEntries();
    }

    @Test
    public void recordedLicenseIsReadBackAndReplacedByALaterOne() {
        final long expiry = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + 3600;
        mRegistry.recordLicense("TITLE1", drmAssetId(1), new DrmContentRights("fixed_period", expiry, 48));

        final DrmContentRecord record = mRegistry.getLicenseRecord("TITLE1");
        assertEquals(drmAssetId(1), record.getDrmAssetId());
        assertEquals(DrmStoredRights.LicenseType.FIXED_PERIOD, record.getRights().getLicenseType());
        assertEquals(expiry, record.getRights().getExpiryTimeInSeconds());
        assertEquals(48, record.getRights().getViewingHours());

        mRegistry.recordLicense("TITLE1", drmAssetId(1), new DrmContentRights("eternal", -1, -1));
        assertEquals(1, mRegistry.getRecordCount());
        assertEquals(DrmStoredRights.LicenseType.ETERNAL, mRegistry.getLicenseRights("TITLE1").getLicenseType());
        assertNull(mRegistry.getLicenseRecord("TITLE2"));
    }

    @Test
    public void ownersAreKeptPerTitleAndExclusiveContentIsFound() {
        mRegistry.recordLicense("TITLE1", drmAssetId(1), new DrmContentRights("eternal", -1, -1));
        mRegistry.recordLicense("TITLE2", drmAssetId(2), new DrmContentRights("eternal", -1, -1));
        mRegistry.recordOwner("TITLE1", "alice");
        mRegistry.recordOwner("TITLE2", "alice");
        mRegistry.recordOwner("TITLE2", "bob");
        // No license row, so no owner row either.
        mRegistry.recordOwner("TITLE3", "bob");

        assertEquals(ImmutableSet.of("alice", "bob"), mRegistry.getAllOwnersForAsin("TITLE2"));
        assertEquals(ImmutableSet.of("alice", "bob"), mRegistry.getAllOwners());

        final List<PlayReadyContentIdentifier> aliceOnly = mRegistry.getContentExclusivelyLicensedBy("alice");
        assertEquals(1, aliceOnly.size());
        assertEquals("TITLE1", aliceOnly.get(0).getTitleId());
        assertEquals(PlayReadyContentIdentifier.createUsingTitleIdAndDrmAssetId("TITLE1", drmAssetId(1)).getKeyId(),
                aliceOnly.get(0).getKeyId());

        mRegistry.removeOwnerEntries("bob");
        assertEquals(ImmutableSet.of("alice"), mRegistry.getAllOwnersForAsin("TITLE2"));
    }

    @Test
    public void expiredLicensesAreRemovedButEternalOnesStay() {
        final long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        mRegistry.recordLicense("EXPIRED", drmAssetId(1), new DrmContentRights("fixed_period", now - 60, 48));
        mRegistry.recordLicense("VALID", drmAssetId(2), new DrmContentRights("fixed_period", now + 3600, 48));
        mRegistry.recordLicense("FOREVER", drmAssetId(3), new DrmContentRights("eternal", -1, -1));

        mRegistry.removeExpiredEntries();

        assertEquals(ImmutableSet.of("VALID", "FOREVER"), mRegistry.getRegisteredASINs());

        mRegistry.removeLicenseRecords(ImmutableList.of("VALID"));
        assertEquals(ImmutableSet.of("FOREVER"), mRegistry.getRegisteredASINs());
    }
}
