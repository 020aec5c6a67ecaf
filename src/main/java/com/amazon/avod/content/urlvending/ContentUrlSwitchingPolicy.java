package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;

/**
 * Decides, from the download failures seen, when a session should switch to another content URL.
 */
public interface ContentUrlSwitchingPolicy {
    void onSwitchContentUrl();

    boolean shouldSwitchContentUrlOnFailure(int resourceErrorCount, ContentException contentException);
}
