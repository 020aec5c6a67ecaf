package com.amazon.weblab.mobile.service;

/**
 * Encapsulate an item contained in the Assignments object of the server
 * response.
 * 
 */
final class ServiceAssignment {
	private String mWeblabName;
	/**
	 * Treatment and allocation version are null for weblabs the service reported as invalid, and
	 * may be null when the payload holds a JSON null.
	 */
	private String mTreatment;
	private String mAllocationVersion;
	/**
	 * Always false for invalid weblabs.
	 */
	private boolean mMayTrigger;

	/**
	 * Creates a ServiceAssignment.
	 * 
	 * @param weblabName
	 * @param treatment
	 * @param allocationVersion
	 * @param mayTrigger
	 */
	ServiceAssignment(final String weblabName, final String treatment,
			final String allocationVersion, final boolean mayTrigger) {
		this.mWeblabName = weblabName;
		this.mTreatment = treatment;
		this.mAllocationVersion = allocationVersion;
		this.mMayTrigger = mayTrigger;
	}

	/**
	 * @return boolean that indicates if this assignment may be triggered.
	 */
	boolean getMayTrigger() {
		return this.mMayTrigger;
	}

	/**
	 * @return the treatment.
	 */
	String getTreatment() {
		return this.mTreatment;
	}

	/**
	 * @return the allocation version.
	 */
	String getVersion() {
		return this.mAllocationVersion;
	}

	/**
	 * @return the weblab name.
	 */
	String getWeblabName() {
		return this.mWeblabName;
	}
}
