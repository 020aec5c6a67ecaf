/*
 * Binds PositanoService in Robolectric and talks to it through Messengers, as a bound client
 * would: each request is a Bundle whose command and application id are char arrays, and replies
 * reach a main-looper Handler that stores their data. The tests check which command starts the
 * client activity, which one answers with a return code, and that a missing or unknown command
 * yields neither a reply nor an activity start.
 */
package com.amazon.asxr.positano.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.amazon.asxr.positano.PositanoUnityPlayerActivity;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app binds PositanoService and sends it commands as messages. */
@RunWith(RobolectricTestRunner.class)
public class PositanoServiceTest {
    /**
     * The reply handler fills this list in arrival order, so each test's reply count is its size.
     */
    private final List<Bundle> mReplies = new ArrayList<>();
    private Messenger mService;
    private Messenger mReplyTo;

    @Before
    public void setUp() {
        final PositanoService service = Robolectric.buildService(PositanoService.class).create().get();
        // Wraps the IBinder from onBind in a Messenger, the way a client holding the binding
        // would.
        mService = new Messenger(service.onBind(new Intent()));
        // Runs on the main looper, so replies are only handled when that looper is idled, as send
        // does.
        mReplyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                mReplies.add(msg.getData());
            }
        });
    }

    /**
     * Either argument may be null, and its key is then left out of the Bundle entirely;
     * aMessageWithoutACommandIsIgnored builds its request this way.
     */
    private void send(final String command, final String applicationId) throws RemoteException {
        final Bundle request = new Bundle();
        if (command != null) {
            // Values go in as char arrays, and the return code is read back with getCharArray.
            request.putCharArray(PositanoServiceHelper.INTENT_COMMAND, command.toCharArray());
        }
        if (applicationId != null) {
            request.putCharArray(PositanoServiceHelper.APPLICATION_ID, applicationId.toCharArray());
        }
        final Message message = Message.obtain();
        message.setData(request);
        // Without replyTo the service would have no Messenger to answer on.
        message.replyTo = mReplyTo;
        mService.send(message);
        // Runs the main looper's queued work, replies to mReplyTo included, so the checks after
        // send see the outcome straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchCommandStartsTheClientInANewTask() throws RemoteException {
        send("LAUNCH_POSITANO_CLIENT", null);

        final Application application = RuntimeEnvironment.getApplication();
        final Intent started = shadowOf(application).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(PositanoUnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        // Only the NEW_TASK bit is masked out, so other flags on the intent don't affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(0, mReplies.size());
    }

    @Test
    public void entitlementCheckWithoutARegisteredAccountAnswersNotAuthenticated() throws RemoteException {
        send("ENTITLEMENT_CHECK", "com.example.caller");

        assertEquals(1, mReplies.size());
        assertEquals("NOT_AUTHENTICATED",
                new String(mReplies.get(0).getCharArray(PositanoServiceHelper.RETURN_CODE)));
    }

    @Test
    public void entitlementCheckWithASignedInAccountAnswersSuccess() throws Exception {
        final MAPAccountManager accounts = new MAPAccountManager(RuntimeEnvironment.getApplication());
        final Bundle credentials = new Bundle();
        credentials.putString("authAccount", "service-test@example.com");
        credentials.putString("password", "secret");
        accounts.registerAccount(RegistrationType.WITH_LOGIN_CREDENTIALS, credentials, null).get();
        try {
            // The reply is handled inside send, before the finally block deregisters the account,
            // so the check below reflects the signed-in state.
            send("ENTITLEMENT_CHECK", "com.example.caller");
        } finally {
            // The device's accounts outlive a test class: leave it signed out for the others.
            accounts.deregisterAccount(accounts.getAccount(), null).get();
        }

        assertEquals(1, mReplies.size());
        assertEquals("SUCCESS", new String(mReplies.get(0).getCharArray(PositanoServiceHelper.RETURN_CODE)));
    }

    @Test
    public void anUnknownCommandIsIgnored() throws RemoteException {
        send("NO_SUCH_COMMAND", null);

        assertEquals(0, mReplies.size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aMessageWithoutACommandIsIgnored() throws RemoteException {
        send(null, "com.example.caller");

        assertEquals(0, mReplies.size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
