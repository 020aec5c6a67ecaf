/*
 * Builds WeblabClientBase instances over an empty temporary directory per test, each registering
 * one weblab whose default treatment is "C" and never contacting the service at start-up. One test
 * follows getWeblab as the weblab is locked to "T1" and unlocked. The other saves a "T2"
 * assignment for "session-1" through a file repository in the same directory and client name. It
 * then checks that a client built afterwards for that session returns it, while a client for
 * another session does not.
 */
package com.amazon.weblab.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.amazon.weblab.mobile.cache.CachePolicyFactory;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.repository.IRepository;
import com.amazon.weblab.mobile.repository.RepositoryFactory;
import com.amazon.weblab.mobile.repository.RepositoryType;
import com.amazon.weblab.mobile.settings.MobileWeblabCachePolicyType;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabOS;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The treatments a weblab client gives for its registered weblabs: defaults, local locks, and the
 * treatments kept from the service for the same session only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WeblabClientBaseTest {
    /**
     * Also names the file repository in the second test, so the saved data and the client refer to
     * the same store.
     */
    private static final String CLIENT = "TestClient";
    private static final String WEBLAB = "AV_PLAYER_FEATURE_123";
    private static final String MARKETPLACE = "marketplace-1";

    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    private Context mContext;
    private File mDirectory;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // TemporaryFolder supplies an empty folder for each test, so nothing saved by one test is
        // seen by another.
        mDirectory = mFolder.newFolder("weblabs");
    }

    private MobileWeblabClientAttributes attributes() {
        final MobileWeblabClientAttributes attributes =
                new MobileWeblabClientAttributes(CLIENT, "TestApp", "1.0", MobileWeblabOS.ANDROID, "15");
        // "C" is the default treatment that getWeblab returns while nothing overrides it.
        attributes.addWeblab(WEBLAB, "C");
        return attributes;
    }

    private WeblabClientBase newClient(final String session) {
        final MobileWeblabRuntimeConfiguration configuration = new MobileWeblabRuntimeConfiguration(mDirectory.getPath());
        // No service is reached in these tests.
        configuration.setUpdateAtInitEnabled(false);
        // The null argument is passed exactly as the constructor receives it in every test here.
        return new WeblabClientBase(attributes(), configuration, session, MARKETPLACE, null, mContext);
    }

    @Test
    public void aRegisteredWeblabGivesItsDefaultUntilLockedAndAgainOnceUnlocked() {
        final WeblabClientBase client = newClient("session-1");

        assertEquals("C", client.getWeblab(WEBLAB).getTreatmentAssignment());

        client.lockWeblab(WEBLAB, "T1");
        assertTrue(client.isWeblabLocked(WEBLAB));
        assertEquals("T1", client.getWeblab(WEBLAB).getTreatmentAssignment());

        client.unlockWeblab(WEBLAB);
        assertFalse(client.isWeblabLocked(WEBLAB));
        assertEquals("C", client.getWeblab(WEBLAB).getTreatmentAssignment());

        // Asking for a weblab that attributes() never registered throws IllegalStateException
        // rather than returning a default.
        try {
            client.getWeblab("AV_NOT_REGISTERED_1");
            fail("an unregistered weblab has no treatment");
        } catch (final IllegalStateException expected) {
            // expected
        }
    }

    @Test
    public void aTreatmentKeptFromTheServiceIsRestoredForTheSameSessionOnly() throws Exception {
        // What an earlier run kept: the service assigned T2 in session-1.
        final IRepository kept = RepositoryFactory.createRepository(RepositoryType.FILE, mDirectory.getPath(), CLIENT,
                CachePolicyFactory.createCachePolicy(MobileWeblabCachePolicyType.DISABLED, null));
        final Date now = new Date();
        kept.setSessionInfo(new SessionInfo("session-1", MARKETPLACE));
        // The assignment's two dates run from now to one day later; the map holds only the
        // registered weblab.
        kept.pushAll(Collections.singletonMap(WEBLAB, new TreatmentAssignment(WEBLAB, "T2", "allocation-7", now,
                new Date(now.getTime() + TimeUnit.DAYS.toMillis(1)), true, now.getTime())), new CustomerInfo(null));
        // Written to disk before any client is built, so the client finds it when it is
        // constructed.
        kept.save();

        // The session id matches the one saved with the assignment, so the saved "T2" wins over
        // the default "C".
        assertEquals("T2", newClient("session-1").getWeblab(WEBLAB).getTreatmentAssignment());
        // A new session starts from the registered default.
        assertEquals("C", newClient("session-2").getWeblab(WEBLAB).getTreatmentAssignment());
    }
}
