package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Settings of sizing the native memory store from the content played: the memory set aside for
 * audio and how far the maximum may exceed the estimated minimum.
 */
public class DynamicMemoryStoreConfig extends MediaConfigBase {
    /**
     * The only instance; every reader shares these configuration values.
     */
    public static final DynamicMemoryStoreConfig INSTANCE = new DynamicMemoryStoreConfig();

    private final ConfigurationValue<Integer> mNativeMemoryAllocationForAudioInMegabytes =
            newIntConfigValue("dynamicMemoryStore_nativeMemoryAllocationForAudioInMegabytes", 10);
    private final ConfigurationValue<Integer> mNativeMemoryAllocationGapBetweenMaxAndMinInMegabytes =
            newIntConfigValue("dynamicMemoryStore_nativeMemoryAllocationGapBetweenMaxAndMinInMegabytes", 20);

    private DynamicMemoryStoreConfig() {
    }

    public int getNativeMemoryAllocationForAudioInMegabytes() {
        return mNativeMemoryAllocationForAudioInMegabytes.getValue();
    }

    public int getNativeMemoryAllocationGapBetweenMaxAndMinInMegabytes() {
        return mNativeMemoryAllocationGapBetweenMaxAndMinInMegabytes.getValue();
    }
}
