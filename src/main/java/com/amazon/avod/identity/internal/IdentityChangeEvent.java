/*
 * Each constant tells a set of identity change listeners about one kind of change, using the
 * current household and the identity data persisted before the change. Every override first
 * rejects null arguments, then uses checkState to confirm the condition that
 * `IdentityChangeTrigger.resolveChangeTrigger` is expected to have found before choosing that
 * event. It then increments one profiler counter per dispatch and calls the matching listener
 * callback on every listener in iteration order. Each callback is wrapped in its own INFO trace.
 * An exception thrown by a listener propagates to the caller and stops the loop, so later
 * listeners are not called.
 */
package com.amazon.avod.identity.internal;

import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.identity.internal.PersistenceStore.IdentityPersistenceData;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Enumerates all possible events which can be broadcasted to listeners when a change in
 * identity occurs.
 */
public enum IdentityChangeEvent {
    /**
     * Passes the persisted directed ID, which is the user being removed, because the current
     * household no longer holds it. resolveChangeTrigger adds this event alone on a deregister,
     * and before NEW_USER_ACQUIRED on an account switch, so listeners see the old user invalidated
     * before the new one arrives.
     */
    OLD_USER_INVALIDATED {
        @Override
        public void notifyIdentityChangeListeners(@Nonnull final Iterable<IdentityChangeListener> accountChangeListeners,
                                                  @Nonnull final HouseholdInfo currentHousehold,
                                                  @Nonnull final IdentityPersistenceData persistedData) {
            checkNotNull(accountChangeListeners, "accountChangeListeners");
            checkNotNull(currentHousehold, "currentHousehold");
            checkNotNull(persistedData, "persistedData");

            // The persisted ID is the only value handed to listeners. Without this check a null ID
            // would reach every onUserInvalidated call; with it, an IllegalStateException is
            // thrown instead.
            checkState(persistedData.getDirectedId() != null,
                    "Identity change logic should have ensured that the persisted ID is "
                            + "present before triggering a deregister");

            Profiler.incrementCounter("IdentityChangeEvent:OldUserInvalidated");
            for (IdentityChangeListener listener : accountChangeListeners) {
                // A separate trace per listener lets each callback's duration be measured on its
                // own rather than as one total for the whole loop.
                final TraceKey trace = Profiler.beginTrace(TraceLevel.INFO,
                        "IdentityChangeListener:onUserInvalidated");
                listener.onUserInvalidated(persistedData.getDirectedId());
                Profiler.endTrace(trace);
            }
        }
    },
    /**
     * Listeners receive the whole current household instead of an ID, so they can read the new
     * user and any other attributes from one snapshot.
     */
    NEW_USER_ACQUIRED {
        @Override
        public void notifyIdentityChangeListeners(@Nonnull final Iterable<IdentityChangeListener> accountChangeListeners,
                                                  @Nonnull final HouseholdInfo currentHousehold,
                                                  @Nonnull final IdentityPersistenceData persistedData) {
            checkNotNull(accountChangeListeners, "accountChangeListeners");
            checkNotNull(currentHousehold, "currentHousehold");
            checkNotNull(persistedData, "persistedData");
            // Requires the household to report a current user. Without one, the household passed
            // to onNewUserAcquired would carry no user.
            checkState(currentHousehold.getCurrentUser().isPresent(),
                    "Identity change logic should have ensured that a current user is present before triggering a register");

            Profiler.incrementCounter("IdentityChangeEvent:NewUserAcquired");
            for (IdentityChangeListener listener : accountChangeListeners) {
                final TraceKey trace = Profiler.beginTrace(TraceLevel.INFO,
                        "IdentityChangeListener:onNewUserAcquired");
                listener.onNewUserAcquired(currentHousehold);
                Profiler.endTrace(trace);
            }
        }
    },
    /**
     * resolveChangeTrigger adds this event only when the directed ID is unchanged and the
     * persisted and current profile IDs are both non-null and differ.
     */
    PROFILE_SWITCHED {
        @Override
        public void notifyIdentityChangeListeners(@Nonnull final Iterable<IdentityChangeListener> accountChangeListeners,
                                                  @Nonnull final HouseholdInfo currentHousehold,
                                                  @Nonnull final IdentityPersistenceData persistedData) {
            checkNotNull(accountChangeListeners, "accountChangeListeners");
            checkNotNull(currentHousehold, "currentHousehold");
            checkNotNull(persistedData, "persistedData");

            checkState(currentHousehold.getCurrentProfile().isPresent(),
                    "Identity change logic should have ensured there was a current profile before triggering a profile switch event");

            Profiler.incrementCounter("IdentityChangeEvent:ProfileSwitch");
            for (IdentityChangeListener listener : accountChangeListeners) {
                final TraceKey trace = Profiler.beginTrace(TraceLevel.INFO,
                        "IdentityChangeListener:onProfileChanged");
                // The first argument is the previous profile ID from the persisted data. The new
                // profile is read from currentHousehold, which the checkState above guarantees has
                // one.
                listener.onProfileChanged(persistedData.getProfileId(), currentHousehold);
                Profiler.endTrace(trace);
            }
        }
    },
    /**
     * Listeners get the previous marketplace as an Optional plus the household holding the new
     * one.
     */
    AV_MARKETPLACE_CHANGE {
        @Override
        public void notifyIdentityChangeListeners(@Nonnull final Iterable<IdentityChangeListener> accountChangeListeners,
                                                  @Nonnull final HouseholdInfo currentHousehold,
                                                  @Nonnull final IdentityPersistenceData persistedData) {
            checkNotNull(accountChangeListeners, "accountChangeListeners");
            checkNotNull(currentHousehold, "currentHousehold");
            checkNotNull(persistedData, "persistedData");

            // fromNullable turns a null persisted marketplace into absent, so it can be compared
            // with the household's Optional. For example, persisted null and household absent
            // compare equal and the checkState fails. Persisted "X" and household Optional.of("X")
            // also compare equal and throw IllegalStateException.
            final Optional<String> previousMarketplace = Optional.fromNullable(persistedData.getAvMarketplace());

            checkState(!Objects.equal(previousMarketplace, currentHousehold.getAvMarketplace()),
                    "Identity change logic should have ensured that marketplaces don't match "
                    + "before triggering a marketplace change event");

            Profiler.incrementCounter("IdentityChangeEvent:AvMarketplaceChange");
            for (IdentityChangeListener marketplaceChangeListener : accountChangeListeners) {
                final TraceKey trace = Profiler.beginTrace(TraceLevel.INFO,
                        "IdentityChangeListener:onAvMarketplaceUpdated");
                marketplaceChangeListener.onAvMarketplaceUpdated(previousMarketplace, currentHousehold);
                Profiler.endTrace(trace);
            }
        }
    },
    /**
     * Same pattern as the marketplace event, applied to the current country string.
     */
    CURRENT_COUNTRY_CHANGE {
        @Override
        public void notifyIdentityChangeListeners(@Nonnull final Iterable<IdentityChangeListener> accountChangeListeners,
                                                  @Nonnull final HouseholdInfo currentHousehold,
                                                  @Nonnull final IdentityPersistenceData persistedData) {
            checkNotNull(accountChangeListeners, "accountChangeListeners");
            checkNotNull(currentHousehold, "currentHousehold");
            checkNotNull(persistedData, "persistedData");

            // A null persisted country becomes absent. A household country that is also absent
            // therefore counts as no change and fails the check below.
            final Optional<String> previousCountry = Optional.fromNullable(persistedData.getCurrentCountry());

            checkState(!Objects.equal(previousCountry, currentHousehold.getCurrentCountryString()),
                    "Identity change logic should have ensured that current country doesn't match "
                    + "before triggering a current country change event");

            Profiler.incrementCounter("IdentityChangeEvent:CurrentCountryChangeEvent");
            for (IdentityChangeListener currentCountryChangeListener : accountChangeListeners) {
                final TraceKey trace = Profiler.beginTrace(TraceLevel.INFO,
                        "IdentityChangeListener:onCurrentCountryChanged");
                currentCountryChangeListener.onCurrentCountryChanged(previousCountry, currentHousehold);
                Profiler.endTrace(trace);
            }
        }
    },
    /**
     * Same pattern, applied to the video country of record.
     */
    VIDEO_COUNTRY_OF_RECORD_CHANGE {
        @Override
        public void notifyIdentityChangeListeners(@Nonnull final Iterable<IdentityChangeListener> accountChangeListeners,
                                                  @Nonnull final HouseholdInfo currentHousehold,
                                                  @Nonnull final IdentityPersistenceData persistedData) {
            checkNotNull(accountChangeListeners, "accountChangeListeners");
            checkNotNull(currentHousehold, "currentHousehold");
            checkNotNull(persistedData, "persistedData");

            // Wrapping as an Optional keeps the comparison and the value passed to listeners
            // consistent. A missing previous value is reported to listeners as absent, never as
            // null.
            final Optional<String> previousVideoCountryOfRecord = Optional.fromNullable(persistedData.getVideoCountryOfRecord());

            checkState(!Objects.equal(previousVideoCountryOfRecord, currentHousehold.getVideoCountryOfRecordString()),
                    "Identity change logic should have ensured that VCR doesn't match "
                    + "before triggering a VCR change event");

            Profiler.incrementCounter("IdentityChangeEvent:VideoCountryOfRecordChange");
            for (IdentityChangeListener videoCountryOfRecordChangeListener : accountChangeListeners) {
                final TraceKey trace = Profiler.beginTrace(TraceLevel.INFO,
                        "IdentityChangeListener:onVideoCountryOfRecordChanged");
                videoCountryOfRecordChangeListener.onVideoCountryOfRecordChanged(previousVideoCountryOfRecord, currentHousehold);
                Profiler.endTrace(trace);
            }
        }
    };

    /**
     * Contract for every constant. The caller supplies the listeners, the household after the
     * change and the persisted data from before it, and dispatches each event in the order
     * resolveChangeTrigger listed them.
     */
    public abstract void notifyIdentityChangeListeners(@Nonnull final Iterable<IdentityChangeListener> accountChangeListeners,
                                                       @Nonnull final HouseholdInfo currentHousehold,
                                                       @Nonnull final IdentityPersistenceData persistedData);
}
