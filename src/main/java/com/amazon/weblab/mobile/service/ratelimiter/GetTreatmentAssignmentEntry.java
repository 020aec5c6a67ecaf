package com.amazon.weblab.mobile.service.ratelimiter;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.service.ServiceCallStatus;

import java.util.Collection;

/**
 * An entry holding information about a single getTreatmentAssignments call.
 * This is an immutable class.
 */
class GetTreatmentAssignmentEntry {
	/**
	 * Stored as passed in. equals and hashCode follow this collection's own equality.
	 */
	private final Collection<String> mWeblabs;
	private final SessionInfo mSessionInfo;
	private final CustomerInfo mCustomerInfo;
	private final ServiceCallStatus mServiceCallStatus;
	private final long mElapsedRealtime;


	/**
	 * @param sessionInfo the sessionInfo of the entry
	 * @param customerInfo the customerInfo of the entry
	 * @param weblabs the weblabs of the entry
	 * @param status the result of the getTreatmentAssignments call made with the values found in the entry.
	 * @param elapsedRealtime the amount of time that SystemClock has been running (in ms) when the entry was created
	 */
	GetTreatmentAssignmentEntry(final SessionInfo sessionInfo,
			final CustomerInfo customerInfo, final Collection<String> weblabs,
			final ServiceCallStatus status,
			final long elapsedRealtime) {
		this.mSessionInfo = sessionInfo;
		this.mCustomerInfo = customerInfo;
		this.mWeblabs = weblabs;
		this.mServiceCallStatus = status;
		this.mElapsedRealtime = elapsedRealtime;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final Object o) {
		// All five fields must match. Fields are dereferenced without null checks; the limiter
		// rejects a null session, customer or weblabs before any entry is built.
		boolean equals = true;
		if (this == o) {
			// Same exact object
		} else if (o == null || getClass() != o.getClass()) {
			equals = false;
		} else {
			final GetTreatmentAssignmentEntry that = (GetTreatmentAssignmentEntry)o;
			// The cheap primitive comparison runs before the object comparisons.
			if (this.mElapsedRealtime != that.mElapsedRealtime) {
				equals = false;
			} else if (!this.mSessionInfo.equals(that.mSessionInfo)) {
				equals = false;
			} else if (!this.mCustomerInfo.equals(that.mCustomerInfo)) {
				equals = false;
			} else if (!this.mWeblabs.equals(that.mWeblabs)) {
				equals = false;
			} else if (this.mServiceCallStatus != that.mServiceCallStatus) {
				// The status is compared by reference.
				equals = false;
			}
		}
		return equals;
	}

	public CustomerInfo getCustomerInfo() {
		return this.mCustomerInfo;
	}

	/** @return the time which SystemClock associate with this entry; this value is relative to SystemClock.*/
	public long getElapsedRealtime() {
		return this.mElapsedRealtime;
	}

	/** @return the status of the getTreatmentAssignments call. */
	public ServiceCallStatus getServiceCallStatus() {
		return this.mServiceCallStatus;
	}

	public SessionInfo getSessionInfo() {
		return this.mSessionInfo;
	}

	/** @return the collection of Weblab names used in the call. */
	public Collection<String> getWeblabs() {
		return this.mWeblabs;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Uses exactly the fields that equals compares, so equal entries get equal hashes.
		int result = this.mSessionInfo.hashCode();
		result = 31 * result + this.mCustomerInfo.hashCode();
		result = 31 * result + this.mWeblabs.hashCode();
		result = 31 * result + this.mServiceCallStatus.hashCode();
		// Folds the 64-bit time into 32 bits by XOR of its high and low halves, as Long.hashCode
		// does.
		result = 31 * result + (int)(this.mElapsedRealtime ^ (this.mElapsedRealtime >>> 32));
		return result;
	}
}
