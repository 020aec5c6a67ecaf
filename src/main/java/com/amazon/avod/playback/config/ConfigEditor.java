/*
 * Defines typed reads and writes over one key-value store that is also exposed directly through
 * getSharedPreferences. Each typed getter takes a fallback value of its own type. The boolean,
 * float, int and long setters each come in two overloads, one taking the typed value and one
 * taking it as a String.
 */
package com.amazon.avod.playback.config;

import android.content.SharedPreferences;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Reads and writes the configuration values of one scope ({@link ConfigType}), kept in shared preferences.
 */
public interface ConfigEditor {
    boolean contains(String key);

    Map<String, Object> getAll();

    boolean getBooleanConfig(String key, boolean defaultOverride);

    float getFloatConfig(String key, float defaultOverride);

    int getIntConfig(String key, int defaultOverride);

    long getLongConfig(String key, long defaultOverride);

    SharedPreferences getSharedPreferences();

    String getStringConfig(String key, String defaultOverride);

    void remove(String key);

    void setBooleanConfig(String key, String flagString);

    void setBooleanConfig(String key, boolean flag);

    void setFloatConfig(String key, String flagString);

    void setFloatConfig(String key, float value);

    void setIntConfig(String key, String flagString);

    void setIntConfig(String key, int value);

    void setLongConfig(String key, String flagString);

    void setLongConfig(String key, long value);

    void setStringConfig(String key, @Nullable String value);
}
