package com.amazon.avod.config;

/**
 * Told when configuration values changed, e.g. after new server configuration arrived.
 */
public interface OnConfigChangeListener {
    void onConfigChanged();
}
