package com.amazon.avod.qahooks;

import android.content.Intent;

/**
 * A behaviour that QA automation can switch on in a test build, driven by intents.
 */
public interface QATestFeature {
    /**
     * Reads the feature's settings from a QA intent.
     */
    void handleIntent(Intent intent);
}
