package com.amazon.weblab.mobile.model;

import java.util.Date;

/**
 * <p>
 * Class that holds the treatment information.
 * </p>
 * <b>WARNING:</b> this class is not thread safe.
 */
public final class TreatmentAssignment implements Cloneable {

    /**
     * <p>
     * A version token indicating the default allocation version.
     * </p>
     */
    public static final String DEFAULT_ALLOCATION_VERSION = "com.amazon.weblab.mobile.version.Default";

    /**
     * <p>
     * A version token indicating that this version has been locked.
     * </p>
     */
    public static final String LOCKED_ALLOCATION_VERSION = "com.amazon.weblab.mobile.version.Locked";

    /**
     * Information (<code>boolean</code>) identifying whether this treatment assignment can be triggered or not.
     */
    private boolean mCanTrigger;

    /**
     * Date when this treatment was last modified.
     */
    private Date mDateModified;

    /**
     * Information (<code>boolean</code>) identifying whether this treatment assignment is locked or not. A treatment
     * assignment initially is not locked.
     */
    private boolean mLocked;

    /**
     * The suggested expiration date of this treatment assignment.
     */
    private Date mSuggestedExpiration;

    /**
     * Treatment value when asked against a specific weblab.
     */
    private String mTreatment;

    /**
     * Version of this treatment assignment.
     */
    private String mVersion;

    /**
     * Weblab value name, same used as key to identify the treatment assignments.
     */
    private String mWeblab;

    /**
     * Flag used to determine when allocation or treatment has been changed
     */
    private boolean mAllocationChanged;

    /**
     * The date when this treatment assignment should be kept in cache in UTC time zone in milliseconds
     */
    private long mKeepInCacheDateInMillis;

    /**
     * <p>
     * Constructs a treatment assignment instance.
     * </p>
     *
     * @param weblab               the weblab key not <code>null</code> nor empty.
     * @param treatment            the treatment value associated to this TreatmentAssignment not <code>null</code> nor empty.
     * @param version              the version value used as change token not <code>null</code> nor empty.
     * @param dateModified         the last modification date.
     * @param suggestedExpiration  the suggested expiration for this treatment assignment
     * @param canTrigger           {@code true} to set this instance as triggerable; otherwise {@code false}.
     * @param keepInCacheDateInMillis
     *                            the date in millis until which this treatment assignment should be kept in
     *                            cache, as returned by {@link Date#getTime()}.
     * @throws IllegalArgumentException if:
     *                                  <ul>
     *                                  <li>any of the {#weblab}, {#treatment} or {#version} is {@code null} or empty.</li>
     *                                  <li>any of the {#dateModified} or {#suggestedExpiration} is {@code null}</li>
     *                                  </ul>
     */
    public TreatmentAssignment(String weblab,
                               String treatment,
                               String version,
                               Date dateModified,
                               Date suggestedExpiration,
                               boolean canTrigger,
                               long keepInCacheDateInMillis) {

        // Checks run in this order: weblab, treatment, version, dateModified, suggestedExpiration.
        // The first failure decides the message.
        if ((weblab == null) || (weblab.isEmpty())) {
            throw new IllegalArgumentException("weblab can't be null nor empty");
        }

        if ((treatment == null) || (treatment.isEmpty())) {
            throw new IllegalArgumentException("treatment can't be null nor empty");
        }

        if ((version == null) || (version.isEmpty())) {
            throw new IllegalArgumentException("version can't be null nor empty");
        }

        if (dateModified == null) {
            throw new IllegalArgumentException("dateModified can't be null");
        }

        if (suggestedExpiration == null) {
            throw new IllegalArgumentException("suggestedExpiration can't be null");
        }

        // Both dates are copied because Date is mutable, so later changes to the caller's objects
        // do not reach this instance.
        mSuggestedExpiration = (Date) suggestedExpiration.clone();

        mWeblab = weblab;
        mTreatment = treatment;
        mVersion = version;
        mDateModified = (Date) dateModified.clone();
        mCanTrigger = canTrigger;
        // A new instance starts unchanged and unlocked, since mLocked keeps its default of false.
        mAllocationChanged = false;
        mKeepInCacheDateInMillis = keepInCacheDateInMillis;
    }

    /**
     * Checks whether this instance can trigger or not.
     */
    public boolean canTrigger() {
        return mCanTrigger;
    }


    /**
     * Returns a copy of this treatment assignment, including its locked state.
     */
    @Override
    public Object clone() {
        // The constructor copies the dates again and resets mAllocationChanged to false, so the
        // clone never carries the changed flag. Only mLocked is copied explicitly.
        TreatmentAssignment assignmentClone = new TreatmentAssignment(mWeblab, mTreatment, mVersion, mDateModified,
                mSuggestedExpiration, mCanTrigger, mKeepInCacheDateInMillis);
        assignmentClone.mLocked = mLocked;
        return assignmentClone;
    }

