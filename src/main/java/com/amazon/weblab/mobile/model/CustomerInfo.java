package com.amazon.weblab.mobile.model;

/**
 * This class is used to store customer info.
 * The {@link #mDirectedId} field represents the directed id of a customer.
 */
public class CustomerInfo {

    /**
     * The directed id in string value.
     */
    private volatile String mDirectedId;

    /**
     * Constructs a CustomerInfo instance with the input directedId.
     * <p>
     * <b>Note:</b> an {@code empty} or {@code null} directedId is allowed.
     *
     * @param directedId the directed id in string value
     */
    public CustomerInfo(String directedId) {
        // Goes through the setter, so an empty id is stored as null here too.
        setDirectedId(directedId);
    }

    /**
     * Checks whether this {@link CustomerInfo} instance is equal to another object.
     *
     * @param obj The reference object with which to compare.
     * @return {@code true} if this {@link CustomerInfo} instance has the same
     *         value of {@code directedId} as the {@link CustomerInfo} instance
     *         argument; {@code false} otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        CustomerInfo tmpCustomerInfo = null;
        boolean isEqual = false;

        if (obj instanceof CustomerInfo) {
            tmpCustomerInfo = (CustomerInfo) obj;

            // Because empty ids are stored as null, CustomerInfo("") equals CustomerInfo(null).
            if (mDirectedId == null) {
                isEqual = (tmpCustomerInfo.mDirectedId == null);
            }
            else {
                isEqual = mDirectedId.equals(tmpCustomerInfo.mDirectedId);
            }
        }

        // A null argument or any other type gives false.
        return isEqual;
    }

    /**
     * Gets the directed id of a customer, which is an unique string identifier of a customer.
     *
     * @return the directed id of a customer
     */
    public String getDirectedId() {
        return mDirectedId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same single field as equals, so equal instances hash alike. A null id gives 31
        // * 1 + 0 = 31.
        result = prime * result + ((mDirectedId == null) ? 0 : mDirectedId.hashCode());
        return result;
    }

    /**
     * Sets the directed id of a customer, which is an unique string identifier of a customer.
     * <p>
     * <b>Note:</b> an {@code empty} or {@code null} string is allowed.
     *
     * @param directedId the directed id in string value
     */
    public void setDirectedId(String directedId) {
        // Empty is normalized to null, so getDirectedId() never returns an empty string.
        if ((directedId == null) || (directedId.isEmpty())) {
            mDirectedId = null;
        }
        else {
            mDirectedId = directedId;
        }
    }

}
