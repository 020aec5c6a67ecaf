package com.amazon.avod.identity;

import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * Listener for account changes through {@link Identity}. All callbacks default to doing nothing.
 */
public abstract class IdentityChangeListener {
    /**
     * Callback called when an additional user is authenticated.
     *
     * @param currentHouseholdInfo          {@link HouseholdInfo} for the user that was authenticated.
     */
    public void onNewUserAcquired(@Nonnull final HouseholdInfo currentHouseholdInfo) { }

    /**
     * Callback called when the home country of the user has changed.
     *
     * @param country The user's home country if available, else absent.
     * @param currentIdentity  {@link HouseholdInfo} of the primary user.
     */
    public void onCurrentCountryChanged(@Nonnull final Optional<String> country,
                                        @Nonnull final HouseholdInfo currentIdentity) { }

    /**
     * Callback called when the AV marketplace of the user has changed.
     *
     * @param marketplace AV marketplace name if available, else absent.
     * @param currentIdentity  {@link HouseholdInfo} of the primary user.
     */
    public void onAvMarketplaceUpdated(@Nonnull final Optional<String> marketplace,
                                       @Nonnull final HouseholdInfo currentIdentity) { }

    /**
     * Callback called when the video country-of-record of the user has changed.
     *
     * @param country The customer's video COR if available, else absent.
     * @param currentIdentity  {@link HouseholdInfo} of the primary user.
     */
    public void onVideoCountryOfRecordChanged(@Nonnull final Optional<String> country,
                                                  @Nonnull final HouseholdInfo currentIdentity) { }

    /**
     * Callback called when a user is invalidated.
     *
     * @param directedId    DirectedId of the invalid user.
     */
    public void onUserInvalidated(@Nonnull final String directedId) { }

    /**
     * Callback called when the primary profile has changed.
     *
     * @param profileId         Profile ID of the new primary profile.
     * @param currentIdentity   {@link HouseholdInfo} of the primary user.
     */
    public void onProfileChanged(@Nonnull final String profileId,
                                 @Nonnull final HouseholdInfo currentIdentity) { }
}
