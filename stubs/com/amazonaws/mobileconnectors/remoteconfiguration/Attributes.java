// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attributes of this device sent with a sync, so the service can pick the configuration.
 */
public class Attributes {
    private final Map<String, Object> mAttributes = new LinkedHashMap<>();

    public synchronized void addAttribute(final String name, final String value) {
        mAttributes.put(name, value);
    }

    public synchronized void addAttribute(final String name, final Number value) {
        mAttributes.put(name, value);
    }

    synchronized Map<String, Object> getAllAttributes() {
        return new LinkedHashMap<>(mAttributes);
    }
}
