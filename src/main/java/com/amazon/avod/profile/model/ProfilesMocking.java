/*
 * Builds a fixed placeholder profile: adult, default, with a shared static placeholder avatar;
 * each call returns a new ProfileModel.
 */
package com.amazon.avod.profile.model;

import javax.annotation.Nonnull;

/**
 * Mocking class providing a placeholder profile.
 */
public class ProfilesMocking {

    private final static AvatarUrls AVATAR_URLS_MOCK = new AvatarUrls("1", "1");
    private final static Avatar AVATAR = new Avatar("0", AVATAR_URLS_MOCK);

    @Nonnull
    public static ProfileModel getProfileMock() {
        return new ProfileModel("hack", "hack", ProfileAgeGroup.ADULT, true, AVATAR);
    }
}
