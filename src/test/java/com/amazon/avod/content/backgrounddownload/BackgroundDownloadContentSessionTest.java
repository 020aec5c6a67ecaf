/*
 * Checks that ending a background download session after begin() has failed still ends the content
 * store that begin() started. The store is a proxy that records each method called on it. The
 * manifest acquirer throws a network error when asked for the manifest. Collaborators this path
 * doesn't use are filled with placeholders, and native library loading runs on the calling thread.
 * The session is initialized, begin() is made to fail, and end(true) is called as the download
 * task would. Then the store's recorded calls are compared with begin followed by end.
 */
package com.amazon.avod.content.backgrounddownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.SmoothStreamingContentSessionEventTranslator;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.StreamSelector;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.PsshFragmentAcquirer;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.WriterScopedContentStore;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelectorFactory;
import com.amazon.avod.content.urlvending.ContentUrlSwitchingPolicyFactory;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A download session whose begin() fails part way, then ended by its download task.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadContentSessionTest {
    @Test
    public void endAfterAFailedBeginEndsTheContentStoreThatBeginStarted() throws Exception {
        // Config is initialized before any playback config is read during session setup.
        ConfigRegistry.getInstance().initialize(RuntimeEnvironment.getApplication());
        // Holds store method names in the order they are called.
        final List<String> storeCalls = new CopyOnWriteArrayList<>();
        // Each store call is recorded by name and then answered with null.
        final SmoothStreamingContentStore store = (SmoothStreamingContentStore) Proxy.newProxyInstance(
                SmoothStreamingContentStore.class.getClassLoader(), new Class<?>[] {SmoothStreamingContentStore.class},
                (proxy, method, args) -> {
                    storeCalls.add(method.getName());
                    return null;
                });
        // The manifest can't be fetched.
        final ManifestAcquirerInterface acquirer = (ManifestAcquirerInterface) Proxy.newProxyInstance(
                ManifestAcquirerInterface.class.getClassLoader(), new Class<?>[] {ManifestAcquirerInterface.class},
                (proxy, method, args) -> {
                    // Only the manifest fetch fails; every other acquirer call returns null.
                    if (method.getName().equals("getManifestFromUrl")) {
                        throw new ContentException(ContentException.ContentError.NETWORK_ERROR, "no network");
                    }
                    return null;
                });
        // A direct executor runs library loading synchronously on the test thread.
        final PlaybackNativeLibrariesLoader loader = new PlaybackNativeLibrariesLoader(new MediaSystemSharedContext() {
            @Override
            public Context getAppContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public ExecutorService getExecutorService() {
                return MoreExecutors.newDirectExecutorService();
            }
        });
        // An empty set means there are no libraries to load.
        loader.loadLibrariesAsync(ImmutableSet.<LoadableNativeLibrary>of());
        final ContentManagementEventBus bus = new ContentManagementEventBus();
        // Placeholders come from unused(); the store is wrapped in a WriterScopedContentStore over
        // the recording proxy.
        final BackgroundDownloadContentSession session = new BackgroundDownloadContentSession(
                unused(NetworkHistoryManager.class), bus, acquirer, unused(PsshFragmentAcquirer.class),
                unused(StreamSelector.class), new WriterScopedContentStore(store), unused(QualityLevelClamperFactory.class),
                loader, new ContentUrlSelectorFactory(), new ContentUrlSwitchingPolicyFactory(),
                SmoothStreamingPlaybackConfig.INSTANCE, unused(LifecycleProfiler.class), unused(DownloadService.class),
                MediaQualityConfig.INSTANCE, new SmoothStreamingContentSessionEventTranslator(bus), 0,
                unused(PlaybackEventReporter.class));
        // One content URL on the loopback address, with the download directory under the app
        // cache.
        session.initialize(VideoSpecification.newBuilder().setTitleId("B0EXAMPLE1").setAudioFormat(AudioFormat.STEREO)
                        .setMediaQuality(MediaQuality.HIGHEST).build(),
                new AudioVideoUrls(ImmutableList.of(new ContentUrl("http://127.0.0.1/manifest.mpd", "s1", "CdnA")),
                        ImmutableList.<AudioTrackMetadata>of(), null, ImmutableMap.<String, String>of(), null, null),
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "download"), DrmScheme.WIDEVINE);

        try {
            // Because the manifest can't be fetched, begin() must throw ContentException; reaching
            // fail() means it did not.
            session.begin();
            fail("begin() succeeded without a manifest");
        } catch (final ContentException expected) {
            // As the download task does after a failed begin.
            session.end(true);
        }

        // Exactly one begin and one end: the store was started during begin() before the manifest
        // fetch failed, and end(true) closed it once.
        assertEquals(ImmutableList.of("begin", "end"), storeCalls);
    }

    /**
     * Interfaces get a proxy that returns null from every method. Classes get an instance made by
     * allocateInstance, which runs no constructor, so every field keeps its default value.
     */
    private static <T> T unused(final Class<T> type) throws Exception {
        if (type.isInterface()) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    (proxy, method, args) -> null));
        }
        // The instance of sun.misc.Unsafe is held in a private static field, read here by
        // reflection.
        final java.lang.reflect.Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        final Object unsafe = field.get(null);
        // allocateInstance is called by reflection on that instance, with the class to create.
        return type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
    }
}
