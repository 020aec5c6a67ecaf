package com.amazon.avod.identity;

import static org.junit.Assert.assertEquals;

import com.amazon.avod.identity.internal.IdentityChangeEvent;
import com.amazon.avod.identity.internal.IdentityChangeTrigger;
import com.amazon.avod.identity.internal.PersistenceStore.IdentityPersistenceData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The household compared against what was persisted last turns into sign-in and sign-out events, which the
 * broadcaster hands to its listeners, in the order Identity does it on a refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityChangeBroadcastTest {
    private IdentityChangeBroadcaster mBroadcaster;
    private final List<String> mHeard = new ArrayList<>();

    @Before
    public void setUp() {
        // The broadcaster waits for Identity to finish initializing; this one counts as initialized.
        Identity.setInstance(new Identity() {
            @Override
            public void waitOnInitializationUninterruptibly() {
            }
        });
        mBroadcaster = new IdentityChangeBroadcaster();
        mBroadcaster.addListener(new IdentityChangeListener() {
            @Override
            public void onNewUserAcquired(@Nonnull final HouseholdInfo currentHouseholdInfo) {
                mHeard.add("acquired " + currentHouseholdInfo.getCurrentUser().get().getAccountId());
            }

            @Override
            public void onUserInvalidated(@Nonnull final String directedId) {
                mHeard.add("invalidated " + directedId);
            }
        });
    }

    @After
    public void tearDown() {
        Identity.resetInstance();
    }

    private static HouseholdInfo signedIn(final String directedId) {
        final User user = new User(User.Role.ADULT, directedId, 0);
        return new HouseholdInfo(new Users(user, user, user, ImmutableMap.of(directedId, user),
                new Users.MarketplaceInfo("ATVPDKIKX0DER", null)), Profiles.Factory.UNAVAILABLE_NOT_REGISTERED,
                VideoRegion.NOT_RETRIEVED);
    }

    private static IdentityPersistenceData persisted(final String directedId) {
        return new IdentityPersistenceData("ATVPDKIKX0DER", directedId, null, null, null);
    }

    /** What Identity does on a refresh: resolve the events, then broadcast each. */
    private void refresh(final HouseholdInfo current, final IdentityPersistenceData last) {
        final IdentityChangeTrigger trigger = IdentityChangeTrigger.resolveChangeTrigger(current, last);
        for (final IdentityChangeEvent event : trigger.getEventsToBroadcastOnTrigger()) {
            mBroadcaster.notifyIdentityChange(event, trigger.getCurrentHousehold(), trigger.getPersistedData());
        }
    }

    @Test
    public void signInSwitchAndSignOutReachTheListeners() {
        final HouseholdInfo signedOut = new HouseholdInfo(Users.UNREGISTERED,
                Profiles.Factory.UNAVAILABLE_NOT_REGISTERED, VideoRegion.NOT_RETRIEVED);

        refresh(signedIn("amzn1.account.A"), new IdentityPersistenceData(null, null, null, null, null));
        assertEquals(ImmutableList.of("acquired amzn1.account.A"), mHeard);

        // The same user as persisted: nothing to tell.
        refresh(signedIn("amzn1.account.A"), persisted("amzn1.account.A"));
        assertEquals(1, mHeard.size());

        // Another account: the old one goes first, then the new one comes.
        refresh(signedIn("amzn1.account.B"), persisted("amzn1.account.A"));
        assertEquals(ImmutableList.of("acquired amzn1.account.A", "invalidated amzn1.account.A",
                "acquired amzn1.account.B"), mHeard);

        refresh(signedOut, persisted("amzn1.account.B"));
        assertEquals("invalidated amzn1.account.B", mHeard.get(3));
        assertEquals(4, mHeard.size());
    }
}
