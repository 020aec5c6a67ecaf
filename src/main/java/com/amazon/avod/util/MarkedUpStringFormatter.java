package com.amazon.avod.util;

import android.text.Html;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns the HTML markup that services put in display strings (bold, italics, line breaks,
 * entities) into styled text for a TextView.
 */
public class MarkedUpStringFormatter {
    /**
     * @param markedUpString the text with markup, or null
     * @return the styled text, or absent for a null or empty string
     */
    @Nonnull
    public Optional<CharSequence> formatMarkedUpString(@Nullable final String markedUpString) {
        if (Strings.isNullOrEmpty(markedUpString)) {
            return Optional.absent();
        }
        return Optional.<CharSequence>of(Html.fromHtml(markedUpString, Html.FROM_HTML_MODE_LEGACY));
    }
}
