// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.regions;

/**
 * Service regions named by the callers.
 */
public enum Regions {
    US_EAST_1("us-east-1"),
    US_WEST_2("us-west-2");

    private final String mName;

    Regions(final String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
