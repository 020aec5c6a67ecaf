/*
 * Exercises PositanoRuntimePermission on a Robolectric activity. checkPermission follows the
 * application's grants. A request for a permission already granted is answered to Unity at once.
 * CAMERA is neither requested nor answered. A request that is not yet granted adds one fragment,
 * whose denied result is sent to Unity before the fragment detaches. Unity's answers are read from
 * UnityPlayer's list of sent messages, either the latest entry or a count taken before the call.
 */
package com.amazon.asxr.positano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Unity asks for a runtime permission and hears the answer on its callback game object. */
@RunWith(RobolectricTestRunner.class)
public class PositanoRuntimePermissionTest {
    /**
     * Unity's messages are this prefix followed by the result name in parentheses, for example
     * "...PermissionRequestJavaCallback(PERMISSION_DENIED)".
     */
    private static final String CALLBACK = "PositanoRuntimePermission.PermissionRequestJavaCallback";
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns null when nothing has been sent, so a failed assertion shows null rather than an
     * index error.
     */
    private String lastMessage() {
        List<String> messages = UnityPlayer.getSentMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    @Test
    public void checkFollowsTheGrant() {
        assertEquals(PackageManager.PERMISSION_DENIED,
                PositanoRuntimePermission.checkPermission(mActivity, Manifest.permission.RECORD_AUDIO));
        // Granting on the application's shadow changes what checkPermission returns for this same
        // activity.
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(PackageManager.PERMISSION_GRANTED,
                PositanoRuntimePermission.checkPermission(mActivity, Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void grantedPermissionIsReportedAtOnce() {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The answer is asserted without running the main looper.
        PositanoRuntimePermission.requestPermission(mActivity, Manifest.permission.RECORD_AUDIO);
        assertEquals(CALLBACK + "(PERMISSION_GRANTED)", lastMessage());
    }

    @Test
    public void unlistedPermissionIsNeitherRequestedNorAnswered() {
        int before = UnityPlayer.getSentMessages().size();
        PositanoRuntimePermission.requestPermission(mActivity, Manifest.permission.CAMERA);
        // Runs any posted work, such as a fragment commit, so empty lists mean nothing was queued,
        // not merely that it is still pending.
        ShadowLooper.idleMainLooper();
        assertEquals(before, UnityPlayer.getSentMessages().size());
        assertTrue(mActivity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void deniedRequestIsReportedAndTheFragmentLeaves() {
        PositanoRuntimePermission.requestPermission(mActivity, Manifest.permission.RECORD_AUDIO);
        // Runs the pending commit so the request fragment is attached and listed.
        ShadowLooper.idleMainLooper();
        List<Fragment> fragments = mActivity.getFragmentManager().getFragments();
        assertEquals(1, fragments.size());
        Fragment request = fragments.get(0);

        // The first listed permission has request code 0.
        request.onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Lets the fragment's reply and its removal run before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals(CALLBACK + "(PERMISSION_DENIED)", lastMessage());
        // A null activity shows the fragment has been detached.
        assertNull(request.getActivity());
    }
}
