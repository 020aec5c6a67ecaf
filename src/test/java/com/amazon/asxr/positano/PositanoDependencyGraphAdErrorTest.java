package com.amazon.asxr.positano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amazon.android.di.AppInitializationTracker;

import com.amazon.avod.playback.config.PlayerLifecycleConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.webservice.VideoServiceStandIn;

/**
 * The dependency-graph player lifecycle, switched on by the server (the two keys in the catalog's deviceConfig), with a
 * pre-roll whose clip the service lacks: the ad break begins, fails and ends, and the content plays.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (its own instrumented package): the application's singletons outlive a test.
@Config(application = PositanoStartApplication.class,
        instrumentedPackages = "com.amazon.avod.media.ads.internal.adplaybackstatemachine")
public class PositanoDependencyGraphAdErrorTest {
    /**
     * A path relative to the working directory the tests run in.
     */
    private static final Path SERVICE = new File("stubs/standin/webservice").toPath();
    private static Path sDir;

    /** The service's folder, copied with the keys set and the pre-roll's clip pointing at a file media/ lacks. */
    @BeforeClass
    public static void serveACatalogWithAMissingClip() throws IOException {
        sDir = Files.createTempDirectory("webservice");
        // Files.walk yields each directory before what it holds, so copying a directory, which
        // makes an empty one, comes before the files placed inside it.
        try (var files = Files.walk(SERVICE.resolve("media"))) {
            for (final Path file : (Iterable<Path>) files::iterator) {
                // Relativizing against SERVICE keeps the media prefix, so media/ads/preroll.mp4
                // lands at the same relative path in the copy.
                Files.copy(file, sDir.resolve(SERVICE.relativize(file).toString()));
            }
        }
        // The pre-roll's URL is pointed at a file not copied, and the two keys are inserted at the
        // start of deviceConfig; both replacements need the catalog's exact text, or nothing
        // changes and the enabled check below fails.
        Files.writeString(sDir.resolve("catalog.json"), Files.readString(SERVICE.resolve("catalog.json"))
                .replace("/media/ads/preroll.mp4", "/media/ads/missing.mp4")
                .replace("\"deviceConfig\": {", "\"deviceConfig\": {\"playback_isDependencyGraphLifecycleEnabled\": "
                        + "\"true\", \"playback_isDependencyGraphLifecycleEnabled_hardoff\": \"false\","),
                StandardCharsets.UTF_8);
        System.setProperty(VideoServiceStandIn.DIR_PROPERTY, sDir.toString());
    }

    @AfterClass
    public static void serveTheShippedCatalog() throws IOException {
        System.clearProperty(VideoServiceStandIn.DIR_PROPERTY);
        try (var files = Files.walk(sDir)) {
            // Reverse order deletes every file before the directory holding it, as a directory
            // must be empty to be deleted.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    @Test
    public void aPrerollThatCannotPlayEndsItsBreakAndTheContentPlays() {
        assertTrue(PositanoStart.step("application initialization", () -> {
            AppInitializationTracker.getInstance().waitUntilAfterApplicationInitializationUninterruptibly("Test");
            return "done";
        }));
        PositanoStart.signIn(RuntimeEnvironment.getApplication(), PositanoStart.DEFAULT_ACCOUNT);
        // The keys came from the served catalog here, not from writing into the SERVER store as
        // the playback test does.
        assertTrue(PlayerLifecycleConfig.getInstance().isDAGBasedPlaybackEnabled());

        // The listener adds to this list while the polling loop reads it, so a copy-on-write list
        // keeps each read consistent.
        final List<String> adEvents = new CopyOnWriteArrayList<>();
        final PositanoVideoRendererAndroidSurface renderer =
                PositanoDependencyGraphPlaybackTest.load(PositanoDependencyGraphPlaybackTest.recording(adEvents));
        assertTrue(PositanoStart.step("Play, the failed pre-roll, then the content's position moves on", () -> {
            renderer.Play();
            // Waits until the break has reported its end, no ad is playing and the content
            // position is at least 1000 ms.
            while (!adEvents.contains("end") || renderer.GetIsPlayingAds() || renderer.GetSeekPosition() < 1000) {
                Thread.sleep(100);
            }
            return adEvents;
        }));
        // Exactly begin, error, end in that order: the missing clip reports an error, the break
        // still ends, and no second break begins.
        assertEquals(List.of("begin", "error", "end"), adEvents);
    }
}
