package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Base class for playback media configurations, holding shared utility methods.
 */
public abstract class MediaConfigBase extends ServerConfigBase {

    /**
     * Takes a ConfigurationValue<Set<String>> and returns the "Integer" equivalent
     */
    protected Set<Integer> createIntegerSetFromConfigurationValueStringSet(
        final ConfigurationValue<Set<String>> stringSetConfigurationValue) {

        // A set, so duplicates collapse: "10" and "0xA" both yield 10.
        final Set<Integer> integerSet = Sets.newHashSet();

        for (final String entry : stringSetConfigurationValue.getValue()) {
            try {
                // Long.decode accepts decimal, "0x" or "#" hex and leading-zero octal. Parsing as
                // long and then narrowing keeps the low 32 bits, so "0xFFFFFFFF" becomes -1 where
                // Integer.decode would throw.
                integerSet.add((int) Long.decode(entry).longValue());
            } catch (final NumberFormatException e) {
                // A bad entry, including an empty one, is logged and skipped rather than failing
                // the whole set.
                DLog.warnf("Unable to parse the error code in server config %s, due to" +
                        " NumberFormatException",
                    entry);
            }
        }

        return integerSet;
    }

    /**
     * Returns a List of Strings which is delimited by ";"
     */
    protected ConfigurationValue<List<String>>
    newSemicolonDelimitedStringListConfigurationValue(
            final String key, final String[] defaultValues) {
        // Defaults must use the same ";" the value is split on; a default entry containing ";"
        // turns into several entries.
        return newStringListConfigValue(
                key,
                Joiner.on(";").join(defaultValues),
                ";"
        );
    }

    /**
     * Returns a Set of Strings which is delimited by ";"
     * For eg: ["1234","5678"]
     */
    protected ConfigurationValue<Set<String>>
    newSemicolonDelimitedStringSetConfigurationValue(
            final String key, final String... defaultValues) {
        return newStringSetConfigValue(
                key,
                Joiner.on(";").join(defaultValues),
                ";"
        );
    }

    /**
     * Create a new {@link TimeConfigurationValue} (server side).
     *
     * @param settingName Name of Config to store
     * @param defaultValue Default time to set.
     * @param timeUnit Time unit the default value should be stored as.
     * @return {@link TimeConfigurationValue}
     */
    protected TimeConfigurationValue newTimeConfigurationValue(final String settingName,
        final TimeSpan defaultValue, final TimeUnit timeUnit) {
        // Shorthand for the SERVER config type.
        return newTimeConfigurationValue(settingName, defaultValue,
            timeUnit, ConfigType.SERVER);
    }

    /**
     * Create a new {@link TimeConfigurationValue}.
     *
     * @param settingName Name of Config to store
     * @param defaultValue Default time to set.
     * @param timeUnit Time unit the default value should be stored as.
     * @param configType Which config should this value be set in.
     * @return {@link TimeConfigurationValue}
     */
    protected TimeConfigurationValue newTimeConfigurationValue(final String settingName,
        final TimeSpan defaultValue, final TimeUnit timeUnit, final ConfigType configType) {
        // TimeUnit.convert truncates toward zero: a 1.5 second default in SECONDS is stored as 1,
        // and 30 seconds in MILLISECONDS as 30000.
        final long timeUnitValue = timeUnit.convert(defaultValue.getTotalNanoSeconds(),
            TimeUnit.NANOSECONDS);
        final ConfigurationValue<Long> storedValue =
            newLongConfigValue(settingName, timeUnitValue, configType);

        return new TimeConfigurationValue(storedValue, timeUnit);
    }
}
