/*
 * Registers an owner with the MAP account manager from login credentials and initial attributes,
 * then registers a household child from a main token through MAPHelper. The member is only
 * registered after the owner's registration has finished, since it joins the owner's marketplace.
 * Each MAP call returns a future and get() blocks on it, so the steps run strictly in order.
 * registerMember runs inside try so that, whether its assertions pass or fail, every account on
 * the device is deregistered afterwards.
 */
package com.amazon.alta.h2shared.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.os.Bundle;

import com.amazon.alta.h2shared.models.AmazonUser;
import com.amazon.alta.h2shared.models.HouseholdRole;
import com.amazon.alta.h2shared.models.TokenType;
import com.amazon.alta.h2shared.models.UserExperience;
import com.amazon.alta.h2shared.models.UserState;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MultipleAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A member's main token sent by the household service signs the member in on this device: the account is
 * registered in the owner's marketplace, mapped to the member's profile and given the member's household role.
 */
@RunWith(RobolectricTestRunner.class)
public class MAPHelperTokenTest {
    @Test
    public void aMemberTokenRegistersTheMemberWithTheirRole() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final MAPAccountManager accounts = new MAPAccountManager(context);
        final Bundle ownerAttributes = new Bundle();
        ownerAttributes.putString("PFM", "ATVPDKIKX0DER");
        final Bundle owner = new Bundle();
        owner.putString("authAccount", "owner-token-test@example.com");
        owner.putString("password", "secret");
        owner.putInt("profile_mapping", 0);
        // The owner's attributes go in as a bundle under KEY_INITIAL_ATTRIBUTES, set at
        // registration rather than afterwards.
        owner.putBundle(MAPAccountManager.KEY_INITIAL_ATTRIBUTES, ownerAttributes);
        // get() waits for the registration to finish; a failed registration surfaces here as an
        // exception thrown out of the test.
        accounts.registerAccount(RegistrationType.WITH_LOGIN_CREDENTIALS, owner, null).get();
        try {
            registerMember(context, accounts);
        } finally {
            // The device's accounts outlive a test class: leave it signed out for the others.
            for (final String account : accounts.getAccounts()) {
                // Each deregistration is awaited before the next, so no account is left when the
                // test ends.
                accounts.deregisterAccount(account, null).get();
            }
        }
    }

    private static void registerMember(final Context context, final MAPAccountManager accounts) throws Exception {
        // The child has no directed or pending ID yet, only Android profile 11; the directed ID
        // comes from the registration below.
        final AmazonUser child = new AmazonUser(UserState.REGISTERED, HouseholdRole.CHILD, UserExperience.KFT,
                null, null, 11, "Child", null, null, null, null, null);
        final CustomerAttributeStore attributes = CustomerAttributeStore.getInstance(context);
        final MultipleAccountManager mappings = new MultipleAccountManager(context);
        final MAPHelper helper = new MAPHelper(accounts, mappings, attributes);
        // Returns the directed ID of the account created from the child's main token.
        final String directedId = helper.registerAccountWithToken(child, "child-main-token", TokenType.AT_MAIN);

        assertNotNull(directedId);
        // The Android profile 11 given on the child is now mapped to the new account.
        assertEquals(directedId, helper.getAndroidAccountMapping(11));
        // The role is stored as a customer attribute under the client service package's key,
        // holding the role's name, here CHILD.
        assertEquals("CHILD", CustomerAttributeStore.getValueOrAttributeDefault(attributes.peekAttribute(directedId,
                MAPHelper.MAPAttribute.ROLE.getPackageKey("com.amazon.alta.h2clientservice"))));
        // The same token again names the account already there.
        assertEquals(directedId, helper.registerAccountWithToken(child, "child-main-token", TokenType.AT_MAIN));
    }
}
