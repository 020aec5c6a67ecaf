/*
 * Decides whether a feature is on for the running device by matching its manufacturer name, and
 * its manufacturer and model name, against four semicolon-delimited string sets read from config
 * keys built from a prefix. isAvailableForDevice asks isWhiteOrBlackListed for a ListingResult,
 * maps blacklisted to false and whitelisted to true, and for an unlisted device uses the boolean
 * stored under the bare prefix key. The config values are read on every call rather than cached in
 * fields.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import android.os.Build;

import com.amazon.avod.playback.capability.DeviceIdentity;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Decides availability of a feature for this device from model and manufacturer
 * whitelists/blacklists, falling back to a configured default.
 */
public class WhitelistBlacklistAvailabilityConfig extends MediaConfigBase {
    @VisibleForTesting
    enum ListingResult {
        WHITE_LISTED,
        BLACK_LISTED,
        NOT_LISTED
    }

    protected final String mPrefix;
    private final ConfigurationValue<Set<String>> mModelBlacklist;
    private final ConfigurationValue<Set<String>> mModelWhitelist;
    private final ConfigurationValue<Set<String>> mManufacturerBlacklist;
    private final ConfigurationValue<Set<String>> mManufacturerWhitelist;
    private final ConfigurationValue<Boolean> mDeviceTypeDefaultAvailability;

    /**
     * @param prefix The prefix of the config keys.
     * @param defaultAvailability The availability when the device is not listed.
     */
    public WhitelistBlacklistAvailabilityConfig(@Nonnull final String prefix,
                                                final boolean defaultAvailability) {
        mPrefix = Preconditions.checkNotNull(prefix, "prefix");
        // Keys are the prefix plus a suffix, e.g. prefix "foo" reads "foo_modelBlacklist"; the
        // empty default means nothing is listed until configured.
        mModelBlacklist = newSemicolonDelimitedStringSetConfigurationValue(prefix + "_modelBlacklist", new String[0]);
        mModelWhitelist = newSemicolonDelimitedStringSetConfigurationValue(prefix + "_modelWhitelist", new String[0]);
        mManufacturerBlacklist = newSemicolonDelimitedStringSetConfigurationValue(prefix + "_manufacturerBlacklist", new String[0]);
        mManufacturerWhitelist = newSemicolonDelimitedStringSetConfigurationValue(prefix + "_manufacturerWhitelist", new String[0]);
        // The fallback availability lives under the prefix key itself, with no suffix.
        mDeviceTypeDefaultAvailability = newBooleanConfigValue(prefix, defaultAvailability);
    }

    /**
     * Case-insensitive membership test; set entries are trimmed before comparing.
     */
    @VisibleForTesting
    static boolean fuzzyContains(@Nonnull final ConfigurationValue<Set<String>> set,
                                 @Nonnull final String string) {
        boolean retVal = false;
        // An empty set returns false without comparing anything.
        for (final String setString : set.getValue()) {
            // Only the set entry is trimmed, not the searched string, so an entry " maker m1 "
            // matches "Maker M1", but a device string with its own padding would not match.
            if (string.equalsIgnoreCase(setString.trim())) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    @VisibleForTesting
    static ListingResult isWhiteOrBlackListed(@Nonnull final ConfigurationValue<Set<String>> modelBl,
                                              @Nonnull final ConfigurationValue<Set<String>> modelWl,
                                              @Nonnull final ConfigurationValue<Set<String>> manufacturerBl,
                                              @Nonnull final ConfigurationValue<Set<String>> manufacturerWl) {
        final ListingResult retVal;

        final String manufacturerName = Build.MANUFACTURER;
        // Model lists must hold manufacturer and model joined by a single space, e.g. "Maker M1",
        // not the bare model name.
        final String manufacturerModelName = manufacturerName + " " + Build.MODEL;

        // Model lists are checked before manufacturer lists, and blacklist before whitelist at
        // each level, so a whitelisted model beats a blacklisted manufacturer, while a model in
        // both model lists ends up blacklisted.
        if (fuzzyContains(modelBl, manufacturerModelName)) {
            retVal = ListingResult.BLACK_LISTED;
        } else if (fuzzyContains(modelWl, manufacturerModelName)) {
            retVal = ListingResult.WHITE_LISTED;
        } else if (fuzzyContains(manufacturerBl, manufacturerName)) {
            retVal = ListingResult.BLACK_LISTED;
        } else if (fuzzyContains(manufacturerWl, manufacturerName)) {
            retVal = ListingResult.WHITE_LISTED;
        } else {
            retVal = ListingResult.NOT_LISTED;
        }
        return retVal;
    }

    /**
     * @param deviceIdentity The device to check.
     * @return Whether the feature is available for this device.
     */
    public boolean isAvailableForDevice(@Nonnull final DeviceIdentity deviceIdentity)
    {
        boolean isAvailable;
        final ListingResult listingResult =
                isWhiteOrBlackListed(mModelBlacklist, mModelWhitelist, mManufacturerBlacklist,
                        mManufacturerWhitelist);
        if (listingResult == ListingResult.BLACK_LISTED) {
            isAvailable = false;
        } else if (listingResult == ListingResult.WHITE_LISTED) {
            isAvailable = true;
        } else {
            // Reached only for NOT_LISTED, so the configured default applies just to devices no
            // list names.
            isAvailable = mDeviceTypeDefaultAvailability.getValue();
        }
        return isAvailable;
    }

}
