package com.amazon.avod.media.playback.reporting.aloysius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amazon.android.di.AppInitializationTracker;

import com.amazon.asxr.positano.PositanoStart;
import com.amazon.asxr.positano.PositanoStartApplication;
import com.amazon.avod.media.MediaSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.webservice.EventsService;

/**
 * The media events of a play as the media system's reporters send them: once the events client has bootstrapped
 * with the events service (the web service stand-in, as the start application points it), the media events that the
 * app records reach the service's events route in a batch that carries the bootstrap's app instance id.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the application's singletons and threads stay out of the other tests.
@Config(application = PositanoStartApplication.class, instrumentedPackages = "com.amazon.avod.media.events.clientapi")
public class MediaEventBatchTest {
    @Test
    public void theRecordedMediaEventsReachTheEventsServiceWithTheBootstrapsAppInstanceId() {
        assertTrue(PositanoStart.step("application and media system initialization", () -> {
            AppInitializationTracker.getInstance().waitUntilAfterApplicationInitializationUninterruptibly("Test");
            MediaSystem.getInstance().waitOnInitializationUninterruptibly();
            return "done";
        }));
        // The service's calls are the signed-in user's.
        PositanoStart.signIn(RuntimeEnvironment.getApplication(), PositanoStart.DEFAULT_ACCOUNT);
        final EventsService service = PositanoStartApplication.getWebService().getEvents();
        // What PlaybackMediaEventReporters.initialize and terminate do for a play: the bootstrap, the state that the
        // producers record for a new batch, the flush.
        final PlaybackMediaEventReporters.Factory reporters = MediaSystem.getInstance().getPlaybackMediaEventReportersFactory();
        reporters.mAloysiusBootstrapLoader.initialize();
        reporters.mBatchDispatcherListener.onNewBatchCreated();
        assertTrue(PositanoStart.step("a batch", () -> {
            while (service.getBatches().isEmpty()) {
                reporters.mMediaEventDispatcher.flush();
                Thread.sleep(200);
            }
            return service.getBatches().size();
        }));
        final EventsService.Batch batch = service.getBatches().get(0);
        assertEquals(service.getAppInstanceIds().values().iterator().next(), batch.getAppInstanceId());
        assertFalse(batch.getEventTypes().isEmpty());
    }
}
