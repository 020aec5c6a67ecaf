package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

/**
 * Posted when the protection header of the content is known, with its Base64 encoded data.
 */
public class ContentMetadataAcquiredEvent extends ContentEventBase {
    private final String mEncodedProtectionHeader;

    public ContentMetadataAcquiredEvent(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            @Nonnull final String encodedProtectionHeader) {
        super(content, sessionType);
        mEncodedProtectionHeader = encodedProtectionHeader;
    }

    @Nonnull
    public String getEncodedProtectionHeader() {
        return mEncodedProtectionHeader;
    }
}
