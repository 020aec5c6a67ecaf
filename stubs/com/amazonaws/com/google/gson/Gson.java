// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.com.google.gson;

/**
 * The SDK's bundled copy of Gson: delegates to Gson from Maven Central.
 */
public class Gson {
    private final com.google.gson.Gson mGson = new com.google.gson.Gson();

    public String toJson(final Object src) {
        return mGson.toJson(src);
    }
}
