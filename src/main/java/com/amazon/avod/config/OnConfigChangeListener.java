package com.amazon.avod.config;

/**
 * Told when a configuration's values changed.
 */
public interface OnConfigChangeListener {
    void onConfigChanged();
}
