/*
 * Writes a queued download through one UserDownloadPersistence, then builds a second persistence
 * over the same storage and checks that it reads the download back with its fields intact. The
 * setup initialises the config registry, the test storage and the shared download components that
 * both starts need. Each start builds a persistence whose executor runs submitted work on the
 * calling thread, and then calls initialize to load the stored downloads.
 */
package com.amazon.avod.userdownload.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amazon.android.config.ConfigRegistry;

import android.content.Context;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.TestStorage;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.userdownload.DownloadVisibility;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.UserDownloadType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A queued download is written to the downloads database and is there again when the persistence starts anew,
 * as it does when the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDownloadPersistenceRestartTest {
    private Context mContext;
    /**
     * Holds the device, network, service, identity and storage singletons; the location config
     * used to build the download also comes from here.
     */
    private DownloadSharedComponents mShared;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Done once per test, before the shared components and any persistence are built from
        // these singletons.
        ConfigRegistry.getInstance().initialize(mContext);
        TestStorage.initialize(mContext);
        mShared = new DownloadSharedComponents(DeviceProperties.getInstance(), NetworkConnectionManager.getInstance(),
                ServiceClient.getInstance(), Identity.getInstance(), StorageHelper.getInstance());
    }

    /** Starts the persistence as the app does: the database opened and read whole into memory. */
    private UserDownloadPersistence start() throws Exception {
        final UserDownloadPersistence persistence = new UserDownloadPersistence(StorageHelper.getInstance(),
                new UserDownloadDiskPersistence(), MoreExecutors.newDirectExecutorService());
        persistence.initialize(mContext, mShared);
        return persistence;
    }

    @Test
    public void aQueuedDownloadIsReadBackAfterARestart() throws Exception {
        final UserDownloadMetadata metadata = UserDownloadMetadata.newBuilder()
                .setTitle("A Film")
                .setContentType(ContentType.MOVIE)
                .setRuntime(5_400_000L)
                .setSynopsis(Optional.of("A story."))
                .setImageUrl(Optional.<String>absent())
                .setImageUrl16x9(Optional.<String>absent())
                .setHeroImageUrl(Optional.<String>absent())
                .setDirectors(ImmutableList.of("Someone"))
                .build();
        // The ASIN and owner id are the values the read-back checks compare against; QUEUEING is
        // the state the stored row later reports as QUEUED.
        final UserDownload queued = UserDownload.newBuilder("B00TEST001", "amzn1.account.OWNER",
                        mShared.getLocationConfig())
                .setType(UserDownloadType.PURCHASE)
                .setState(UserDownloadState.QUEUEING)
                .setDownloadQuality(MediaQuality.HIGH)
                .setAudioFormat(AudioFormat.STEREO)
                .setAudioTrackIds(ImmutableList.of("en"))
                .setQueueTimeMs(1_000L)
                .setOwningAppPackageName("com.example.app")
                .setOwningAppSpecificId(Optional.<String>absent())
                .setVisibility(DownloadVisibility.ALWAYS)
                .setProfileId(Optional.<String>absent())
                .setTitleMetadata(metadata)
                .setAudioTrackMetadataList(ImmutableList.<AudioTrackMetadata>of())
                .setDownloadStoreType(DownloadStoreType.FRAGMENTED)
                .resetErrorKPIMetrics()
                .setStoragePath(UserDownloadLocation.INTERNAL_STORAGE,
                        new File(mContext.getFilesDir(), "downloads/B00TEST001"), Optional.<File>absent())
                .build();

        final UserDownloadPersistence first = start();
        // Removes whatever an earlier start left in the database, so the read-back below can
        // expect exactly one row; each removal passes a copy in DELETED state and waits on its
        // future.
        for (final UserDownload stale : first.getAllDownloads()) {
            first.remove(UserDownload.newBuilder(stale).setState(UserDownloadState.DELETED).build()).get();
        }
        // The multimap ties the movie content type to an OfferId for the same ASIN; get blocks
        // until the add has finished, so the second start sees the row.
        first.add(queued, ImmutableMultimap.of(ContentType.MOVIE,
                new OfferId("B00TEST001", "Unknown:Default", "Unknown:Default", OfferId.IS_PREFERRED_ID))).get();
        assertTrue(first.contains(queued));

        // A new start knows nothing but what the database holds.
        final ImmutableSet<UserDownload> readBack = start().getAllDownloads();
        // Exactly one row comes back, because the stale rows were removed and only the queued
        // download was added.
        assertEquals(1, readBack.size());
        final UserDownload download = readBack.iterator().next();
        assertEquals("B00TEST001", download.getAsin());
        assertEquals("amzn1.account.OWNER", download.getOwnerId());
        // A download still queueing is stored as queued.
        assertEquals(UserDownloadState.QUEUED, download.getState());
        // The remaining fields come back exactly as they were set on the builders, including the
        // queue time of 1000 and the runtime of 5,400,000 in the title metadata.
        assertEquals(UserDownloadType.PURCHASE, download.getType());
        assertEquals(MediaQuality.HIGH, download.getDownloadQuality());
        assertEquals(ImmutableList.of("en"), download.getAudioTrackIds());
        assertEquals(1_000L, download.getQueueTimeMs());
        assertEquals("com.example.app", download.getOwningAppPackageName());
        assertEquals("A Film", download.getTitleMetadata().getTitle());
        assertEquals(5_400_000L, download.getTitleMetadata().getRuntime());
    }
}
