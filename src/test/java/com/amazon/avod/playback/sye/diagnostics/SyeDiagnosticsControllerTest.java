/*
 * Checks the diagnostics text shown by SyeDiagnosticsController. Showing the info attaches the
 * TextView to the parent held by the rendering settings. The text names the CDN and its URL, then
 * the latest statistics string. The first report arrives before showDiagnosticInfoString, so the
 * text is already current when it is shown. The second arrives while shown, and the test runs
 * pending main-looper tasks before checking, which allows for an update posted there.
 */
package com.amazon.avod.playback.sye.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.playback.sye.resources.SyeCdn;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class SyeDiagnosticsControllerTest {

    @Test
    public void theShownInfoNamesTheCdnAndFollowsEachStatisticsReport() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Context context = activity;
        final TextView text = new TextView(context);
        final SyeCdnSelector cdnSelector = new SyeCdnSelector(ImmutableList.of(
                new SyeCdn("http://127.0.0.1:1/sye", "credential", "cdnA", "channel", "urlSet", -1, 0, 0)));
        // The name and URL in the expected text come from this selector's only CDN.
        final SyeDiagnosticsController controller = new SyeDiagnosticsController(text, cdnSelector);
        final RelativeLayout parent = new RelativeLayout(context);
        activity.setContentView(parent);
        controller.setRenderingSettings(new VideoRenderingSettings(parent));

        controller.onStatisticsAvailable("{\"totalBitsPerSecond\":1}");
        controller.showDiagnosticInfoString();
        assertEquals(parent, text.getParent());
        // Format: "CDN: <name> (<url>), Statistics: <last statistics string>".
        assertEquals("CDN: cdnA (http://127.0.0.1:1/sye), Statistics: {\"totalBitsPerSecond\":1}",
                text.getText().toString());

        controller.onStatisticsAvailable("{\"totalBitsPerSecond\":2}");
        // Runs whatever the second report queued on the main looper before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CDN: cdnA (http://127.0.0.1:1/sye), Statistics: {\"totalBitsPerSecond\":2}",
                text.getText().toString());
    }
}
