package com.amazon.avod.experiments;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.experiments.override.PersistentOverride;
import com.amazon.avod.experiments.override.ServerConfigClampOverride;
import com.amazon.weblab.mobile.IMobileWeblab;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Represents a single mobile Weblab.  It provides a way for clients of the Weblab to:
 *     trigger - Indicate that a customer triggered a Weblab
 *     getTreatment - Determine what treatment this device has for the Weblab
 *     Overrides - Debug overrides and server config clamps replace the assigned treatment
 */
public class MobileWeblab {

    /**
     * Default for the shorter constructors: resolve the treatment once and keep it until the
     * process ends.
     */
    private static final boolean SHOULD_PERSIST_FOR_APP_LIFE = true;

    /**
     * This is a "fake" Weblab that always reports treatment C.
     */
    @OnlyForTesting
    public static final MobileWeblab TEST_WEBLAB = new MobileWeblab("Test") {
        // Bypasses saveTreatmentIfNeeded, so debug overrides, clamps and WeblabOS assignments
        // never change this result.
        @Override
        @Nonnull
        public WeblabTreatment getCurrentTreatment() {
            return WeblabTreatment.C;
        }
    };

    private final WeblabTreatment mDefaultTreatment;
    private final boolean mShouldPersistForAppLifeCycle;
    private final String mName;
    private final ServerConfigClampOverride mServerConfigClampOverride;
    private final PersistentOverride mDebugOverride;
    private final MobileWeblabManager mMobileWeblabManager;

    private volatile boolean mIsSetForAppLife = false;
    private volatile boolean mIsConfigOverridden = false;
    private volatile WeblabTreatment mCurrentTreatment;

    /**
     * Creates a Weblab with the given name.  The default treatment will be C and the treatment will
     * be stored for the life of the app.
     * @param name name of the Weblab.
     */
    public MobileWeblab(@Nonnull final String name) {
        this(name, WeblabTreatment.C, SHOULD_PERSIST_FOR_APP_LIFE);
    }

    /**
     * Creates a Weblab with the given name and default treatment.  The treatment will be stored for the life of the app.
     * @param name name of the Weblab.
     * @param defaultTreatment the default treatment of the Weblab.
     */
    public MobileWeblab(@Nonnull final String name, @Nonnull final WeblabTreatment defaultTreatment) {
        this(name, defaultTreatment, SHOULD_PERSIST_FOR_APP_LIFE);
    }

    /**
     * Creates a Weblab with the given name, default and persistence.
     * @param name name of the Weblab.
     * @param defaultTreatment the default treatment of the Weblab.
     * @param shouldPersistForAppLifeCycle true if the Weblab treatment should stay for app lifecycle.  False is the Weblab should
     * be requested on every Weblab trigger and treatment call.
     */
    public MobileWeblab(@Nonnull final String name, @Nonnull final WeblabTreatment defaultTreatment, final boolean shouldPersistForAppLifeCycle) {
        // The debug override is stored under this Weblab's name with the "debugOrQaHooks" key, and
        // treatments come from the process-wide manager singleton.
        this(name, defaultTreatment, shouldPersistForAppLifeCycle, new ServerConfigClampOverride(), new PersistentOverride(name,
                "debugOrQaHooks"), MobileWeblabManager.getInstance());
    }


    @VisibleForTesting
    /*package*/ MobileWeblab(@Nonnull final String name, @Nonnull final WeblabTreatment defaultTreatment, final boolean shouldPersistForAppLifeCycle,
                             @Nonnull final ServerConfigClampOverride serverConfigClampOverride, @Nonnull final PersistentOverride debugOverride,
                             @Nonnull final MobileWeblabManager mobileWeblabManager) {
        this.mName = Preconditions.checkNotNull(name, "name");
        this.mDefaultTreatment = Preconditions.checkNotNull(defaultTreatment, "defaultTreatment");
        // Starts at the default so getCurrentTreatment never returns null, even before the first
        // resolution.
        this.mCurrentTreatment = mDefaultTreatment;
        this.mShouldPersistForAppLifeCycle = shouldPersistForAppLifeCycle;
        this.mServerConfigClampOverride = Preconditions.checkNotNull(serverConfigClampOverride, "serverConfigClampOverride");
        this.mDebugOverride = Preconditions.checkNotNull(debugOverride, "debugOverride");
        this.mMobileWeblabManager = Preconditions.checkNotNull(mobileWeblabManager, "mobileWeblabManager");
    }

