package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.Weblab;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Media config whose values can be overridden per weblab treatment.
 */
@ThreadSafe
public abstract class WeblabEnabledMediaConfigBase extends MediaConfigBase {

    /**
     * Used whenever no experiment is supplied, so mExperiment is never null and every lookup still
     * builds a weblab key before falling back to the plain key.
     */
    private static final Experiment DUMMY_EXPERIMENT =
        new Weblab("DUMMY", Experiment.State.UNSYNCED, "C", Optional.<Long>absent());

    private final Experiment mExperiment;
    private final Object mMutex;

    protected WeblabEnabledMediaConfigBase(@Nullable final Experiment experiment) {
        mExperiment = (experiment != null) ? experiment : DUMMY_EXPERIMENT;
        mMutex = new Object();
    }

    /**
     * Parses each string of the list as a double; entries that cannot be parsed become 0.
     *
     * @param list The strings to parse.
     * @return The parsed values, in list order.
     */
    protected static double[] convertToDoubleArray(final List<String> list) {
        // Example: ["1.5", "x"] gives [1.5, 0.0]; the bad entry is logged and keeps its slot, so
        // indexes still line up with the list.
        final double[] stringParsedToDouble = new double[list.size()];
        int index = 0;
        for (final String item : list) {
            double parsedDouble = 0;
            try {
                parsedDouble = Double.parseDouble(item);
            } catch (NumberFormatException e) {
                DLog.exceptionf(e, "Invalid format for parsing double of %s", item);
            }
            stringParsedToDouble[index++] = parsedDouble;
        }
        return stringParsedToDouble;
    }

    private String getWeblabKey(final String key) {
        // Example: experiment name "E", treatment "T1" and key "rate" give "E#T1#rate".
        return String.format("%s#%s#%s", mExperiment.getName(), mExperiment.getTreatment(), key);
    }

    /**
     * Retrieves an experimentally-related configuration item within this config.
     *
     * @param key The key within this configuration item to retrieve the value of.
     * @param defVal Defines the default value to use if no more-specific value has been configured.
     * @return The value of the float configuration item.
     */
    protected float getFloat(@Nonnull final String key,
                             @Nonnull final Float defVal) {
        return getValue(key, defVal, Float.class);
    }

    /**
     * Retrieves an experimentally-related configuration item within this config.
     *
     * @param key The key within this configuration item to retrieve the value of.
     * @param defVal Defines the default value to use if no more-specific value has been configured.
     * @return The value of the integer configuration item.
     */
    protected int getInteger(@Nonnull final String key,
                             @Nonnull final Integer defVal) {
        return getValue(key, defVal, Integer.class);
    }

    @Nonnull
    @VisibleForTesting
    <T> ConfigurationValue<T> getOrCreateConfigValue(final String key, final T defVal,
                                                     final Class<T> clazz) {
        // Holding the mutex makes the lookup and the creation one step per instance, so two
        // threads cannot both create a value for the same key.
        synchronized (mMutex) {
            ConfigurationValue<T> configValue = getConfigurationValue(key);
            if (configValue == null) {
                configValue = newConfigValue(key, defVal);
            } else {
                final Object obj = configValue.getValue();
                // An existing value must be non-null and of clazz. For lists clazz is the raw
                // List, so element types are not checked here.
                if (obj == null || !clazz.isAssignableFrom(obj.getClass())) {
                    throw new IllegalStateException(String.format("Existing configuration value " +
                                    "for key %s is expected to be of type %s but it is %s", key,
                            defVal.getClass(), obj));
                }
            }
            return configValue;
        }
    }

    protected String getString(@Nonnull final String key, @Nonnull final String defVal) {
        return getValue(key, defVal, String.class);
    }

    protected List<String> getStringList(@Nonnull final String key,
                                         @Nonnull final List<String> defVal) {
        return getValue(key, defVal, List.class);
    }

    @VisibleForTesting
    <T> T getValue(@Nonnull final String key,
                   @Nonnull final T defVal,
                   @Nonnull final Class<T> clazz) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "key cannot be null or empty.");
        Preconditions.checkNotNull(defVal, "defaultValue");
        Preconditions.checkNotNull(clazz, "clazz");
        // The weblab-specific key wins only when it has configuration; otherwise the plain key is
        // read. Both are created with defVal, so an unconfigured key yields defVal.
        final ConfigurationValue<T> wlCV = getOrCreateConfigValue(getWeblabKey(key), defVal,
                clazz);
        T retval;
        if (wlCV.hasConfiguration()) {
            retval = wlCV.getValue();
        } else {
            final ConfigurationValue<T> cv = getOrCreateConfigValue(key, defVal, clazz);
            retval = cv.getValue();
        }
        return retval;
    }

    @Nonnull
    @VisibleForTesting
    <T> ConfigurationValue<T> newConfigValue(final String key, final T defVal) {
        // Any other default type is rejected here with IllegalArgumentException before a value is
        // created.
        Preconditions.checkArgument(defVal instanceof Float || defVal instanceof Integer ||
                defVal instanceof String || defVal instanceof List,
                "Only Float, Integer, String or List<String> is supported.");
        final ConfigurationValue<T> cv;
        if (defVal instanceof Float) {
            cv = (ConfigurationValue<T>) newFloatConfigValue(key, (Float) defVal);
        } else if (defVal instanceof Integer) {
            cv = (ConfigurationValue<T>) newIntConfigValue(key, (Integer) defVal);
        } else if (defVal instanceof String) {
            cv = (ConfigurationValue<T>) newStringConfigValue(key, (String) defVal);
        } else if (defVal instanceof List) {
            // The list is copied into an array for the semicolon-delimited factory; its elements
            // are assumed to be Strings.
            final List<String> val = (List<String>) defVal;
            final String[] list = new String[val.size()];
            val.toArray(list);
            cv = (ConfigurationValue<T>) newSemicolonDelimitedStringListConfigurationValue(key, list);
        } else {
            throw new IllegalStateException(String.format("Only Float, Integer, String and List<String> " +
                    "type are supported but the type is %s.", defVal.getClass()));
        }
        return cv;
    }

}
