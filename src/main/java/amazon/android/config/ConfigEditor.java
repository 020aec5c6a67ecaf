package amazon.android.config;

import android.content.SharedPreferences;

import java.util.Map;

/**
 * The store behind configuration values of one {@link ConfigType}: typed reads that fall back to a
 * default, and writes (a read-only store throws {@link UnsupportedOperationException} on writes).
 * The String forms of the setters parse the text into the typed value first.
 */
public interface ConfigEditor {
    boolean contains(String key);

    /**
     * @return a copy of every stored key and value
     */
    Map<String, Object> getAll();

    boolean getBooleanConfig(String key, boolean defaultValue);

    float getFloatConfig(String key, float defaultValue);

    int getIntConfig(String key, int defaultValue);

    long getLongConfig(String key, long defaultValue);

    String getStringConfig(String key, String defaultValue);

    /**
     * @return the preferences this editor reads
     */
    SharedPreferences getSharedPreferences();

    void remove(String key);

    void setBooleanConfig(String key, boolean value);

    void setBooleanConfig(String key, String value);

    void setFloatConfig(String key, float value);

    void setFloatConfig(String key, String value);

    void setIntConfig(String key, int value);

    void setIntConfig(String key, String value);

    void setLongConfig(String key, long value);

    void setLongConfig(String key, String value);

    void setStringConfig(String key, String value);
}