    /**
     * Enforces the contract regarding the persistence of treatments.
     */
    private synchronized void saveTreatmentIfNeeded() {
        // With persistence on, this runs only once. With persistence off, every
        // getCurrentTreatment, isOverrideEnabledAndInUse and trigger call resolves the treatment
        // again.
        if (!mShouldPersistForAppLifeCycle || !mIsSetForAppLife) {
            // Set before resolving. With persistence on, later calls return whatever this first
            // pass stored.
            mIsSetForAppLife = true;

            //Treatment overrides always win.
            if (mDebugOverride.isOverrideEnabled()) {
                // Precedence is: debug override, then server clamp, then the WeblabOS assignment,
                // then the default.
                mCurrentTreatment = mDebugOverride.getTreatmentOverride(mName);
                mIsConfigOverridden = true;
                //Server config clamp overrides are next in the pecking order.
            } else {
                final Optional<WeblabTreatment> clampedTreatment = mServerConfigClampOverride.getClamp(mName);
                if (clampedTreatment.isPresent()) {
                    mCurrentTreatment = clampedTreatment.get();
                    mIsConfigOverridden = true;
                    //No treatment overrides, no clamps.  Regular Weblab activity follows.
                } else {
                    // Absent when Weblabs were disabled at init, init has not finished, or no
                    // client exists because no user or marketplace was known.
                    final Optional<IMobileWeblab> mobileWeblab = mMobileWeblabManager.getWeblab(mName);

                    //Use the default treatment if there is no recorded treatment.  No treatment is recorded when
                    //MobileWeblabManager is not initialized.
                    if (!mobileWeblab.isPresent()) {
                        mCurrentTreatment = mDefaultTreatment;
                        // A default fallback counts as overridden, so trigger records nothing for
                        // it.
                        mIsConfigOverridden = true;
                    } else {
                        // Matching ignores case, so an assignment of "t2" resolves to T2.
                        final Optional<WeblabTreatment> itreatment = WeblabTreatment.fromString(mobileWeblab.get().getTreatmentAssignment());

                        if (!itreatment.isPresent()) {
                            //Unknown treatment assignment: fall back to the default treatment
                            mCurrentTreatment = mDefaultTreatment;
                            mIsConfigOverridden = true;
                        } else {
                            mCurrentTreatment = itreatment.get();
                            mIsConfigOverridden = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the current treatment assignment for this Weblab, taking into account local overrides.
     * This may be a debug override or a server config clamp.
     * @return a non-{@code null} {@code WeblabTreatment}.
     */
    @Nonnull
    public WeblabTreatment getCurrentTreatment() {
        saveTreatmentIfNeeded();
        return mCurrentTreatment;
    }

    /**
     * @return the debug override for the given weblab
     */
    public WeblabTreatment getDebugOverrideTreatment() {
        return mDebugOverride.getTreatmentOverride(mName);
    }

    /**
     * @return the name of the Weblab
     */
    @Nonnull
    public String getName() {
        return mName;
    }

    /**
     * @return true if the weblab has a debug override.
     */
    public boolean isDebugOverrideEnabled() {
        return mDebugOverride.isOverrideEnabled();
    }

    /**
     * @return true if a clamp, debug override or default fallback is in force
     */
    public boolean isOverrideEnabledAndInUse() {
        saveTreatmentIfNeeded();
        // True for a debug override, a clamp, a missing client or an unrecognised assignment.
        return mIsConfigOverridden;
    }

    /**
     * Resets the debug override for this weblab
     */
    public void resetDebugOverride() {
        mDebugOverride.resetOverride();
    }

    /**
     * Sets the debug override for this weblab.
     */
    public void setDebugOverride(@Nonnull final WeblabTreatment treatmentOverride) {
        Preconditions.checkNotNull(treatmentOverride, "treatmentOverride");
        mDebugOverride.setTreatmentOverride(treatmentOverride);
    }

    /**
     * @return string representation of Weblab.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", mName)
                .add("defaultTreatment", mDefaultTreatment)
                .add("shouldPersistForAppLifeCycle", mShouldPersistForAppLifeCycle)
                .toString();
    }

    /**
     * Indicates that a customer triggered a Weblab.
     */
    public void trigger() {
        // Triggers are recorded only for treatments that came from WeblabOS itself.
        if (!isOverrideEnabledAndInUse()) {
            Optional<IMobileWeblab> mwl = mMobileWeblabManager.getWeblab(mName);
            // Case-insensitive comparison against getValue(). The trigger is recorded only if the
            // client's assignment still equals the stored treatment.
            if(mwl.isPresent() && mwl.get().getTreatmentAssignment().equalsIgnoreCase(mCurrentTreatment.getValue())) {
                mwl.get().recordTrigger();
            }
        }
    }

}
