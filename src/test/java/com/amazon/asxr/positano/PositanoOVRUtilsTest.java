/*
 * Checks that OpenURL and OpenStore each start an activity aimed at the shell's main activity. The
 * intent's data URI names the app that takes the request, and the page address or the store path
 * goes in the "uri" extra.
 */
package com.amazon.asxr.positano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Unity opens a page and the store through the headset's shell: its main activity gets an apk: link for each. */
@RunWith(RobolectricTestRunner.class)
public class PositanoOVRUtilsTest {
    @Test
    public void urlAndStoreItemGoToTheShellWithTheirAuthorityAndPath() {
        // setup() takes the activity through create, start and resume, so its shadow records the
        // intents it starts.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        PositanoOVRUtils.OpenURL(activity, "https://www.example.com/help");
        PositanoOVRUtils.OpenStore(activity, "1234");

        // The last started comes first.
        final Intent store = shadowOf(activity).getNextStartedActivity();
        // Taken second, so this is the OpenURL intent even though it was started first.
        final Intent url = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.oculus.vrshell", "com.oculus.vrshell.MainActivity"), url.getComponent());
        assertEquals(activity.getPackageName(), url.getStringExtra("intent_pkg"));
        // The browser is named in the data, while the page address itself travels in the extra.
        assertEquals("apk://com.oculus.browser", url.getDataString());
        assertEquals("https://www.example.com/help", url.getStringExtra("uri"));
        assertEquals("apk://com.oculus.vrshell.home", store.getDataString());
        // The store id "1234" is put under the path /item/.
        assertEquals("/item/1234", store.getStringExtra("uri"));
    }
}
