/*
 * Resolves heuristics settings from two string maps, in which a value in the overrides map wins
 * over one in the app-load map. A missing or unparseable value yields the caller's default. Every
 * typed getter for subclasses goes through one private lookup and then parses the string with the
 * matching standard parser, logging a warning instead of throwing on bad input. The graph and pair
 * getters add shape checks on top of parsing before accepting a value.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicsGraph;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class to handle overrides and definition of how config values should be retrieved based on type.
 */
public class HeuristicsConfigBase {

    /**
     * Both maps are kept by reference and read on every lookup, so they must be non-null and are
     * consulted only through getStringConfigValue.
     */
    private final Map<String, String> mOverriddenValues;
    private final Map<String, String> mAppLoadValues;

    HeuristicsConfigBase(@Nonnull final Map<String, String> overriddenValues,
                         @Nonnull final Map<String, String> appLoadValues) {
        mOverriddenValues = Preconditions.checkNotNull(overriddenValues, "overriddenValues");
        mAppLoadValues = Preconditions.checkNotNull(appLoadValues, "appLoadValues");
    }

    /**
     * Map.get returns null both for a missing key and for a key mapped to null, so an override
     * mapped to null falls through to the app-load value.
     */
    @Nullable
    private String getStringConfigValue(final String key) {
        final String overriddenValue = mOverriddenValues.get(key);
        if (overriddenValue != null) {
            return overriddenValue;
        } else {
            return mAppLoadValues.get(key);
        }
    }

    /**
     * Boolean.parseBoolean never fails. Any string other than "true" (ignoring case) gives false,
     * so "yes" yields false rather than the default.
     */
    protected boolean getBooleanConfigValue(final String key, final boolean defaultValue) {
        final String value = getStringConfigValue(key);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    /**
     * Double.parseDouble tolerates surrounding whitespace. A string such as "1.5x" throws
     * NumberFormatException, which is logged, and the default is kept.
     */
    protected double getDoubleConfigValue(final String key, final double defaultValue) {
        double retval = defaultValue;
        final String value = getStringConfigValue(key);
        if (value != null) {
            try {
                retval = Double.parseDouble(value);
            } catch (final NumberFormatException ne) {
                DLog.warnf("Failed to parse %s to double. Using default value %s", value, defaultValue);
            }
        }
        return retval;
    }

    protected float getFloatConfigValue(final String key, final float defaultValue) {
        float retval = defaultValue;
        final String value = getStringConfigValue(key);
        if (value != null) {
            try {
                retval = Float.parseFloat(value);
            } catch (final NumberFormatException ne) {
                DLog.warnf("Failed to parse %s to float. Using default value %s", value, defaultValue);
            }
        }
        return retval;
    }

    /**
     * A parsed graph is returned only when it has at least one X value. A parse failure surfaces
     * as IllegalArgumentException, which also covers NumberFormatException.
     */
    protected HeuristicsGraph getHeuristicsGraphConfigValue(final String key,
                                                            final double[] defaultXValues,
                                                            final double[] defaultYValues) {
        final String value = getStringConfigValue(key);
        HeuristicsGraph graph;
        if (value != null) {
            try {
                graph = HeuristicsGraph.parseHeuristicsGraphFromString(value);
                final double[] xValues = graph.getXValues();
                if (xValues.length > 0 ) {
                    return graph;
                }
                DLog.warnf("Length of parsing result should be positive. Input str: %s. Using default values", value);
            } catch (final IllegalArgumentException e) {
                DLog.warnf("Failed to parse %s to HeuristicsGraph. Using default values", value);
            }
        }
        // Reached when the key is absent, parsing fails or the parsed graph is empty, and builds a
        // fresh graph from the caller's default arrays each time.
        graph = new HeuristicsGraph(defaultXValues, defaultYValues);
        return graph;
    }

    /**
     * The value is read as JSON into double[][]. For example, "[[0,1],[500,0.5]]" gives two pairs,
     * while "[]" fails the first check and "[[1,2,3]]" fails the second. Only the first row's
     * length is checked. checkArgument throws IllegalArgumentException and Jackson's parse errors
     * are IOExceptions, so both paths fall back to the default.
     */
    protected double[][] getHeuristicsPairConfigValue(final String key, final double[][] defaultDoublePair) {
        double[][] retval = defaultDoublePair;
        final String value = getStringConfigValue(key);
        if (value != null) {
            try {
                final ObjectMapper objectMapper = new ObjectMapper();
                final double[][] parsed = objectMapper.readValue(value, double[][].class);
                Preconditions.checkArgument(parsed.length > 0, "Incorrect format of input: %s", value);
                Preconditions.checkArgument(parsed[0].length == 2, "Incorrect format of input: %s", value);
                retval = parsed;
            } catch (IllegalArgumentException | IOException e) {
                DLog.warnf("Failed to parse %s to heuristic pair. Using default values. Exception: %s", value, e);
            }
        }
        return retval;
    }

    /**
     * Integer.parseInt accepts neither decimals nor whitespace, so "3.0" or " 3" keeps the
     * default; values outside the int range fail the same way.
     */
    protected int getIntegerConfigValue(final String key, final int defaultValue) {
        int retval = defaultValue;
        final String value = getStringConfigValue(key);
        if (value != null) {
            try {
                retval = Integer.parseInt(value);
            } catch (final NumberFormatException ne) {
                DLog.warnf("Failed to parse %s to int. Using default value %s", value, defaultValue);
            }
        }
        return retval;
    }

    /**
     * Long.parseLong rejects exponent forms, so "1e9" keeps the default and "1000000000" must be
     * written out.
     */
    protected long getLongConfigValue(final String key, final long defaultValue) {
        long retval = defaultValue;
        final String value = getStringConfigValue(key);
        if (value != null) {
            try {
                retval = Long.parseLong(value);
            } catch (final NumberFormatException ne) {
                DLog.warnf("Failed to parse %s to long. Using default value %s", value, defaultValue);
            }
        }
        return retval;
    }

    /**
     * The default is checked even when a configured value exists, so this overload never returns
     * null.
     */
    @Nonnull
    protected String getStringConfigValue(final String key, @Nonnull final String defaultValue) {
        Preconditions.checkNotNull(defaultValue, "defaultValue");
        final String value = getStringConfigValue(key);
        return value != null ? value : defaultValue;
    }
}
