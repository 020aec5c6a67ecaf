package com.amazon.avod.experiments;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Deprecated in favor of mobile weblabs.
 *
 * This class represents a weblab (experiment).
 */
@Deprecated
public class Weblab implements Experiment {

    private final String mName;
    private final State mState;
    private final String mTreatment;
    private final Optional<Long> mLastUpdateTime;

    /**
     * One-way flag: nothing here clears it once setStale is called.
     */
    private volatile boolean mIsStale;

    /**
     * Creates a new instance of Weblab.
     *
     * @param name the name of the weblab
     * @param state the state of the weblab
     * @param treatment the treatment assigned to the weblab
     * @param lastUpdateTime the last time the weblab was updated from the weblab server.
     */
    @VisibleForTesting
    public Weblab(@Nonnull final String name,
                  @Nonnull final State state,
                  @Nonnull final String treatment,
                  @Nonnull final Optional<Long> lastUpdateTime) {

        mName = Preconditions.checkNotNull(name, "name");
        mState = Preconditions.checkNotNull(state, "state");
        mTreatment = Preconditions.checkNotNull(treatment, "treatment");
        mLastUpdateTime = Preconditions.checkNotNull(lastUpdateTime, "lastUpdateTime");

        mIsStale = false;

        // Invariant: an UNSYNCED weblab never has an update time, and every other state must have
        // one.
        if (mState.equals(State.UNSYNCED)) {
            Preconditions.checkState(!mLastUpdateTime.isPresent(), "unsynced experiment can't have an mtime");
        } else {
            Preconditions.checkState(mLastUpdateTime.isPresent(), "missing mtime");
        }
    }

    /**
     * Equality uses only name, state and treatment. Update time and the stale flag are ignored,
     * matching hashCode.
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }

        if (!(object instanceof Weblab)) {
            return false;
        }

        final Weblab other = (Weblab)object;

        //compare name, state and treatment to equality
        return Objects.equal(mName, other.mName) &&
                Objects.equal(mState, other.mState) &&
                Objects.equal(mTreatment, other.mTreatment);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return mName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public State getState() {
        return mState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimeSinceSync(final TimeUnit inUnits) {
        // Calling this on an UNSYNCED weblab throws, because the absent time cannot be read. For
        // example, updated 5000 ms ago and asked in SECONDS, it returns 5.
        return inUnits.convert(System.currentTimeMillis() - mLastUpdateTime.get(), TimeUnit.MILLISECONDS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTreatment() {
        return mTreatment;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mName, mState, mTreatment);
    }

    /**
     * @return Check if the weblab returned from server is stale.
     */
    public boolean isStale() {
        return mIsStale;
    }

    /**
     * Set the weblab as stale.
     */
    public void setStale() {
        this.mIsStale = true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", mName)
                .add("state", mState)
                .add("treatment", mTreatment)
                .add("lastupdated", mLastUpdateTime.or(0L))
                .toString();
    }

}
