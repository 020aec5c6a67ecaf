/*
 * Wraps a FragmentInformationHolder describing the requested fragment. The content, the session
 * type and the creation time come from ContentEventBase.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

/**
 * Posted when a fragment download is requested.
 */
public class ContentEventFragmentRequested extends ContentEventBase {
    private final FragmentInformationHolder mFragmentInformationHolder;

    public ContentEventFragmentRequested(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            @Nonnull final FragmentInformationHolder fragmentInformationHolder) {
        super(content, sessionType);
        // The holder is kept as the same reference that was passed in, so handlers see the object
        // the poster built.
        mFragmentInformationHolder = fragmentInformationHolder;
    }

    @Nonnull
    public FragmentInformationHolder getFragmentInformationHolder() {
        return mFragmentInformationHolder;
    }
}