    /**
     * Checks whether this object contains the same value (weblab, treatment, version, date, locked, can trigger and
     * keep in cache properties) as the object specified.
     *
     * @return {@code true} when this object has the same value as the parameter. {@code false} otherwise.
     */
    @Override
    public boolean equals(Object object) {
        // Compares canTrigger, dateModified, locked, treatment, version, weblab and keep-in-cache
        // millis. The suggested expiration and the allocation-changed flag are not compared.
        if (object instanceof TreatmentAssignment) {
            TreatmentAssignment ta = (TreatmentAssignment) object;

            return ((ta.mCanTrigger == mCanTrigger)
                    && (ta.mDateModified.equals(mDateModified))
                    && (ta.mLocked == mLocked)
                    && ta.mTreatment.equals(mTreatment)
                    && ta.mVersion.equals(mVersion)
                    && ta.mWeblab.equals(mWeblab))
                    && ta.mKeepInCacheDateInMillis == mKeepInCacheDateInMillis;
        }

        // For other types this falls back to identity, which gives false for them and for null.
        return super.equals(object);
    }

    /**
     * Returns the date when this treatment assignment was last updated.
     */
    public Date getDateModified() {
        // Returns a copy, so callers cannot change the stored date.
        return (Date) mDateModified.clone();
    }

    /**
     * Returns the date when this treatment assignment should be kept in cache in UTC milliseconds.
     * @return the date when this treatment assignment should be kept in cache in UTC milliseconds.
     */
    public long getKeepInCacheDateInMillis() {
        return mKeepInCacheDateInMillis;
    }

    /**
     * Returns the suggested expiration date of this treatment assignment.
     */
    public Date getSuggestedExpiration() {
        // Returns a copy, so callers cannot change the stored date.
        return (Date) mSuggestedExpiration.clone();
    }

    /**
     * Returns the associated treatment value.
     */
    public String getTreatment() {
        return mTreatment;
    }

    /**
     * Returns the version. This is the same as {@link #getVersionToken()}.
     *
     * @return the associated version.
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * Returns the version token.
     *
     * @return the associated version token.
     */
    String getVersionToken() {
        return mVersion;
    }

    /**
     * Returns the weblab name.
     *
     * @return the associated weblab name.
     */
    public String getWeblabName() {
        return mWeblab;
    }

    /**
     * Returns the hashcode for this instance.
     *
     * @return an <code>integer</code> with the hashcode for this instance.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode() uses for true and false.
        result = prime * result + (mCanTrigger ? 1231 : 1237);
        result = prime * result + ((mDateModified == null) ? 0 : mDateModified.hashCode());
        result = prime * result + (mLocked ? 1231 : 1237);
        result = prime * result + ((mTreatment == null) ? 0 : mTreatment.hashCode());
        result = prime * result + ((mVersion == null) ? 0 : mVersion.hashCode());
        result = prime * result + ((mWeblab == null) ? 0 : mWeblab.hashCode());
        // Only whether the millis are zero is hashed, not their value. 0 adds 4721, and any other
        // value, including a negative one, adds 1472.
        result = prime * result + ((mKeepInCacheDateInMillis != 0L) ? 1472 : 4721);
        return result;
    }


    /**
     * Returns whether this treatment has changed with respect to cached value.
     *
     * @return {@code true} when this treatment has changed with respect to cached value; otherwise {@code false}
     */
    public boolean isAllocationChanged() {
        // Stays false unless setAllocationChanged(true) is called. The constructor and clone()
        // both leave it false.
        return mAllocationChanged;
    }

    /**
     * Returns whether this treatment assignment is locked or not.
     */
    public boolean isLocked() {
        return mLocked;
    }

    /**
     * Sets whether this treatment assignment has changed with respect to cached value or not.
     *
     * @param allocationChanged {@code true} to mark this instance as changed; otherwise {@code false}.
     */
    public void setAllocationChanged(boolean allocationChanged) {
        mAllocationChanged = allocationChanged;
    }

    /**
     * Sets the date in UTC milliseconds until which this treatment assignment should be kept in cache.
     *
     * @param keepInCacheDateInMillis the date in UTC milliseconds.
     */
    public void setKeepInCacheDateInMillis(long keepInCacheDateInMillis) {
        // Not validated. Any long, including 0 or a negative value, is stored as given.
        mKeepInCacheDateInMillis = keepInCacheDateInMillis;
    }

    /**
     * Sets this treatment assignment as locked or not.
     *
     * @param locked <code>boolean</code> indicating the value.
     */
    public void setLocked(boolean locked) {
        // This is the only way to lock an instance. clone() copies the value.
        mLocked = locked;
    }

}
