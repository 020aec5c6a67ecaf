package com.amazon.identity.auth.device.utils;

import com.amazon.identity.auth.device.storage.DeviceStorage;

/**
 * A storage key, optionally scoped to the package that stored it.
 */
public final class ScopedKey {

    /**
     * The key qualified with package name.
     */
    private final String qualifiedKey;

    /**
     * The package name. If non-null, indicates the package that initially stored the data.
     */
    private final String packageName;

    /**
     * The bare key to store. The key name as the client application stored the data.
     */
    private final String key;

    /**
     * Creates a key that is not scoped to a package.
     * 
     * @param key The key name.
     */
    public ScopedKey(final String key) {
        // Built with no package, the same form that copy() produces.
        qualifiedKey = DeviceStorage.qualifyKey(null, key);
        packageName = null;
        this.key = key;
    }

    /**
     * Private constructor.
     * 
     * @param qualifiedKey The qualified key.
     * @param packageName The name of the package that created the key.
     * @param key The key name. May not be null.
     */
    private ScopedKey(final String qualifiedKey, final String packageName, final String key) {
        this.qualifiedKey = qualifiedKey;
        this.packageName = packageName;
        this.key = key;
    }

    /**
     * Parses a scoped key. This is intended for use when enumerating keys.
     * 
     * @param qualifiedKey A qualified key name to parse.
     */
    public static ScopedKey parse(final String qualifiedKey) {
        // Only the first '/' separates package from key, so "a/b/c" parses to package "a" and key
        // "b/c"; a key with no '/' is unscoped.
        final int pkgDelimiterPos = qualifiedKey.indexOf('/');
        final String packageName;
        final String key;

        if (pkgDelimiterPos == -1) { // PRECONDITION: qualifiedKey non-null.
            packageName = null;
            key = qualifiedKey;
        } else {
            packageName = qualifiedKey.substring(0, pkgDelimiterPos);
            key = qualifiedKey.substring(pkgDelimiterPos + 1);
        }

        // The input string is kept as the qualified key exactly as given, not rebuilt through
        // DeviceStorage.qualifyKey.
        return new ScopedKey(qualifiedKey, packageName, key);
    }

    /**
     * @return the qualified key value.
     */
    public String getQualifiedKey() {
        return qualifiedKey;
    }

    /**
     * Creates an unscoped key with the same key name as this one.
     * 
     * @return A new instance with the same key name as this instance. Guaranteed to not be null.
     */
    public ScopedKey copy() {
        // The copy drops the package name, so its qualified key is rebuilt without one and can
        // differ from this instance's.
        return new ScopedKey(getKey());
    }

    /**
     * @return The key name.
     */
    public String getKey() {
        return this.key;
    }

    /**
     * @return The package name. May be null.
     */
    public String getPackageName() {
        return this.packageName;
    }
}
