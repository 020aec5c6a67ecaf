package com.amazon.avod.identity.internal;

import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.User;
import com.amazon.avod.identity.VideoRegionError;
import com.amazon.avod.identity.internal.PersistenceStore.IdentityPersistenceData;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Identifies changes in the current directed ID and profile ID and resolves them to a set of event
 * (e.g. account register or profile switch) and a corresponding household for broadcasting
 * events to corresponding listeners.
 */
public class IdentityChangeTrigger {
    /**
     * The list keeps insertion order. On an account switch OLD_USER_INVALIDATED comes before
     * NEW_USER_ACQUIRED.
     */
    private final ImmutableList<IdentityChangeEvent> mEventsToBroadcastOnTrigger;
    private final HouseholdInfo mCurrentHousehold;
    private final IdentityPersistenceData mPersistedData;

    IdentityChangeTrigger(@Nonnull final ImmutableList<IdentityChangeEvent> eventsToBroadcastOnTrigger,
                                 @Nonnull final HouseholdInfo currentHousehold,
                                 @Nonnull final IdentityPersistenceData persistedData) {
        mEventsToBroadcastOnTrigger = checkNotNull(eventsToBroadcastOnTrigger, "eventsToBroadcastOnTrigger");
        mCurrentHousehold = checkNotNull(currentHousehold, "currentHousehold");
        mPersistedData = checkNotNull(persistedData, "persistedData");
    }

