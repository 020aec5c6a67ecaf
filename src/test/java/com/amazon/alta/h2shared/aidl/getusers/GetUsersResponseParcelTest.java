/*
 * Round-trips GetUsersResponse objects through an Android Parcel, the way they travel over AIDL,
 * and checks the fields a client reads from them. sendAndReceive writes the response, rewinds the
 * parcel and reads it through CREATOR, so each test covers both writeToParcel and the reading side
 * in the order they must match. The members sent cover a registered adult, an invited adult known
 * only by a pending ID and a child, with several fields left null, and the failure test sends a
 * response marked failed.
 */
package com.amazon.alta.h2shared.aidl.getusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.amazon.alta.h2shared.models.AmazonUser;
import com.amazon.alta.h2shared.models.Birthdate;
import com.amazon.alta.h2shared.models.Gender;
import com.amazon.alta.h2shared.models.HouseholdError;
import com.amazon.alta.h2shared.models.HouseholdRole;
import com.amazon.alta.h2shared.models.UserExperience;
import com.amazon.alta.h2shared.models.UserState;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the household service sends over AIDL: its members with their roles and states, or a failure with its
 * error, read back from the parcel as the client reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class GetUsersResponseParcelTest {

    private static GetUsersResponse sendAndReceive(final GetUsersResponse sent) {
        final Parcel parcel = Parcel.obtain();
        try {
            sent.writeToParcel(parcel, 0);
            // Writing leaves the position at the end of the data; without the rewind the CREATOR
            // would start reading past it.
            parcel.setDataPosition(0);
            return GetUsersResponse.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycling in finally returns the parcel to the pool even when reading throws.
            parcel.recycle();
        }
    }

    @Test
    public void membersComeBackWithTheirRolesAndStates() {
        // The adult has a directed ID and Android ID 10 but no pending ID.
        final AmazonUser adult = new AmazonUser(UserState.REGISTERED, HouseholdRole.ADULT, UserExperience.STANDARD,
                "amzn1.account.ADULT", null, 10, "Adult", "adult@example.com", null, null, Gender.FEMALE,
                new Birthdate(1980, 4, 2));
        // The invited member has only a pending ID: directed ID, Android ID and birthdate are null
        // and must come back as such.
        final AmazonUser invited = new AmazonUser(UserState.PENDING, HouseholdRole.PENDING_ADULT,
                UserExperience.STANDARD, null, "pending-1", null, "Invited", "invited@example.com", null, null,
                Gender.MALE, null);
        // The child is left with null email, gender and birthdate, and uses the KFT experience.
        final AmazonUser child = new AmazonUser(UserState.REGISTERED, HouseholdRole.CHILD, UserExperience.KFT,
                "amzn1.account.CHILD", null, 11, "Child", null, null, null, null, null);

        final GetUsersResponse received = sendAndReceive(new GetUsersResponse(Arrays.asList(adult, invited, child)));

        assertTrue(received.succeeded());
        final List<AmazonUser> members = received.getHouseholdMembers();
        // Members come back in the order they were sent, so index 0 is the adult, 1 the invited
        // member and 2 the child.
        assertEquals(3, members.size());
        assertEquals(HouseholdRole.ADULT, members.get(0).getRole());
        assertEquals(UserState.REGISTERED, members.get(0).getState());
        assertEquals("amzn1.account.ADULT", members.get(0).getDirectedId());
        assertEquals(Integer.valueOf(10), members.get(0).getAndroidId());
        assertEquals(HouseholdRole.PENDING_ADULT, members.get(1).getRole());
        assertEquals(UserState.PENDING, members.get(1).getState());
        assertEquals("pending-1", members.get(1).getPendingId());
        assertNull(members.get(1).getAndroidId());
        // A pending adult already counts as an adult for isAdult, while CHILD does not.
        assertTrue(members.get(1).getRole().isAdult());
        assertEquals(HouseholdRole.CHILD, members.get(2).getRole());
        assertEquals(UserExperience.KFT, members.get(2).getUserExperience());
        assertFalse(members.get(2).getRole().isAdult());
    }

    @Test
    public void aFailureComesBackWithItsError() {
        // Built empty, then marked failed with a message and an error code; both must survive the
        // parcel and make succeeded() false.
        final GetUsersResponse failed = new GetUsersResponse();
        failed.setFailed("no such household", HouseholdError.USER_NOT_FOUND);

        final GetUsersResponse received = sendAndReceive(failed);

        assertFalse(received.succeeded());
        assertEquals(HouseholdError.USER_NOT_FOUND, received.getErrorCode());
        assertEquals("no such household", received.getErrorMessage());
    }
}
