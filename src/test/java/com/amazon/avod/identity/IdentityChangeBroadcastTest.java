/*
 * Exercises Identity's change broadcast against real account registrations made through
 * MAPAccountManager under Robolectric. setUp resets each singleton the test relies on and seeds
 * the device type and id; tearDown deregisters every account so the next test class starts signed
 * out. The test signs accounts in and out and calls refreshIdentitySync after each change. After
 * each refresh it compares the ordered list of listener calls received so far.
 */
package com.amazon.avod.identity;

import static org.junit.Assert.assertEquals;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import android.content.Context;
import android.os.Bundle;

import com.amazon.avod.acos.TestStorage;
import com.amazon.avod.app.InstallationSource;
import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.cache.CacheComponent;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On a refresh Identity compares the device's accounts against what it persisted last and has its broadcaster tell
 * the listeners of a sign-in, a switch to another account and a sign-out, each once.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityChangeBroadcastTest {
    /**
     * Static, so it survives from one setUp to the next within the class; once it is set, the
     * cache start is skipped.
     */
    private static boolean sCachesStarted;

    private Context mContext;
    private MAPAccountManager mAccounts;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        ConfigRegistry.getInstance().initialize(mContext);
        if (!VersionProperties.getInstance().isInitialized()) {
            VersionProperties.getInstance().initialize(InstallationSource.GOOGLE_PLAY, 1);
        }
        TestStorage.initialize(mContext);
        if (!sCachesStarted) {
            // A singleton that refuses a second start, and outlives the test class.
            CacheComponent.getInstance().initialize(mContext);
            sCachesStarted = true;
        }
        // A fresh AVODMAPInit, given the context and a callback that does nothing, so no instance
        // left by an earlier test is reused.
        AVODMAPInit.resetInstance();
        AVODMAPInit.getInstance().setInitializationDependencies(mContext, () -> { });
        final ConfigEditor internal = ConfigRegistry.getInstance().getConfigEditor(ConfigType.INTERNAL);
        // Seeds the device type and id that DeviceProperties reads when the test initializes it.
        internal.setStringConfig("aiv.DevicePropertiesConfig:deviceTypeId", "A2Z1NVLU6LCAUO");
        internal.setStringConfig("aiv.DevicePropertiesConfig:deviceId", "TESTDSN0001");
        DeviceProperties.resetInstance();
        Identity.resetInstance();
        // Used both to sign accounts in during the test and to deregister them in tearDown.
        mAccounts = new MAPAccountManager(mContext);
    }

    @After
    public void tearDown() throws Exception {
        // The device's accounts outlive a test class: leave it signed out for the others.
        for (final String account : mAccounts.getAccounts()) {
            // get() blocks until each deregistration finishes, before the identity is reset.
            mAccounts.deregisterAccount(account, null).get();
        }
        Identity.resetInstance();
    }

    /**
     * Registers an account with login credentials, waits on the returned future, and returns the
     * account id from the result bundle; the listener messages are built from that same id.
     */
    private String signIn(final String name) throws Exception {
        final Bundle attributes = new Bundle();
        // Initial attributes that are handed to the registration together with the account.
        attributes.putString("PFM", "ATVPDKIKX0DER");
        final Bundle options = new Bundle();
        options.putString("authAccount", name);
        options.putString("password", "secret");
        options.putBundle(MAPAccountManager.KEY_INITIAL_ATTRIBUTES, attributes);
        return mAccounts.registerAccount(RegistrationType.WITH_LOGIN_CREDENTIALS, options, null).get()
                .getString("com.amazon.dcp.sso.property.account.acctId");
    }

    @Test
    public void signInSwitchAndSignOutReachTheListeners() throws Exception {
        // Device properties are initialized before Identity is brought up.
        DeviceProperties.getInstance().initialize(
                new DeviceProperties.InitParams(mContext, "large", "xhdpi", true, "Positano"));
        final Identity identity = Identity.getInstance();
        // initializeMap is called before initializeFull, the order this test keeps.
        identity.initializeMap(mContext);
        identity.initializeFull(mContext);
        // Records each callback in the order it arrives, so the asserts check order as well as
        // count.
        final List<String> heard = new ArrayList<>();
        identity.getIdentityChangeBroadcaster().addListener(new IdentityChangeListener() {
            @Override
            public void onNewUserAcquired(@Nonnull final HouseholdInfo currentHouseholdInfo) {
                // getCurrentUser is an Optional; get() relies on a user being present whenever a
                // new one is acquired.
                heard.add("acquired " + currentHouseholdInfo.getCurrentUser().get().getAccountId());
            }

            @Override
            public void onUserInvalidated(@Nonnull final String directedId) {
                heard.add("invalidated " + directedId);
            }
        });

        final String first = signIn("first@example.com");
        // The refresh is synchronous, so the listener has already run by the time the assert
        // checks.
        identity.refreshIdentitySync(Identity.RefreshSource.LOCAL);
        assertEquals(ImmutableList.of("acquired " + first), heard);

        // Nothing changed since the last refresh: nothing to tell.
        identity.refreshIdentitySync(Identity.RefreshSource.LOCAL);
        assertEquals(1, heard.size());

        // Another account becomes the device's: the old one goes first, then the new one comes.
        final String second = signIn("second@example.com");
        identity.refreshIdentitySync(Identity.RefreshSource.LOCAL);
        assertEquals(ImmutableList.of("acquired " + first, "invalidated " + first, "acquired " + second), heard);

        // With both accounts removed the device holds none, and the refresh reports only the
        // current account, second, as invalidated.
        mAccounts.deregisterAccount(first, null).get();
        mAccounts.deregisterAccount(second, null).get();
        identity.refreshIdentitySync(Identity.RefreshSource.LOCAL);
        assertEquals(ImmutableList.of("acquired " + first, "invalidated " + first, "acquired " + second,
                "invalidated " + second), heard);
    }
}
