package com.amazon.alta.h2contracts.api;

import android.content.Context;

/**
 * The household client that applications hold; all requests go through {@link AmazonHouseholdAPI}.
 */
public class H2HouseholdManager extends AmazonHouseholdAPI {

    /**
     * @param context any context of the application; its application context is used
     */
    public H2HouseholdManager(final Context context) {
        super(context);
    }
}