    /**
     * Resolves the changes between the current and previous states, producing a
     * IdentityChangeTrigger object to trigger listener broadcasts on.
     *
     * @param currentHousehold The current household
     * @param persistedData The previously persisted identity data
     * @return A trigger with details on the before and after state and events to do; may be 'no change'
     */
    @Nonnull
    public static IdentityChangeTrigger resolveChangeTrigger(@Nonnull final HouseholdInfo currentHousehold,
                                                             @Nonnull final IdentityPersistenceData persistedData) {
        final ImmutableList<IdentityChangeEvent> eventsToBroadcastOnTrigger;

        // With no package-level user the current directed ID is null, which compares against a
        // null persisted ID as "no change".
        final Optional<User> currentUser = currentHousehold.getUsers().getPackageLevelUser();
        @Nullable final String currentDirectedId = (currentUser.isPresent()) ? currentUser.get().getAccountId() : null;

        /*
         * If the user has changed, only the user change events are broadcast and
         * no other attributes are analyzed.
         */
        if (!Objects.equal(persistedData.getDirectedId(), currentDirectedId)) {
            final ImmutableList.Builder<IdentityChangeEvent> builder = ImmutableList.builder();

            // Both IDs present and different means an account switch: the old user is invalidated
            // first, then the new one is acquired.
            if (persistedData.getDirectedId() != null && currentDirectedId != null) {
                Profiler.incrementCounter("IdentityChangeTrigger:AccountSwitch");
                builder.add(IdentityChangeEvent.OLD_USER_INVALIDATED, IdentityChangeEvent.NEW_USER_ACQUIRED);
            } else if (currentDirectedId != null) {
                Profiler.incrementCounter("IdentityChangeTrigger:Register");
                builder.add(IdentityChangeEvent.NEW_USER_ACQUIRED);
            } else if (persistedData.getDirectedId() != null) {
                Profiler.incrementCounter("IdentityChangeTrigger:Deregister");
                builder.add(IdentityChangeEvent.OLD_USER_INVALIDATED);
            } else {
                // If both IDs were null they would be equal and this block would not be entered.
                Preconditions2.fail("Unreachable line");
            }

            eventsToBroadcastOnTrigger = builder.build();
            // The early return means profile, marketplace and country differences are ignored in
            // the same pass as a user change.
            return new IdentityChangeTrigger(eventsToBroadcastOnTrigger, currentHousehold, persistedData);
        }

        /*
         * If user hasn't changed, check whether other attributes have changed.
         */
        final ImmutableList.Builder<IdentityChangeEvent> builder = ImmutableList.builder();
        final Optional<ProfileModel> currentProfile = currentHousehold.getCurrentProfile();

        @Nullable final String currentProfileId = (!currentProfile.isPresent()) ? null : currentProfile.get().getProfileId();
        // A profile switch needs both IDs present. A profile appearing (null to "p1") or
        // disappearing produces no event.
        if (!Objects.equal(persistedData.getProfileId(), currentProfileId) && persistedData.getProfileId() != null && currentProfileId != null) {
            Profiler.incrementCounter("IdentityChangeTrigger:ProfileSwitch");
            builder.add(IdentityChangeEvent.PROFILE_SWITCHED);
        }

        final Optional<String> currentMarketplace = currentHousehold.getAvMarketplace();
        // A persisted null and an absent current marketplace are equal here, so there is no event.
        if (!Objects.equal(persistedData.getAvMarketplace(), currentMarketplace.orNull())) {
            /*
             * If the video region has not been retrieved yet, the marketplace difference is not
             * treated as a change and no further attributes are checked.
             */
            final Optional<VideoRegionError> reason = currentHousehold.getVideoRegionAbsenceReason();

            final boolean unknownCountryOfRecord = reason.isPresent()
                    && (reason.get() == VideoRegionError.NOT_RETRIEVED
                        || reason.get() == VideoRegionError.NOT_RETRIEVED_SE
                        || reason.get() == VideoRegionError.NOT_RETRIEVED_STE
                        || reason.get() == VideoRegionError.NOT_RETRIEVED_UHE
                        || reason.get() == VideoRegionError.NOT_RETRIEVED_MATE
            );

            if (unknownCountryOfRecord) {
                Profiler.incrementCounter("IdentityChangeTrigger:VideoRegionUnknown");
                // This keeps any PROFILE_SWITCHED already added, drops the marketplace change, and
                // skips the VCR and current-country checks.
                return new IdentityChangeTrigger(builder.build(), currentHousehold, persistedData);
            } else {
                Profiler.incrementCounter("IdentityChangeTrigger:MarketplaceChange");
                builder.add(IdentityChangeEvent.AV_MARKETPLACE_CHANGE);
            }
        }

        final Optional<String> currentVideoCountryOfRecord = currentHousehold.getVideoCountryOfRecordString();
        if (!Objects.equal(persistedData.getVideoCountryOfRecord(), currentVideoCountryOfRecord.orNull())) {
            Profiler.incrementCounter("IdentityChangeTrigger:VideoCountryOfRecordChange");
            builder.add(IdentityChangeEvent.VIDEO_COUNTRY_OF_RECORD_CHANGE);
        }

        final Optional<String> currentCurrentCountry = currentHousehold.getCurrentCountryString();
        if (!Objects.equal(persistedData.getCurrentCountry(), currentCurrentCountry.orNull())) {
            Profiler.incrementCounter("IdentityChangeTrigger:CurrentCountryChange");
            builder.add(IdentityChangeEvent.CURRENT_COUNTRY_CHANGE);
        }

        return new IdentityChangeTrigger(builder.build(), currentHousehold, persistedData);
    }

    @Nonnull
    public HouseholdInfo getCurrentHousehold() {
        return mCurrentHousehold;
    }

    @Nonnull
    public ImmutableList<IdentityChangeEvent> getEventsToBroadcastOnTrigger() {
        return mEventsToBroadcastOnTrigger;
    }

    @Nonnull
    public IdentityPersistenceData getPersistedData() {
        return mPersistedData;
    }

    /**
     * @return A debug string describing the trigger, i.e. the events to trigger if not empty and the current and persisted data
     */
    @Override
    public String toString() {
        // An empty event list reads as "match", meaning the persisted data already reflects the
        // household.
        final String matchString = mEventsToBroadcastOnTrigger.isEmpty() ? "match" : String.format("no match (%s)", mEventsToBroadcastOnTrigger);
        return MoreObjects.toStringHelper(this.getClass().getSimpleName())
                .add("result", matchString)
                .add("current", mCurrentHousehold)
                .add("persisted", mPersistedData)
                .toString();
    }
}
