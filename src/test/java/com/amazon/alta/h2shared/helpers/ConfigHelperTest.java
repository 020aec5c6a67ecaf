/*
 * Stores and reads one user's household role and state through ConfigHelper, built on the
 * Robolectric application with a real AndroidUserHelper and ReflectionHelper. Every read and write
 * names user 0. The second test puts a raw string straight into secure settings under the
 * USER_ROLE key, without going through ConfigHelper, to see how an unparsable stored role reads
 * back.
 */
package com.amazon.alta.h2shared.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import com.amazon.alta.h2shared.models.HouseholdRole;
import com.amazon.alta.h2shared.models.SettingsKey;
import com.amazon.alta.h2shared.models.UserState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConfigHelperTest {
    private static final int USER_ID = 0;

    private Context mContext;
    private ConfigHelper mConfigHelper;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mConfigHelper = new ConfigHelper(mContext, new AndroidUserHelper(mContext, new ReflectionHelper()));
    }

    @Test
    public void storedRoleAndStateAreReadBackForTheUser() {
        mConfigHelper.setHouseholdRole(USER_ID, HouseholdRole.PENDING_ADULT);
        mConfigHelper.setUserState(USER_ID, UserState.REGISTERED);

        assertEquals(HouseholdRole.PENDING_ADULT, mConfigHelper.getHouseholdRole(USER_ID));
        assertEquals(UserState.REGISTERED, mConfigHelper.getUserState(USER_ID));
    }

    @Test
    public void unknownOrClearedValuesReadAsNotStored() {
        // "GRANDPARENT" names no HouseholdRole, so reading the role gives null instead of
        // throwing.
        Settings.Secure.putString(mContext.getContentResolver(), SettingsKey.USER_ROLE.toString(), "GRANDPARENT");
        // Setting the state to null clears it, and a cleared state also reads back as null.
        mConfigHelper.setUserState(USER_ID, null);

        assertNull(mConfigHelper.getHouseholdRole(USER_ID));
        assertNull(mConfigHelper.getUserState(USER_ID));
    }
}
